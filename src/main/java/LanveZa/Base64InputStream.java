/*
 * Wraps a byte source and delivers its contents Base64-encoded: fillBuffer reads a block of raw
 * bytes, encodes it group by group into the internal buffer with a CRLF after every 76 output
 * characters, and read() hands those characters out one at a time, refilling when they run out.
 * The array reads are built on read(), and close() closes the source.
 */
package LanveZa;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream implementing the base64 input encoding
 */
class Base64InputStream extends InputStream {
    /**
     * The Base64 alphabet
     */
    static private final char[] alphabet = new char[64];

    /**
     * Internal buffer
     */
    private byte[] buffer    = new byte[1024 * 320];
    private int    bufferPos = 0;
    private int    bufferLen = 0;

    /**
     * Source
     */
    private InputStream source = null;

    /**
     * Initializes the alphabet
     */
    static {
        // Fills the 64 slots in the standard order: A to Z at 0 to 25, a to z at 26 to 51, digits
        // at 52 to 61, then '+' and '/'.
        int i = 0;
        alphabet[i++] = 'A';
        alphabet[i++] = 'B';
        alphabet[i++] = 'C';
        alphabet[i++] = 'D';
        alphabet[i++] = 'E';
        alphabet[i++] = 'F';
        alphabet[i++] = 'G';
        alphabet[i++] = 'H';
        alphabet[i++] = 'I';
        alphabet[i++] = 'J';
        alphabet[i++] = 'K';
        alphabet[i++] = 'L';
        alphabet[i++] = 'M';
        alphabet[i++] = 'N';
        alphabet[i++] = 'O';
        alphabet[i++] = 'P';
        alphabet[i++] = 'Q';
        alphabet[i++] = 'R';
        alphabet[i++] = 'S';
        alphabet[i++] = 'T';
        alphabet[i++] = 'U';
        alphabet[i++] = 'V';
        alphabet[i++] = 'W';
        alphabet[i++] = 'X';
        alphabet[i++] = 'Y';
        alphabet[i++] = 'Z';
        alphabet[i++] = 'a';
        alphabet[i++] = 'b';
        alphabet[i++] = 'c';
        alphabet[i++] = 'd';
        alphabet[i++] = 'e';
        alphabet[i++] = 'f';
        alphabet[i++] = 'g';
        alphabet[i++] = 'h';
        alphabet[i++] = 'i';
        alphabet[i++] = 'j';
        alphabet[i++] = 'k';
        alphabet[i++] = 'l';
        alphabet[i++] = 'm';
        alphabet[i++] = 'n';
        alphabet[i++] = 'o';
        alphabet[i++] = 'p';
        alphabet[i++] = 'q';
        alphabet[i++] = 'r';
        alphabet[i++] = 's';
        alphabet[i++] = 't';
        alphabet[i++] = 'u';
        alphabet[i++] = 'v';
        alphabet[i++] = 'w';
        alphabet[i++] = 'x';
        alphabet[i++] = 'y';
        alphabet[i++] = 'z';
        alphabet[i++] = '0';
        alphabet[i++] = '1';
        alphabet[i++] = '2';
        alphabet[i++] = '3';
        alphabet[i++] = '4';
        alphabet[i++] = '5';
        alphabet[i++] = '6';
        alphabet[i++] = '7';
        alphabet[i++] = '8';
        alphabet[i++] = '9';
        alphabet[i++] = '+';
        alphabet[i++] = '/';
    }

    /**
     * Constructor
     */
    public Base64InputStream(InputStream source) {
        this.source = source;
    }

    /**
     * Read in a block of input
     */
    public int read(byte[] buffer, int offset, int length)
        throws IOException {
        // Counting starts at 1 because the first byte is read outside the try, so an end of stream
        // there returns -1 while a later one just stops the loop with the bytes gathered so far.
        int i = 1;
        int c = read();
        if (c == -1)
            return -1;
        buffer[offset] = (byte)c;
        try {
            for (; i < length; i++) {
                c = read();
                if (c == -1) {
                    break;
                }
                buffer[offset + i] = (byte)c;
            }
        } catch (IOException e) {
            // Return what has been read so far
        }
        return i;
    }

    /**
     * Read in byte data
     */
    public int read(byte[] buffer)
        throws IOException {
        return read(buffer, 0, buffer.length);
    }

