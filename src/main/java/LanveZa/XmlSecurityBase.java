package LanveZa;

import java.io.StringReader;
import java.io.StringWriter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Base of the XML security components: input (text or file), working and output XML, output format
 * (1 indent, 2 no XML declaration), settings by name, and the DOM helpers their steps share.
 */
abstract class XmlSecurityBase implements SecurityComponent {
    protected final Object owner;
    protected final Object worker;
    /** Input file; when null the input is the input XML text. */
    protected String source;
    private String inputXml = "";
    private String outputXml = "";
    private String workingXml = "";
    private int outputFormat;

    protected XmlSecurityBase(Object doc, Object wrk) {
        owner = doc;
        worker = wrk;
    }

    public String getInputXml() {
        if (source == null) return inputXml;
        try {
            return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(source)), "UTF-8");
        } catch (java.io.IOException e) {
            throw new AppException(e);
        }
    }

    public void setInputXml(String value) { inputXml = value == null ? "" : value; source = null; }

    public void setInputFile(String path) { source = path; }

    public String getOutputXml() { return outputXml; }

    protected void setOutputXml(String value) { outputXml = value; }

    protected String getWorkingXml() { return workingXml; }

    protected void setWorkingXml(String value) { workingXml = value; }

    public int getOutputFormat() { return outputFormat; }

    public void setOutputFormat(int value) { outputFormat = value; }

    public void reset() throws AppException {
        inputXml = outputXml = workingXml = "";
        source = null;
    }

    /** Checks there is input and starts the output from it. */
    protected void prepare() throws AppException {
        String in = getInputXml();
        if (in.trim().length() == 0) throw new AppException(601, "No input XML specified.");
        setOutputXml(in);
    }

    protected void trace(String text) {
        if (this instanceof XmlEncryptionEvents) ((XmlEncryptionEvents) this).onLog(text);
    }

    /** Reads ("Name") or sets ("Name=Value") a setting; returns the value read. */
    public String config(String setting) throws AppException {
        return handleProperty(new ConfigProperty(setting));
    }

    protected String handleProperty(ConfigProperty p) throws AppException {
        if (p.is("OutputFormat")) {
            if (p.isGet()) return String.valueOf(outputFormat);
            outputFormat = p.getInt();
        } else if (p.is("Algorithm")) {
            if (p.isGet()) return getAlgorithm();
            setAlgorithm(p.getValue());
        } else {
            throw new AppException(600, "Unknown setting.");
        }
        return "";
    }

    static Document parse(String xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new AppException(602, "Invalid XML: " + CodedException.messageOf(e));
        }
    }

    static String serialize(Node node, int format) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, (format & 2) != 0 || !(node instanceof Document) ? "yes" : "no");
            t.setOutputProperty(OutputKeys.INDENT, (format & 1) != 0 ? "yes" : "no");
            StringWriter w = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(w));
            return w.toString();
        } catch (Exception e) {
            throw new AppException(e);
        }
    }

    /** Position path ("/1/3") of an element, the same in any parse of the same text. */
    static String pathOf(Element e) {
        StringBuilder sb = new StringBuilder();
        for (Node n = e; n instanceof Element; n = n.getParentNode()) {
            int i = 1;
            for (Node s = n.getPreviousSibling(); s != null; s = s.getPreviousSibling())
                if (s instanceof Element) i++;
            sb.insert(0, "/" + i);
        }
        return sb.toString();
    }

    static Element locate(Document doc, String path) {
        Node n = doc;
        for (String p : path.substring(1).split("/")) {
            int i = Integer.parseInt(p);
            for (n = n.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element && --i == 0) break;
        }
        return (Element) n;
    }

    static java.util.List<Element> elements(Node root, String ns, String name) {
        java.util.List<Element> out = new java.util.ArrayList<>();
        org.w3c.dom.NodeList l = root instanceof Document ? ((Document) root).getElementsByTagNameNS(ns, name)
                : ((Element) root).getElementsByTagNameNS(ns, name);
        for (int i = 0; i < l.getLength(); i++) out.add((Element) l.item(i));
        return out;
    }
}
