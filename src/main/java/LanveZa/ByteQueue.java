package LanveZa;

/** A growable byte array. Ranges are (start, end), end exclusive. */
class ByteQueue {
    private byte[] data = new byte[64];
    private int size = 0;

    private void grow(int extra) {
        if (size + extra > data.length) {
            data = java.util.Arrays.copyOf(data, Math.max(data.length * 2, size + extra));
        }
    }

    public ByteQueue append(byte[] bytes, int start, int end) {
        grow(end - start);
        System.arraycopy(bytes, start, data, size, end - start);
        size += end - start;
        return this;
    }

    public ByteQueue append(byte[] bytes) {
        return append(bytes, 0, bytes.length);
    }

    public ByteQueue append(String text) {
        return append(Base64.toBytes(text));
    }

    public ByteQueue appendByte(int value) {
        grow(1);
        data[size++] = (byte) value;
        return this;
    }

    public byte byteAt(int index) {
        return data[index];
    }

    public int size() {
        return size;
    }

    public void clear() {
        size = 0;
    }

    public byte[] toByteArray() {
        return java.util.Arrays.copyOf(data, size);
    }

    public byte[] copyRange(int start, int end) {
        return java.util.Arrays.copyOfRange(data, start, end);
    }

    public void removeRange(int start, int end) {
        System.arraycopy(data, end, data, start, size - end);
        size -= end - start;
    }

    public int indexOf(byte[] pattern) {
        for (int i = 0; i + pattern.length <= size; i++) {
            if (matchesAt(pattern, i)) return i;
        }
        return -1;
    }

    public int lastIndexOf(byte[] pattern) {
        for (int i = size - pattern.length; i >= 0; i--) {
            if (matchesAt(pattern, i)) return i;
        }
        return -1;
    }

    private boolean matchesAt(byte[] pattern, int at) {
        for (int j = 0; j < pattern.length; j++) {
            if (data[at + j] != pattern[j]) return false;
        }
        return true;
    }
}