    /**
     * Byte by byte input
     */
    public int read()
        throws IOException {
        // Refills once every encoded byte has been handed out; a refill that produces nothing
        // means the source is exhausted.
        if (bufferPos >= bufferLen) {
            fillBuffer();
            if (bufferLen == 0) {
                return -1;
            }
        }
        // Encoded output is plain ASCII, so the byte is never negative and cannot be mistaken for
        // the -1 end marker.
        return buffer[bufferPos++];
    }

    /**
     * Close the data stream
     */
    public void close()
        throws IOException {
        source.close();
    }

    /**
     * Private methods
     */
    private void fillBuffer()
        throws IOException {
        // 196608 is 3 * 65536, so a full read ends on a group boundary; its 262144 output
        // characters plus a CRLF per 76 fit in the 327680-byte buffer.
        byte[] sbuf = new byte[196608];
        byte   c1;
        byte   c2;
        byte   c3;
        byte   c4;
        // bufferPos briefly holds the count read from the source, or -1 at its end, which keeps
        // the loop below from running and leaves bufferLen at 0.
        bufferPos = source.read(sbuf, 0, sbuf.length);

        // Process buffer; i points at the last byte of the current group
        int i = Math.min(2, bufferPos - 1);
        int j = 0;
        bufferLen = 0;
        while (bufferPos > 0 && i < bufferPos) {
            // (i + 1) % 3 is 0 for a full group; 1 or 2 occurs only at the final short group, e.g.
            // 7 bytes give i = 2, 5, 6 and end on one padded byte.
            switch ((i + 1) % 3) {
            case 1: // 1 byte = 2 chars + padding
                c2 = (byte)((sbuf[i] >>> 2) & 0x3F);
                c1 = (byte)(sbuf[i] & 0x3F);
                buffer[j++] = (byte)alphabet[(int)c2];
                // The low two bits of the lone byte become the top of the second index, with zeros
                // below.
                buffer[j++] = (byte)alphabet[c1 << 4 & 0x30];
                buffer[j++] = '=';
                buffer[j++] = '=';
                break;
            case 2: // 2 bytes = 3 chars + padding
                c1 = (byte)((sbuf[i - 1] << 4) & 0x30);
                c1 += (byte)((sbuf[i] >>> 4) & 0xF);
                c2 = (byte)((sbuf[i] << 2) & 0x3C);
                c3 = (byte)(sbuf[i - 1] >>> 2 & 0x3F);
                buffer[j++] = (byte)alphabet[(int)c3];
                buffer[j++] = (byte)alphabet[(int)c1];
                buffer[j++] = (byte)alphabet[(int)c2];
                buffer[j++] = '=';
                break;
            case 0: // 3 bytes = 4 chars
                // The masks strip the sign bits that shifting a negative byte brings in, so every
                // index stays within 0 to 63.
                c1 = (byte)((sbuf[i - 2] << 4) & 0x30);
                c1 += (byte)((sbuf[i - 1] >> 4) & 0xF);
                c2 = (byte)((sbuf[i - 1] << 2) & 0x3C);
                c2 += (byte)((sbuf[i] >> 6) & 0x3);
                c3 = (byte)((sbuf[i - 2] >> 2) & 0x3F);
                c4 = (byte)((sbuf[i]) & 0x3F);
                buffer[j++] = (byte)alphabet[(int)c3];
                buffer[j++] = (byte)alphabet[(int)c1];
                buffer[j++] = (byte)alphabet[(int)c2];
                buffer[j++] = (byte)alphabet[(int)c4];
                break;
            }
            // Until the end of the method bufferLen counts characters on the current line, not
            // bytes held.
            bufferLen += 4;

            // Put in CRLF?
            if (bufferLen == 76) {
                buffer[j++] = Ascii.CR[0];
                buffer[j++] = Ascii.LF[0];
                bufferLen = 0;
            }
            // Moves to the last byte of the next group, or by fewer when fewer remain; a step of 0
            // means the last byte is done. With 8 bytes, i goes 2, 5, 7.
            int step = Math.min(3, (bufferPos - i) - 1);
            if (step == 0) {
                break;
            }
            i += step;
        }

        // Reset the buffer settings
        bufferLen = j;
        bufferPos = 0;
    }
}
