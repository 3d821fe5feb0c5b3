package LanveZa;

/** A message signed as a whole: header line (the signature) and content, separated by a blank line. */
class DigestContext {
    private static final byte[] SEPARATOR = {13, 10, 13, 10};
    protected final Object owner;
    protected final Object lock;
    int type = 0;
    private boolean chunked = false;
    private byte[] content = new byte[0];
    private byte[] digestInput = null;
    private byte[] signature = new byte[0];
    private byte[] encoded = null;

    DigestContext(Object owner, Object lock) {
        this.owner = owner;
        this.lock = lock;
    }

    void setChunked(boolean value) {
        chunked = value;
    }

    void setContent(byte[] data) {
        content = Base64.copyOf(data);
        digestInput = null;
        encoded = null;
    }

    /** Fixes the bytes the signature covers. */
    void prepare() {
        digestInput = Base64.copyOf(content);
    }

    byte[] getDigestInput() {
        if (digestInput == null)
            throw new ProtocolException(310, "Message not prepared.");
        return digestInput;
    }

    void setSignature(byte[] value) {
        signature = Base64.copyOf(value);
    }

    void seal() {
        encoded = new ByteQueue().append(signature).append(SEPARATOR).append(getDigestInput()).toByteArray();
    }

    byte[] getEncoded() {
        if (encoded == null)
            throw new ProtocolException(310, "Message not sealed.");
        return encoded;
    }
}
