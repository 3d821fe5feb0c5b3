package LanveZa;

/** A string edited in place; as bytes each char is one byte (ISO-8859-1). */
class StringEditor {
    private final StringBuilder text = new StringBuilder();

    void setText(String s) {
        text.setLength(0);
        text.append(s);
    }

    String getText() {
        return text.toString();
    }

    int lastIndexOf(char c) {
        return text.lastIndexOf(String.valueOf(c));
    }

    /** Removes the characters before index. */
    void deleteBefore(int index) {
        text.delete(0, index);
    }

    /** Replaces every occurrence of target. */
    void replace(String target, String replacement) {
        setText(getText().replace(target, replacement));
    }

    void setLength(int length) {
        text.setLength(length);
    }

    void clear() {
        text.setLength(0);
    }

    int length() {
        return text.length();
    }

    byte[] getBytes() {
        return getText().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    void setBytes(byte[] b) {
        clear();
        append(b);
    }

    void copyFrom(byte[] b, int len) {
        clear();
        appendBytes(b, len);
    }

    void append(String s) {
        text.append(s);
    }

    void append(byte[] b) {
        appendBytes(b, b.length);
    }

    void appendBytes(byte[] b, int len) {
        text.append(new String(b, 0, len, java.nio.charset.StandardCharsets.ISO_8859_1));
    }

    void trim() {
        setText(getText().trim());
    }

    boolean startsWith(String s) {
        return getText().startsWith(s);
    }

    /** Tells whether the first length bytes equal those of b. */
    boolean matches(byte[] b, int length) {
        byte[] mine = getBytes();
        return mine.length >= length && b.length >= length
                && java.util.Arrays.equals(mine, 0, length, b, 0, length);
    }

    int indexOf(String s) {
        return text.indexOf(s);
    }

    void append(char c) {
        text.append(c);
    }

    boolean equalsText(String s) {
        return getText().equals(s);
    }

    boolean equalsIgnoreCase(String s) {
        return getText().equalsIgnoreCase(s);
    }

    boolean endsWithIgnoreCase(String s) {
        return s.length() <= text.length() && text.substring(text.length() - s.length()).equalsIgnoreCase(s);
    }

    boolean containsText(String s) {
        return text.indexOf(s) >= 0;
    }
}
