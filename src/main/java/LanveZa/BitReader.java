/*
 * Reads a byte array as a little-endian bit stream. Bytes are pulled into an int bit buffer, low
 * bits first, and callers either peek then skip, or read in one step. The array part of the input
 * is kept an even length so refills can take two bytes at a time. setInput and readBytes move a
 * leftover odd byte into the bit buffer to keep it even. setInput must be called before any read.
 * It can be called again while bytes remain, and the unread tail is then placed ahead of the new
 * data.
 */
package LanveZa;

public class BitReader
{
    private byte[] buffer;
    private int pos;
    private int end;
    /**
     * Holds unread bits with the next one in bit 0; bitCount says how many of them are valid.
     */
    private int bitBuffer;
    private int bitCount;
    
    public BitReader() {
        this.pos = 0;
        this.end = 0;
        this.bitBuffer = 0;
        this.bitCount = 0;
    }
    
    /**
     * Refills at most once per call, taking two bytes when at least two remain. Example: bytes
     * 0x34,0x12 with an empty buffer give bitBuffer 0x1234, so peekBits(4) returns 0x4. Returns
     * -1, consuming nothing, when no byte is left or the single last byte cannot make up n bits.
     */
    public int peekBits(final int n) {
        if (this.bitCount < n) {
            if (this.pos == this.end) {
                return -1;
            }
            if (this.pos == this.end - 1) {
                if (this.bitCount + 8 < n) {
                    return -1;
                }
                this.bitBuffer |= (this.buffer[this.pos++] & 0xFF) << this.bitCount;
                this.bitCount += 8;
            }
            else {
                this.bitBuffer |= ((this.buffer[this.pos++] & 0xFF) | (this.buffer[this.pos++] & 0xFF) << 8) << this.bitCount;
                this.bitCount += 16;
            }
        }
        return this.bitBuffer & (1 << n) - 1;
    }
    
    /**
     * Does not check bitCount, so the bits should have been peeked first. Following the example
     * above, skipBits(4) leaves 0x123 with 12 bits.
     */
    public void skipBits(final int n) {
        this.bitBuffer >>= n;
        this.bitCount -= n;
    }
    
    public int readBits(final int n) throws CodedException {
        final int bits = this.peekBits(n);
        if (bits == -1) {
            throw new CodedException(130, "Out of input");
        }
        this.skipBits(n);
        return bits;
    }
    
    public int tryReadBits(final int n) {
        final int bits = this.peekBits(n);
        if (bits != -1) {
            this.skipBits(n);
        }
        return bits;
    }
    
    public int getBitCount() {
        return this.bitCount;
    }
    
    public int remainingBytes() {
        // Also counts whole bytes still in the bit buffer. With 4 array bytes left and 12 buffered
        // bits, the result is 4 + 1 = 5.
        return this.end - this.pos + (this.bitCount >> 3);
    }
    
    /**
     * Drops the bits past the last whole byte. With 13 buffered bits, 5 are discarded and 8
     * remain.
     */
    public void alignToByte() {
        this.bitBuffer >>= ((this.bitCount & 0x7) << 0);
        this.bitCount &= 0xFFF8;
    }
    
    /**
     * Looks only at the array; bits still in the bit buffer are not counted.
     */
    public boolean isEmpty() {
        return this.pos == this.end;
    }
    
    /**
     * First empties whole buffered bytes, then copies straight from the array, clipping length to
     * what is left. The return value is the number of bytes written, which can be fewer than
     * asked.
     */
    public int readBytes(final byte[] output, int offset, int length) {
        int count = 0;
        while (this.bitCount > 0 && length > 0) {
            output[offset++] = (byte)this.bitBuffer;
            this.bitBuffer >>= 8;
            this.bitCount -= 8;
            length--;
            count++;
        }
        if (length == 0) {
            return count;
        }
        final int available = this.end - this.pos;
        if (length > available) {
            length = available;
        }
        System.arraycopy(this.buffer, this.pos, output, offset, length);
        this.pos += length;
        // keep the remaining input an even number of bytes by moving one byte into the bit buffer
        if ((this.pos - this.end & 0x1) != 0x0) {
            this.bitBuffer = (this.buffer[this.pos++] & 0xFF);
            this.bitCount = 8;
        }
        return count + length;
    }
    
    public void reset() {
        final int n = 0;
        this.end = n;
        this.pos = n;
        this.bitCount = 0;
        this.bitBuffer = 0;
    }
    
    public void setInput(byte[] buffer, int start, int count) throws CodedException {
        // Unread bytes from the previous input are copied ahead of the new range so none are lost.
        if (this.pos < this.end) {
            final byte[] combined = new byte[count + this.end - this.pos];
            System.arraycopy(this.buffer, this.pos, combined, 0, this.end - this.pos);
            System.arraycopy(buffer, start, combined, this.end - this.pos, count);
            buffer = combined;
            start = 0;
            count = buffer.length;
        }
        final int limit = start + count;
        if (start < 0 || limit > buffer.length || start > limit) {
            throw new CodedException(199, "Argument out of range");
        }
        // An odd count moves its first byte into the bit buffer, so the array part that remains
        // has an even length.
        if ((count & 0x1) != 0x0) {
            this.bitBuffer |= (buffer[start++] & 0xFF) << this.bitCount;
            this.bitCount += 8;
        }
        this.buffer = buffer;
        this.pos = start;
        this.end = limit;
    }
}
