package LanveZa;

import java.io.IOException;
import java.io.InputStream;

/**
 * This Class wraps an InputStream and does dot stuffing while reading
 * from the source stream.
 */

class DotStuffingInputStream extends InputStream
{
	private static final byte DOT = (byte)'.';
	private static final byte NEWLINE = (byte)'\n';
	// byte buffer for read
	private byte buffer[] = new byte[0];
	// read offset for buffer
	private int readOffset = 0;
	// amount of data in buffer
	private int available = 0;
    // track if start of new line
    private boolean atLineStart = true;
    
	InputStream source;
	
	DotStuffingInputStream(InputStream in)
	{
		source = in;
	}
	
	@Override
	public int read() throws IOException
	{
		byte[] b = new byte[1];
		
		if (read(b, 0, 1) == -1) return -1;
		
		// Masks to 0..255 so a byte of 0xFF is not taken for -1.
		return b[0] & 0xff;		
	}
	
	@Override
	public int read(byte dest[], int off, int len) throws IOException
	{
		int writeOffset = 0;
		// if we need more then there is available
		if (len > available)
		{
			// copy the remaining unread data to a new buffer
			byte old[] = buffer;

			// The buffer is resized to len and the unread bytes move to its front, so no unread
			// byte is lost.
			buffer = new byte[len];
			
			System.arraycopy( old, readOffset, buffer, 0, available);
			
			// top up buffer
			int num = source.read(buffer, available, len - available);
			if (num == -1)
			{
				// At end of source, leftover bytes are still returned. -1 comes only once they are
				// gone.
				if (available == 0)
				{
					return -1;
				}
			}
			else
				available+=num;
			readOffset = 0;
		}
		// A doubled dot takes two output bytes, so fewer source bytes may fit in len. The bytes
		// that don't fit stay in the buffer for the next call.
		int endOfList = readOffset + available;
		// process until we have processed all of requested length
		// or we have exhausted the input buffer
		while (writeOffset < len && readOffset < endOfList)
		{
			// check if current is a dot
			if (buffer[readOffset] == DOT && atLineStart)
			{
				// The dot is written without advancing readOffset, so the next pass copies the
				// same dot again: ".a" at a line start becomes "..a".
				dest[off + writeOffset++] = DOT;
				atLineStart = false;
			}
			else
			{
			    // atLineStart carries across calls, so a line start that falls at a buffer edge is
			    // still seen.
			    atLineStart = (buffer[readOffset] == NEWLINE);
				dest[off + writeOffset++] = buffer[readOffset++];
			}
		}
		available = endOfList - readOffset;
		
		return writeOffset;
	}
	
	@Override
	public void close() throws IOException
	{
		source.close();
	}
	
}
