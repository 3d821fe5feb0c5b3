package LanveZa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.util.Hashtable;

import belvomex.jdbc.dynamicscrm.ProviderDynamicsCRMV2LicenseInstaller;

public class LicenseManager extends LicenseBase {
	public static boolean isFreeVersion = false;

    private static String machineKey = "";
    private static String licensePath = null;

    private static final String registryPath = "SOFTWARE\\RSSBus\\RT\\RMR2V";

    static void fillKeyPart(byte[] buf, int isProduction) {
        int pos = 0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;

        if (isProduction != 0) {
            maskKey((byte[])(buf), (byte)82, (byte)86);
        }
    }

    static void fillKeyPartDefault(byte[] buf) {
        fillKeyPart(buf, 1);
    }

    static void fillKeyPartAlt(byte[] buf, int isProduction) {
        int pos = 0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        buf[pos++] = (byte)0;
        if (isProduction != 0) {
            maskKey((byte[])(buf), (byte)82, (byte)86);
        }
    }

    static void fillKeyPartAltDefault(byte[] buf) {
        fillKeyPartAlt(buf, 1);
    }

    public static void GET_DTKEY(byte[] buf) {
        fillKeyPart(buf, 0);
    }

    static String describeStatus(int status) {
        if (status == 9) {
            return "<EXPIRED TRIAL KEY>";
        }
        if (status == 8) {
            return "<LICENSE ACTIVATION REQUIRED>";
        }
        return null;
    }

    public static String GetMachineKey() {
        return machineKey;
    }

    public static void checkRuntimeKey(int test, Class class2, String key, int[] includeNodeId) {
        checkRuntimeKey(test, class2, 
            (key != null ? getBytes((String)(key + "\u0000")) : null), includeNodeId);
    }
    
    public static void checkRuntimeKey(int test, Class class2, byte[] key, int[] includeNodeId) {
        int result = verifyKeyBytes(test, class2, key);

        if (result != 0) {
            try {
                String[] mk = new String[] { ""} ;

                LicenseManager.checkMachineKey(
                    test, class2, 
                    new int[1], 
                    mk, 
                    true, includeNodeId);

                // Remember the machine key so that it can be
                //   requested by calling GetMachineKey().
                if (LicenseManager.machineKey.equals("")) {
                    LicenseManager.machineKey = mk[0];
                }
            } catch(Exception e) {
                throw new RuntimeException(e.getMessage());
            }
        }
    }
    
    static int verifyKeyString(int test, Class class2, String key) {
        return verifyKeyBytes(test, class2, 
            (key != null) ? getBytes((String)(key + "\u0000")) : (byte[])null);
    }

    static int verifyKeyBytes(int test, Class class2, byte[] key) {
        if (key == null) {
            return 18;
        }

        // Verify the license key.
        byte[] varikey = new byte[17];
        fillKeyPartAltDefault(varikey);
        return LIC_VERIFY_RTKEY((byte[])(key), (byte[])(varikey), (int)(test));
    }

    private static Reader openLicenseStream() {
    	Class clas = new ProviderDynamicsCRMV2LicenseInstaller().getClass();
        ClassLoader loader = clas.getClassLoader();
        if(loader == null)
            return null;

        InputStream file = loader.getResourceAsStream("belvomex.jdbc.dynamicscrm.lic");
        if(file == null)
            return null;

        return new InputStreamReader(file);	
    }

    private static String findLicenseInJar() {
        String check = "";
        try {
            if(java.net.URLDecoder.class != null) {
                Class cls = new ProviderDynamicsCRMV2LicenseInstaller().getClass();
                String clsfile = "/" + cls.getName().replace('.', '/') + ".class";
                String file = cls.getResource(clsfile).getFile();
                int pos = 0;
                if (file.startsWith("file:")) {
                    pos = 5;
                }
                
                int endOfJar = file.indexOf("!");
                if (endOfJar < 0) endOfJar = file.length();
                int endOfName = file.lastIndexOf("belvomex.jdbc.dynamicscrm.jar", endOfJar);
                if (endOfName < 0) endOfName = file.lastIndexOf("deploy.jar", file.length());
                if (endOfName < 0) endOfName = file.lastIndexOf(clsfile, file.length());
                if (endOfName < 0) endOfName = file.length();
                int lastSlash = file.lastIndexOf("/", endOfName);
                if(lastSlash >= 0) {
                    check = URLDecoder.decode(file.substring(pos, lastSlash)
                        + "/belvomex.jdbc.dynamicscrm.lic");
                } else {
                    check = "";
                }
            }
        } catch(Exception e) {
            return check;
        }
        return check;
    }

