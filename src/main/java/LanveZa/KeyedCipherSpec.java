/*
 * Describes a block cipher that takes keys of 40 to 128 bits and a single 64-bit block size, with
 * defaults of a 128-bit key, a 64-bit IV, and mode and padding 1. Encryptors and decryptors are
 * built from a key, IV and the current mode and padding, and generated keys and IVs pass through
 * setKey and setIV.
 */
package LanveZa;

/**
 * Parameters for a cipher with 64-bit blocks and 40 to 128-bit keys.
 */
public class KeyedCipherSpec extends SymmetricCipher
{
    public KeyedCipherSpec()
    {
        legalKeySizes = new KeySizeRange[1];
        legalKeySizes[0] = new KeySizeRange(40, 128, 8);
        legalBlockSizes = new KeySizeRange[1];
        legalBlockSizes[0] = new KeySizeRange(64, 64, 0);

        blockSize = 64;
        ivSize = 64;
        keySize = 128;
        mode = 1;
        padding = 1;
    }

    @Override
    public Cipher createEncryptor(byte[] key, byte[] iv)
    throws CipherException
    {
        return new RoundCipherEngine(key, iv, mode, padding);
    }

    @Override
    public Cipher createDecryptor(byte[] key, byte[] iv)
    throws CipherException
    {
        return new CipherStream(key, iv, mode, padding);
    }

    @Override
    public void generateKey()
    throws CipherException
    {
        // Sizes are kept in bits, so the default 128-bit key gives 16 random bytes and the 64-bit
        // IV below gives 8.
        setKey(CryptoHelper.randomBytes(keySize / 8));
    }

    @Override
    public void generateIV()
    throws CipherException
    {
        setIV(CryptoHelper.randomBytes(ivSize / 8));
    }

    @Override
    public void setKey(byte[] key)
    throws CipherException
    {
        super.setKey(key);
    }
}
