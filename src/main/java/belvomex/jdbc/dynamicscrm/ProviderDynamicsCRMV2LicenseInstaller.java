package belvomex.jdbc.dynamicscrm;

import LanveZa.LicenseManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class ProviderDynamicsCRMV2LicenseInstaller extends LicenseManager {
  public ProviderDynamicsCRMV2LicenseInstaller () {
  }

  private BufferedReader _responseReader = null;
  private Writer _licenseWriter = null;

  public static void main (String[] args) {
    ProviderDynamicsCRMV2LicenseInstaller ldp = new ProviderDynamicsCRMV2LicenseInstaller();
    ldp.setResponseReader(new InputStreamReader(System.in));
    ldp.install();
  }

  public void setResponseReader (Reader responseReader) {
    _responseReader = new BufferedReader(responseReader);
  }

  public void setLicenseWriter (Writer licenseWriter) {
    _licenseWriter = licenseWriter;
  }

  public String getLicenseFile () {
    Class clazz = ProviderDynamicsCRMV2LicenseInstaller.class;
    String class_file = '/' + clazz.getName().replace('.', '/') + ".class";
    String fspath = clazz.getResource(class_file).getFile();

    String path;
    int offset = 0;
    if (fspath.startsWith("file:")) {
      offset = 5;
    }
    int jar_offset = fspath.indexOf("!");

    if (jar_offset > -1) {
      path = fspath.substring(offset, jar_offset).replaceAll("belvomex.jdbc.dynamicscrm.jar", "belvomex.jdbc.dynamicscrm.lic");
    } else {
      path = fspath.substring(offset).replaceAll(class_file, "/belvomex.jdbc.dynamicscrm.lic");
    }

    return URLDecoder.decode(path);
  }

  public void install () {
    File f = null;
    try {
      try {
        f = new File(getLicenseFile());
      } catch (Exception _e) {
        System.out.println("Could not find belvomex.jdbc.dynamicscrm.jar.");
        return;
      }

      String prod = "RMR2V";
      String content = "REGEDIT4";
      String licenseUrl = "http://www.license-vendor.example/download/lic.aspx?prod=" + prod;

      String nodeid = "";
      String name = "";
      String email = "";
      String pwentry = "";
      byte[] sno2Bytes, sno1Bytes, okeyBytes, privateKeyBytes;
      String activationUrl = null;
      String tmpPrivate_key = "SURBV";

      try {
        nodeid = LicenseManager.LIC_GETNODEID();
        activationUrl = licenseUrl + trimChars("nodeid", nodeid);

        System.out.println("Please enter your name and email address:");
        name = promptInput("Name");
        email = promptInput("Email Address");

        System.out.println();

        System.out.println("Please enter your Product Key:");
        System.out.println("  (you may use \"TRIAL\" as the product key to activate a trial license)");
        pwentry = promptInput("Product Key");

        activationUrl = activationUrl + trimChars("name", name);
        activationUrl = activationUrl + trimChars("email", email);

        if (pwentry.equalsIgnoreCase("TRIAL")) {
          activationUrl = activationUrl + trimChars("a", "itrial");
        } else {
          activationUrl = activationUrl + trimChars("sno", pwentry);

          sno1Bytes = ("" + "\u0000").getBytes();
          sno2Bytes = ("Adyecltpq2f8abru" + "\u0000").getBytes();

          maskKey(sno2Bytes, (byte) prod.charAt(2), (byte) prod.charAt(4));

          pwentry = pwentry + "\u0000";
          okeyBytes = pwentry.getBytes();

          decodeKey(okeyBytes, 0);
          pwentry = new String(okeyBytes);

          tmpPrivate_key = tmpPrivate_key + "\u0000";
          privateKeyBytes = tmpPrivate_key.getBytes();

          decodeKey(privateKeyBytes, 0);
          tmpPrivate_key = new String(privateKeyBytes);
          tmpPrivate_key = tmpPrivate_key.trim();

          if (sno1Bytes[0] == 0 && okeyBytes[0] == 88) {
            if (okeyBytes.length < 25) {
              throw new Exception("You must enter a valid Product Key in order to continue.");
            }

            sno1Bytes = new byte[7];
            System.arraycopy(okeyBytes, 19, sno1Bytes, 0, 6);

            byte[] sno0nb = new byte[19];
            sno0nb[18] = 0;

            System.arraycopy(okeyBytes, 1, sno0nb, 0, 18);
            okeyBytes = sno0nb;

            if (pwentry.length() >= 1) {
              pwentry = pwentry.substring(1);
            }
          }

          boolean isTrial = false;
          if (pwentry.indexOf(tmpPrivate_key) > -1) {
            isTrial = true;
          }

          if (!isTrial) {
            int ret = LIC_VERSIG(okeyBytes, new byte[0], sno1Bytes, sno2Bytes);
            if (ret != 0) {
              throw new Exception("Invalid product key [code: " + (char) ((int) 'A' + ret) + " nodeid: " + nodeid + "].");
            }
          }

          activationUrl = activationUrl + trimChars("a", "xset");
        }
      } catch (Exception _e) {
        System.out.println("Error validating user input: " + _e.getMessage());
        System.out.println("Contact support@license-vendor.example for further help.");
        return;
      } 

      PrintWriter out = null;
      BufferedReader in = null;
      try {
        System.out.println();
        System.out.println("Downloading license data...");
        URL url = new URL(activationUrl + trimChars("setup", "true"));
        in = new BufferedReader(
                new InputStreamReader(
                url.openStream()));

        if (_licenseWriter != null) {
          out = new PrintWriter(_licenseWriter);
        } else {
          out = new PrintWriter(new FileWriter(f));
        }

        String inputLine, lic = null;
        StringBuffer buf = new StringBuffer();
        while ((inputLine = in.readLine()) != null) {
          out.println(inputLine);
          buf.append("\r\n");
          buf.append(inputLine);
        }

        System.out.println("Verifying license data...");
        if (buf.length() > 0 && buf.indexOf(content) == -1) {
          int i = 0;
          char c = buf.charAt(i);
          while (c == '\r' || c == '\n' || c == '\t' || c == ' ') {
            c = buf.charAt(++i);
          }
          int j = i;
          while (c != '\r' && c != '\n') {
            c = buf.charAt(++j);
          }

          activationUrl = buf.substring(i, j);
          
          while (c == '\r' || c == '\n') {
            c = buf.charAt(++j);
          }

          lic = buf.substring(j);
          throw new Exception(lic);
        }
      } catch (Exception _e) {
        System.out.println("Error downloading license: " + _e.getMessage());
        System.out.println("\r\nPlease try to activate manually by going to: ");
        System.out.println(activationUrl);
        System.out.println("Contact support@license-vendor.example for further help.");
        return;
      } finally {
        if (in != null) {
          try { in.close(); } catch (IOException _ioe) { }
        }
        if (out != null) {
          out.flush();
          out.close();
        }
      }

      int[] retcode = new int[1];
      String[] version = new String[1];
      int[] expirationdate = new int[1];
      try {
        LicenseManager.checkMachineKey(0, null, retcode, version, false, expirationdate);
        System.out.println("License installation succeeded.");
      } catch (Exception _ex) {
        char code = (char) ('A' + retcode[0]);
        System.out.println("License verification failed [code: " + code + "]. Please try again.");
        System.out.println("Contact support@license-vendor.example for further help.");
        if (f.exists()) {
          f.delete();
        }
        return;
      }
    } finally {
      try {
        System.out.println();
        System.out.println("Press any key to exit...");
        _responseReader.read();
      } catch (IOException _ioe) { }
    }
  }

  private String promptInput (String description) throws IOException {
    System.out.print(description + ": ");

    return _responseReader.readLine();
  }

  private String trimChars (String key, String value) throws IOException {
    StringBuffer res = new StringBuffer();
    res.append("&");
    res.append(key);
    res.append("=");
    res.append(URLEncoder.encode(value, "UTF-8"));
    return res.toString();
  }
}
