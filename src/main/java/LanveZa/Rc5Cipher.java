/*
 * Block cipher on top of CipherBase that expands the key once into a 32-word schedule. For each
 * block, it encrypts under modes 3 and 4 and decrypts under any other mode, both through
 * BlockCipherCore.
 */
package LanveZa;

class Rc5Cipher extends CipherBase {

    private int[] keySchedule = new int[32];

    Rc5Cipher(byte[] key, byte[] iv, int mode, int padding) {
        super(iv, 8, 8, mode, padding);
        BlockCipherCore.expandKey(key, 0, this.keySchedule);
        this.keyLoaded = true;
        this.initialized = true;
    }

    @Override
    protected void transform() throws Exception {
        if (this.mode == 4 || this.mode == 3)
            BlockCipherCore.encryptBlock(this.block, this.keySchedule);
        else
            BlockCipherCore.decryptBlock(this.block, this.keySchedule);
    }
}
