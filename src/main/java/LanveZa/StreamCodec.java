/*
 * Wraps streams for zlib, gzip or pass-through coding, chosen by type, and builds whole-array
 * encode and decode on those wrappers. keepOpen and level are copied onto each wrapper when it is
 * created, so they must be set before wrapping.
 */
package LanveZa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCodec extends StreamCodecBase {
	public static int TYPE_NONE = 0;

	public static int TYPE_ZLIB = 1;

	public static int TYPE_GZIP = 2;

	/**
	 * Must be one of the three TYPE_ values. Any other value makes wrapInput and wrapOutput return
	 * null.
	 */
	public int type = TYPE_NONE;

	private int level = 4;

	private boolean keepOpen = false;

	public StreamCodec(Object parent, Object owner) {
		super(owner);
	}

	public int getLevel() {
		return this.level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isKeepOpen() {
		return this.keepOpen;
	}

	public void setKeepOpen(boolean keepOpen) {
		this.keepOpen = keepOpen;
	}

	public int getType() {
		return this.type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void start() throws CodedException {
	}

	public void finish() throws CodedException {
	}

	public InputStream wrapInput(InputStream input) throws CodedException {
		try {
			CodecInputStream is = null;

			// The gzip header is read at wrap time, so a bad header surfaces here as a
			// CodedException.
			if (this.type == TYPE_GZIP) {
				is = new GzipInputStream(input);
				((GzipInputStream) is).readHeader();
			} else if (this.type == TYPE_ZLIB) {
				is = new ZlibInputStream(input);
			} else if (this.type == TYPE_NONE) {
				is = new CodecInputStream(input);
			}
			if (is != null) {
				is.setKeepOpen(this.keepOpen);
			}
			return is;
		} catch (IOException e) {
			throw new CodedException(e);
		}
	}

	public OutputStream wrapOutput(OutputStream output) throws CodedException {
		CodecOutputStream os = null;

		if (this.type == TYPE_GZIP) {
			os = new GzipOutputStream(output);
		} else if (this.type == TYPE_ZLIB) {
			os = new ZlibOutputStream(output);
		} else if (this.type == TYPE_NONE) {
			os = new CodecOutputStream(output);
		}

		if (os != null) {
			os.setKeepOpen(this.keepOpen);
			os.setLevel(this.level);
		}

		return os;
	}

	public byte[] encode(byte[] input) throws CodedException {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			OutputStream os = wrapOutput(bo);

			os.write(input, 0, input.length);
			// Closing the wrapper writes any pending compressed output before the bytes are taken
			// from the buffer.
			os.close();
			if (!this.keepOpen) {
				bo.close();
			}
			return bo.toByteArray();
		} catch (IOException e) {
			throw new CodedException(e);
		}
	}

	public byte[] decode(byte[] input) throws CodedException {
		try {
			ByteArrayInputStream bi = new ByteArrayInputStream(input);
			InputStream is = wrapInput(bi);

			// Reads in 2000-byte chunks until end of stream, appending only non-empty reads.
			byte[] temp = new byte[2000];
			int numRead = 0;
			ByteQueue baos = new ByteQueue();

			while ((numRead = is.read(temp, 0, temp.length)) != -1) {
				if (numRead > 0) {
					baos.append(temp, 0, numRead);
				}
			}

			is.close();
			if (!this.keepOpen) {
				bi.close();
			}
			return baos.toByteArray();
		} catch (IOException e) {
			throw new CodedException(e);
		}
	}
}
