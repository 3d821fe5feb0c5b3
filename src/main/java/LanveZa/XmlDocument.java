package LanveZa;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Incremental XML parser: text fed through input fires events at the listener as far as it is complete,
 * and optionally builds a tree for XPath-like selection (/a/b[2]/c, local names, 1-based). It also reads the
 * loose markup of scripts: unquoted attribute values and undeclared prefixes.
 */
public class XmlDocument {
  private static final Pattern ENTITY = Pattern.compile("<!ENTITY\\s+([^\\s%]\\S*)\\s+(?:\"([^\"]*)\"|'([^']*)')");
  private static final Pattern DOCTYPE = Pattern.compile(
      "<!DOCTYPE\\s+([^\\s\\[>]+)(?:\\s+PUBLIC\\s+[\"']([^\"']*)[\"'])?(?:\\s+(?:SYSTEM\\s+)?[\"']([^\"']*)[\"'])?");
  private static final Pattern DECL = Pattern.compile("(\\w+)\\s*=\\s*[\"']([^\"']*)[\"']");

  public boolean initializing;
  private final XmlProcessingInstructionListener listener;
  private boolean guiAvailable, validating, standalone, domBuilding;
  private String baseUri = "", systemId = "", publicId = "", doctype = "", xmlVersion = "", encodingName = "";
  private String encodingHint = "UTF-8";
  private Vector entities = new Vector();
  private Vector attributes = new Vector();
  private StringBuilder pending = new StringBuilder();
  private ArrayDeque<XmlNode> open = new ArrayDeque<XmlNode>();
  private XmlNode root, selected;
  private int line = 1;
  private boolean preserveWhitespace, autoTrim, namespaceAware = true;
  private Vector namespaces = new Vector();
  private final StringBuilder source = new StringBuilder();
  int consumed, markStart, markEnd;
  /** Where the text fed after markOffset starts in the input (a script inside its rsb:script wrapper). */
  public int offset;

  public XmlDocument(XmlProcessingInstructionListener listener, Object owner) {
    this.listener = listener;
  }

  public void setGuiAvailable(boolean value) { guiAvailable = value; }
  public boolean isValidating() { return validating; }
  public void setValidating(boolean value) throws EncodingException { validating = value; }
  public boolean isStandalone() { return standalone; }
  public void setStandalone(boolean value) throws EncodingException { standalone = value; }
  public boolean isDomBuilding() { return domBuilding; }
  public void setDomBuilding(boolean value) throws EncodingException { domBuilding = value; }
  /** Paths name elements by local name (prefixes resolved as namespaces), else by qualified name. */
  public void setNamespaceAware(boolean value) throws EncodingException { namespaceAware = value; }
  /** Whitespace-only text is dropped (the opposite of PreserveWhitespace). */
  public void setIgnoreWhitespace(boolean value) throws EncodingException { preserveWhitespace = !value; }
  /** Element values are read without leading and trailing whitespace. */
  public void setAutoTrim(boolean value) throws EncodingException { autoTrim = value; }
  public String getBaseUri() { return baseUri; }
  public void setBaseUri(String value) throws EncodingException { baseUri = value; }
  public String getSystemId() { return systemId; }
  public void setSystemId(String value) throws EncodingException { systemId = value; }
  public String getEncodingName() { return encodingName; }
  public void setEncodingName(String value) throws EncodingException { encodingName = value; }
  public void setEncodingHint(String value) throws EncodingException { encodingHint = value; }
  public String getPublicId() { return publicId; }
  public String getDoctype() { return doctype; }
  public String getXmlVersion() { return xmlVersion; }
  public int getLineNumber() { return line; }
  public Vector getEntities() { return entities; }
  public Vector getAttributes() { return attributes; }
  public Vector getNodes() { return selected == null ? new Vector() : selected.children; }
  public String getRootName() { return root == null ? "" : root.name; }
  public String getNamespace() { return selected == null ? "" : selected.namespace; }
  public String getSourceName() { return selected == null ? "" : autoTrim ? selected.getValue().trim() : selected.getValue(); }
  public String getElementName() { return selected == null ? "" : selected.name; }
  public String getElementPrefix() { return selected == null ? "" : selected.prefix; }
  public String getNodeName() { return selected == null ? "" : selected.qName; }
  /** Namespaces (NamespaceEntry) declared for documents built from this one. */
  public Vector getNamespaces() { return namespaces; }
  /** Source text between two offsets of the nodes (kept while building the tree). */
  public String getText(int start, int end) { return source.substring(Math.min(start, source.length()), Math.min(end, source.length())); }
  /** Outer XML of the selected element. */
  public String getSubTree() { return selected == null ? "" : getText(selected.outerStart, selected.outerEnd); }

