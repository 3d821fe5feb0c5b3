/*
 * Replaces every tab in the attribute value with a fixed run of spaces, eight by default or the
 * width given in the first argument.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class expandtabs extends SingleValueNotNullFormatter implements RSBFormatter {
    public expandtabs() {
    }

    public String info() {
        return "<rsb:info title='[rss:attr | extendtabs([width])]' desc='Replaces all tab characters found in the attribute value with spaces. If the tabsize specified by the parameter is not given, a default tab size of 8 characters is used.'>" + "<ns prefix=String         name=http://www.belvomex.com/formatters/string />" + "<input name='width' desc='The tab width, defaults to 8 if not specified.' default='8' />" + "<output desc='The original string value with tabs replaced by space characters.'/>" + "</rsb:info>";
    }

    @Override
    public String format(String value, String[] args) throws RSBException {
        int width = 8;
        if (args != null && args.length > 0) {
            width = StringUtils.parseIntOr(args[0], 8);
        }

        String spaces = "";

        // A width of zero or less leaves spaces empty, so the tabs are removed rather than
        // expanded.
        for(int i = 0; i < width; ++i) {
            spaces = spaces + " ";
        }

        // Each tab becomes the full width whatever its column, so the output is not aligned to tab
        // stops; for example, "a\tb" at width 4 gives "a    b". replaceAll reads "\t" as a regex
        // matching a tab.
        return value.replaceAll("\t", spaces);
    }
}
