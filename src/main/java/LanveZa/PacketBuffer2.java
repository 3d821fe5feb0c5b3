package LanveZa;

/**
 * This class represents a byte buffer that can be read from and appended to.
 */
public class PacketBuffer2 {
    /**
     * The byte array holding the data for this packet buffer. No data should
     * ever be added directly to this array, instead it should be added using
     * value methods in this class.
     */
    protected byte[]             data            = Base64.EMPTY;

    /**
     * Holds the total length of all appended data.
     */
    protected int                length          = 0;

    /**
     * The encoder used by this buffer when reading from or writing to the byte
     * data.
     */
    protected Encoder            encoder         = null;

    /**
     * The reading position of this packet.
     */
    protected int                position        = 0;

    /**
     * Creates a new empty packet buffer with no data.
     */
    PacketBuffer2() {
        // The encoder is created before any data, so a subclass overriding createEncoder changes
        // how every multi-byte get, put, append and read is encoded.
        encoder = createEncoder();
    }

    /**
     * Creates a new packet buffer, with data from range (start, start + bytes).
     * 
     * @param buf
     *            The buffers byte data.
     * @param position
     *            The start of the range to use.
     * @param count
     *            The amount of data to copy
     */
    PacketBuffer2(byte[] buf, int position, int count) {
        this();
        setDataRange(buf, position, count);
    }

    /**
     * Creates a new packet buffer using byte data from the
     * <code>byte[]</code> buf array.
     */
    PacketBuffer2(byte[] buf) {
        this(buf, 0, buf.length);
    }

    /**
     * Creates a new empty PacketBuffer with a byte[] array of the specified
     * size.
     */
    PacketBuffer2(int size) {
        // The array only gives capacity: length goes back to 0 so its zeros do not count as data,
        // and appends start at position 0.
        this(new byte[size]);
        this.length = 0;
    }

    /**
     * Creates a new encoder using the default packet encoding type. This can be
     * overriden by another type of encoder by subclasses of PacketBuffer
     */
    protected Encoder createEncoder() {
        return new DefaultEncoder();
    }

    /**
     * The array is kept as given and length becomes its full size; position is not moved.
     */
    public void setData(byte[] data) {
        this.data = data;
        this.length = data.length;
    }

    public void setDataRange(byte[] data, int start, int count) {
        // Only a whole-array range is used directly; any other range goes through copyRange.
        if (start == 0 && count == data.length) {
            setData(data);
        } else {
            setData(Base64.copyRange(data, start, count));
        }
    }

    public void setByte(int offset, byte value) {
        data[offset] = value;
    }

    public byte getByte(int position) {
        return data[position];
    }

    /**
     * Positional get and put methods ignore position and length; only the array bounds limit them.
     */
    public void putUnsignedShort(int position, long value) {
        encoder.encode(value, data, position, 2);
    }

    public int getShort(int position) {
        // Narrowing to short sign-extends, so stored bytes decoding to 0xFFFF read back as -1.
        return (int) (short) encoder.decode(data, position, 2);
    }

    public void putInt(int position, long value) {
        encoder.encode(value, data, position, 4);
    }

    public int getInt(int position) {
        return (int) encoder.decode(data, position, 4);
    }

    public void putTriByte(int position, int value) {
        encoder.encode(value, data, position, 3);
    }

    public int getTriByte(int position) {
        return (int) encoder.decode(data, position, 3);
    }

    public void putLong(int position, long value) {
        encoder.encode(value, data, position, 8);
    }

    public long getLong(int position) {
        return encoder.decode(data, position, 8);
    }

    public void putBytes(int position, byte[] bytes) {
        putBytesRange(position, bytes, 0, bytes.length);
    }

    public void putBytesRange(int position, byte[] bytes, int start, int count) {
        System.arraycopy(bytes, start, data, position, count);
    }

    public byte[] getBytes(int position, int count) {
        return Base64.copyRange(data, position, count);
    }

    public int getLength() {
        return length;
    }

    public void copyTo(int srcPos, int count, byte[] dest, int destPos) {
        // The count is clipped to the bytes before length and to the room in dest: length 10,
        // srcPos 8, count 5 copies 2.
        int realCount = Math.min(length - srcPos, count);
        realCount = Math.min(dest.length - destPos, realCount);
        System.arraycopy(data, srcPos, dest, destPos, realCount);
    }

    public int getPosition() {
        return position;
    }

    public void reset() {
        position = 0;
    }

