package LanveZa;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

class GzipInputStream extends CodecInputStream {
    GzipInputStream(InputStream in) {
        super(in);
    }

    /** Reads and checks the gzip header; the data follow through this stream. */
    public void readHeader() throws IOException {
        this.in = new GZIPInputStream(this.in);
    }
}