    private static String findLicenseInHome() {
        String homedir = System.getProperty("user.home");
        String check = "";
        try {
            if(java.net.URLDecoder.class != null) {
                if (homedir != null) {
                    if (!homedir.endsWith(File.separator)) 
                        homedir = homedir + File.separator;
                    check = java.net.URLDecoder.decode(homedir + ".BelvoMex" + File.separator + "belvomex.jdbc.dynamicscrm.lic");
                }
            }
        } catch(Exception e) {
            return check;
        }
        return check;
    }

    private static String findLicenseFile() {
        // Try to use the same file again
        if (licensePath != null && new File(licensePath).exists()) {
            return licensePath;
        }

        // If it's not in the same location let's search for it.
        if(java.net.URLDecoder.class != null) {
            Class cls = new ProviderDynamicsCRMV2LicenseInstaller().getClass();
            String clsfile = "/" + cls.getName().replace('.', '/') + ".class";
            java.net.URL res = cls.getResource(clsfile);
            if (res == null)
            {
                licensePath = null;
                return null;
            }
            String check = res.getFile();
            
            int pos = 0;
            if (check.startsWith("file:")) {
                pos = 5;
            }
            
            int endOfJar = check.indexOf("!");
            if (endOfJar < 0) endOfJar = check.length();
            int endOfName = check.lastIndexOf("belvomex.jdbc.dynamicscrm.jar", endOfJar);
            if (endOfName < 0) endOfName = check.lastIndexOf("deploy.jar", check.length());
            if (endOfName < 0) endOfName = check.lastIndexOf(clsfile, check.length());
            if (endOfName < 0) endOfName = check.length();
            int lastSlash = check.lastIndexOf("/", endOfName);
            if (lastSlash < 0) {
                licensePath = null;
                return null;
            }
            String filename = check.substring(pos, lastSlash);
            filename = filename + "/belvomex.jdbc.dynamicscrm.lic";
            File file = new File(java.net.URLDecoder.decode(filename));
            if (file.exists())
                return licensePath = file.getAbsolutePath();
        }

        // If it's not in the same location as the jar file let's search for it.
        String homedir = System.getProperty("user.home");
        if(java.net.URLDecoder.class != null) {
            if (homedir != null) {
                if (!homedir.endsWith(File.separator)) 
                    homedir = homedir + File.separator;
                homedir += ".BelvoMex"+File.separator+"belvomex.jdbc.dynamicscrm.lic";
                File file = new File(java.net.URLDecoder.decode(homedir));
                if (file.exists())
                    return licensePath = file.getAbsolutePath();
            }
        }

        // If nothing has been found report as such.
        licensePath = null;
        return null;
    }

    private static String trimChars(String toTrim, String trimChars) {
        char[] c = toTrim.toCharArray();
        int iBegin = 0;
        int iEnd = c.length;

        while((iBegin < iEnd) && 
                (trimChars.indexOf(c[iBegin]) > -1)) {
            iBegin++;
        }

        while((iBegin < iEnd) && 
                (trimChars.indexOf(c[iEnd - 1]) > -1)) {
            iEnd--;
        }

        if((iBegin <= 0) && (iEnd >= c.length)) {
            return toTrim;
        }

        return toTrim.substring(iBegin, iEnd);
    }

