package LanveZa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

/**
 * TCP client core of the protocol clients. With an empty EOL received bytes go to onDataReceived as they
 * arrive; otherwise they are cut into reply lines. Waits (beginWait..endWait) run doEvents under the lock
 * and fail with error 201 once Timeout seconds have passed.
 */
public class TcpClient extends BaseSocketHandler {
    static final byte[] EMPTY_BYTES = new byte[0];
    private static final int POLL_MS = 100;

    protected Object actionLock = new Object();
    protected Exception lastError = null;
    protected String reply = "";
    protected int defaultMode = 0;
    protected int mode = 0;
    private Object owner;
    private boolean synchronous = false;
    private String remoteHost = "";
    private int remotePort = 0;
    private int timeout = 60;
    private long deadline = 0;
    private byte[] eol = {13, 10};
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private final ByteQueue received = new ByteQueue();
    private final Vector replies = new Vector();

    TcpClient(Object owner, Object context) {
        super(new Object());
        this.owner = owner;
    }

    public void setListener(Object listener) {
        setOwner(listener);
    }

    public void setOwner(Object owner) {
        this.owner = owner;
    }

    /** Reads ("Name") or changes ("Name=Value") a configuration setting. */
    public String config(String setting) throws EncodingException {
        return accessParameter(new ConfigProperty(setting));
    }

    protected String accessParameter(ConfigProperty property) throws EncodingException {
        return config(property);
    }

    protected String config(ConfigProperty property) throws EncodingException {
        throw new EncodingException(104, "Unknown configuration setting.");
    }

    public void setRemoteHost(String host) {
        remoteHost = Base64.normalize(host);
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemotePort(int port) throws EncodingException {
        if (port < 0 || port > 65535)
            throw new EncodingException(105, "Port number out of range.");
        remotePort = port;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "";
        }
    }

    public void setTimeout(int seconds) throws EncodingException {
        timeout = seconds;
    }

    public void setEol(byte[] eol) {
        this.eol = eol;
    }

    public void setMode(int value) {
        mode = value;
    }

    /** When synchronous, exchange() waits for the reply line. */
    public void setSynchronous(boolean value) {
        synchronous = value;
    }

    public boolean isSocketOpen() {
        return socket != null;
    }

    public boolean isConnected() {
        return isSocketOpen();
    }

    public void setConnected(boolean connect) {
        if (connect)
            openConnection();
        else
            closeSocket(true, 0, "Disconnected.");
    }

    public void disconnect() throws EncodingException {
        setConnected(false);
    }

