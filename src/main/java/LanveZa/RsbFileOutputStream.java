/*
 * Buffers every byte written in a ByteQueue and acts on it only at close. The two-argument
 * constructor makes a file-backed stream: close fetches the "file.service" RSBFileService from the
 * RequestContext and writes the whole buffer to filePath in one call. The four-argument
 * constructor makes a memory-only stream that stores the target, size, options and mode it was
 * given.
 */
package LanveZa;

import java.io.IOException;
import java.io.OutputStream;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFileService;

class RsbFileOutputStream extends OutputStream {
    private ByteQueue buffer = null;
    private int size = 0;
    private String options = "";
    private String mode = null;
    private String target = null;
    /**
     * Stays true unless the file-backed constructor ran; no other member changes it.
     */
    private boolean memoryOnly = true;
    private RequestContext context = null;
    private String filePath = null;

    public RsbFileOutputStream(String target, int size, String options, String mode) {
        this.buffer = new ByteQueue();
        this.size = size;
        this.mode = mode;
        this.target = target;
        this.options = options;
    }

    public RsbFileOutputStream(String filePath, RequestContext context) {
        this.memoryOnly = false;
        this.buffer = new ByteQueue();
        this.context = context;
        this.filePath = filePath;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public String getTarget() {
        return this.target;
    }

    public boolean isMemoryOnly() {
        return this.memoryOnly;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    @Override
    public void close() throws IOException {
        // The file is opened only here, so no bytes reach it before close.
        byte[] data = this.buffer.toByteArray();
        if (this.memoryOnly) {
            if (this.target != null) {
            }
        } else if (this.filePath != null) {
            // Reached only for a file-backed stream with a non-null path, so calling
            // setFilePath(null) beforehand skips the write.
            RSBFileService service = (RSBFileService)this.context.getService("file.service");

            try {
                OutputStream stream = service.openWrite(this.filePath, "wf", true);
                stream.write(data, 0, data.length);
                stream.close();
            } catch (RSBException e) {
                // Only the RSBException's message is carried into the IOException.
                throw new IOException(e.getMessage());
            }
        }

    }

    @Override
    public void write(byte[] data) throws IOException {
        this.buffer.append(data);
    }

    @Override
    public void write(int value) {
        this.buffer.appendByte(value);
    }
}
