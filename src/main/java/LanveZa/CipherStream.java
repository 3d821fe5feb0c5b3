package LanveZa;

/**
 * Block cipher stream using 8 byte blocks
 */
class CipherStream extends CipherBase {
    /**
     * Internal key structures
     */
    private int[]   roundKeys = new int[16];
    private byte[]  nonce     = new byte[16];
    /**
     * Replaced by the round count that expandKey returns.
     */
    private int     rounds    = 16;               // default value

    /**
     * Constructor
     */
    CipherStream(byte[] raw, byte[] iv, int ps, int id) {
        // The base class gets the IV and the 8-byte block sizes.
        super(iv, 8, 8, ps, id); // 8 byte blocks
        rounds = CipherCore2.expandKey(raw, roundKeys, nonce);
        chainBlocks = true;
        padBlocks = true;
    }

    /**
     * Encrypt or decrypt the current block, depending on the mode
     */
    @Override
	protected void transform() throws Exception {
        // Modes 3 and 4 encrypt; every other mode decrypts.
        if ((mode == 4) ||
        	(mode == 3)) {
        	CipherCore2.encryptBlock(block, roundKeys, nonce, rounds);
        } else {
        	CipherCore2.decryptBlock(block, roundKeys, nonce, rounds);
        }
    }
}
