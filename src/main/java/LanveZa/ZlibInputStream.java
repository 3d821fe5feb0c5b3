package LanveZa;

import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/** zlib framing (RFC 1950); the JDK inflater checks the Adler-32 trailer. */
class ZlibInputStream extends CodecInputStream {
    ZlibInputStream(InputStream in) {
        super(new InflaterInputStream(in));
    }
}
