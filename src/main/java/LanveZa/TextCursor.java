package LanveZa;

/**
 * 功能：text cursor type
 */
class TextCursor {
    public TextBuffer text;
    public int position;//当前位置

    public TextCursor(TextBuffer text, int position) {
        this.text = text;
        this.position = position;
    }


    public int getPosition() {
        return this.position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void advance(int offset) {
        this.position += offset;
    }

    public char readChar() {
        return this.text.charAt(this.position);
    }

    public void writeChar(char value) {
        this.text.setCharAt(this.position, value);
    }

    public TextCursor copy() {
        return new TextCursor(this.text, this.position);
    }

    public static TextMark toMark(TextCursor cursor) {
        return new TextMark(cursor.text, cursor.position);
    }

    public static TextPointer toPointer(TextCursor cursor) {
        return new TextPointer(cursor.text, cursor.position);
    }

    public static TextAnchor toAnchor(TextCursor cursor) {
        return cursor == null ? null : new TextAnchor(cursor.text, cursor.position);
    }

    public static TextLocation toLocation(TextCursor cursor) {
        return new TextLocation(cursor.text, cursor.position);
    }
}
