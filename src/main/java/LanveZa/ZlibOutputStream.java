/*
 * Wraps the deflate output of DeflatingStream in a zlib frame. It supplies a fixed two-byte header
 * and, as the trailer, an Adler-32 checksum of the uncompressed input.
 */
package LanveZa;

import java.io.IOException;
import java.io.OutputStream;

public class ZlibOutputStream extends DeflatingStream {

    private static byte[] zlibHeader = {120, -100};

    private Adler32 checksum = new Adler32();

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        super.write(data, offset, length);
        // The checksum is updated from the caller's uncompressed bytes, not from the compressed
        // output.
        this.checksum.updateChecksum(data, offset, length);
    }

    @Override
    protected void writeHeader() throws IOException {
        this.output.writeBytes(zlibHeader, 0, 2);
    }

    @Override
    protected void writeTrailer() throws IOException {
        byte[] trailer = this.checksum.toBytes();
        this.output.writeBytes(trailer, 0, trailer.length);
    }

    public ZlibOutputStream(OutputStream outputStream) {
        super(outputStream);
    }

    public ZlibOutputStream(OutputStream outputStream, boolean closeStream) {
        super(outputStream);
        setCloseStream(closeStream);
    }
}
