/*
 * Tests whether the attribute value ends with the first argument and returns one of two
 * caller-chosen strings, "true" and "false" by default; info publishes the descriptor markup.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class endswith extends SingleValueNotNullFormatter implements RSBFormatter {
    public endswith() {
    }

    public String info() {
        return "<rsb:info title='[rss:attr | endswith(substring[, iftrue][, iffalse])]' desc='Determines whether the attribute values starts with the specified parameter.'>" + "<ns prefix=String         name=http://www.belvomex.com/formatters/string />" + "<input name='substring' desc='The string expected at the end.' required='true' />" + "<input name='iftrue' desc='The value returned if the attribute value ends with the parameter value.' default= 'true' />" + "<input name='iffalse' desc='The value returned if the attribute value does not ends with the parameter value.' default= 'false' />" + "<output desc='The string true/false or iftrue/iffalse as described.'/>" + "</rsb:info>";
    }

    @Override
    public String format(String value, String[] args) throws RSBException {
        if (args.length < 1) {
            throw new RSBException(StringUtils.getClassName(this), "You must set at least one parameter.");
        } else {
            // Optional second and third arguments replace the defaults. For example, args {".txt",
            // "yes"} give "yes" on "a.txt" and "false" on "a.csv", because only the first default
            // was replaced.
            String ifTrue = args != null && args.length > 1 ? args[1] : "true";
            String ifFalse = args != null && args.length > 2 ? args[2] : "false";
            // The test is case-sensitive, and an empty substring matches every value.
            return value.endsWith(args[0]) ? ifTrue : ifFalse;
        }
    }
}
