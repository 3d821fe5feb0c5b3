package LanveZa;

/** OpenPGP public-key encrypted session key packet (tag 1); the session key is made on first encryption. */
class KeyOutput extends Packet {
    private final StringEditor keyId = new StringEditor();
    private int keyAlgorithm;
    private byte[] sessionKey;
    private int sessionAlgorithm = 9;
    private java.math.BigInteger[] encrypted = new java.math.BigInteger[0];

    KeyOutput() {
        setTag(1, false);
    }

    void setKeyId(byte[] id, int length) {
        keyId.copyFrom(id, length);
    }

    byte[] getKeyId() {
        ensureParsed();
        return keyId.getBytes();
    }

    void setKeyAlgorithm(int keyAlgorithm) {
        this.keyAlgorithm = keyAlgorithm;
    }

    /** Encrypts algorithm, session key and checksum (RFC 4880 5.1) with cipher. */
    void encryptWith(javax.crypto.Cipher cipher) throws CryptoException {
        if (sessionKey == null) {
            sessionKey = new byte[32];
            new java.security.SecureRandom().nextBytes(sessionKey);
        }
        byte[] info = new byte[sessionKey.length + 3];
        info[0] = (byte) sessionAlgorithm;
        int sum = 0;
        for (int i = 0; i < sessionKey.length; i++) sum += (info[i + 1] = sessionKey[i]) & 0xff;
        info[info.length - 2] = (byte) (sum >> 8);
        info[info.length - 1] = (byte) sum;
        try {
            byte[] c = cipher.doFinal(info);
            int parts = keyAlgorithm <= 3 ? 1 : 2, n = c.length / parts;
            encrypted = new java.math.BigInteger[parts];
            for (int i = 0; i < parts; i++) encrypted[i] = new java.math.BigInteger(1, Base64.copyRange(c, i * n, n));
        } catch (java.security.GeneralSecurityException e) {
            throw new CryptoException("Cannot encrypt session key: " + e.getMessage());
        }
        reset();
    }

    /** Decrypts the session key with cipher and checks its checksum. */
    void decryptWith(javax.crypto.Cipher cipher) throws CryptoException {
        ensureParsed();
        try {
            java.io.ByteArrayOutputStream c = new java.io.ByteArrayOutputStream();
            int size = 0;
            for (java.math.BigInteger v : encrypted) size = Math.max(size, (v.bitLength() + 7) / 8);
            for (java.math.BigInteger v : encrypted) c.write(org.bouncycastle.util.BigIntegers.asUnsignedByteArray(encrypted.length > 1 ? size : (v.bitLength() + 7) / 8, v));
            byte[] info = cipher.doFinal(c.toByteArray());
            int sum = 0;
            for (int i = 1; i < info.length - 2; i++) sum += info[i] & 0xff;
            if (info.length < 3 || ((sum & 0xffff) != (((info[info.length - 2] & 0xff) << 8) | (info[info.length - 1] & 0xff))))
                throw new CryptoException("Session key checksum mismatch.");
            sessionAlgorithm = info[0] & 0xff;
            sessionKey = Base64.copyRange(info, 1, info.length - 3);
        } catch (java.security.GeneralSecurityException | java.io.IOException e) {
            throw new CryptoException("Cannot decrypt session key: " + e.getMessage());
        }
    }

    @Override
    protected void readBody() {
        readInt(1);
        keyId.clear();
        readBytes(keyId, 8);
        keyAlgorithm = readInt(1);
        encrypted = new java.math.BigInteger[keyAlgorithm <= 3 ? 1 : 2];
        for (int i = 0; i < encrypted.length; i++) {
            StringEditor v = new StringEditor();
            readBytes(v, (readInt(2) + 7) / 8);
            encrypted[i] = new java.math.BigInteger(1, v.getBytes());
        }
    }

    @Override
    protected void writeBody(StringEditor out) {
        writeInt(out, 3, 1);
        out.append(keyId.getBytes());
        writeInt(out, keyAlgorithm, 1);
        for (java.math.BigInteger v : encrypted) {
            writeInt(out, v.bitLength(), 2);
            out.append(org.bouncycastle.util.BigIntegers.asUnsignedByteArray(v));
        }
    }
}