  public boolean hasAttribute(String name) {
    for (int i = 0; i < attributes.size(); i++) {
      XmlAttribute a = (XmlAttribute) attributes.get(i);
      if (name.equals(a.name) || name.equals(a.prefix + ":" + a.name)) return true;
    }
    return false;
  }

  /** PreserveWhitespace keeps whitespace-only text; undeclared prefixes are always tolerated and text kept. */
  public String getProperty(ConfigProperty prop) throws EncodingException {
    if (!prop.is("PreserveWhitespace")) return prop.isGet() ? "true" : "";
    if (prop.isGet()) return String.valueOf(preserveWhitespace);
    preserveWhitespace = prop.getBoolean();
    return "";
  }

  /** Feeds XML text to the parser; events fire for everything complete so far. */
  public void input(String text) throws EncodingException {
    if (domBuilding) source.append(text);
    pending.append(text);
    parse(false);
  }

  /** Marks the input fed so far: the text fed next starts at offset. */
  public void markOffset() { offset = consumed + pending.length(); }

  /** Ends the input: flushes trailing text and checks that every element was closed. */
  public void finish() throws EncodingException {
    parse(true);
    if (!open.isEmpty()) {
      recoverable(5, "Unclosed element: " + open.peek().qName);
      open.clear();
    }
  }

  /** Parses the given file. */
  public void setSource(String file) throws EncodingException {
    try {
      input(new String(Files.readAllBytes(Paths.get(file)), encodingHint));
    } catch (java.io.IOException ex) {
      throw new EncodingException(1, "Cannot read " + file + ": " + ex.getMessage());
    }
    finish();
  }

  public void reset() throws EncodingException {
    pending.setLength(0);
    source.setLength(0);
    consumed = 0;
    open.clear();
    root = selected = null;
    attributes = new Vector();
    entities = new Vector();
    line = 1;
    publicId = doctype = xmlVersion = encodingName = "";
  }

  public void close() throws EncodingException {
    reset();
  }

  /** Selects an element by an XPath-like path; an absent element raises. */
  public void setDocumentUri(String path) throws EncodingException {
    if (path == null || path.length() == 0) {
      return;
    }
    XmlNode cur = path.startsWith("/") ? null : selected;
    if (root == null) {
      throw new EncodingException(10, "No document to select " + path + " in.");
    }
    for (String seg : path.split("/")) {
      if (seg.length() == 0 || seg.equals(".")) {
        continue;
      }
      if (seg.equals("..")) {
        if (cur == null || cur.parent == null) {
          throw new EncodingException(11, "XPath not found: " + path);
        }
        cur = cur.parent;
        continue;
      }
      int b = seg.indexOf('['), n = 1;
      String name = b < 0 ? seg : seg.substring(0, b);
      if (namespaceAware) name = name.substring(name.indexOf(':') + 1);
      try {
        if (b >= 0) n = Integer.parseInt(seg.substring(b + 1, seg.indexOf(']', b)).trim());
      } catch (RuntimeException ex) {
        throw new EncodingException(12, "Bad XPath: " + path);
      }
      Vector list = new Vector();
      if (cur == null) list.add(root); else list = cur.children;
      XmlNode found = null;
      for (int i = 0; i < list.size() && found == null; i++) {
        XmlNode c = (XmlNode) list.get(i);
        if ((name.length() == 0 || name.equals("*") || name.equals(namespaceAware ? c.name : c.qName)) && --n == 0) found = c;
      }
      if (found == null) {
        throw new EncodingException(11, "XPath not found: " + path);
      }
      cur = found;
    }
    selected = cur == null ? root : cur;
    attributes = selected.attributes;
  }

