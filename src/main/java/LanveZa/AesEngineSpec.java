/*
 * Configures a symmetric cipher with a 128-bit block and a 256-bit default key, and builds
 * encrypting and decrypting transforms and random keys and IVs from those settings.
 */
package LanveZa;

public class AesEngineSpec extends SymmetricCipher
{

    public AesEngineSpec()
    {
        KeySizeRange sizes[] = new KeySizeRange[1];
        sizes[0] = new KeySizeRange(128, 256, 8);
        legalKeySizes = sizes;
        sizes = new KeySizeRange[1];
        sizes[0] = new KeySizeRange(128, 128, 0);
        legalBlockSizes = sizes;
        feedbackSize = 128;
        blockSize = 128;
        keySize = 256;
        mode = 1;
        padding = 1;
    }

    @Override
    public CryptoTransform createEncryptor(byte key[], byte iv[])
        throws CryptoException
    {
        // mode and padding are read on each call, so changing them affects only transforms created
        // afterwards.
        return new KeyScheduledCipher(key, iv, mode, padding);
    }

    @Override
    public CryptoTransform createDecryptor(byte key[], byte iv[])
        throws CryptoException
    {
        return new BlockCipherMode(key, iv, mode, padding);
    }

    @Override
    public void generateKey()
        throws CryptoException
    {
        // The length follows keySize, so the default 256 bits gives 256 / 8 = 32 random bytes.
        setKey(CryptoHelper.randomBytes(keySize / 8));
    }

    @Override
    public void generateIV()
        throws CryptoException
    {
        // The IV is one block long: 128 / 8 = 16 bytes.
        setIV(CryptoHelper.randomBytes(blockSize / 8));
    }

    @Override
    public void setKey(byte key[])
        throws CryptoException
    {
        super.setKey(key);
    }
}
