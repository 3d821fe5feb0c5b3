package LanveZa;

public class AesEngineSpec extends SymmetricCipher
{

    public AesEngineSpec()
    {
        KeySizes sizes[] = new KeySizes[1];
        sizes[0] = new KeySizes(128, 256, 8);
        legalKeySizes = sizes;
        sizes = new KeySizes[1];
        sizes[0] = new KeySizes(128, 128, 0);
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
        return new AesEncryptor(key, iv, mode, padding);
    }

    @Override
    public CryptoTransform createDecryptor(byte key[], byte iv[])
        throws CryptoException
    {
        return new AesDecryptor(key, iv, mode, padding);
    }

    @Override
    public void generateKey()
        throws CryptoException
    {
        setKey(CryptoRandom.nextBytes(keySize / 8));
    }

    @Override
    public void generateIV()
        throws CryptoException
    {
        setIV(CryptoRandom.nextBytes(blockSize / 8));
    }

    @Override
    public void setKey(byte key[])
        throws CryptoException
    {
        super.setKey(key);
    }
}
