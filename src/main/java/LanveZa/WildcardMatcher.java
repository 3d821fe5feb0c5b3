package LanveZa;

/**
 * Class for checking string for wild cards entries.
 */
public class WildcardMatcher {

    /**
     * Checks whether the string matches the wildcard mask.
     * 
     * @param str
     *            String to check
     * @param mask
     *            Match string
     * @return True if string matches against wildcard
     */
    public static boolean matches(String str, String mask) {
        return matches(str.toCharArray(), 0, mask.toCharArray(), 0);
    }

    /**
     * Checks whether the string matches the wildcard mask.
     * 
     * @param str
     *            String to check
     * @param mask
     *            Match string
     * @param ignoreCase
     *            Ignore character case during matching
     * @return True if string matches against wildcard
     */
    public static boolean matches(String str, String mask, boolean ignoreCase) {
        return matches(str.toCharArray(), 0, mask.toCharArray(), 0, ignoreCase);
    }

    /**
     * Checks whether the string matches the wildcard mask.
     * 
     * @param str
     *            String to check
     * @param mask
     *            Match string
     * @return True if string matches against wildcard
     */
    public static boolean matches(char[] str, char[] mask) {
        return matches(str, 0, mask, 0);
    }

    /**
     * Checks whether the string matches the wildcard mask.
     * 
     * @param str
     *            String to check
     * @param sIdx
     *            Index in string to start wildcard checking
     * @param mask
     *            Match string
     * @param mIdx
     *            Index in match string to start wildcard checking
     * @return True if string matches against wildcard
     */
    public static boolean matches(char[] str, int sIdx, char[] mask, int mIdx) {
        return matches(str, sIdx, mask, mIdx, false);
    }

    /**
     * Checks whether the string matches the wildcard mask.
     * 
     * @param str
     *            String to check
     * @param sIdx
     *            Index in string to start wildcard checking
     * @param mask
     *            Match string
     * @param mIdx
     *            Index in match string to start wildcard checking
     * @param ingoreCase
     *            Ignore character case
     * @return True if string matches against wildcard
     */
    public static boolean matches(char[] str, int sIdx, char[] mask, int mIdx,
            boolean ingoreCase) {
        while (mask.length != mIdx) {
            // Once the string is used up, only "*" can still match, by matching nothing.
            if (str.length == sIdx && mask[mIdx] != '*') {
                return false;
            }
            if (mask[mIdx] == '*') {
                mIdx++;
                // A trailing "*" matches whatever is left of the string.
                if (mask.length == mIdx) {
                    return true;
                }
                // This backtracks by trying the rest of the mask at each later string position,
                // including the end. For example, "a*c" against "abbc" retries at "bbc", then
                // "bc", then "c".
                while (!matches(str, sIdx, mask, mIdx, ingoreCase)) {
                    if (str.length == sIdx) {
                        return false;
                    }
                    sIdx++;
                }
                return true;
            } else if (mask[mIdx] == '?') {
                mIdx++;
                sIdx++;
            } else if (mask[mIdx] == '[') {
                mIdx++;
                boolean matched = false;
                while (mask.length != mIdx && mask[mIdx] != ']') {
                    if (mask[mIdx] == str[sIdx] || ingoreCase
                            && Character.toUpperCase(mask[mIdx]) == Character
                                    .toUpperCase(str[sIdx])) {
                        matched = true;
                        break;
                    } else if (mIdx + 1 < mask.length && mask[mIdx + 1] == '-') {
                        // A "-" with nothing after it makes the whole match fail.
                        if (mask.length <= mIdx + 2) {
                            return false;
                        }
                        // Ranges are accepted in either direction.
                        if ((mask[mIdx] <= str[sIdx])
                                && (mask[mIdx + 2] >= str[sIdx])
                                || (mask[mIdx] >= str[sIdx])
                                && (mask[mIdx + 2] <= str[sIdx])) {
                            matched = true;
                            break;
                        }
                        // This skips the three characters of a range such as a-z.
                        mIdx += 3;
                    } else {
                        mIdx++;
                    }
                }
                if (!matched) {
                    return false;
                }
                // This skips to the closing "]". Without one, the index stops on the last mask
                // character so that the increment below ends the mask.
                while (mask.length == mIdx || mask[mIdx] != ']') {
                    if (mask.length == mIdx) {
                        mIdx--;
                        break;
                    }
                    mIdx++;
                }
                mIdx++;
                sIdx++;
            } else {
                // A backslash makes the next mask character literal, so "\*" matches only "*". A
                // trailing backslash fails the match.
                if (mask[mIdx] == '\\') {
                    mIdx++;
                    if (mask.length == mIdx) {
                        return false;
                    }
                }
                char msChar = mask[mIdx];
                char mtChar = str[sIdx];
                if (ingoreCase) {
                    msChar = Character.toUpperCase(msChar);
                    mtChar = Character.toUpperCase(mtChar);
                }
                if (msChar != mtChar) {
                    return false;
                }
                mIdx++;
                sIdx++;
            }
        }
        // A match requires both the mask and the string to be fully consumed.
        return str.length == sIdx;
    }

}
