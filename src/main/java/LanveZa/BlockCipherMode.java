/*
 * Hooks AesEngine into CipherBase. The constructor expands the key once into keySchedule and
 * stores the round count. processBlock then runs each block through that schedule, encrypting for
 * operations 3 and 4 and decrypting for any other operation.
 */
package LanveZa;

class BlockCipherMode extends CipherBase {
	   private int[] keySchedule = new int[64];
	    private int rounds = 10;
	    
	    BlockCipherMode(byte key[], byte IV[], int type, int flags) {
	        super(IV, 16, 16, type, flags);

	        // Operations 3 and 4 take the first key schedule, all others the second
	        if (operation == 4 || operation == 3) {
	            rounds = AesEngine.expandKey(key, keySchedule, new int[64]);
	        } else {
	            rounds = AesEngine.expandKey(key, new int[64], keySchedule);
	        }

	        keySet = true;
	        initialized = true;
	    }

	    @Override
	    protected void processBlock() throws Exception {
	        // This test must match the constructor's: the schedule filled for operations 3 and 4
	        // goes to encryptBlock, the other schedule to decryptBlock.
	        if (operation == 4 || operation == 3) {
	            AesEngine.encryptBlock(block, keySchedule, rounds);
	        } else {
	            AesEngine.decryptBlock(block, keySchedule, rounds);
	        }
	    }
}
