package LanveZa;

/** OpenPGP user ID packet (tag 13, UTF-8 text). */
class UserIdPacket extends Packet {
    private final StringEditor userId = new StringEditor();

    UserIdPacket() {
        setTag(13, false);
    }

    void setUserId(String id) {
        reset();
        userId.append(id.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    String getUserId() {
        ensureParsed();
        return new String(userId.getBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    @Override
    protected void readBody() {
        userId.clear();
        readBytes(userId, -1);
    }

    @Override
    protected void writeBody(StringEditor out) {
        out.append(userId.getBytes());
    }
}
