/*
 * Reports whether the path in the attribute value names an existing file. It returns the first
 * argument, or "true", when the file exists, and the second argument, or "false", when it does
 * not.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class fileexists extends SingleValueNotNullFormatter implements RSBFormatter {
    public fileexists() {
    }

    public String info() {
        return "<rsb:info title='[rss:attr | fileexists([ifexist][, ifnotexist])]' desc='Returns true (or ifexist) if the file exists, false (or ifnotexist) otherwise.'>" + "<ns prefix='Path'           name=http://www.belvomex.com/formatters/path />" + "<input name='ifexist' desc='The value returned if the file exists.' default= 'true' />" + "<input name='ifnotexist' desc='The value returned if the file does not exist.' default= 'false' />" + "<output desc='The string true/false or ifexist/ifnotexist as described.'/>" + "</rsb:info>";
    }

    @Override
    public String format(String value, String[] args) throws RSBException {
        String ifExist = args != null && args.length > 0 ? args[0] : "true";
        String ifNotExist = args != null && args.length > 1 ? args[1] : "false";
        // An empty value counts as a missing file, and fileExists is not called for it. For
        // example, args {"yes"} on a missing path return "false", since only the first default was
        // replaced.
        return StringUtils.isEmpty(value) || !StringUtils.fileExists(value) ? ifNotExist : ifExist;
    }
}
