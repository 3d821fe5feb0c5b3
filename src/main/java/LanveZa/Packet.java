package LanveZa;

/** OpenPGP packet (RFC 4880 s.4): header with tag and length, body read on first use. */
abstract class Packet {
    private int tag;
    private boolean oldFormat;
    private final StringEditor body = new StringEditor();
    private boolean parsed = true;
    private int pos;
    protected StringEditor summary = new StringEditor();

    protected void setTag(int tag, boolean oldFormat) {
        this.tag = tag;
        this.oldFormat = oldFormat;
    }

    public int getTag() {
        return tag;
    }

    public void reset() {
        body.clear();
        parsed = true;
        pos = 0;
    }

    /** Loads one encoded packet of this packet's tag. */
    public void load(byte[] data, int length) {
        reset();
        if (length == 0) return;
        int h = data[0] & 0xff, p = 1, len, t;
        if ((h & 0x80) == 0) throw new ArchiveException(117, "Invalid OpenPGP packet header.");
        if ((h & 0x40) != 0) {
            t = h & 0x3f;
            int l0 = data[p++] & 0xff;
            if (l0 < 192) len = l0;
            else if (l0 < 224) len = ((l0 - 192) << 8) + (data[p++] & 0xff) + 192;
            else if (l0 == 255) { len = (int) Base64.readUnsigned(data, p, 4); p += 4; }
            else throw new ArchiveException(117, "Partial packet lengths are not supported here.");
        } else {
            t = (h >> 2) & 0xf;
            int n = (h & 3) == 3 ? 0 : 1 << (h & 3);
            len = n == 0 ? length - p : (int) Base64.readUnsigned(data, p, n);
            p += n;
        }
        if (!acceptsTag(t)) throw new ArchiveException(118, "Expected OpenPGP packet " + tag + " but found " + t + ".");
        if (p + len > length) throw new ArchiveException(117, "OpenPGP packet is truncated.");
        body.copyFrom(Base64.copyRange(data, p, len), len);
        tag = t;
        oldFormat = (h & 0x40) == 0;
        parsed = false;
    }

    /** The encoded packet: header and body. */
    public byte[] getData() {
        StringEditor b = new StringEditor();
        if (parsed && body.length() == 0) writeBody(b); else b.copyFrom(body.getBytes(), body.length());
        int len = b.length();
        if (len == 0) return new byte[0];
        StringEditor out = new StringEditor();
        if (oldFormat) {
            int n = len < 256 ? 1 : len < 65536 ? 2 : 4;
            writeInt(out, 0x80 | (tag << 2) | (n == 1 ? 0 : n == 2 ? 1 : 2), 1);
            writeInt(out, len, n);
        } else {
            writeInt(out, 0xc0 | tag, 1);
            if (len < 192) writeInt(out, len, 1);
            else if (len < 8384) writeInt(out, len - 192 + 0xc000, 2);
            else { writeInt(out, 255, 1); writeInt(out, len, 4); }
        }
        out.append(b.getBytes());
        return out.getBytes();
    }

    protected boolean acceptsTag(int t) {
        return t == tag;
    }

    public int getDataLength() {
        return getData().length;
    }

    protected void ensureParsed() {
        if (!parsed) {
            parsed = true;
            pos = 0;
            readBody();
        }
    }

    protected int readInt(int bytes) {
        if (pos + bytes > body.length()) throw new ArchiveException(117, "OpenPGP packet is truncated.");
        byte[] b = body.getBytes();
        pos += bytes;
        return Base64.readInt(b, pos - bytes, bytes);
    }

    /** Reads count bytes (-1: the rest of the body). */
    protected void readBytes(StringEditor out, int count) {
        int n = count < 0 ? body.length() - pos : count;
        if (pos + n > body.length()) throw new ArchiveException(117, "OpenPGP packet is truncated.");
        out.appendBytes(Base64.copyRange(body.getBytes(), pos, n), n);
        pos += n;
    }

    protected void writeInt(StringEditor out, int value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) out.append(new byte[] {(byte) (value >>> (8 * i))});
    }

    protected abstract void readBody();

    protected abstract void writeBody(StringEditor out);

    @Override
    public String toString() {
        summary.clear();
        summary.append("Packet " + tag + " (" + getDataLength() + " bytes)");
        return summary.getText();
    }
}
