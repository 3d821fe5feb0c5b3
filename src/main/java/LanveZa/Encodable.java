package LanveZa;

import java.io.IOException;
import java.io.RandomAccessFile;

/** File helper of the transfer components. */
class Encodable {
    /** Opens (creates) a file for writing from position on; what stood after it is cut off. */
    static RandomAccessFile openRandomAccess(String name, long position) throws IOException {
        RandomAccessFile f = new RandomAccessFile(name, "rw");
        try {
            f.setLength(position);
            f.seek(position);
        } catch (IOException e) {
            f.close();
            throw e;
        }
        return f;
    }
}
