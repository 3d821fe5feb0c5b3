package LanveZa;

import java.io.IOException;
import java.io.OutputStream;

/** Pass-through codec stream; subclasses encode what they hand to {@code output}. */
class CodecOutputStream extends OutputStream {
    protected OutputTarget output;
    protected int level = -1;
    private TeeOutputStream target;

    CodecOutputStream(OutputStream stream) {
        this.output = this.target = new TeeOutputStream(stream, null);
    }

    public void setCloseStream(boolean closeStream) {
        this.target.setCloseSink(closeStream);
    }

    public void setKeepOpen(boolean keepOpen) {
        setCloseStream(!keepOpen);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        this.output.writeBytes(data, offset, length);
    }

    @Override
    public void flush() throws IOException {
        this.output.flush();
    }

    @Override
    public void close() throws IOException {
        this.output.close();
    }
}
