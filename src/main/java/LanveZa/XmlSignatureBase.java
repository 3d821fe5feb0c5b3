package LanveZa;

import java.util.List;

/** Base of XML-signature parts: message formatting, reading values by path, transform names, tracing. */
abstract class XmlSignatureBase {
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("LanveZa.xmlsig");
    private static final String[][] TRANSFORMS = {
        {"C14N", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315"},
        {"C14N_COMMENTS", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments"},
        {"EXC_C14N", "http://www.w3.org/2001/10/xml-exc-c14n#"},
        {"EXC_C14N_COMMENTS", "http://www.w3.org/2001/10/xml-exc-c14n#WithComments"},
        {"C14N11", "http://www.w3.org/2006/12/xml-c14n11"},
        {"C14N11_COMMENTS", "http://www.w3.org/2006/12/xml-c14n11#WithComments"},
        {"ENVELOPED", "http://www.w3.org/2000/09/xmldsig#enveloped-signature"},
        {"BASE64", "http://www.w3.org/2000/09/xmldsig#base64"},
        {"XPATH", "http://www.w3.org/TR/1999/REC-xpath-19991116"},
        {"XSLT", "http://www.w3.org/TR/1999/REC-xslt-19991116"}};

    public abstract void reset();

    protected void log(String text) {
        LOG.fine(text);
    }

    protected String format(String pattern, String arg) {
        return pattern.replace("{0}", arg);
    }

    protected String formatPair(String pattern, String arg0, String arg1) {
        return format(pattern, arg0).replace("{1}", arg1);
    }

    protected String formatNumber(String pattern, int arg) {
        return format(pattern, String.valueOf(arg));
    }

    /** Transform name to algorithm URI and back. */
    protected void mapTransform(String name, StringEditor out) {
        for (String[] t : TRANSFORMS) {
            if (t[0].equalsIgnoreCase(name)) { out.setText(t[1]); return; }
            if (t[1].equals(name)) { out.setText(t[0]); return; }
        }
        throw new ArchiveException(602, format("The transform method '{0}' is not supported.", name));
    }

    protected void split(String text, String separator, List<String> out) {
        out.clear();
        for (String s : text.split(java.util.regex.Pattern.quote(separator)))
            if (s.trim().length() > 0) out.add(s.trim());
    }

    protected void readAttribute(XmlParserFacade reader, String path, String name, StringEditor out) {
        out.clear();
        if (reader.hasFeature(path)) out.setText(reader.resolveAttribute(name));
    }

    protected void readText(XmlParserFacade reader, String path, StringEditor out) {
        out.clear();
        if (reader.hasFeature(path)) out.setText(reader.getSourceName());
    }

    /** The contents of the element at path as XML text. */
    protected void readXml(XmlParserFacade reader, String path, StringEditor out) {
        out.clear();
        if (reader.hasFeature(path)) out.setText(innerXml(reader, path));
    }

    private String innerXml(XmlParserFacade reader, String path) {
        reader.setDocumentUri(path);
        int n = reader.getNodeCount();
        if (n == 0) return reader.getSourceName().replace("&", "&amp;").replace("<", "&lt;");
        String[] names = new String[n];
        for (int i = 0; i < n; i++) names[i] = reader.getNodeName(i);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            String child = path + "/[" + (i + 1) + "]";
            reader.setDocumentUri(child);
            sb.append('<').append(names[i]);
            for (int a = 0; a < reader.getAttributeCount(); a++)
                sb.append(' ').append(reader.getAttributeName(a)).append("=\"")
                        .append(reader.getAttributeValue(a).replace("&", "&amp;").replace("\"", "&quot;")).append('"');
            sb.append('>').append(innerXml(reader, child)).append("</").append(names[i]).append('>');
        }
        return sb.toString();
    }
}
