/*
 * Sends every write both to an optional OutputStream and to an optional DataSink. Before new data
 * is written, any bytes pending in the internal buffer go to both targets first, which keeps them
 * in order. flush and close push those pending bytes with an empty write. The wrapped stream is
 * closed only if setCloseSink(true) was called, and the sink is never closed here.
 */
package LanveZa;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class TeeOutputStream implements OutputTarget {

    private OutputStream stream;

    private DataSink sink;

    long totalBytes;

    private boolean closeStream;

    int bufferCount;

    byte[] buffer;

    Vector segments;

    Vector segmentLengths;

    public void setCloseSink(boolean closeStream) {
        this.closeStream = closeStream;
    }

    public TeeOutputStream(OutputStream stream, DataSink sink) {
        this.totalBytes = 0;
        this.bufferCount = 0;
        this.buffer = new byte[1000];
        this.segments = new Vector();
        this.segmentLengths = new Vector();
        this.closeStream = false;
        this.stream = stream;
        this.sink = sink;
    }

    @Override
    public void writeBytes(byte[] data, int offset, int length) throws IOException {
        // Buffered bytes go out before the new data, to both the stream and the sink.
        if (this.bufferCount != 0) {
            if (this.stream != null) {
                this.stream.write(this.buffer, 0, this.bufferCount);
            }
            if (this.sink != null) {
                this.sink.consume(this.buffer, 0, this.bufferCount);
            }
            this.bufferCount = 0;
        }
        if (length != 0) {
            if (this.stream != null) {
                this.stream.write(data, offset, length);
            }
            if (this.sink != null) {
                this.sink.consume(data, offset, length);
            }
        }
    }

    @Override
    public void flush() throws IOException {
        // A zero-length write with null data only drains the buffer, because the data branch is
        // skipped when length is 0.
        writeBytes(null, 0, 0);
        if (this.stream != null) {
            this.stream.flush();
        }
    }

    @Override
    public void close() throws IOException {
        writeBytes(null, 0, 0);
        if (this.stream != null && this.closeStream) {
            this.stream.close();
        }
    }
}
