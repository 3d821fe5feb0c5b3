package LanveZa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Socket channel under the transfer components: transmit() writes, doEvents() hands what arrives to onReceive
 * as it comes (complete=false: the stream has no message bounds), waits started by startReading fail with 301 after Timeout seconds.
 */
class BaseChannel {
    static class TextEncoder {
        byte[] encode(String text) {
            return Base64.toBytes(text);
        }
    }

    protected final Object lock = new Object();
    protected final Object owner;
    protected final Object context;
    protected ProtocolException lastError = null;
    protected byte[] lineTerminator = {13, 10};
    protected TextEncoder encoder = new TextEncoder();
    protected int phase = 0;
    protected int state = 0;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private int timeout = 0;
    private long deadline = 0;
    private boolean blocking = false;
    private boolean waiting = false;
    private int bufferSize = 0;
    private int transferType = 0;
    private boolean autoClose = true;

    BaseChannel(Object owner, Socket socket, Object context) {
        this.owner = owner;
        this.context = context;
        if (socket != null) {
            try {
                in = socket.getInputStream();
                out = socket.getOutputStream();
                this.socket = socket;
            } catch (IOException e) {
                lastError = new ProtocolException(302, e.getMessage());
            }
        }
    }

    void updateStatus() {
        state = getPendingState();
    }

    void resetState() {
        waiting = false;
        lastError = null;
        phase = 0;
        updateStatus();
    }

    int getPendingState() {
        return waiting ? 3 : 0;
    }

    int getTransferType() {
        return transferType;
    }

    byte[] getResponseTerminator() {
        return lineTerminator;
    }

    int getBufferSize() {
        return bufferSize;
    }

    boolean isAutoClose() {
        return autoClose;
    }

    boolean isConnected() {
        return socket != null;
    }

    void setTimeout(int seconds) {
        timeout = seconds;
    }

    void setBlocking(boolean value) {
        blocking = value;
    }

    void setWaiting(boolean value) {
        waiting = value;
        updateStatus();
    }

    void checkReady() throws ProtocolException {
        if (waiting)
            throw new ProtocolException(300, "Component is busy.");
    }

    /** Starts a wait; seconds 0 = the channel's Timeout (0 = no limit). */
    void startReading(int seconds) {
        int limit = seconds > 0 ? seconds : timeout;
        deadline = limit > 0 ? System.currentTimeMillis() + limit * 1000L : 0;
    }

    void raiseError(ProtocolException e) {
        lastError = e;
    }

    void sendData(byte[] data, int flags) throws ProtocolException {
        transmit(data, 0, data.length, flags);
    }

    /** Writes to the peer; data other than commands (flags != 1) counts as transfer progress. */
    void transmit(byte[] data, int offset, int length, int flags) throws ProtocolException {
        if (socket == null)
            throw new ProtocolException(302, "Not connected.");
        try {
            out.write(data, offset, length);
            out.flush();
        } catch (IOException e) {
            shutdown(false, true);
            throw new ProtocolException(302, "Connection lost: " + e.getMessage());
        }
        if (flags != 1)
            onData(length, data);
    }

    /** Reads what has arrived, waiting up to 100 ms. */
    void doEvents() throws ProtocolException {
        synchronized (lock) {
            if (socket == null)
                return;
            if (waiting && deadline != 0 && System.currentTimeMillis() > deadline) {
                waiting = false;
                throw lastError = new ProtocolException(301, "Timeout.");
            }
            byte[] buf = new byte[4096];
            int n;
            try {
                socket.setSoTimeout(100);
                n = in.read(buf);
            } catch (SocketTimeoutException e) {
                return;
            } catch (IOException e) {
                lastError = new ProtocolException(302, "Connection lost: " + e.getMessage());
                shutdown(false, true);
                return;
            }
            if (n < 0)
                shutdown(true, true);
            else if (n > 0)
                onReceive(Base64.copyRange(buf, 0, n), false);
        }
    }

    /** Closes the socket; graceful ends the output first. */
    void shutdown(boolean graceful, boolean notify) {
        Socket s = socket;
        if (s == null)
            return;
        socket = null;
        try {
            if (graceful && !s.isOutputShutdown())
                s.shutdownOutput();
        } catch (IOException ignored) {
        }
        try {
            s.close();
        } catch (IOException ignored) {
        }
        updateStatus();
    }

    public void onReceive(byte[] data, boolean complete) {
    }

    public void onData(int count, byte[] data) {
    }

    public void onLine(int code, String text) {
    }
}
