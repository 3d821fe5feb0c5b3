/*
 * Symmetric cipher accepting 128- or 192-bit keys. It builds its encryptor and decryptor from the
 * key, IV, mode and padding, and it adjusts each 8-byte key block whenever a key is set.
 */
package LanveZa;

public class KeySizedCipher extends SymmetricCipher {
    public KeySizedCipher() {
        // The range from 128 to 192 in steps of 64 allows only 128 or 192 bits.
        this.legalKeySizes = new KeySizeRange[] { new KeySizeRange(128, 192, 64) };
        this.keySize = 128;
    }

    @Override
    public CryptoTransform createEncryptor(byte[] rgbKey, byte[] rgbIV) throws CryptographicException {
        return new KeySizedCipherImpl(rgbKey, rgbIV, this.mode, this.padding);
    }

    @Override
    public CryptoTransform createDecryptor(byte[] rgbKey, byte[] rgbIV) throws CryptographicException {
        return new KeySizedDecryptor(rgbKey, rgbIV, this.mode, this.padding);
    }

    @Override
    public void setKey(byte[] value) throws CryptographicException {
        super.setKey(value);
        adjustKeyBlock(this.keyValue, 0);
        adjustKeyBlock(this.keyValue, 8);
        // Blocks at offsets 0 and 8 are always adjusted; the block at offset 16 is adjusted only
        // for a 24-byte key.
        if (this.keyValue.length == 24) {
            adjustKeyBlock(this.keyValue, 16);
        }
    }

}
