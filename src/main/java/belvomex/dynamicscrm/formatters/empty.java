/*
 * Substitutes a fallback for an empty attribute value: format returns its first argument when the
 * value has zero length and the value itself otherwise, while info supplies the descriptor markup.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class empty extends SingleValueNotNullFormatter implements RSBFormatter {
    public empty() {
    }

    public String info() {
        return "<rsb:info title='[rss:attr | empty(value)]' desc='Returns the specified value if the attribute value is empty, otherwise the original attribute value.'>" + "<ns prefix=String         name=http://www.belvomex.com/formatters/string />" + "<input name='value'      desc='The value that will be used if the attribute is empty.' required='true' />" + "<output desc='The result of the empty comparison.'/>" + "</rsb:info>";
    }

    @Override
    public String format(String value, String[] args) throws RSBException {
        // At least one argument is required, and any extra arguments are ignored.
        if (args.length < 1) {
            throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");
        } else {
            // For example, value "" with args {"n/a"} gives "n/a". A value of only spaces has a
            // length above zero, so it is kept as is.
            return value.length() <= 0 ? args[0] : value;
        }
    }
}
