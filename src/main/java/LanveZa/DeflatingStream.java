package LanveZa;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/** Raw deflate; subclasses add their framing in writeHeader/writeTrailer. */
class DeflatingStream extends CodecOutputStream {
    private Deflater deflater;
    private final byte[] buffer = new byte[8192];
    private boolean closed;

    DeflatingStream(OutputStream stream) {
        super(stream);
    }

    protected void writeHeader() throws IOException {
    }

    protected void writeTrailer() throws IOException {
    }

    private void start() throws IOException {
        if (this.deflater == null) {
            this.deflater = new Deflater(this.level, true);
            writeHeader();
        }
    }

    private void drain() throws IOException {
        int n;
        while ((n = this.deflater.deflate(this.buffer)) > 0) {
            this.output.writeBytes(this.buffer, 0, n);
        }
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        start();
        this.deflater.setInput(data, offset, length);
        drain();
    }

    @Override
    public void close() throws IOException {
        if (this.closed) {
            return;
        }
        this.closed = true;
        start();
        this.deflater.finish();
        while (!this.deflater.finished()) {
            drain();
        }
        this.deflater.end();
        writeTrailer();
        this.output.close();
    }
}
