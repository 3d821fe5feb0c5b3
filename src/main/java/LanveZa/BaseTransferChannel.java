/*
 * Runs a command-and-response exchange over a socket channel and moves file or stream content in
 * both directions. Outgoing bytes pass through writeData, which writes them to a given
 * OutputStream or hands them to transmit. Incoming bytes reach onReceive, collect in inputBuffer
 * and are cut at getResponseTerminator into lastResponse, while waitForResponse pumps doEvents
 * until that field is set. Content to send comes from localStream or, when none is set,
 * localFilePath; received content goes to outputStream or to a RandomAccessFile that openFile must
 * open first and closeStreams releases.
 */
package LanveZa;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;

public class BaseTransferChannel extends BaseChannel {
    protected static final byte[] SPACE_BYTES = Base64.toBytes(" ");
    protected static final byte[] DASH_BYTES = Base64.toBytes("-");
    /**
     * Received bytes not yet split into a response; onReceive appends, parseResponse removes up to
     * and including the terminator, and finish clears it.
     */
    protected ByteQueue inputBuffer = new ByteQueue();
    /**
     * Null means no response parsed yet: waitForResponse sets it to null and loops until onReceive
     * or parseResponse fills it.
     */
    protected String lastResponse = null;
    protected InputStream localStream = null;
    protected String localFilePath = "";
    protected String fileName = "";
    /**
     * Chooses what openFile does when the file cannot be opened: 0 throws, 1 passes the error to
     * raiseError and carries on, any other value ignores it.
     */
    protected int errorAction = 0;
    protected OutputStream outputStream = null;
    private RandomAccessFile randomFile = null;
    protected int mode;
    /**
     * Running total of bytes counted by onData, passed to onProgress as the cumulative count.
     */
    long totalBytes = 0L;
    protected ByteQueue[] ioBuffers = { new ByteQueue(),
            new ByteQueue() };
    /**
     * Transfer type that updateStatus maps to state 2; any other type gives state 1.
     */
    int defaultMode = 0;

    BaseTransferChannel(Object owner, Object context) {
        this(owner, null, context);
    }

    BaseTransferChannel(Object owner, Socket socket, Object context) {
        super(owner, socket, context);
        setTimeout(60);
        setBlocking(true);
    }

    @Override 
	void updateStatus() {
        // A non-zero pending state wins; only when it is 0 does the transfer type pick 2 (type
        // equals defaultMode) or 1.
        state = getPendingState();

        if (state == 0)
            state = getTransferType() == defaultMode ? 2 : 1;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int value) {
        mode = value;
    }

    public String getLastResponse() {
        // Never returns null, so callers can read it before any response arrives.
        return (lastResponse != null) ? lastResponse : "";
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String value) {
        fileName = Base64.normalize(value);

        // A non-empty name drops any stream set earlier, so output goes to the file opened by
        // openFile; an empty name leaves the stream in place.
        if (fileName.length() != 0) {
            outputStream = null;
        }
    }

