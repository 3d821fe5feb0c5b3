package LanveZa;

import java.io.IOException;

interface ChunkWriter2 {

	void setFlag(boolean v);

	/**
	 * Writes a chunk to the stream.
	 */
	void writeChunk(byte[] data, int offset, int length) throws IOException;

	/**
	 * Writes a byte to the stream.
	 */
	void writeByte(int value) throws IOException;

	void flush() throws IOException;

	void close() throws IOException;
}