  /** Tells whether a path exists, keeping the selection. */
  public boolean hasPath(String path) throws EncodingException {
    XmlNode current = selected;
    Vector currentAttributes = attributes;
    boolean found = hasFeature(path);
    selected = current;
    attributes = currentAttributes;
    return found;
  }

  /** Tells whether a path exists, selecting it if so. */
  public boolean hasFeature(String path) throws EncodingException {
    try {
      setDocumentUri(path);
      return true;
    } catch (EncodingException ex) {
      return false;
    }
  }

  /** Value of an attribute of the current element, by local or qualified name. */
  public String resolveAttribute(String name) throws EncodingException {
    for (int i = 0; i < attributes.size(); i++) {
      XmlAttribute a = (XmlAttribute) attributes.get(i);
      if (name.equals(a.name) || name.equals(a.prefix + ":" + a.name)) return a.value;
    }
    return "";
  }

  /** Replaces the entity references in a text. */
  public String resolveEntity(String text) throws EncodingException {
    StringBuilder sb = new StringBuilder();
    int p = 0, amp;
    while ((amp = text.indexOf('&', p)) >= 0) {
      int semi = text.indexOf(';', amp);
      if (semi < 0) break;
      sb.append(text, p, amp);
      String e = text.substring(amp + 1, semi), v = null;
      if (e.startsWith("#x") || e.startsWith("#X")) v = codePoint(e.substring(2), 16);
      else if (e.startsWith("#")) v = codePoint(e.substring(1), 10);
      else if (e.equals("lt")) v = "<";
      else if (e.equals("gt")) v = ">";
      else if (e.equals("amp")) v = "&";
      else if (e.equals("quot")) v = "\"";
      else if (e.equals("apos")) v = "'";
      for (int i = 0; v == null && i < entities.size(); i++) {
        if (e.equals(((XmlEntity) entities.get(i)).getName())) v = ((XmlEntity) entities.get(i)).getValue();
      }
      if (v == null) {
        String[] value = new String[1];
        if (listener != null) listener.evalEntity(e, value);
        v = value[0] != null ? value[0] : "&" + e + ";";
      }
      sb.append(v);
      p = semi + 1;
    }
    return sb.append(text.substring(p)).toString();
  }

  private String codePoint(String digits, int radix) throws EncodingException {
    try {
      return new String(Character.toChars(Integer.parseInt(digits, radix)));
    } catch (RuntimeException ex) {
      throw fail(4, "Bad character reference: " + digits);
    }
  }

  private void parse(boolean end) throws EncodingException {
    int p = 0;
    try {
      while (p < pending.length()) {
        int q;
        if (pending.charAt(p) != '<') {
          q = pending.indexOf("<", p);
          if (q < 0 && !end) break;
          if (q < 0) q = pending.length();
          text(pending.substring(p, q), false);
        } else {
          q = markupEnd(p);
          if (q < 0) {
            if (end) throw fail(3, "Unexpected end of input.");
            break;
          }
          markStart = consumed + p;
          markEnd = consumed + q;
          markup(pending.substring(p, q));
        }
        for (; p < q; p++) {
          if (pending.charAt(p) == '\n') line++;
        }
      }
    } finally {
      pending.delete(0, p);
      consumed += p;
    }
  }

