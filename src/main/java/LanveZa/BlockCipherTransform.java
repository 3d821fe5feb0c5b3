package LanveZa;

class BlockCipherTransform extends CipherBase {
    // Key as 32-bit words
    private int[] keyWords = new int[4];
    private int rounds = 32;

    BlockCipherTransform(byte key[], byte buffer[], int offset, int length, int rounds) {
        super(buffer, 8, 8, offset, length);

        // Convert the key into integers
        XteaCore.loadKey(key, keyWords);

        this.rounds = rounds;

        canEncrypt = true;
        canDecrypt = true;
    }

    /**
     * Transforms the current block according to the mode.
     */
    @Override
    protected void transformBlock() throws Exception {
        // Only modes 3 and 4 encrypt; every other mode value, including unknown ones, decrypts the
        // block.
        if (mode != 4 && mode != 3) {
            XteaCore.decryptBlock(block, keyWords, rounds);
        } else {
            XteaCore.encryptBlock(block, keyWords, rounds);
        }
    }
}
