/*
 * Evaluates FLATTENXML: it takes the XML as the first argument and forwards it, together with the
 * XPath and an optional separator, to the format method of one shared flattenxml instance.
 */
package belvomex.dynamicscrm.formatters;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class flattenxml2 extends function implements RSBFormatter {
    /**
     * One static instance serves all callers. flattenxml declares no fields and keeps its parser
     * and results in locals, so sharing it needs no setup for each call.
     */
    private static final flattenxml flattener = new flattenxml();

    public flattenxml2() {
    }

    public String info() {
        return "<rsb:info title='FLATTENXML(xml, xpath [, separator])' desc='Flattens the XML string using the specified XPath. A comma is used to separate the outputs by default, but this can be changed by specifying the third parameter.'>" + "<ns prefix=SqlString         name=http://www.belvomex.com/formatters/string />" + "<input name='xml' desc='The XML to flatten.' required='true'/>" + "<input name='xpath' desc='The XPath used to select the nodes. The value of the nodes selected will be returned in a token-separated list.' required='true'/>" + "<input name='separator' desc='The token used to separate the items in the flattened response. If this is not specified, the separator will be a comma.' default=','/>" + "<output desc='The result of adding the specified parameter value to the attribute value.' xsi:type='string'/>" + "</rsb:info>";
    }

    @Override
    public String format(String[] args) throws RSBException {
        if (args.length < 2) {
            throw new RSBException("FLATTENXML", "You must set at least two parameters.");
        } else {
            // For example, args {xml, "//i", ";"} become value xml and rest {"//i", ";"}, which
            // matches the xpath and separator positions that flattenxml expects.
            String[] rest = new String[args.length - 1];

            for(int i = 1; i < args.length; ++i) {
                rest[i - 1] = args[i];
            }

            // An empty xml argument makes flattenxml skip parsing and return its empty result
            // rather than fail.
            return flattener.format(args[0], rest);
        }
    }
}
