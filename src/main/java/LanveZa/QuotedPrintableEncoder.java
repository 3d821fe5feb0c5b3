package LanveZa;

import java.io.ByteArrayOutputStream;

/** Quoted-printable (RFC 2045) encoder; CRLF stays a line break, lines are kept to 76 characters. */
class QuotedPrintableEncoder {
    private static final byte[] HEX = "0123456789ABCDEF".getBytes();
    private int lineLength = 0;

    byte[] encode(byte[] data, int offset, int length) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int end = offset + length;
        for (int i = offset; i < end; i++) {
            int b = data[i] & 0xff;
            if (b == '\r' && i + 1 < end && data[i + 1] == '\n') {
                out.write('\r');
                out.write('\n');
                lineLength = 0;
                i++;
                continue;
            }
            boolean beforeBreak = i + 1 == end || data[i + 1] == '\r';
            boolean literal = (b >= 33 && b <= 126 && b != '=') || ((b == ' ' || b == '\t') && !beforeBreak);
            int size = literal ? 1 : 3;
            if (lineLength + size > 75) {
                out.write('=');
                out.write('\r');
                out.write('\n');
                lineLength = 0;
            }
            if (literal) {
                out.write(b);
            } else {
                out.write('=');
                out.write(HEX[b >> 4]);
                out.write(HEX[b & 15]);
            }
            lineLength += size;
        }
        return out.toByteArray();
    }
}