    public void setOutputStream(OutputStream stream) {
        outputStream = stream;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public void setLocalFilePath(String value) {
        localFilePath = Base64.normalize(value);

        // Same rule for input: a non-empty path clears localStream so readFileTo reads from the
        // path.
        if (localFilePath.length() != 0) {
            localStream = null;
        }
    }

    public void setInputStream(InputStream stream) {
        localStream = stream;
    }

    @Override 
	void resetState() {
        super.resetState();
        // Set after the base reset so phase ends up as 1 whatever the base left.
        phase = 1;
    }

    void sendBytes(byte[] data) throws ProtocolException {
        // Blocks after sending until a full response has been parsed into lastResponse.
        sendData(data, 1);
        waitForResponse();
    }

    void sendCommand(String command, String suffix)
        throws ProtocolException {
        sendCommandWithArgs(command, null, suffix);
    }

    void sendCommandWithArgs(String command, String argument, String suffix)
        throws ProtocolException {
        // A null command sends nothing and only waits for the next response.
        if (command != null) {
            // Example: command USER, argument x and suffix CRLF send USER x followed by CRLF; an
            // empty argument adds no space.
            if (argument != null && argument.length() > 0)
                command += (" " + argument);

            sendLine(command + suffix);
        }

        waitForResponse();
    }

    void sendStringWithFlags(String text, int flags)
        throws ProtocolException {
        sendData(encoder.encode(text), flags);
    }

    void sendLine(String text) throws ProtocolException {
        sendToStream(text, (OutputStream) null);
    }

    void sendToStream(String text, OutputStream stream)
        throws ProtocolException {
        sendDataTo(encoder.encode(text), 1, stream);
    }

    void sendRaw(byte[] data) throws ProtocolException {
        sendData(data, 1);
    }

    @Override 
	void sendData(byte[] data, int flags) throws ProtocolException {
        writeData(data, 0, data.length, flags, (OutputStream) null);
    }

    void sendDataTo(byte[] data, int flags, OutputStream stream)
        throws ProtocolException {
        writeData(data, 0, data.length, flags, stream);
    }

    /**
     * With a stream the bytes are written there and, unless flags is 1, counted through onData for
     * progress; without one they go to transmit with the flags passed on.
     */
    void writeData(byte[] data, int offset, int length, int flags,
        OutputStream stream) throws ProtocolException {
        if (stream != null) {
            try {
                stream.write(data, offset, length);

                if (flags != 1) {
                    onData(length, data);
                }
            } catch (IOException e) {
                throw new ProtocolException(304, e.getMessage());
            }
        } else {
            transmit(data, offset, length, flags);
        }
    }

    void finish() throws ProtocolException {
        // Only a connected channel is touched, under lock. Waiting is turned off and unparsed
        // input discarded before shutdown, so bytes received before the close are not read as a
        // response afterwards.
        synchronized (lock) {
            if (!isConnected()) {
                return;
            }

            setWaiting(false);
            inputBuffer.clear();
            shutdown(true, true);
        }
    }

    // Returns the text up to and including the first line break that is followed by a blank line
    protected static String extractHeader(String text) {
        if ((text) == null || (text.length() == 0))
            return "";

        // Appending a blank-line marker makes indexOf always find one; a trailing CR is completed
        // to CRLF first. Example: A CRLF B becomes A CRLF B CRLF CRLF, the match is at 4 and the
        // result is A CRLF B CRLF; A CR gives A CRLF.
        String terminated = text.endsWith("\r") ? (text + "\n\r\n")
                                          : (text + "\r\n\r\n");

        return terminated.substring(0, terminated.indexOf("\r\n\r\n") + 2);
    }

    // Signs the digest input with an HMAC and stores the scheme followed by the hex signature
    byte[] computeSignature(byte[] body, String scheme, String key)
        throws ProtocolException {
        // The context is built over the whole body, unchunked and with type 1, before its digest
        // input is read.
        DigestContext context = new DigestContext(null, lock);
        context.type = 1;
        context.setChunked(false);
        context.setContent(body);
        context.prepare();

        HmacEngine hmac = new HmacEngine(Base64.toBytes(key));
        hmac.init();
        byte[] mac = hmac.compute(context.getDigestInput());
        String hex = "";

        // Each MAC byte adds exactly two lowercase hex characters, because a one-character result
        // gets a leading 0.
        for (int i = 0; i < mac.length; i++) {
            String digits = Base64.toHex(mac[i] & 255).toLowerCase();
            hex += ((digits.length() == 1) ? ("0" + digits) : digits);
        }

        // The signature text is the scheme, a space, then the hex; seal runs after it is set, and
        // getEncoded returns the result.
        context.setSignature(Base64.toBytes((scheme + " " + hex)));
        context.seal();

        return context.getEncoded();
    }

    protected boolean hasOutput() {
        // True when either target is set; a file name alone does not mean the file is open yet.
        return outputStream != null || fileName.length() != 0;
    }

    protected long getAvailableBytes() {
        // The stream wins over the path, as in readFileTo; this is what available() reports, which
        // need not be the full length, and a failure there gives 0.
        if (localStream != null) {
            try {
                return localStream.available();
            } catch (Exception e) {
                return 0L;
            }
        }

        if (localFilePath != null && localFilePath.length() > 0) {
            File file = new File(localFilePath);

            if (!file.exists()) {
                // A set path that does not exist raises 303; with neither source set the size is
                // 0.
                throw new ProtocolException(303,
                    "Specified file does not exist.");
            }

            return file.length();
        }

        return 0L;
    }

    protected void openFile(long position) throws ProtocolException {
        try {
            randomFile = Encodable.openRandomAccess(fileName, position);
        } catch (IOException e) {
            ProtocolException error = new ProtocolException(304,
                    "Cannot open/write file \"" + fileName + "\".");

            // For actions other than 0 randomFile keeps its previous value, and writeChunk writes
            // only to a non-null target.
            switch (errorAction) {
            case 0:
                throw error;

            case 1:
                raiseError(error);
                break;

            default:
                break;
            }
        }
    }

    protected void writeDataWithSuffix(byte[] data, byte[] suffix)
        throws ProtocolException {
        writeChunk(data, 0, data.length, suffix);
    }

    protected void writeChunk(byte[] data, int offset, int length,
        byte[] suffix) throws ProtocolException {
        // outputStream has priority over randomFile; when both are null nothing is written. The
        // suffix follows the data only when non-empty.
        if (outputStream != null) {
            try {
                outputStream.write(data, offset, length);

                if (suffix.length > 0)
                    outputStream.write(suffix);
            } catch (IOException e) {
                // Streams are released under closeStreams rules before code 304 is raised.
                closeStreams();
                throw new ProtocolException(304, "Cannot write to local stream.");
            }
        } else if (randomFile != null) {
            try {
                randomFile.write(data, offset, length);

                if (suffix.length > 0)
                    randomFile.write(suffix);
            } catch (IOException e) {
                closeStreams();
                throw new ProtocolException(304, "Cannot write file \"" +
                    fileName + "\".");
            }
        }
    }

    protected void closeStreams() {
        // A caller's stream is closed and forgotten only when auto-close is on; otherwise it stays
        // set.
        if (outputStream != null && isAutoClose()) {
            try {
                outputStream.close();
            } catch (IOException e) {
            } finally {
                outputStream = null;
            }
        }

        // The random-access file is closed and, through finally, cleared even when close fails.
        if (randomFile != null) {
            try {
                randomFile.close();
            } catch (IOException e) {
                return;
            } finally {
                randomFile = null;
            }
        }
    }

    protected void readFile(String url,
        int flags, int encoding, boolean textMode) throws ProtocolException {
        readFileTo(url, flags, encoding, textMode, null);
    }

    protected void readFileTo(String url,
        int flags, int encoding, boolean textMode, OutputStream target)
        throws ProtocolException {
        // A stream set by setInputStream wins over the url.
        if (this.localStream == null) {
            readFromPath(url, flags, encoding, textMode, target);
        } else {
            readStream(this.localStream, flags, encoding, textMode, target);
        }
    }

    protected void readFromPath(String url, int flags,
        int encoding, boolean textMode, OutputStream target) throws ProtocolException {
        InputStream input = null;

        try {
            input = new BufferedInputStream(new FileInputStream(url));

            // Encoding 1 wraps the file in Base64InputStream before it is read.
            if (encoding == 1) {
                input = new Base64InputStream(input);
            }

            readStream(input, flags, encoding, textMode, target);
        } catch (IOException e) {
            // Failure to open the file surfaces as code 303.
            throw new ProtocolException(303, "Cannot open file \"" +
                fileName + "\".");
        } finally {
            try {
                input.close();
            } catch (Exception e) {
            }
        }
    }

    protected void readStream(InputStream input, int flags,
        int encoding, boolean textMode, OutputStream target) throws ProtocolException {
        try {
            if (textMode) {
                readLines(new BufferedReader(new InputStreamReader(input)), flags);
            } else {
                readBinary(input, flags, target);
            }
        } finally {
            // Streams opened here from a path are closed; a caller's stream is closed only when
            // auto-close is on.
            if (this.localStream == null || isAutoClose()) {
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private void readLines(BufferedReader reader, int flags)
        throws ProtocolException {
        try {
            String line;

            // readLine strips each break and lineTerminator is sent in its place, so the sent line
            // ending does not depend on the file. doEvents runs under lock between lines so
            // pending events are handled during a long upload.
            while ((line = reader.readLine()) != null) {
                sendStringWithFlags(line, flags);
                sendData(lineTerminator, flags);

                synchronized (lock) {
                    doEvents();
                }
            }
        } catch (IOException e) {
            throw new ProtocolException(305, "Could not read from file.");
        }
    }

    private void readBinary(InputStream inputStream, int flags,
        OutputStream target) throws ProtocolException {
        // Chunk size is getBufferSize(), or 65536 when that is 0.
        byte[] buffer = new byte[getBufferSize() == 0 ? 65536 : getBufferSize()];

        int read;

        while (true) {
            try {
                read = inputStream.read(buffer, 0, buffer.length);
            } catch (IOException e) {
                throw new ProtocolException(305, e.getMessage());
            }

            if (read == -1) {
                break;
            }

            // Only the bytes actually read are passed on, to the target stream if given, else to
            // transmit.
            writeData(buffer, 0, read, flags, target);
        }
    }

    boolean tryParseResponse() {
        return parseResponse(true);
    }

    /**
     * With consume false it only tests whether a complete response is buffered. Example: a
     * two-byte terminator found at index 5 makes bytes 0 to 4 the response and removes 7 bytes. An
     * empty terminator never matches.
     */
    boolean parseResponse(boolean consume) {
        int index = -1;
        int terminatorLength = 0;
        byte[] terminator = getResponseTerminator();

        if (terminator.length > 0) {
            index = inputBuffer.indexOf(terminator);
            terminatorLength = terminator.length;
        }

        if (index != -1 && consume) {
            lastResponse = decodeString(inputBuffer.toByteArray(), 0, index);
            inputBuffer.removeRange(0, index + terminatorLength);
        }

        return index != -1;
    }

    void waitForResponse() throws ProtocolException {
        // lastResponse is cleared first so the loop waits for a new response; a complete response
        // already in the buffer returns at once without reading.
        checkReady();
        lastResponse = null;

        if ((inputBuffer.size() > 0) && tryParseResponse()) {
            return;
        }

        setWaiting(true);
        startReading(0);

        // Each doEvents pass may deliver data to onReceive; a closed connection ends the wait with
        // the stored error or code 32000.
        while (lastResponse == null) {
            if (!isConnected()) {
                throw (lastError == null)
                ? new ProtocolException(32000, "Connection closed.") : lastError;
            }

            doEvents();
        }
    }

    protected String decodeString(byte[] data, int offset,
        int length) {
        return Base64.toText(data, offset, length);
    }

    @Override
    public void onReceive(byte[] data, boolean complete) {
        // An empty buffer plus a complete chunk is taken as the whole response, skipping the
        // terminator search.
        if ((inputBuffer.size() == 0) && complete) {
            lastResponse = decodeString(data, 0,
                    data.length);
        } else {
            inputBuffer.append(data);

            if (complete) {
                // A complete chunk is closed with a copy of the terminator so parseResponse finds
                // its end even when the peer sent none.
                inputBuffer.append(
                    Base64.copyOf(getResponseTerminator()));
            }

            // Without a full response the channel keeps waiting; setWaiting(false) is reached only
            // once lastResponse is set.
            if (!tryParseResponse()) {
                return;
            }
        }

        setWaiting(false);
    }

    @Override
    public void onData(int count, byte[] data) {
        // Progress stops accumulating once an error is stored.
        if (lastError == null) {
            totalBytes += count;
            onProgress(0, totalBytes, data);
        }
    }

    /**
     * These event hooks do nothing here; subclasses override the ones they need.
     */
    @Override
    public void onLine(int code, String text) {
    }

    public void onStatus(int code, String text) {
    }

    public void onCode(int code) {
    }

    public void onProgress(int direction, long total, byte[] data) {
    }

    public void onEvent(int code) {
    }
}
