/*
 * Offers two string helpers: one builds an identifier from an object's hash and the clock, and the
 * other adds a domain suffix, taken from an address, to a value.
 */
package LanveZa;

/**
 * 功能：文本工具方法类
 */
class TextUtil {
    public static String generateId(IdSource source, int length) {
        String hash = source.hashCode() + "";
        // Adding the clock makes ids for the same source differ from one millisecond to the next;
        // the text is then passed through Base64.encode twice.
        long seed = System.currentTimeMillis() + (long)hash.hashCode();
        return Base64.encode(8, Base64.encode(length, hash + seed));
    }

    public static String appendAtSuffix(String value, String address) {
        int index;
        // Text inside angle brackets replaces the address; without a closing bracket, everything
        // after the < is used.
        if (address.indexOf("<") >= 0) {
            index = address.indexOf("<") + 1;
            if (index > 0) {
                int end = address.indexOf(">", index);
                if (end > index) {
                    address = address.substring(index, end);
                } else {
                    address = address.substring(index);
                }
            }
        }

        if (value.indexOf("@") < 0) {
            index = address.indexOf("@");
            String suffix = "";
            // An @ at index 0 does not count, so such an address gets a second @ in front.
            if (index > 0) {
                suffix = address.substring(index);
            } else {
                suffix = "@" + address;
            }

            // The suffix is appended only when the value has no @ and does not already contain the
            // suffix.
            if (value.indexOf(suffix) < 0) {
                value = value + suffix;
            }
        }

        return value;
    }
}
