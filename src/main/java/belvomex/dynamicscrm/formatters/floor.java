/*
 * Rounds the numeric attribute value down to a whole number and returns it as text.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class floor extends SingleValueNotNullFormatter implements RSBFormatter {
    public floor() {
    }

    public String info() {
        return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "()]' desc='Returns the largest integer less than or equal to the numeric attribute value.'>" + "<ns prefix=Math             name=http://www.belvomex.com/formatters/math />" + "<output desc='The largest integer greater than or equal to the specified attribute value.'/>" + "</rsb:info>";
    }

    @Override
    public String format(String value, String[] args) throws RSBException {
        // Math.floor rounds toward negative infinity, so -2.5 becomes -3 and 2.5 becomes 2. The
        // result is still a double, and doubleToString decides how it is written.
        return StringUtils.doubleToString(Math.floor(StringUtils.parseDoubleOr(value, 0.0)));
    }
}
