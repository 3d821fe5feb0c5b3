package LanveZa;

class Ascii {
    static final byte[] CR = {13};
    static final byte[] LF = {10};
    static final byte[] blankLine = {13, 10, 13, 10};
    static boolean md5Disabled = false;

    protected Object provider;
    protected boolean useFips;

    Ascii() {
    }

    Ascii(Object provider) {
        this.provider = provider;
    }

    /** Reads ("Name") or changes ("Name=Value") a configuration setting. */
    public String config(String setting) throws AppException {
        return getOrSetProperty(new ConfigProperty(setting));
    }

    protected String getOrSetProperty(ConfigProperty pr) throws AppException {
        if (pr.is("UseFIPSCompliantAPI")) {
            if (pr.isGet()) {
                return "" + useFips;
            }
            useFips = pr.getBoolean();
            return "";
        }
        throw new AppException(101, "Unknown configuration setting.");
    }

    public void onStatus(int code, String description) {
    }
}
