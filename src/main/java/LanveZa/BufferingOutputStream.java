/*
 * Collects written bytes in a 131072-byte (128 KiB) buffer and hands them to a ChunkWriter in
 * chunks of up to that size. Every write path ends in write(int), which drains the buffer through
 * flushBuffer just before it would overflow. flush and close also drain it. Without a sink, any
 * drain fails with AppException.
 */
package LanveZa;

import java.io.IOException;
import java.io.OutputStream;

class BufferingOutputStream extends OutputStream {

    private ChunkWriter sink;
    protected byte buffer[];
    protected int count;

    BufferingOutputStream(ChunkWriter sink) {
        this.sink = null;
        this.buffer = new byte[131072];
        this.sink = sink;
    }

    @Override
    public void write(int b) throws IOException {
        if (this.count >= 131072) {
            flushBuffer();
        }
        byte[] bytes = this.buffer;
        int index = this.count;
        this.count = index + 1;
        bytes[index] = (byte) (b & 255);
    }

    @Override
    public void write(byte[] data) throws IOException {
        write(data, 0, data.length);
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        if (data == null) {
            throw new NullPointerException();
        } else if (offset < 0 || offset > data.length || length < 0 || offset + length > data.length || offset + length < 0) {
            throw new IndexOutOfBoundsException();
        } else if (length != 0) {
            int i = 0;
            while (i < length) {
                write((int) data[i + offset]);
                i++;
            }
        }
    }

    @Override
    public void flush() throws IOException {
        flushBuffer();
    }

    @Override
    public void close() throws IOException {
        flushBuffer();
    }

    protected void flushBuffer() throws AppException {
        if (this.sink != null) {
            this.sink.writeChunk(this.buffer, this.count);
            // count is reset only after writeChunk returns, so the bytes stay buffered if the sink
            // throws.
            this.count = 0;
            return;
        }
        throw new AppException(106, ErrorMessages.getErrorMessage(106));
    }
}
