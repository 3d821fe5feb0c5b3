/*
 * Provides the shared base for block ciphers. It holds the block size, the key size, a private
 * copy of the IV, a scratch buffer one block long, and the mode and padding codes. processBytes
 * checks the array bounds. It then either sends everything down the bypass path or cuts the length
 * to the span the mode accepts. processBlocks dispatches on cipherMode to one of the abstract
 * hooks a subclass implements. Both methods return the number of bytes they handed on.
 */
package LanveZa;

abstract class AbstractBlockCipher
        implements Cipher {
    protected boolean finalized = false;
    protected boolean closed = false;
    protected int blockSize = 0;
    protected int keySize = 0;
    protected byte[] buffer = null;
    protected byte[] iv = null;
    protected int cipherMode = 2;
    protected int paddingMode = 1;

    protected boolean bypass = false;

    protected AbstractBlockCipher(byte[] iv, int blockSize, int keySize, int cipherMode, int paddingMode) {

        this.blockSize = blockSize;
        this.keySize = keySize;

        this.cipherMode = cipherMode;
        this.paddingMode = paddingMode;

        // The IV is cloned, so later changes to the caller's array do not reach this cipher. A
        // null IV stays null.
        this.iv = iv != null ? iv.clone() : null;

        // Allocate a buffer for use during processing.
        buffer = new byte[this.blockSize];

    }

    public int getBlockSize() {
        return this.blockSize;
    }

    /**
     * The output check also uses inputLength, so output must have room from outputOffset for as
     * many bytes as the input supplies. The return value is how many bytes were actually
     * processed, which can be less than inputLength.
     */
    public int processBytes(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws Exception {

        // Ensure we haven't run out of our bounds.
        if (inputOffset + inputLength > input.length)
            throw new Exception("Input offset and length combination goes beyond bounds of array.");
        else if (outputOffset + inputLength > output.length)
            throw new Exception("Output offset and length combination goes beyond bounds of array.");

        // In bypass mode the full length is passed on whatever cipherMode is, and the whole
        // inputLength is reported as done.
        if (this.bypass) {
            processBypassBlocks(input, inputOffset, inputLength, output, outputOffset);

            return inputLength;
        }

        // Determine the size for the block we are about to process. Modes 3
        // and 4 take the whole input; the others are cut to whole blocks.
        //
        int blockLength = 0;
        if (cipherMode == 4 || cipherMode == 3) {
            blockLength = inputLength;
        } else {
            // Any partial block is left for the caller. For example, blockSize 8 and inputLength
            // 20 give blockLength 16, so 16 is returned and 4 bytes stay unprocessed.
            blockLength = (inputLength / this.blockSize) * this.blockSize;
        }

        return processBlocks(input, inputOffset, blockLength, output, outputOffset);
    }

    /**
     * Modes map as 2 to encryptBlocks, 1 to decryptBlocks, 3 to the CFB hook and 4 to the OFB
     * hook. Any other code runs no hook but still returns inputLength.
     */
    public int processBlocks(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws Exception {

        // Process the input according to the cipher mode.
        //
        if (cipherMode == 2) {
            encryptBlocks(input, inputOffset, inputLength, output, outputOffset);
        } else if (cipherMode == 1) {
            decryptBlocks(input, inputOffset, inputLength, output, outputOffset);
        } else if (cipherMode == 3) {
            processCfbBlocks(input, inputOffset, inputLength, output, outputOffset);
        } else if (cipherMode == 4) {
            processOfbBlocks(input, inputOffset, inputLength, output, outputOffset);
        }

        return inputLength;
    }

    protected abstract void encryptBlocks(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws Exception;

    protected abstract void decryptBlocks(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws Exception;

    protected abstract void processCfbBlocks(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws Exception;

    protected abstract void processOfbBlocks(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws Exception;

    protected abstract void processBypassBlocks(byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws Exception;
}
