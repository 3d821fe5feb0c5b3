/*
 * Collects constants: hash, HMAC and TLS PRF names, and action codes 0x0 to 0x5. It adds private
 * curve names, a key storage provider name and a default flag of 0x2. Per instance it keeps client
 * random, server random and master secret arrays plus a position counter.
 */
package LanveZa;

public class CryptoConstants extends NativeCryptoBase {
    public static String HASH_NAME = "HASH";
    public static String HMAC_NAME = "HMAC";
    public static String TLS_PRF_NAME = "TLS_PRF";

    /**
     * These action codes are public static fields that are not final, so they can be reassigned at
     * run time.
     */
    public static int ACTION_NONE = 0x0;
    public static int ACTION_READ = 0x1;
    public static int ACTION_WRITE = 0x2;
    public static int ACTION_SIGN = 0x3;
    public static int ACTION_VERIFY = 0x4;
    public static int ACTION_EXCHANGE = 0x5;

    private static String ECDSA_P256_NAME = "ECDSA_P256";

    private static String ECDSA_P384_NAME = "ECDSA_P384";

    private static String ECDSA_P521_NAME = "ECDSA_P521";

    private static String KEY_STORAGE_PROVIDER = "Microsoft Software Key Storage Provider";

    private static int DEFAULT_FLAGS = 0x2;

    private byte[] clientRandom = null;
    private byte[] serverRandom = null;
    private byte[] masterSecret = null;


    private int position = 0;
}
