package LanveZa;

class StringItem implements ValueHolder {
    private final String value;

    StringItem(String value) {
        this.value = value;
    }

    public boolean isEmpty() {
        return value == null || value.length() == 0;
    }

    public Object getValue() {
        return value;
    }
}