    private static int readLicenseFile(String path, byte[] fixedPart, String[] mk, byte[][] licenseKey) throws java.io.IOException {
        String nodeid, s;
        String compKeyString;
        byte[] compKey;
        String name;
        int index;
        int result;
        int exp;
        byte[] sig = {(byte)42, (byte)0, (byte)0, (byte)0, (byte)0, 
            (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, 
            (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, 
            (byte)0, (byte)0, (byte)0 };

        Reader licin;
        String licPath = findLicenseFile();
        if(licPath != null) {
            licin = new FileReader(licPath);
        } else {
            licin = openLicenseStream();
        }
        if(licin == null) {
            return 6;
        }

        Hashtable licenses = new Hashtable();

        BufferedReader br = new BufferedReader(licin);

        try {
            String target_reg_key_name = "[HKEY_LOCAL_MACHINE\\" + path + "]";
            while(((s = br.readLine()) != null) && (!s.equals(target_reg_key_name))) {
                ;
            }

            if(s == null) {
                return 6;
            }

            String str_cc = "\"";
            while(((s = br.readLine()) != null) && (s.length() != 0)) {
                index = s.indexOf("=");
                name = s.substring(0, index);
                compKeyString = s.substring(index+1);
                licenses.put(trimChars(name, str_cc), 
                        trimChars(compKeyString, str_cc));
            }
        } finally {
            br.close();
        }

        if(!licenses.containsKey("@")) {
            return 6;
        }

        mk[0] = (String)licenses.get("@");
        licenseKey[0] = getBytes((String)(mk[0] + "\u0000"));

        decodeKey((byte[])(licenseKey[0]), 0);
        if(licenseKey[0][0] == 0) {
            return 7;
        }

        if(false == LIC_CLASS_VALID(licenseKey[0][5])) {
            return 10;
        }

        if(LIC_CLASS_NOACTIVATION(licenseKey[0][5])) {
            sig[0] = 42; sig[1] = 0; sig[2] = 0; sig[3] = 0; sig[4] = 0; 
            sig[5] = 0; sig[6] = 0; sig[7] = 0; sig[8] = 0; sig[9] = 0; 
            sig[10] = 0; sig[11] = 0; sig[12] = 0; sig[13] = 0; sig[14] = 0; 
            sig[15] = 0; sig[16] = 0; sig[17] = 0; sig[18] = 0; sig[19] = 0; 
        } else {
            sig = getBytes(LIC_GETNODEID());
        }

        compKey = null;
        try {
            nodeid = getString((byte[])sig, (int)0, (int)8);
            if(nodeid.charAt(0) == '*') {
                nodeid = "*";
            }
            compKeyString = null;
            if(licenses != null) {
                compKeyString = (String)licenses.get(nodeid);
            }

            if(compKeyString == null) {
                return 8;
            }

            compKey = getBytes((String)(compKeyString + "\u0000"));
        } catch(Exception e) {
            return 8;
        }

        if(sig[0] == 
                42) {
            result = LIC_VERSIG((byte[])(licenseKey[0]), (byte[])null, (byte[])compKey, (byte[])fixedPart);
        } else {
            result = LIC_VERSIG((byte[])(licenseKey[0]), (byte[])sig, (byte[])compKey, (byte[])fixedPart);
        }

        if(result != 0) {
            return 8;
        }

        exp = LIC_CHECK_EXPIRATION((byte[])licenseKey[0]);

        return exp;
    }
    
    private static int checkLicenseKeyForControl(String rtKeyPath, byte[] fixedPart, int control, String[] mk, byte[][] licenseKey) throws java.io.IOException {
        int exhibit;
        int nukePos;
        int testDiff;
        exhibit = readLicenseFile(rtKeyPath, fixedPart, mk, licenseKey);
    
        if(exhibit != 0) {
            return exhibit;
        }
        if(licenseKey[0] == null) {
            return exhibit;
        }
    
    
        if (!LIC_CLASS_SINGLECONTROL(licenseKey[0][5])) {
            return exhibit;
        }
    
        testDiff = 10*(licenseKey[0][6]-'0') + licenseKey[0][7]-'0';
        if (control == testDiff) {
            return 0;
        }
    
        nukePos = exhibit;
        exhibit = readLicenseFile(rtKeyPath+'\\'+control, fixedPart, mk, licenseKey);
        if (0 != exhibit) {
            if ((5) == exhibit) {
                return nukePos;
            }
            return exhibit;
        }
    
        if (!LIC_CLASS_SINGLECONTROL(licenseKey[0][5]))
            return 10;
    
        testDiff = 10*(licenseKey[0][6]-'0') + licenseKey[0][7]-'0';
        if (control != testDiff)
            return 11;
    
        return 0;
    }

    public static String checkMachineKey(int test, Class class2, int[] status) throws Exception {
        return checkMachineKey(test, class2, status, new String[1], true, new int[1]);
    }

    public static String checkMachineKey(int test, Class class2, int[] licenseStatus, String[] mk, boolean enrollmentKey, int[] canTransfer) throws Exception {
        String className = "Dynamics CRM Data Provider V2";

        if (class2 != null) {
            className += " (" + (class2.getName()) + " bean)";
        }

        // Verify the license key.
        String eol = ". ";
        byte[] fixedPart = new byte[16];
        fillKeyPartDefault(fixedPart);

        // Check to see if a valid key exists.
        canTransfer[0] = -1;
        byte[][] licenseKey = new byte[1][];
        licenseStatus[0] = checkLicenseKeyForControl(registryPath, fixedPart, test, mk, licenseKey);

        if(licenseStatus[0] == 8){
            if(LIC_CLASS_EXPIRING(licenseKey[0][5])){
                try {
                    Class c = Class.forName("com.google.appengine.api.urlfetch.URLFetchService");
                    if(c != null){
                        licenseStatus[0] = 0;
                    }
                } catch (Exception e) {
                    // Do Nothing We want to return the error
                }
            }
        }

        if (licenseStatus[0] != 0) {
            String msg = "";
            switch (licenseStatus[0]) {
                case 9: {
                    msg = className + eol +
                        "This system contains a trial license for Dynamics CRM Data Provider V2 that has expired." +
                            "  Please visit www.vendor.example or email support@vendor.example for information on purchasing a license or extending your trial";
                    break;
                }
                case 8: {
                    msg = className + eol +
                        "This system contains a license for Dynamics CRM Data Provider V2 that has been installed but not activated.  You must run setup in order to activate the license on this system";
                    break;
                }
                default: {
                    String licFile = findLicenseInJar();
                    String licFileGenerated = findLicenseInHome();
                    msg = className + eol +
                        "Could not find a valid license for using Dynamics CRM Data Provider V2 on this system.  To obtain a trial license, please visit www.vendor.example or email support@vendor.example.";
                    if (!licFile.equals("") || !licFileGenerated.equals("")){
                        msg += " If you beleive you already have a license, please check the following path(s): " + licFile + (licFileGenerated.equals("") ? "." : ", " + licFileGenerated + ".");
                    }
                }
            }
            char letter = (char)('A' + licenseStatus[0]);
            String nodeid = LIC_GETNODEID();
            throw new RuntimeException(msg + " [code: " + letter + ", nodeid: " + nodeid + "].");
        }
        canTransfer[0] = LIC_DAYS_TO_EXPIRATION(licenseKey[0]);
        if (!enrollmentKey) {
            if(LIC_CLASS_EXPIRING(licenseKey[0][5])){
                return "EXPIRING TRIAL [" + LIC_DAYS_TO_EXPIRATION(licenseKey[0]) + " DAYS LEFT]";
            }
            return mk[0];
        }

        if(LIC_CLASS_EXPIRING(licenseKey[0][5])) {
            return null;
        }

        if(!LIC_CLASS_EMBEDDABLE(licenseKey[0][5])) {
            return null;
        }

        // Generate the runtime key for this machine.
        byte[] initialRandom = new byte[16];
        fillKeyPartAltDefault(initialRandom);
        byte[] rtkey = new byte[1 + 128];
        LIC_MAKE_RTKEY((byte[])rtkey, 
            (byte[])getBytes((String)(mk[0] + "                                           \u0000")), 
            (byte[])initialRandom);
        return getString((byte[])rtkey, (int)0, (int)128);
    }

	public static boolean checkTrial(int cacheId) throws IOException  {
		byte [] fixedPart  = new byte[16];
	    fillKeyPartDefault(fixedPart);
	    // Check to see if a valid key exists.
	    byte [] machineKey  = null;
	    byte [][] machineKeyArr = new byte[1][];
	    checkLicenseKeyForControl(registryPath, fixedPart, cacheId, new String[1], machineKeyArr);
	    machineKey = machineKeyArr[0];
	    if (null == machineKey || machineKey.length <= 5)
	        return false;
	    if (LIC_CLASS_EXPIRING(machineKey[5])) {
	        return true;
	    }
	    return false;
	}

}