  private int markupEnd(int p) {
    String[][] fixed = { { "<!--", "-->" }, { "<![CDATA[", "]]>" }, { "<?", "?>" } };
    for (String[] f : fixed) {
      if (startsWith(p, f[0])) {
        int e = pending.indexOf(f[1], p + f[0].length());
        return e < 0 ? -1 : e + f[1].length();
      }
      if (f[0].startsWith(pending.substring(p, Math.min(pending.length(), p + f[0].length())))
          && pending.length() - p < f[0].length()) return -1;
    }
    char quote = 0;
    int depth = 0;
    for (int i = p + 1; i < pending.length(); i++) {
      char c = pending.charAt(i);
      if (quote != 0) {
        if (c == quote) quote = 0;
      } else if (c == '"' || c == '\'') {
        quote = c;
      } else if (c == '[' && pending.charAt(p + 1) == '!') {
        depth++;
      } else if (c == ']' && depth > 0) {
        depth--;
      } else if (c == '>' && depth == 0) {
        return i + 1;
      }
    }
    return -1;
  }

  private boolean startsWith(int p, String s) {
    return pending.length() - p >= s.length() && pending.substring(p, p + s.length()).equals(s);
  }

  private void markup(String m) throws EncodingException {
    int len = m.length();
    if (m.startsWith("<!--")) {
      if (listener != null) listener.comment(m.substring(4, len - 3));
    } else if (m.startsWith("<![CDATA[")) {
      String data = m.substring(9, len - 3);
      if (listener != null) listener.specialSection("CDATA", data);
      text(data, true);
    } else if (m.startsWith("<?")) {
      String pi = m.substring(2, len - 2);
      if (pi.startsWith("xml") && (pi.length() == 3 || Character.isWhitespace(pi.charAt(3)))) {
        Matcher d = DECL.matcher(pi);
        while (d.find()) {
          if (d.group(1).equals("version")) xmlVersion = d.group(2);
          else if (d.group(1).equals("encoding")) encodingName = d.group(2);
          else if (d.group(1).equals("standalone")) standalone = d.group(2).equals("yes");
        }
      }
      if (listener != null) listener.processingInstruction(pi);
    } else if (m.startsWith("<!")) {
      Matcher d = DOCTYPE.matcher(m);
      if (d.lookingAt()) {
        doctype = d.group(1);
        publicId = d.group(2) == null ? "" : d.group(2);
        systemId = d.group(3) == null ? systemId : d.group(3);
        Matcher e = ENTITY.matcher(m);
        while (e.find()) entities.add(new XmlEntity(e.group(1), e.group(2) != null ? e.group(2) : e.group(3)));
      }
      if (listener != null) listener.meta(m.substring(2, len - 1));
    } else if (m.startsWith("</")) {
      endTag(m.substring(2, len - 1).trim());
    } else {
      startTag(m);
    }
  }

