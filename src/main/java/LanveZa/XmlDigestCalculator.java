package LanveZa;

import java.util.ArrayDeque;
import java.util.Deque;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Streams an XML document (SAX) and reports each element start with its position path ("/1/3", as
 * XmlSecurityBase.pathOf gives), level, name, Id and namespace, then the end of the document.
 */
abstract class XmlDigestCalculator extends XmlSignatureBase {
    protected final Object owner;
    protected final Object lock;
    private String xml = "";
    private String path = "";

    protected XmlDigestCalculator(Object owner, Object lock) {
        this.owner = owner;
        this.lock = lock;
    }

    public void setXml(String value) { xml = value; }

    @Override
    public void reset() { xml = ""; path = ""; }

    protected String currentPath() { return path; }

    protected static int lengthOf(String s) { return s == null ? 0 : s.length(); }

    /** Walks the whole document, then calls onFinish. */
    protected void complete() {
        Deque<int[]> counts = new ArrayDeque<>();
        counts.push(new int[1]);
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.newSAXParser().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)), new DefaultHandler() {
                @Override
                public void startElement(String ns, String local, String qName, Attributes atts) {
                    path = path + "/" + (++counts.peek()[0]);
                    counts.push(new int[1]);
                    String id = atts.getValue("Id") != null ? atts.getValue("Id") : atts.getValue("ID") != null ? atts.getValue("ID") : atts.getValue("id");
                    onStartElement(counts.size() - 1, path, qName, id == null ? "" : id, ns);
                }

                @Override
                public void endElement(String ns, String local, String qName) {
                    counts.pop();
                    path = path.substring(0, path.lastIndexOf('/'));
                }
            });
        } catch (Exception e) {
            path = "";
            throw new XmlSignatureError(602, "Invalid XML: " + CodedException.messageOf(e));
        }
        onFinish();
    }

    protected void onStartElement(int level, String currentPath, String elementName, String id, String nsuri) {
    }

    protected void onFinish() {
        path = "";
        log("Digest calculation finished.");
    }
}
