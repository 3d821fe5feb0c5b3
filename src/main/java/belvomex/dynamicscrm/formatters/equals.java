/*
 * Compares the attribute value with the first argument using exact, case-sensitive string equality
 * and returns either of two caller-supplied strings, "true" and "false" by default. info builds
 * its title from the class name.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class equals extends SingleValueNotNullFormatter implements RSBFormatter {
    public equals() {
    }

    public String info() {
        return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "(value[, ifequals][, ifnotequals])]' desc='Compares the attribute value with the first parameter value and returns true (or ifequals) if it they are equal and false (or ifnotequals) if they are not.'>" + "<ns prefix=String         name=http://www.belvomex.com/formatters/string />" + "<input name='value' desc='The string to compare with the attribute value.' required='true' />" + "<input name='ifequals' desc='The value returned if attribute value equals the value represented by the first parameter.' default= 'true' />" + "<input name='ifnotequals' desc='The value returned if attribute value does not equal the value represented by the first parameter.' default= 'false' />" + "<output desc='The string true/false or equals/notequals as described.'/>" + "</rsb:info>";
    }

    @Override
    public String format(String value, String[] args) throws RSBException {
        // These defaults stay in force unless the optional second and third arguments replace
        // them.
        String ifEquals = "true";
        String ifNotEquals = "false";
        if (args.length < 1) {
            throw new RSBException(StringUtils.getClassName(this), "You must set at least one parameter.");
        } else {
            if (args.length > 1) {
                ifEquals = args[1];
            }

            if (args.length > 2) {
                ifNotEquals = args[2];
            }

            // For example, value "A" with args {"a", "same", "different"} returns "different",
            // because equals does not ignore case. Without extra arguments the same call returns
            // "false".
            return value.equals(args[0]) ? ifEquals : ifNotEquals;
        }
    }
}
