/*
 * Parses the attribute value as XML, selects nodes with the XPath in the first argument, and joins
 * the first-child value of each selected node into one separated string. A new DOM parser is built
 * on each call, with external entities and external DTD loading turned off. The collected values
 * are passed to StringUtils.toCsv as a single row, and any parse or XPath error becomes a
 * QueryException that names the XPath.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.QueryException;
import LanveZa.StringUtils;

import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class flattenxml extends SingleValueFormatter implements RSBFormatter {
    public flattenxml() {
    }

    public String info() {
        return "<rsb:info title='[rss:attr | " + StringUtils.getClassName(this) + "([xpath[, separator]])]' desc='Flattens an XML string using the XPath to flatten with. " + "A comma is used to separate the outputs by default, but this can be changed by specifying the third parameter.'>" + "<input name='xpath' desc='The XPath used to select the nodes. The value of the nodes selected will be output in a token-separated list.' required='true'/>" + "<input name='separator' desc='The token used to separate the items in the flattened response. If this is not specified it will be a comma.' default=','/>" + "<output desc='Result of adding the specified parameter value to the attribute value.'/>" + "</rsb:info>";
    }

    @Override
    public String format(String value, String[] args) throws RSBException {
        Vector nodes = new Vector<>();
        String separator = ",";
        // With an empty value or no XPath argument nothing is parsed, and the empty list still
        // goes through toCsv.
        if (!StringUtils.isEmpty(value) && args.length > 0) {
            if (args.length > 1) {
                separator = args[1];
            }

            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities or DTDs from the input
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(value)));
                XPath xpath = XPathFactory.newInstance().newXPath();
                xpath.compile(args[0]).evaluate(document);
                NodeList nodelist = (NodeList)xpath.compile(args[0]).evaluate(document, XPathConstants.NODESET);

                for(int i = 0; i < nodelist.getLength(); ++i) {
                    // Only the first child's value is taken: for <a>x</a> it is "x", and for a
                    // childless element it is "". For an element whose first child is another
                    // element, the DOM getNodeValue returns null. Attributes such as //i/@id work
                    // because an attribute's first child is its text node.
                    Node child = nodelist.item(i).getFirstChild();
                    nodes.add(child == null ? "" : child.getNodeValue());
                }
            } catch (Exception e) {
                throw new QueryException(StringUtils.getExceptionMessage(e) + " For xpath = " + args[0]);
            }
        }

        Vector wrapper = new Vector<>();
        wrapper.add(nodes);
        // The nodes vector is wrapped as the only row, so every selected value lands in one line.
        // For example, <r><i>a</i><i>b</i></r> with xpath //i and separator ";" gives a row
        // holding a and b, joined by ";".
        return StringUtils.toCsv(wrapper, separator, false);
    }
}
