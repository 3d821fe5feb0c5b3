package LanveZa;

import java.io.IOException;

interface OutputTarget {
    void writeBytes(byte[] data, int offset, int length) throws IOException;

    void flush() throws IOException;

    void close() throws IOException;
}
