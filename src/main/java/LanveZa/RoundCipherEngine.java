package LanveZa;

/**
 * Block engine working on 8-byte blocks with a 16-word key schedule and a variable round count
 */
class RoundCipherEngine extends CipherBase
{
    private int[] roundKeys = new int[16];
    private byte[] nonce = new byte[16];
    private int roundCount = 16;
    
    RoundCipherEngine(byte[] key, byte[] iv, int mode, int padding)
    {
        super(iv, 8, 8, mode, padding);
    
        // Prepare the user's key
        roundCount = CipherCore2.expandKey(key, roundKeys, nonce);
    
        // One instance supports both directions; it starts out set to encrypt.
        canEncrypt = true;
        canDecrypt = true;
        encrypting = true;
    }
    
    @Override
    protected void processBlock() throws Exception
    {
        // Encrypts in every mode (OFB and CFB use the forward primitive too)
        if (operation == 4 || operation == 3)
        {
            CipherCore2.encryptBlock(block, roundKeys, nonce, roundCount);
        }
        else
        {
            CipherCore2.encryptBlock(block, roundKeys, nonce, roundCount);
        }
    }
}
