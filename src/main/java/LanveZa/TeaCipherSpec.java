package LanveZa;

/**
 * Parameters for a symmetric cipher with 64-bit blocks.
 * It creates the encryptor and decryptor objects that do the actual work.
 */
public class TeaCipherSpec extends BaseCipherParams
{
    public TeaCipherSpec()
    {
        // Set some defaults
        keySizes = new CipherBlockSpec[] { new CipherBlockSpec(1, 448, 1) };
        blockSizes = new CipherBlockSpec[] { new CipherBlockSpec(64, 64, 0) };
        blockSize = 64;
        ivSize = blockSize;
        keySize = 128;
        mode = 1;
        padding = 1;
    }
    
    @Override
    public Cipher createEncryptor(byte[] key, byte[] iv) throws CipherParamsException
    {
        return new CbcEncryptor(key, iv, mode, padding);
    }
    
    @Override
    public Cipher createDecryptor(byte[] key, byte[] iv) throws CipherParamsException
    {
        return new BlowfishCipher(key, iv, mode, padding);
    }
    
    // Random key of the configured key size (in bits)
    @Override
    public void generateKey() throws CipherParamsException
    {
        setKey(RandomBytes.generate(keySize / 8));
    }
    
    // Random IV of the configured IV size (in bits)
    @Override
    public void generateIv() throws CipherParamsException
    {
        setIv(RandomBytes.generate(ivSize / 8));
    }
    
    @Override
    public void setKey(byte[] key) throws CipherParamsException
    {
        super.setKey(key);
    }
}