    public byte[] toArray() {
        // When data is exactly full, the backing array itself is returned, so later changes show
        // through it.
        if (length == data.length) {
            return data;
        }
        return Base64.copyRange(data, 0, length);
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getBytesFrom(int startIndex) {
        return Base64.copyRange(data, startIndex, length - startIndex);
    }

    protected void ensureCapacity(int bytesNeeded) {
        // Room is measured from position, not length: capacity 10, position 8, 4 bytes needed
        // gives a new array of 12. Growth is exact, and only the bytes before position are carried
        // over.
        int shortfall = position + bytesNeeded - data.length;
        if (shortfall > 0) {
            byte[] newData = new byte[data.length + shortfall];
            System.arraycopy(data, 0, newData, 0, position);
            data = newData;
        }
    }

    public void appendBytes(byte[] bytes) {
        appendBytesRange(bytes, 0, bytes.length);
    }

    /**
     * Appends write at position and advance both position and length, so they expect position to
     * equal length.
     */
    public void appendBytesRange(byte[] bytes, int start, int count) {
        ensureCapacity(count);
        System.arraycopy(bytes, start, data, position, count);
        position += count;
        length += count;
    }

    public void appendCString(String append) {
        byte[] bytes = Base64.toBytes(append);
        int length = 0;
        // Only the bytes before the first zero in the encoded string are written.
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        appendBytesRange(bytes, 0, length);
        if (length == bytes.length) {
            appendByteValue(0);
        }
    }

    public void appendBoolean(boolean append) {
        appendByte((byte) (append ? 1 : 0));
    }

    /**
     * Appends a byte to this Packet buffer, expanding the capacity of the byte
     * array if necessary to fit the given byte data
     * 
     * @param append
     *            The byte to append to this buffer.
     */
    public void appendByteValue(int append) {
        appendByte((byte) append);
    }

    /**
     * Appends a byte to this Packet buffer, expanding the capacity of the byte
     * array if necessary to fit the given byte data
     * 
     * @param append
     *            The byte to append to this buffer.
     */
    public void appendByte(byte append) {
        ensureCapacity(1);
        this.data[this.position++] = append;
        this.length++;
    }

    /**
     * Appends a short to this Packet buffer, expanding the capacity of the byte
     * array if necessary to fit the given byte data
     * 
     * @param append
     *            The value to append to this buffer.
     */
    public void appendUnsignedShort(int append) {
        writeBytes(append, 2);
    }

    /**
     * Appends a short to this Packet buffer, expanding the capacity of the byte
     * array if necessary to fit the given byte data
     * 
     * @param append
     *            The value to append to this buffer.
     */
    public void appendShort(short append) {
        writeBytes(append, 2);
    }

    /**
     * Appends a long as 2 bytes to this Packet buffer, expanding the capacity
     * of the byte array if necessary to fit the given byte data
     * 
     * @param append
     *            The value to append to this buffer.
     */
    public void appendLong2(long append) {
        // Only 2 bytes of the value are written.
        writeBytes(append, 2);
    }

    /**
     * Appends a 24-bit into to this Packet buffer, expanding the capacity of
     * the byte array if necessary to fit the given byte data
     * 
     * @param append
     *            The value to append to this buffer.
     */
    public void appendTriByte(int append) {
        writeBytes(append, 3);
    }

    /**
     * Appends an int to this Packet buffer, expanding the capacity of the byte
     * array if necessary to fit the given byte data
     * 
     * @param append
     *            The value to append to this buffer.
     */
    public void appendInt(int append) {
        writeBytes(append, 4);
    }

    /**
     * Appends an int to this Packet buffer, expanding the capacity of the byte
     * array if necessary to fit the given byte data
     * 
     * @param append
     *            The value to append to this buffer.
     */
    public void appendUnsignedInt(long append) {
        writeBytes(append, 4);
    }

    /**
     * Appends a long to this Packet buffer, expanding the capacity of the byte
     * array if necessary to fit the given byte data
     * 
     * @param append
     *            The value to append to this buffer.
     */
    public void appendLong(long append) {
        writeBytes(append, 8);
    }

    /**
     * The encoder decides the layout of the count bytes.
     */
    private void writeBytes(long append, int count) {
        ensureCapacity(count);
        encoder.encode(append, data, position, count);
        position += count;
        length += count;
    }

    public void appendSubstring(String append, int fromIndex, int toIndex) {
        String str = append.substring(fromIndex, toIndex);
        appendLengthPrefixed(Base64.toBytes(str));
    }

    public void appendEncoded(String append, String encodingId) {
        appendLengthPrefixed(Base64.toBytes(append, encodingId));
    }

    /**
     * Appends a string to this Packet buffer, expanding the capacity of the
     * byte array if necessary to fit the given byte data.
     * 
     * @param append
     *            The string to append to this buffer.
     */
    public void appendString(String append) {
        appendLengthPrefixed(Base64.toBytes(append));
    }

    /**
     * Appends bytes to this Packet buffer, expanding the capacity of the
     * byte array if necessary to fit the given byte data, and prefixing with a
     * 32bit int. This 32bit int value should hold the length of the following
     * bytes.
     * 
     * @param bytes
     *            The bytes to append to this buffer.
     */
    public void appendLengthPrefixed(byte[] bytes) {
        appendLengthPrefixedRange(bytes, 0, bytes.length);
    }

    /**
     * Appends bytes to this Packet buffer, expanding the capacity of the
     * byte array if necessary to fit the given byte data, and prefixing with a
     * 32bit int. This 32bit int value should hold the length of the following
     * bytes.
     * 
     * @param bytes
     *            The bytes to append to this buffer.
     * @param offset
     *            The offset to start appending from.
     * @param count
     *            number of bytes to append
     */
    public void appendLengthPrefixedRange(byte[] bytes, int offset, int count) {
        // Room for the 4-byte prefix and the payload is reserved together, so the array grows at
        // most once.
        ensureCapacity(count + 4);
        // The prefix is the byte count, not the character count.
        appendInt(count);
        appendBytesRange(bytes, offset, count);
    }

    /**
     * Appends the given number of filler bytes to this Packet buffer,
     * expanding the capacity of the byte array if necessary.
     * 
     * @param amount
     *            The amount of bytes to append to this buffer.
     */
    public void appendZeros(int amount) {
        ensureCapacity(amount);
        // Filled explicitly because an array taken from setData can still hold old bytes past
        // position.
        java.util.Arrays.fill(data, position, position + amount, (byte) 0);
        position += amount;
        length += amount;
    }

    protected void checkAvailable(int numBytes) {
        // Negative counts are rejected too, so a corrupt length prefix fails here and not in the
        // array allocation.
        if (numBytes < 0 || numBytes > length - position) {
            throw new CodedException(0, "Packet too short.");
        }
    }

    public int readInto(byte[] dest, int start, int count) {
        // Unlike readBytes, this clips to the bytes left instead of throwing.
        count = Math.min(length - position, count);
        System.arraycopy(data, position, dest, start, count);
        position += count;
        return count;
    }

    public byte[] readBytes(int length) {
        checkAvailable(length);
        byte[] buf = new byte[length];
        readInto(buf, 0, length);
        return buf;
    }

    public byte[] readRemaining() {
        return readBytes(length - position);
    }

    public String readCString() {
        // Scans up to the zero byte or length; position ends one past the terminator.
        int pos = position;
        while (pos < length && data[pos] != 0) {
            pos++;
        }
        if (pos > length) {
            throw new CodedException(0, "Could not find null terminator for string.");
        }
        String str = Base64.toText(data, position, pos - position);
        position = pos + 1;
        return str;
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    /**
     * Reads a single byte from this buffer.
     * 
     * @return The next byte in the reading buffer.
     * @throws CodedException
     *             if there are no remaining bytes to be read
     */
    public byte readByte() {
        checkAvailable(1);
        return data[position++];
    }

    /**
     * The decoded value comes back at full width; the callers below narrow it.
     */
    public long readUnsigned(int numBytes) {
        checkAvailable(numBytes);
        long value = encoder.decode(data, position, numBytes);
        position += numBytes;
        return value;
    }

    /**
     * Reads an signed short from the next bytes in this buffer.
     * 
     * @return The next short in the reading buffer.
     * @throws CodedException
     *             if there are less than 2 bytes remaining to be read
     */
    public short readShort() {
        return (short) readUnsigned(2);
    }

    /**
     * Reads an 24-bit int from the next bytes in this buffer.
     * 
     * @return The next 24 bit int in the reading buffer.
     * @throws CodedException
     *             if there are less than 3 bytes remaining to be read
     */
    public int readTriByte() {
        return (int) readUnsigned(3);
    }

    /**
     * Reads an signed int from the next bytes in this buffer.
     * 
     * @return The next int in the reading buffer.
     * @throws CodedException
     *             if there are less than 4 bytes remaining to be read
     */
    public int readInt() {
        return (int) readUnsigned(4);
    }

    /**
     * Reads an signed long from the next bytes in this buffer.
     * 
     * @return The next long in the reading buffer.
     * @throws CodedException
     *             if there are less than 8 bytes remaining to be read
     */
    public long readLong() {
        return readUnsigned(8);
    }

    public String readStringWithCharset(String charsetName) {
        byte[] str = readLengthPrefixedBytes();
        return Base64.toText(str, charsetName);
    }

    public String readString() {
        byte[] str = readLengthPrefixedBytes();
        return Base64.toText(str);
    }

    public byte[] readLengthPrefixedBytes() {
        // A negative or oversized prefix is rejected by checkAvailable in readBytes.
        int length = readInt();
        return readBytes(length);
    }

    public byte[] readBitBytes() {
        int bits = readInt();
        // The bit count is rounded up to whole bytes: 9 bits give 2 bytes, and 0 bits give none.
        int length = (bits + 7) / 8;
        return readBytes(length);
    }

}
