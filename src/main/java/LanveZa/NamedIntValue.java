package LanveZa;

/** A name with an int value (an SMPP recipient: address and type, 0 = mobile, else distribution list). */
public class NamedIntValue {
    private String name = "";
    private int value = 0;

    public NamedIntValue() {
    }

    public NamedIntValue(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }
}