  private void startTag(String m) throws EncodingException {
    boolean empty = m.endsWith("/>");
    int end = m.length() - (empty ? 2 : 1), i = name(m, 1, end);
    if (i == 1) throw fail(6, "Bad element name in " + m);
    XmlNode node = new XmlNode(m.substring(1, i));
    node.parent = open.peek();
    node.outerStart = markStart;
    node.start = markEnd;
    while (true) {
      while (i < end && Character.isWhitespace(m.charAt(i))) i++;
      if (i >= end) break;
      int s = i;
      i = name(m, i, end);
      if (i == s) throw fail(6, "Bad attribute in " + m);
      String an = m.substring(s, i), value;
      while (i < end && Character.isWhitespace(m.charAt(i))) i++;
      if (i >= end || m.charAt(i) != '=') throw fail(6, "Attribute " + an + " has no value.");
      i++;
      while (i < end && Character.isWhitespace(m.charAt(i))) i++;
      if (i < end && (m.charAt(i) == '"' || m.charAt(i) == '\'')) {
        int q = m.indexOf(m.charAt(i), i + 1);
        if (q < 0 || q >= end) throw fail(6, "Unterminated value of " + an);
        value = m.substring(i + 1, q);
        i = q + 1;
      } else {
        s = i;
        while (i < end && !Character.isWhitespace(m.charAt(i))) i++;
        value = m.substring(s, i);
      }
      if (validating && value.indexOf('<') >= 0) throw fail(6, "'<' in the value of " + an);
      value = resolveEntity(value);
      if (an.equals("xmlns") || an.startsWith("xmlns:")) {
        node.prefixes.put(an.length() == 5 ? "" : an.substring(6), value);
      } else {
        int c = an.indexOf(':');
        node.attributes.add(new XmlAttribute(an.substring(c + 1), c < 0 ? "" : an.substring(0, c), value));
      }
    }
    node.namespace = namespaceOf(node.prefix, node);
    for (int a = 0; a < node.attributes.size(); a++) {
      XmlAttribute attr = (XmlAttribute) node.attributes.get(a);
      attr.namespace = attr.prefix.length() == 0 ? "" : namespaceOf(attr.prefix, node);
    }
    if (node.parent == null && root != null) {
      recoverable(7, "More than one root element: " + node.qName);
    }
    if (node.parent == null) root = node;
    else if (domBuilding) node.parent.children.add(node);
    for (String prefix : node.prefixes.keySet()) if (listener != null) listener.startPrefixMapping(prefix, node.prefixes.get(prefix));
    attributes = node.attributes;
    if (listener != null) listener.startElement(node.namespace, node.name, node.qName, empty);
    if (empty) ended(node, true);
    else open.push(node);
  }

  private int name(String m, int i, int end) {
    while (i < end && !Character.isWhitespace(m.charAt(i)) && "=/>\"'".indexOf(m.charAt(i)) < 0) i++;
    return i;
  }

  private String namespaceOf(String prefix, XmlNode node) {
    for (XmlNode n = node; n != null; n = n.parent) {
      if (n.prefixes.containsKey(prefix)) return n.prefixes.get(prefix);
    }
    return "";
  }

  private void endTag(String qName) throws EncodingException {
    if (open.isEmpty()) {
      recoverable(8, "Unexpected end tag: " + qName);
      return;
    }
    if (!open.peek().qName.equals(qName)) {
      recoverable(9, "Mismatched end tag: " + qName + " (expected " + open.peek().qName + ")");
      boolean known = false;
      for (XmlNode n : open) known |= n.qName.equals(qName);
      while (known && !open.peek().qName.equals(qName)) ended(open.pop(), false);
      if (!known) return;
    }
    ended(open.pop(), false);
  }

  private void ended(XmlNode node, boolean empty) {
    node.end = empty ? markEnd : markStart;
    node.outerEnd = markEnd;
    if (listener != null) listener.endElement(node.namespace, node.name, node.qName, empty);
    for (String prefix : node.prefixes.keySet()) if (listener != null) listener.endPrefixMapping(prefix);
  }

  // Character data: whitespace-only runs are ignorable; others go raw (entity-escaped) to the listener.
  private void text(String raw, boolean cdata) throws EncodingException {
    if (!cdata && raw.trim().length() == 0 && !(preserveWhitespace && !open.isEmpty())) {
      if (listener != null) listener.ignorableWhitespace(raw);
      return;
    }
    if (open.isEmpty()) {
      recoverable(2, "Text outside the root element.");
      return;
    }
    open.peek().text.append(cdata ? raw : resolveEntity(raw));
    String escaped = cdata ? raw.replace("&", "&amp;").replace("<", "&lt;") : raw;
    if (listener != null) listener.characters(escaped.getBytes(StandardCharsets.UTF_8));
  }

  // Strict (validating) parsing raises; otherwise the error is reported and parsing goes on.
  private void recoverable(int code, String message) throws EncodingException {
    if (validating) throw fail(code, message);
    if (listener != null) listener.error(code, message);
  }

  private EncodingException fail(int code, String message) {
    return new EncodingException(code, message + " (line " + line + ")");
  }
}
