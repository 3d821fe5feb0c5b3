/*
 * Keeps recent output in a circular buffer, as a decompressor does for back-references. writeByte,
 * copyMatch and readInput add bytes at writePos and raise available, while copyOut drains the
 * oldest unread bytes and lowers it. Indices wrap by masking with size - 1, so size must be a
 * power of two.
 */
package LanveZa;

public class SlidingWindow {
    private int windowSize = 0;
    private int windowMask = 0;
    private byte[] window = null;
    private int available = 0;
    private int writePos = 0;

    public SlidingWindow(int size) {
        this.windowSize = size;
        this.windowMask = size - 1;
        this.window = new byte[size];
    }

    public void writeByte(int value) {
        ++this.available;
        this.window[this.writePos++] = (byte)value;
        this.writePos &= this.windowMask;
    }

    private void copyMasked(int from, int length, int distance) {
        for(int i = 0; i < length; ++i) {
            this.window[this.writePos++] = this.window[from++];
            this.writePos &= this.windowMask;
            from &= this.windowMask;
        }

    }

    public void copyMatch(int length, int distance) {
        this.available += length;
        // The source starts distance bytes behind writePos, wrapped: with size 8, writePos 2 and
        // distance 3, from is 7.
        int from = this.writePos - distance & this.windowMask;
        int limit = this.windowSize - length;
        // The fast path runs only when neither the source nor the destination run reaches the end
        // of the array.
        if (from <= limit && this.writePos < limit) {
            // When distance is at least length the runs cannot overlap, so one arraycopy is
            // enough.
            if (length <= distance) {
                System.arraycopy(this.window, from, this.window, this.writePos, length);
                this.writePos += length;
            } else {
                // overlapping match: copy byte by byte so repeated bytes are picked up
                for(int i = 0; i < length; ++i) {
                    // For example, distance 1 and length 4 repeat the last byte four times.
                    this.window[this.writePos++] = this.window[from + i];
                }
            }
        } else {
            this.copyMasked(from, length, distance);
        }

    }

    public int readInput(BitReader reader, int count) throws CodedException {
        // count is clamped first to the free space, then to what the reader still holds.
        if (this.windowSize - this.available < count) {
            count = this.windowSize - this.available;
        }

        if (reader.remainingBytes() < count) {
            count = reader.remainingBytes();
        }

        int tailSpace = this.windowSize - this.writePos;
        int read;
        // A run crossing the array end is read in two pieces: with size 8, writePos 6 and count 5,
        // two bytes go into 6..7 and three into 0..2, leaving writePos at 3. The second piece is
        // read only if the first came back full.
        if (count > tailSpace) {
            read = reader.readBytes(this.window, this.writePos, tailSpace);
            if (read == tailSpace) {
                read += reader.readBytes(this.window, 0, count - tailSpace);
            }
        } else {
            read = reader.readBytes(this.window, this.writePos, count);
        }

        this.writePos = this.writePos + read & this.windowMask;
        this.available += read;
        return read;
    }

    public int getFreeSpace() {
        return this.windowSize - this.available;
    }

    public int getAvailable() {
        return this.available;
    }

    /**
     * Copies the oldest min(length, available) unread bytes, which end at (writePos - available +
     * length) masked, and returns that count.
     */
    public int copyOut(byte[] dest, int offset, int length) throws CodedException {
        int end = this.writePos;
        if (length > this.available) {
            length = this.available;
        } else {
            end = this.writePos - this.available + length & this.windowMask;
        }

        int copied = length;
        // part of the data lies before the wrap-around point
        int wrapped = length - end;
        // For example, size 8, writePos 2, available 5 and length 5 give end 2 and wrapped 3, so
        // indices 5..7 are copied first and then 0..1.
        if (wrapped > 0) {
            System.arraycopy(this.window, this.windowSize - wrapped, dest, offset, wrapped);
            offset += wrapped;
            length = end;
        }

        System.arraycopy(this.window, end - length, dest, offset, length);
        this.available -= copied;
        if (this.available < 0) {
            throw new CodedException(199, "window not filled");
        } else {
            return copied;
        }
    }
}
