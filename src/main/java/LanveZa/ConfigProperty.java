package LanveZa;

/**
 * A configuration request "Name", "Name=Value" or "Name[index]=Value": without
 * a value it asks for the setting, with one it sets it.
 */
class ConfigProperty {
    private final String name;
    private final String value;
    private int index = 0;

    ConfigProperty(String config) {
        int eq = config.indexOf('=');
        String key = (eq < 0 ? config : config.substring(0, eq)).trim();
        this.value = (eq < 0) ? null : config.substring(eq + 1);
        int open = key.indexOf('[');
        if (open > 0 && key.endsWith("]")) {
            this.index = Integer.parseInt(key.substring(open + 1, key.length() - 1).trim());
            key = key.substring(0, open).trim();
        }
        this.name = key;
    }

    public boolean is(String name) {
        return this.name.equalsIgnoreCase(name);
    }

    public boolean isGet() {
        return value == null;
    }

    public int index() {
        return index;
    }

    public String getValue() {
        return value;
    }

    public int getInt() {
        return Integer.parseInt(value.trim());
    }

    public boolean getBoolean() {
        String v = value.trim();
        return v.equalsIgnoreCase("true") || v.equals("1");
    }
}
