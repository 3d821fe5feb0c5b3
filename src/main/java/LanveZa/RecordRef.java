/*
 * A position into a RecordStore that reads a record's fields at fixed slots from that offset. The
 * offset slot and the next slot each hold a short, stored through the store's char accessors. A
 * long at offset + 2 holds the position of a linked record, where 0 means no link. Copies share
 * the same store.
 */
package LanveZa;

class RecordRef {
    private RecordStore buffer;
    int offset;

    public RecordRef(RecordStore buffer, int offset) {
        this.buffer = buffer;
        this.offset = offset;
    }

    public RecordRef copy() {
        return new RecordRef(this.buffer, this.offset);
    }

    public short getShort() {
        return (short) this.buffer.getChar(this.offset);
    }

    public void setShort(short value) {
        this.buffer.setChar(this.offset, (char) value);
    }

    public short getNextShort() {
        return (short) this.buffer.getChar(this.offset + 1);
    }

    public void setNextShort(short value) {
        this.buffer.setChar(this.offset + 1, (char) value);
    }

    /**
     * The sum is cast back to short, so it wraps; for example, 32767 + 1 is stored as -32768.
     */
    public void addToNextShort(short delta) {
        this.setNextShort((short) (this.getNextShort() + delta));
    }

    /**
     * Because 0 means no link, a record at position 0 cannot be the target of a link. The stored
     * long is cast to int.
     */
    public TextCursor getLinkedRecord() {
        int offset = (int) this.buffer.getLong(this.offset + 2);
        if (offset == 0) {
            return null;
        }

        return new TextCursor(this.buffer, offset);
    }

    public void setLinkedRecord(TextCursor cursor) {
        this.buffer.setLong(this.offset + 2,
                (long) ((cursor == null) ? 0 : cursor.getPosition()));
    }

    public TextCursor getView() {
        return new TextCursor(this.buffer, this.offset);
    }
}
