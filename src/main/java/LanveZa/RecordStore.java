package LanveZa;

/** Char-addressed record memory; a long takes four chars, high part first. */
class RecordStore {
    private final char[] data;

    RecordStore(int size) {
        this.data = new char[size];
    }

    public char getChar(int index) {
        return data[index];
    }

    public void setChar(int index, char value) {
        data[index] = value;
    }

    public long getLong(int index) {
        long value = 0;
        for (int i = index; i < index + 4; i++) {
            value = (value << 16) | data[i];
        }
        return value;
    }

    public void setLong(int index, long value) {
        for (int i = index + 3; i >= index; i--) {
            data[i] = (char) value;
            value >>>= 16;
        }
    }
}
