package LanveZa;

/** OpenPGP key helpers. */
class Armor {
    /** Reads the packets of binary or ASCII-armored data. */
    static void decode(java.util.Vector packets, byte[] content, int len) {
        byte[] data = java.util.Arrays.copyOf(content, len);
        if (new String(data, 0, Math.min(len, 200), java.nio.charset.StandardCharsets.ISO_8859_1).contains("-----BEGIN PGP")) {
            try (java.io.InputStream in = new org.bouncycastle.bcpg.ArmoredInputStream(new java.io.ByteArrayInputStream(data))) {
                data = in.readAllBytes();
            } catch (java.io.IOException e) {
                throw new ArchiveException(e, 117, "Invalid armored key data: " + CodedException.messageOf(e));
            }
        }
        for (int p = 0; p < data.length; ) {
            int h = data[p] & 0xff, q = p + 1, n, t;
            if ((h & 0x80) == 0) throw new ArchiveException(117, "Invalid OpenPGP packet header.");
            if ((h & 0x40) != 0) {
                t = h & 0x3f;
                int l0 = data[q++] & 0xff;
                n = l0 < 192 ? l0 : l0 < 224 ? ((l0 - 192) << 8) + (data[q++] & 0xff) + 192 : (int) Base64.readUnsigned(data, q, 4);
                if (l0 == 255) q += 4;
            } else {
                t = (h >> 2) & 0xf;
                int b = (h & 3) == 3 ? 0 : 1 << (h & 3);
                n = b == 0 ? data.length - q : (int) Base64.readUnsigned(data, q, b);
                q += b;
            }
            Packet packet = t == 2 ? new SignaturePacket() : t == 5 ? new SecretKey() : t == 7 ? new SubKeyPacket()
                    : t == 6 || t == 14 ? new PublicKey2() : t == 13 ? new UserIdPacket() : t == 17 ? new AttributePacket() : null;
            if (packet == null) {
                final int tag = t;
                packet = new Packet() {
                    { setTag(tag, false); }
                    protected void readBody() { }
                    protected void writeBody(StringEditor out) { }
                };
            }
            packet.load(Base64.copyRange(data, p, q + n - p), q + n - p);
            packets.add(packet);
            p = q + n;
        }
    }

    /** Writes the packets ASCII-armored (the block type follows the first packet). */
    static void encode(java.util.Vector packets, StringEditor builder) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (org.bouncycastle.bcpg.ArmoredOutputStream a = new org.bouncycastle.bcpg.ArmoredOutputStream(out)) {
            for (Object p : packets) a.write(((Packet) p).getData());
        } catch (java.io.IOException e) {
            throw new ArchiveException(e, 117, "Cannot armor key data: " + CodedException.messageOf(e));
        }
        builder.append(out.toByteArray());
    }

    /** A revocation entry without a signature of its own (revoker named elsewhere). */
    static boolean isExternal(SignaturePacket sp) {
        return sp.getDataLength() == 0;
    }
}
