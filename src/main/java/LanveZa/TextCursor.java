/*
 * Pairs a RecordStore with a character index so text can be read or written at a moving position.
 * Cursors from copy or the static helpers share the same store but move independently.
 */
package LanveZa;

/**
 * 功能：text cursor type
 */
class TextCursor {
    public RecordStore text;
    public int position;//当前位置

    public TextCursor(RecordStore text, int position) {
        this.text = text;
        this.position = position;
    }


    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * The offset may be negative, and no bounds are checked here.
     */
    public void advance(int offset) {
        this.position += offset;
    }

    /**
     * Reads and writes go to the store at the current index without moving the cursor.
     */
    public char readChar() {
        return this.text.getChar(this.position);
    }

    public void writeChar(char value) {
        this.text.setChar(this.position, value);
    }

    public TextCursor copy() {
        return new TextCursor(this.text, this.position);
    }

    /**
     * Each static helper returns a new cursor at the same position; only toAnchor accepts null,
     * and the others dereference their argument.
     */
    public static TextCursor toMark(TextCursor cursor) {
        return new TextCursor(cursor.text, cursor.position);
    }

    public static TextCursor toPointer(TextCursor cursor) {
        return new TextCursor(cursor.text, cursor.position);
    }

    public static TextCursor toAnchor(TextCursor cursor) {
        return cursor == null ? null : new TextCursor(cursor.text, cursor.position);
    }

    public static TextCursor toLocation(TextCursor cursor) {
        return new TextCursor(cursor.text, cursor.position);
    }
}
