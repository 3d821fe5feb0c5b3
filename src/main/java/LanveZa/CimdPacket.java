package LanveZa;

import java.nio.charset.StandardCharsets;

/**
 * A CIMD2 packet: STX "CC:NNN" TAB then "PPP:value" TAB parameters, a two-digit hex checksum and ETX.
 * A response has the operation code + 50 and the same packet number.
 */
class CimdPacket {
    private static final byte STX = 2, ETX = 3;
    private int command;
    private int sequence;
    private final ByteQueue params = new ByteQueue();
    private byte[] trailer = Base64.EMPTY;
    private int next = 0;

    CimdPacket(int command, int sequence) {
        this.command = command;
        this.sequence = sequence;
    }

    /** A received frame, from STX to ETX. */
    CimdPacket(byte[] frame) {
        String s = new String(frame, StandardCharsets.ISO_8859_1);
        int start = s.indexOf(STX) + 1;
        int end = s.lastIndexOf(ETX);
        String body = s.substring(start, end < start ? s.length() : end);
        int tab = body.indexOf('\t');
        String header = tab < 0 ? body : body.substring(0, tab);
        int colon = header.indexOf(':');
        command = toInt(colon < 0 ? header : header.substring(0, colon));
        sequence = colon < 0 ? 0 : toInt(header.substring(colon + 1));
        String rest = tab < 0 ? "" : body.substring(tab + 1);
        int last = rest.lastIndexOf('\t') + 1;
        params.append(rest.substring(0, last).getBytes(StandardCharsets.ISO_8859_1));
        trailer = (rest.substring(last) + (char) ETX).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    void addString(int tag, String value) {
        addBytes(tag, value.getBytes(StandardCharsets.ISO_8859_1));
    }

    void addInt(int tag, int value) {
        addString(tag, String.valueOf(value));
    }

    void addBytes(int tag, byte[] value) {
        params.append(String.format("%03d:", tag)).append(value).appendByte('\t');
    }

    void appendRaw(byte[] data) {
        params.append(data);
    }

    void setData(byte[] data) {
        params.clear();
        params.append(data);
    }

    /** Adds the checksum (sum of the bytes from STX to the last TAB) and ETX. */
    void finish() {
        int sum = 0;
        for (byte b : frameStart())
            sum += b & 0xff;
        trailer = String.format("%02X%c", sum & 0xff, (char) ETX).getBytes(StandardCharsets.ISO_8859_1);
    }

    private byte[] frameStart() {
        return new ByteQueue().appendByte(STX).append(String.format("%02d:%03d\t", command, sequence))
            .append(params.toByteArray()).toByteArray();
    }

    byte[] toByteArray() {
        return new ByteQueue().append(frameStart()).append(trailer).toByteArray();
    }

    int getCommand() {
        return command;
    }

    int getSequence() {
        return sequence;
    }

    String getCommandName() {
        int op = command > 50 && command < 98 ? command - 50 : command;
        String name;
        switch (op) {
        case 1: name = "Login"; break;
        case 2: name = "Logout"; break;
        case 3: name = "Submit message"; break;
        case 4: name = "Enquire message status"; break;
        case 5: name = "Delivery request"; break;
        case 6: name = "Cancel message"; break;
        case 20: name = "Deliver message"; break;
        case 23: name = "Deliver status report"; break;
        case 40: name = "Alive"; break;
        case 98: return "General error response";
        case 99: return "Nack";
        default: name = "Operation " + op;
        }
        return op != command ? name + " response" : name;
    }

    private String[] fields() {
        String s = new String(params.toByteArray(), StandardCharsets.ISO_8859_1);
        return s.length() == 0 ? new String[0] : s.split("\t");
    }

    private static int tagOf(String field) {
        int colon = field.indexOf(':');
        return colon < 0 ? -1 : toInt(field.substring(0, colon));
    }

    private static String valueOf(String field) {
        return field.substring(field.indexOf(':') + 1);
    }

    private String find(int tag) {
        for (String f : fields())
            if (tagOf(f) == tag)
                return valueOf(f);
        return null;
    }

    boolean hasError() {
        return find(900) != null;
    }

    int getErrorCode() {
        String v = find(900);
        return v == null ? 0 : toInt(v);
    }

    String getErrorText() {
        String text = find(901);
        return text != null ? text : hasError() ? describeError(getErrorCode()) : "";
    }

    boolean isResponseTo(CimdPacket packet) {
        return packet.command == command + 50 && packet.sequence == sequence;
    }

    CimdPacket createResponse() {
        return new CimdPacket(command + 50, sequence);
    }

    boolean hasNext() {
        return next < fields().length;
    }

    int nextTag() {
        return tagOf(fields()[next]);
    }

    String nextString() {
        return valueOf(fields()[next++]);
    }

    int nextInt() {
        return toInt(nextString());
    }

    /** The value as hex digits decoded to bytes (user data header, binary user data). */
    byte[] nextBytes() {
        return Base64.decode(8, nextString().getBytes(StandardCharsets.ISO_8859_1));
    }

    void skipValue() {
        next++;
    }

    static String describeError(int code) {
        switch (code) {
        case 0: return "No error";
        case 1: return "Unexpected operation";
        case 2: return "Syntax error";
        case 3: return "Unsupported parameter error";
        case 4: return "Connection to SMS Center lost";
        case 5: return "No response from SMS Center";
        case 6: return "General system error";
        case 7: return "Cannot find information";
        case 8: return "Parameter formatting error";
        case 9: return "Requested operation failed";
        case 10: return "Temporary congestion error";
        case 100: return "Invalid login";
        case 101: return "Incorrect access type";
        case 102: return "Too many users with this login ID";
        case 103: return "Login refused by SMS Center";
        case 300: return "Incorrect destination address";
        case 301: return "Incorrect number of destination addresses";
        case 302: return "Syntax error in user data parameter";
        case 303: return "Incorrect bin/head/normal user data parameter combination";
        case 304: return "Incorrect dcs parameter usage";
        case 306: return "Incorrect originator address usage";
        default: return "Unknown error (" + code + ")";
        }
    }
}
