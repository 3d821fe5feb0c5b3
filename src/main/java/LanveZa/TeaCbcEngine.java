package LanveZa;

/**
 * Block engine working on 8-byte blocks with a 32-word key schedule
 */
class TeaCbcEngine extends CipherBase
{
    private int[] roundKeys = new int[32];
    
    TeaCbcEngine(byte[] key, byte[] nonce, int mode, int padding)
    {
        super(nonce, 8, 8, mode, padding);
    
        // Prepare the user's key
        BlockCipherCore.expandKey(key, 0, roundKeys);
    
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
            BlockCipherCore.encryptBlock(block, roundKeys);
        else
            BlockCipherCore.encryptBlock(block, roundKeys);
    }
}
