/*
 * Puts an escape character before each unpaired occurrence of a chosen character in the attribute
 * value. Only the first character of each of the two required arguments is used. format builds the
 * result in one left-to-right pass and treats two adjacent target characters as a pair that is
 * already escaped.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class escapecharacter extends SingleValueNotNullFormatter implements RSBFormatter {
    public escapecharacter() {
    }

    public String info() {
        return "<rsb:info title='[rss:attr | escapecharacter(toescape, escapewith)]' desc='Escapes toescape with escapewith.'>" + "<ns prefix=HTML             name=http://www.belvomex.com/formatters/html />" + "<input name='toescape' desc='The character to escape.' required='true' />" + "<input name='escapewith' desc='The character to escape the character.' required='true' />" + "<output desc='The escaped string.'/>" + "</rsb:info>";
    }

    @Override
    public String format(String value, String[] args) throws RSBException {
        if (args.length < 2) {
            throw new RSBException(StringUtils.getClassName(this), "You passed an incorrect number of arguments to " + StringUtils.getClassName(this));
        } else if (args[0].length() <= 0 || args[1].length() <= 0) {
            throw new RSBException(StringUtils.getClassName(this), "You passed incorrect arguments to " + StringUtils.getClassName(this));
        } else {
            String result = "";
            char toEscape = args[0].charAt(0);
            char escapeWith = args[1].charAt(0);

            // For example, toescape "x" and escapewith "y" turn "axbxxcx" into "ayxbxcyx": the
            // single x's are escaped, and the doubled pair collapses to one unescaped x.
            for(int i = 0; i < value.length(); ++i) {
                if (value.charAt(i) == toEscape) {
                    if (i + 1 < value.length()) {
                        if (value.charAt(i + 1) != toEscape) {
                            result = result + escapeWith;
                            result = result + value.charAt(i);
                        } else {
                            // A doubled character is already escaped; keep one and skip the other
                            result = result + value.charAt(i);
                            // Skipping the partner means a run of three targets such as "xxx"
                            // becomes "xyx": one unescaped copy from the pair, then one escaped
                            // copy for the leftover.
                            ++i;
                        }
                    } else {
                        // A target at the very end has no follower that could pair with it, so it
                        // is escaped.
                        result = result + escapeWith;
                        result = result + value.charAt(i);
                    }
                } else {
                    result = result + value.charAt(i);
                }
            }

            return result;
        }
    }
}
