package LanveZa;

import java.io.IOException;
import java.io.InputStream;

/** Pass-through codec stream; subclasses decode by wrapping {@code in}. */
class CodecInputStream extends InputStream {
    protected InputStream in;
    private boolean keepOpen;

    CodecInputStream(InputStream in) {
        this.in = in;
    }

    public void setKeepOpen(boolean keepOpen) {
        this.keepOpen = keepOpen;
    }

    @Override
    public int read() throws IOException {
        return this.in.read();
    }

    @Override
    public int read(byte[] data, int offset, int length) throws IOException {
        return this.in.read(data, offset, length);
    }

    @Override
    public void close() throws IOException {
        if (!this.keepOpen) {
            this.in.close();
        }
    }
}
