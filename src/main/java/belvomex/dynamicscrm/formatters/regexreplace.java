/*
 * Applies String.replaceAll to the attribute value, with the first parameter as the regex and the
 * second as the replacement. Characters before an optional start index are left untouched. At
 * least two parameters are required.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * The <strong>regexreplace</strong> formatter replaces all occurrences of the
 * regular expression pattern found in the attribute value with replacewith.
 */
public class regexreplace extends SingleValueNotNullFormatter implements RSBFormatter {

    public String info() {
        return "<rsb:info title='[rss:attr | regexreplace(search, replacewith[, startat])]' " +
                "desc='Replaces all occurences of the regular expression pattern found in the attribute value with replacewith.'>" +
                "<ns prefix=String         name=http://www.vendor.example/formatters/string />" +
                "<input name='search'        desc='The regular expression to search with.'   required=true />" +
                "<input name='replacewith'   desc='The text to replace the match with.'      required=true />" +
                "<input name='startat'       desc='The character index at which to start replacement.' default='0' />" +
                "<output                     desc='The regex replaced string.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String val, String[] params) throws RSBException {
        String start;
        String end;

        if( params.length < 2 )
            throw new RSBException( StringUtils.getClassName(this), "You must provide both the search string and the replacement text to regexreplace." );

        // An empty value is returned as is, before the start index is read.
        if( StringUtils.isEmpty(val) ) return val;

        int startFrom = 0;
        // A start index that cannot be parsed falls back to 0, which makes the replacement cover
        // the whole value.
        if( params.length > 2 )
            startFrom = StringUtils.parseIntOr(params[2], 0);

        if( params[0] == "" ) return params[1];

        // The value is split at startFrom, and only the tail is searched. For example, value "aaa"
        // with search "a", replacement "b" and startat 1 gives "a" + "bb" = "abb". A start index
        // beyond the value's length makes substring throw StringIndexOutOfBoundsException.
        start = val.substring(0, startFrom);
        // replaceAll treats "$" and backslash in the replacement as group references and escapes,
        // so they must be escaped to appear literally.
        end = val.substring(startFrom).replaceAll(params[0], params[1]);
        return start + end;
    }
}
