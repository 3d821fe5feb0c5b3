/*
 * Block cipher that uses an 8-byte block and key tables built once from the key. The constructor
 * fills an 18-entry round-key array and four 256-entry tables through BlowfishCipher.expandKey. It
 * then sets the base class's keyReady, cipherReady and encrypting flags itself. processBlock
 * passes super.block with those tables to BlowfishCipher.encryptBlock.
 */
package LanveZa;

class BlockCipherStream2 extends CipherBase {
    private int[] roundKeys;
    private int[] substitutionTableA;
    private int[] substitutionTableB;
    private int[] substitutionTableC;
    private int[] substitutionTableD;

    BlockCipherStream2(byte[] key, byte[] iv, int cipherMode, int paddingMode) {
        super(iv, 8, 8, cipherMode, paddingMode);
        this.roundKeys = new int[18];
        this.substitutionTableA = new int[256];
        this.substitutionTableB = new int[256];
        this.substitutionTableC = new int[256];
        this.substitutionTableD = new int[256];
        BlowfishCipher.expandKey(key, this.roundKeys, this.substitutionTableA,
                this.substitutionTableB, this.substitutionTableC,
                this.substitutionTableD);
        super.keyReady = true;
        super.cipherReady = true;
        super.encrypting = true;
    }

    @Override
    protected void processBlock() throws Exception {
        if ((this.mode == 4) || (this.mode == 3)) {
            BlowfishCipher.encryptBlock(super.block, this.roundKeys,
                    this.substitutionTableA, this.substitutionTableB,
                    this.substitutionTableC, this.substitutionTableD);
        } else {
            BlowfishCipher.encryptBlock(super.block, this.roundKeys,
                    this.substitutionTableA, this.substitutionTableB,
                    this.substitutionTableC, this.substitutionTableD);
        }

    }
}
