package LanveZa;

/**
 * Parameters for a symmetric cipher with 64-bit blocks.
 * It creates the encryptor and decryptor objects that do the actual work.
 */
public class TeaCipherSpec extends SymmetricCipher
{
    public TeaCipherSpec()
    {
        // Set some defaults
        legalKeySizes = new KeySizeRange[] { new KeySizeRange(1, 448, 1) };
        legalBlockSizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
        blockSize = 64;
        // The IV size follows the block size, so generateIV produces 64 / 8 = 8 bytes.
        ivSize = blockSize;
        keySize = 128;
        mode = 1;
        padding = 1;
    }
    
    @Override
    public Cipher createEncryptor(byte[] key, byte[] iv) throws CipherParamsException
    {
        return new BlockCipherStream2(key, iv, mode, padding);
    }
    
    @Override
    public Cipher createDecryptor(byte[] key, byte[] iv) throws CipherParamsException
    {
        return new CbcDecryptor(key, iv, mode, padding);
    }
    
    // Random key of the configured key size (in bits)
    @Override
    public void generateKey() throws CipherParamsException
    {
        // The bit count is divided by 8 with truncation. The default 128 gives 16 bytes; a size of
        // 100 would give 12.
        setKey(CryptoHelper.randomBytes(keySize / 8));
    }
    
    // Random IV of the configured IV size (in bits)
    @Override
    public void generateIV() throws CipherParamsException
    {
        setIV(CryptoHelper.randomBytes(ivSize / 8));
    }
    
    @Override
    public void setKey(byte[] key) throws CipherParamsException
    {
        super.setKey(key);
    }
}
