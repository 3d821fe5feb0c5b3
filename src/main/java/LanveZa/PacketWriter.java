package LanveZa;

/** OpenPGP one-pass signature packet (tag 4) announcing a signature over binary data. */
class PacketWriter extends Packet {
    private int hashAlgorithm;
    private int keyAlgorithm;
    private int nested;
    private final StringEditor keyId = new StringEditor();

    PacketWriter() {
        setTag(4, false);
    }

    void setHashAlgorithm(byte hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    void setKeyAlgorithm(int keyAlgorithm) {
        this.keyAlgorithm = keyAlgorithm;
    }

    /** 0: another one-pass signature follows; 1: the last before the data. */
    void setNested(int nested) {
        this.nested = nested;
    }

    void setKeyId(byte[] id, int length) {
        keyId.copyFrom(id, length);
    }

    @Override
    protected void readBody() {
        readInt(2);
        hashAlgorithm = readInt(1);
        keyAlgorithm = readInt(1);
        keyId.clear();
        readBytes(keyId, 8);
        nested = readInt(1);
    }

    @Override
    protected void writeBody(StringEditor out) {
        writeInt(out, 3, 1);
        writeInt(out, 0, 1);
        writeInt(out, hashAlgorithm, 1);
        writeInt(out, keyAlgorithm, 1);
        out.append(keyId.getBytes());
        writeInt(out, nested, 1);
    }
}
