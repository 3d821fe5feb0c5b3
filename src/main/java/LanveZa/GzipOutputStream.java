package LanveZa;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

class GzipOutputStream extends DeflatingStream {
    private static final byte[] HEADER = {31, -117, 8, 0, 0, 0, 0, 0, 0, -1};
    private final CRC32 crc = new CRC32();
    private long size;

    GzipOutputStream(OutputStream stream) {
        super(stream);
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        super.write(data, offset, length);
        this.crc.update(data, offset, length);
        this.size += length;
    }

    @Override
    protected void writeHeader() throws IOException {
        this.output.writeBytes(HEADER, 0, HEADER.length);
    }

    @Override
    protected void writeTrailer() throws IOException {
        byte[] trailer = new byte[8];
        for (int i = 0; i < 4; i++) {
            trailer[i] = (byte) (this.crc.getValue() >> (8 * i));
            trailer[4 + i] = (byte) (this.size >> (8 * i));
        }
        this.output.writeBytes(trailer, 0, 8);
    }
}
