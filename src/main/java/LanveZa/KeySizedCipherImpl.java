/*
 * Encrypting transform with 8-byte blocks. The constructor expands the key into subkeys once, and
 * transform encrypts the current block with those subkeys.
 */
package LanveZa;

class KeySizedCipherImpl extends CipherBase {
    private int[] subKeys;

    KeySizedCipherImpl(byte[] key, byte[] iv, int mode, int padding) {
        super(iv, 8, 8, mode, padding);

        if (this.mode == 4 || this.mode == 3) {
            this.subKeys = BlockCipherCore.expandKey(key);
        } else {
            this.subKeys = BlockCipherCore.expandKey(key);
        }

        // These flags let the base run several blocks per call, reuse this instance, and treat it
        // as encrypting.
        this.canTransformMultipleBlocks = true;
        this.canReuseTransform = true;
        this.encrypting = true;
    }

    @Override
    protected void transform() throws Exception {
        if (this.mode == 4 || this.mode == 3) {
            BlockCipherCore.encryptBlock(this.block, this.subKeys);
        } else {
            BlockCipherCore.encryptBlock(this.block, this.subKeys);
        }
    }
}
