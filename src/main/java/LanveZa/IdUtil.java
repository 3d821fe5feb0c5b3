/*
 * Builds identifier strings and completes host names with the domain part of a sender address.
 */
package LanveZa;

class IdUtil {
    /**
     * The payload's hash, as decimal text, is joined with the current time plus that text's own
     * hash, then passed through Base64.encode twice. Because of the time term, calls for one
     * payload in different milliseconds normally give different results.
     */
    public static String generateId(IdSource payload, int length) {
        String hCode = "" + payload.hashCode();

        long now = System.currentTimeMillis();
        now = now + hCode.hashCode();

        String result = Base64.encode(8,
                    (Base64.encode(length,
                        hCode + now)));
        return result;
    }

    public static String appendAddress(String hostToAppend, String fromAddress) {
        // For an address of the form Name <local@domain>, only the text between the angle brackets
        // is kept.
        if (fromAddress.indexOf("<") >= 0) {
            int index = fromAddress.indexOf("<") + 1;
            if (index > 0) {
                int indexEnd = fromAddress.indexOf(">", index);
                if (indexEnd > index) {
                    fromAddress = fromAddress.substring(index, indexEnd);
                } else {
                    // With no closing bracket after the opening one, everything after the "<" is
                    // used.
                    fromAddress = fromAddress.substring(index);
                }
            }
        }

        if (hostToAppend.indexOf("@") < 0) {
            String newHost = "";
            int index = fromAddress.indexOf("@");
            // When there is no "@", or it is the first character, the whole address is prefixed
            // with "@" and used as the domain part.
            if (index > 0)
                newHost = fromAddress.substring(index);
            else
                newHost = "@" + fromAddress;
            // This check stops the same domain from being appended twice.
            if (hostToAppend.indexOf(newHost) < 0)
                hostToAppend += newHost;
        }

        return hostToAppend;
    }
}
