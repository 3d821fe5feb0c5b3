package LanveZa;

/**
 * Block engine working on 8-byte blocks with a 32-word key schedule
 */
class TeaCbcEngine extends BlockCipherBase
{
    private int[] roundKeys = new int[32];
    
    TeaCbcEngine(byte[] key, byte[] nonce, int mode, int padding)
    {
        super(nonce, 8, 8, mode, padding);
    
        // Prepare the user's key
        Rc5Key.expandKey(key, 0, roundKeys);
    
        canEncrypt = true;
        canDecrypt = true;
    }

    @Override
    protected void processBlock() throws Exception
    {
        // Operations 3 and 4 decrypt, all others encrypt
        if (operation == 4 || operation == 3)
            Rc5Key.decryptBlock(block, roundKeys);
        else
            Rc5Key.encryptBlock(block, roundKeys);
    }
}
