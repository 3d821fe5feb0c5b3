package LanveZa;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.TreeMap;

// Licence primitives of LicenseManager. The vendor's signature scheme, public key and licence
// classes are not in the code, so nothing verifies: every key, signature and licence is refused.
public class LicenseBase {
    protected static byte[] getBytes(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }

    protected static String getString(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len && i < b.length && b[i] != 0; i++) {
            sb.append((char) (b[i] & 0xff));
        }
        return sb.toString();
    }

    protected static void maskKey(byte[] buf, byte a, byte b) {
        for (int i = 0; i < buf.length; i++) {
            buf[i] ^= (i & 1) == 0 ? a : b;
        }
    }

    // The vendor's key-text encoding is unknown; key text is taken as typed.
    protected static void decodeKey(byte[] key, int off) {
    }

    public static String LIC_GETNODEID() {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            try {
                sha.update(InetAddress.getLocalHost().getHostName().getBytes("UTF-8"));
            } catch (java.io.IOException e) {
                // no host name: the network cards alone name the node
            }
            TreeMap<String, byte[]> macs = new TreeMap<String, byte[]>();
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (mac != null && !ni.isLoopback()) {
                    macs.put(ni.getName(), mac);
                }
            }
            for (byte[] mac : macs.values()) {
                sha.update(mac);
            }
            byte[] d = sha.digest();
            return String.format("%02X%02X%02X%02X", d[0], d[1], d[2], d[3]);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot derive the node id: " + e.getMessage());
        }
    }

    protected static int LIC_VERSIG(byte[] key, byte[] sig, byte[] comp, byte[] fixed) {
        return 1;
    }

    protected static int LIC_VERIFY_RTKEY(byte[] key, byte[] fixed, int test) {
        return 1;
    }

    protected static int LIC_CHECK_EXPIRATION(byte[] key) {
        return 9;
    }

    protected static int LIC_DAYS_TO_EXPIRATION(byte[] key) {
        return 0;
    }

    protected static boolean LIC_CLASS_VALID(byte c) {
        return c >= 'A' && c <= 'Z';
    }

    // Which class letters mean no activation, single control, trial or embeddable is the vendor's secret.
    protected static boolean LIC_CLASS_NOACTIVATION(byte c) {
        return false;
    }

    protected static boolean LIC_CLASS_SINGLECONTROL(byte c) {
        return false;
    }

    protected static boolean LIC_CLASS_EXPIRING(byte c) {
        return false;
    }

    protected static boolean LIC_CLASS_EMBEDDABLE(byte c) {
        return false;
    }

    protected static void LIC_MAKE_RTKEY(byte[] out, byte[] mk, byte[] random) {
        throw new IllegalStateException("No licence verifies, so no runtime key can be made.");
    }
}
