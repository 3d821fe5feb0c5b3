package LanveZa;

/** A string edited in place. */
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
}
