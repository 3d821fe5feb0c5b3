/*
 * Shared string constants for the formatters. The namespace declaration snippets are concatenated
 * into the info descriptions, for example mathNamespace in abs and add, htmlNamespace in addstyle
 * and stringNamespace in arrayfind. The snippets are inserted verbatim, so editing one changes the
 * info text of every formatter that uses it.
 */
package belvomex.dynamicscrm.formatters;

public class Core {
    
    // Namespace declarations used in the formatter info strings.
    public static final String pathNamespace = "<ns prefix='Path'           name=http://www.belvomex.com/formatters/path />";
    public static final String dateNamespace = "<ns prefix='Date'           name=http://www.belvomex.com/formatters/date />";
    public static final String htmlNamespace = "<ns prefix=HTML             name=http://www.belvomex.com/formatters/html />";
    public static final String miscNamespace = "<ns prefix=Miscellaneous    name=http://www.belvomex.com/formatters/misc />";
    public static final String mathNamespace = "<ns prefix=Math             name=http://www.belvomex.com/formatters/math />";
    public static final String stringNamespace = "<ns prefix=String         name=http://www.belvomex.com/formatters/string />";
    /**
     * Holds the same text as stringNamespace.
     */
    public static final String stringNamespaceAlt = "<ns prefix=String         name=http://www.belvomex.com/formatters/string />";
    public static final String graphicNamespace = "<ns prefix='Graphic'    name='http://www.belvomex.com/formatters/graphics' />";
    public static final String jsonNamespace = "<ns prefix='JSON'             name='http://www.belvomex.com/formatters/json' />";
    public static final String chartNamespace = "<ns prefix='Chart'          name='http://www.belvomex.com/ns?GChartFormatter/v1'/>";
    public static final String feedNamespace = "<ns prefix='Feed' name='http://www.belvomex.com/ns?FeedFormatter/v1'/>";

    /**
     * The and formatter returns trueValue or falseValue as its only possible results.
     */
    public static final String trueValue = "true";
    public static final String falseValue = "false";

    public static final String emptyValue = "";

}
