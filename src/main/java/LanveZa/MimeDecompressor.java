package LanveZa;

import org.bouncycastle.cms.CMSCompressedData;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.jcajce.ZlibExpanderProvider;

/** S/MIME compressed-data layer (zlib, RFC 3274): collects the body, expands it and passes it on. */
class MimeDecompressor {
    private final MimeLayerHandler target;
    private final boolean signFirst;
    private final ByteQueue data = new ByteQueue();

    MimeDecompressor(MimeLayerHandler target, String contentType, boolean signFirst) {
        this.target = target;
        this.signFirst = signFirst;
    }

    void write(byte[] buffer, int offset, int size) {
        data.append(buffer, offset, offset + size);
    }

    void flush() {
        if (data.size() == 0) return;
        byte[] plain;
        try {
            plain = new CMSCompressedData(MimeVerifier.cmsBytes(data.toByteArray())).getContent(new ZlibExpanderProvider());
        } catch (CMSException | RuntimeException e) {
            throw new ArchiveException(e, 772, "Failed to decompress the message: " + CodedException.messageOf(e));
        }
        data.clear();
        if (signFirst) target.writeOutput(plain, 0, plain.length);
        else target.decompressChunk(plain, 0, plain.length);
    }
}
