package LanveZa;

/**
 * Parameters for a cipher with 64-bit blocks and 40 to 128-bit keys.
 */
public class KeyedCipherSpec extends BaseCipherParams
{
    public KeyedCipherSpec()
    {
        keySizes = new CipherBlockSpec[1];
        keySizes[0] = new CipherBlockSpec(40, 128, 8);
        blockSizes = new CipherBlockSpec[1];
        blockSizes[0] = new CipherBlockSpec(64, 64, 0);

        blockSize = 64;
        ivSize = 64;
        keySize = 128;
        cipherMode = 1;
        paddingMode = 1;
    }

    @Override
    public Cipher createEncryptor(byte[] key, byte[] iv)
    throws CipherException
    {
        return new RoundCipherEngine(key, iv, cipherMode, paddingMode);
    }

    @Override
    public Cipher createDecryptor(byte[] key, byte[] iv)
    throws CipherException
    {
        return new RoundDecipherEngine(key, iv, cipherMode, paddingMode);
    }

    @Override
    public void generateKey()
    throws CipherException
    {
        setKey(RandomBytes.generate(keySize / 8));
    }

    @Override
    public void generateIV()
    throws CipherException
    {
        setIV(RandomBytes.generate(ivSize / 8));
    }

    @Override
    public void setKey(byte[] key)
    throws CipherException
    {
        super.setKey(key);
    }
}