    protected void openConnection() throws EncodingException {
        if (socket != null)
            return;
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(remoteHost, remotePort), timeout * 1000);
            s.setTcpNoDelay(true);
            in = s.getInputStream();
            out = s.getOutputStream();
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            EncodingException ex = new EncodingException(101,
                "Cannot connect to " + remoteHost + ":" + remotePort + ": " + e.getMessage());
            onConnected(ex.getCode(), ex.getMessage());
            throw ex;
        }
        socket = s;
        received.clear();
        replies.clear();
        lastError = null;
        onConnected(0, "OK");
        onConnected();
    }

    private void closeSocket(boolean notify, int code, String text) {
        Socket s = socket;
        if (s == null)
            return;
        socket = null;
        try {
            s.close();
        } catch (IOException ignored) {
        }
        if (notify)
            onDisconnected(code, text);
    }

    /** Closes the connection at once; not graceful = reset instead of an orderly close. */
    public void abort(boolean notify, boolean graceful) throws EncodingException {
        if (socket != null && !graceful) {
            try {
                socket.setSoLinger(true, 0);
            } catch (IOException ignored) {
            }
        }
        closeSocket(notify, 0, "Aborted.");
    }

    /** Sends data; flag 1 appends the EOL. */
    public void sendBytes(byte[] data, int flags) throws EncodingException {
        if (socket == null)
            throw new EncodingException(102, "Not connected.");
        try {
            out.write(data);
            if ((flags & 1) != 0)
                out.write(eol);
            out.flush();
        } catch (IOException e) {
            closeSocket(true, 103, e.getMessage());
            throw new EncodingException(103, "Connection lost: " + e.getMessage());
        }
    }

    public void sendLine(String line) throws EncodingException {
        sendBytes(Base64.toBytes(line), 1);
    }

    /** Sends cmd + eol (if cmd is not null) and, when synchronous, reads the reply line. */
    public void exchange(String cmd, String eol) throws EncodingException {
        if (cmd != null)
            sendBytes(Base64.toBytes(cmd + eol), 0);
        if (synchronous)
            readReply();
    }

    /** Waits for the next reply line and keeps it in reply. */
    public void readReply() throws EncodingException {
        beginWait();
        try {
            synchronized (lock) {
                while (replies.isEmpty()) {
                    if (socket == null)
                        throw new EncodingException(103, "Connection closed before a reply was received.");
                    doEvents();
                }
                reply = (String) replies.remove(0);
            }
        } finally {
            endWait();
        }
    }

    public String getLastReply() {
        return reply;
    }

    public int getLastReplyCode() {
        int i = 0;
        while (i < reply.length() && i < 9 && Character.isDigit(reply.charAt(i)))
            i++;
        return i == 0 ? 0 : Integer.parseInt(reply.substring(0, i));
    }

    public void beginWait() {
        deadline = timeout > 0 ? System.currentTimeMillis() + timeout * 1000L : 0;
    }

    public void endWait() {
        deadline = 0;
    }

    /**
     * Reads what has arrived (waiting up to 100 ms) and hands it on; rethrows an error set by setError.
     * Only the client's own waits (run while holding the lock) time out, not a caller's polling.
     */
    public void doEvents() throws EncodingException {
        boolean waiting = Thread.holdsLock(lock) && deadline != 0;
        synchronized (lock) {
            throwLastError();
            if (socket == null)
                return;
            int slice = POLL_MS;
            if (waiting) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    deadline = 0;
                    EncodingException e = new EncodingException(201, "Timeout.");
                    reportError(e);
                    throw e;
                }
                slice = (int) Math.min(left, POLL_MS);
            }
            byte[] buf = new byte[4096];
            int n;
            try {
                socket.setSoTimeout(slice);
                n = in.read(buf);
            } catch (SocketTimeoutException e) {
                n = 0;
            } catch (IOException e) {
                closeSocket(true, 103, e.getMessage());
                throw new EncodingException(103, "Connection lost: " + e.getMessage());
            }
            if (n < 0)
                closeSocket(true, 0, "Connection closed by remote host.");
            else if (n > 0)
                deliver(buf, n);
            throwLastError();
        }
    }

    private void deliver(byte[] buf, int n) {
        if (eol.length == 0) {
            onDataReceived(Base64.copyRange(buf, 0, n), false);
            return;
        }
        received.append(buf, 0, n);
        int at;
        while ((at = received.indexOf(eol)) >= 0) {
            byte[] line = received.copyRange(0, at);
            received.removeRange(0, at + eol.length);
            replies.addElement(Base64.toText(line));
            onDataReceived(line, true);
        }
    }

    /** Keeps an error (null clears it) for the next doEvents() to throw. */
    public void setError(Exception e) {
        lastError = e;
    }

    private void throwLastError() throws EncodingException {
        Exception e = lastError;
        if (e == null)
            return;
        lastError = null;
        throw e instanceof EncodingException ? (EncodingException) e
            : new EncodingException(CodedException.SYSTEM_ERROR_CODE, CodedException.describe(e));
    }

    protected void beginAction() {
        pendingError = null;
    }

    protected void endAction() {
        endWait();
    }

    protected void reportError(EncodingException e) {
        pendingError = e;
        onError(e.getCode(), e.getMessage());
    }

    protected void handlePendingError() throws EncodingException {
        EncodingException e = pendingError;
        pendingError = null;
        if (e != null)
            throw e;
    }

    // events for subclasses
    public void onDataReceived(byte[] data, boolean lineComplete) {
    }

    public void onMessageReceived(String source, int code, String messageId, String destination) {
    }

    public void onEntry(String name, int code, String text, String extra) {
    }

    public void onConnected() {
    }

    public void onConnected(int code, String text) {
    }

    public void onDisconnected(int code, String text) {
    }

    public void onError(int code, String text) {
    }

    public void onStatus(int code, String text) {
    }

    public void onMessage(int code, String text) {
    }
}
