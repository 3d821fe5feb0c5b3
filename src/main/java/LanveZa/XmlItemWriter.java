/*
 * Turns an XML document into one output item, and an input item back into XML. read loads the
 * whole stream into a string and feeds it to a non-validating XmlDocument that calls back into
 * this class. startElement counts repeats of each tag and records its attributes, characters
 * gathers text into buffer, and endElement stores that text as name#count on the context's output
 * item. After parsing, the item is pushed once, or the error last stored by characters or
 * endElement is thrown. write lists the input item's attributes and writes each one as an escaped
 * element inside the tag from itemTagName.
 */
package LanveZa;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

class XmlItemWriter extends BaseWriter implements XmlProcessingInstructionListener {
  /**
   * The entries are pairs of a character and its entity, and escapeChar and unescapeAt walk them
   * two at a time. Every entity starts with '&', so decoding only needs to be tried at an
   * ampersand.
   */
  private static String[] entities = new String[] {
    "<", "&lt;", ">", "&gt;", "\"", "&quot;",
    "'", "&apos;", "&", "&amp;" };

  private static char[] escapeChars = new char[] {
    '<', '>', '"', '\'', '&' };

  private Exception error;
  /**
   * Holds per-tag occurrence counts from startElement, and each count becomes the #n suffix of the
   * output names: the second row element gives row#2.
   */
  private Hashtable counts;
  protected StringBuffer buffer;
  XmlDocument parser;

  @Override
  public void reset() {
    this.buffer = new StringBuffer();
    this.error = null;
    this.parser = null;
    this.counts = new Hashtable();
  }

  @Override
  public void read(InputStreamReader reader) throws RSBException {
    char buf[] = null;
    int numchars = 0;
    StringBuffer content = null;

    prepare();
    parser = new XmlDocument(this, new Object());
    parser.setValidating(false);
    parser.setDomBuilding(false);
    buf = new char[1024];
    content = new StringBuffer();
    numchars = 0;

    try {
      // The entire input is held in memory before parsing, and a read that returns 0 or -1 ends
      // the loop.
      while ((numchars = reader.read(buf, 0, buf.length)) > 0) {
        content.append(buf, 0, numchars);
      }
    }
    catch (Exception ex) {
      throw new RSBException("rsb:read", "Unable to read from the file.");
    }

    // The listener callbacks run during this call, and any error they store stops the push below.
    parser.input(content.toString());

    // Push if there are no errors.
    if ((this.error == null)) {
      getContext().pushItem();
    } else {
      throw new RSBException("rsb:read", this.error.getMessage());
    }
  }

  @Override
  public void write(OutputStreamWriter writer) throws RSBException {
    RSBItem input = null;
    String itemname = null;
    String[] attrs = null;
    StringBuffer body = null;
    int i1 = 0;
    String attr = null;
    int attrCount = 0;

    prepare();
    input = getContext().getInputItem();
    try {
      attr = input.getAttr("prefix");
      attrs = new String[0];

      // A prefix without a colon is widened to a namespace pattern, so the prefix foo lists foo:*.
      // An empty or missing prefix lists every attribute.
      if ((attr != null) && !attr.equals("")) {
        if (attr.indexOf(":") == -1) {
          attr = attr + ":*";
        }

        attrs = input.listAttrs(attr);
      }
      else {
        attrs = input.listAttrs();
      }

      body = new StringBuffer();
      buffer.append("<table>");

      for (i1 = 0; i1 < attrs.length; i1++) {
        itemname = attrs[i1];
        buffer.append("<tr>");
        attrCount = input.getAttrCount(itemname);

        // An attribute with several values is written once per value with 1-based suffixes: three
        // values of tag give tag#1, tag#2 and tag#3.
        if (attrCount > 1) {
          for (int i2 = 0; i2 < attrCount; i2++) {
            String name = itemname + "#" + (i2 + 1);
            appendElement(body, name, input.getAttr(name));
          }
        }
        else {
          appendElement(body, itemname, input.getAttr(itemname));
        }

        buffer.append("</tr>");
      }

      buffer.append("</table>");
      // The writer receives the item tag, then the writeHeader hook's output, then the body.
      writer.write("<" + itemTagName() + ">");
      writeHeader(writer);
      writer.write(body.toString());
      writer.write("</" + itemTagName() + ">");
    }
    catch(Exception ex) {
      // Any failure, including one raised by the context, is reported as the same generic write
      // error.
      throw new RSBException("rsb:write", "Unable to write to file.");
    }
  }

  protected void writeHeader(OutputStreamWriter writer)
      throws RSBException, IOException {
    // Do nothing.
  }

  // Returning true indicates that the data for this element should not be
  // included.
  protected boolean isUnescaped(String attr) {
    return false;
  }

  // This is to strip a common prefix off column names when found.
  protected String getPrefix() {
    return "";
  }

  protected void appendElement(StringBuffer body, String name, String value)
      throws IOException {
    int index = 0;
    buffer.append("<td>" + name + "</td>");
    buffer.append("<td>" + value + "</td>");

    // The name is cleaned up: '@' becomes '_', a #n suffix is cut, and getPrefix() plus ':' is
    // stripped, so a:id#2 becomes a:id. Only the value is escaped, and the name goes into the tag
    // as it stands.
    if (!isUnescaped(name)) {
      name = name.replace('@', '_');
      index = name.indexOf('#');

      if (index > -1) {
        name = name.substring(0, index);
      }
      if (name.startsWith(getPrefix() + ":")) {
        name = name.substring(getPrefix().length() + 1);
      }
      body.append("<" + name + ">");
      body.append(escapeXml(value));
      body.append("</" + name + ">");
    }
  }

  protected static String escapeXml(String s) {
    if (s == null) {
      return null;
    }

    StringBuffer builder = null;
    int i1 = s.length();
    int start = 0;

    // Copies runs of plain text and swaps each special character for its entity. builder is
    // created only at the first hit, so a string with nothing to escape is returned as the same
    // object. Example: a<b becomes a&lt;b.
    while (true) {
      int i2 = indexOfAny(s, escapeChars, start);

      if (i2 == -1) {
        break;
      }

      if (builder == null) {
        builder = new StringBuffer();
      }

      builder.append(s.toCharArray(), start, i2 - start);
      builder.append(escapeChar(s.charAt(i2)));
      start = i2 + 1;
    }

    if (builder == null) {
      return s;
    }

    builder.append(s.toCharArray(), start, i1 - start);
    return builder.toString();
  }

  protected static String unescapeXml(String s) {
    if (s == null) {
      return null;
    }

    StringBuffer buffer = null;
    int length = s.length();
    int amp = 0;
    int start = 0;

    while (true) {
      // Unescaped characters are never altered, they stay as-is. Build up a
      // new string as we find characters that are escaped.
      //
      amp = s.indexOf('&', start);
      if (amp == -1) {
        break;
      }

      if (buffer == null) {
        buffer = new StringBuffer();
      }

      // unescapeAt reports through index[0] where scanning resumes. Example: x&amp;y gives x&y,
      // while the lone & in a&b matches no entity and is copied, with start moved one past it.
      buffer.append(s.toCharArray(), start, amp - start);
      int[] index = new int[1];
      buffer.append(unescapeAt(s, amp, index));
      start = index[0];
    }

    if (buffer == null) {
      return s;
    }

    buffer.append(s.toCharArray(), start, length - start);
    return buffer.toString();
  }

  private static String escapeChar(char c) {
    for (int i1 = 0; i1 < entities.length; i1 += 2) {
      String entity = entities[i1];
      String escapeSequence = entities[i1+1];

      if (entity.charAt(0) == c) {
        return escapeSequence;
      }
    }

    // This is the fallback for a character with no entity, and escapeXml never reaches it, because
    // indexOfAny only stops at characters in the table.
    char[] temp = new char[] { c };
    return new String(temp);
  }

  protected String itemTagName() {
    return "rsb:item";
  }

  /**
   * Locates the first occurrence of any of a set of characters within a string.
   */
  private static int indexOfAny(String s, char[] chars, int start) {
    // Null or empty input and a null set give -1. A start past the end is clamped, so the loop
    // body never runs.
    if ((s == null) || s.equals("") || (chars == null)) {
      return -1;
    }

    int length = s.length();
    int lengthChars = chars.length;

    if (start > length) {
      start = length;
    }
    int i1 = length - 1;
    int i2 = lengthChars - 1;

    char c1;

    for (int i3 = start; i3 < length; i3++) {
      c1 = s.charAt(i3);

      for (int i4 = 0; i4 < lengthChars; i4++) {
        if (chars[i4] == c1) {
          // A match is returned at once unless it is a high surrogate that is neither the last
          // character of s nor the last entry of chars, in which case the next character must also
          // equal the next entry. No entry of escapeChars is a surrogate, so here the first match
          // is always returned.
          if ((i3 >= i1) || (i4 >= i2) || (c1 < '\uD800') || (c1 > '\uDBFF')) {
            return i3;
          }
          if (chars[i4 + 1] == s.charAt(i3 + 1)) {
            return i3;
          }
        }
      }
    }
    return -1;
  }

  /**
   * Decodes the entity at the given position; index[0] receives the position
   * just after it.
   */
  private static String unescapeAt(String s, int position, int[] index) {
    String entity = null;
    String escapeSequence = null;
    char[] temp = null;

    int remaining = s.length() - position;

    for (int i1 = 0; i1 < entities.length; i1 += 2) {
      entity = entities[i1];
      escapeSequence = entities[i1+1];
      int length = escapeSequence.length();

      // The length check keeps the comparison within s. The first sequence that matches at
      // position wins, and index[0] moves past it.
      if ((length <= remaining) && escapeSequence.regionMatches(0, s,
          position, length)) {
        index[0] = position + escapeSequence.length();
        return entity;
      }
    }
    // When no entity matches, the ampersand itself is returned and scanning resumes at the next
    // character.
    index[0] = position + 1;
    char c = s.charAt(position);
    temp = new char[] { c};
    return new String(temp);
  }

  // Collects the text of the current element.
  public void characters(byte[] data) {
    // Text is decoded as UTF-8 and kept only while buffer exists, that is, between a startElement
    // and the next endElement. Decoding failures are stored in error.
    try {
      if (buffer != null) {
        buffer.append(new String(data, "UTF-8"));
      }
    } catch (Exception ex) {
      error = ex;
    }
  }

  public void ignorableWhitespace(String s) { // No-op.
  }

  public void specialSection(String entity, String content) { // no-op
  }

  public void endElement(String uri, String name, String qname, boolean hasData) {
    RSBContext context = getContext();

    try {
      Integer count = (Integer)counts.get(name);

      // Text is stored only for counted elements, and starttag elements are never counted, so they
      // add nothing. Trace for <a><b>x</b></a>: starting b replaces a's buffer, ending b sets b#1
      // to x and nulls buffer, so ending a finds no buffer and a gets no value.
      if (buffer != null && count != null) {
        context.setOutput(name + "#" + count, unescapeXml(buffer.toString()));
      }

      // Drop the collected text so it is not appended to later.
      //
      buffer = null;
    }
    catch (Exception ex) {
      error = ex;
    }
  }

  public void error(int code, String message) { // no-op
  }

  public void evalEntity(String baseTag, String[] parentCriterias) {
    // No-op.
  }

  public void processingInstruction(String name) { // No-op.
  }

  public void meta(String dtd) { // No-op.
  }

  public void endPrefixMapping(String data) { // No-op.
  }

  public void comment(String data) { // No-op.
  }

  public void startPrefixMapping(String name, String dtd) { // No-op.
  }

  public void startElement(String baseTag, String tag, String qname, boolean hasData) {
    Vector attributes = null;
    XmlAttribute attr = null;
    RSBContext context = getContext();
    // A fresh buffer for each element drops any text collected so far for an enclosing element.
    buffer = new StringBuffer();

    try {
      // A starttag element, in any letter case, empties the output item instead of being counted.
      if (tag.toLowerCase().equals("starttag")) {
        context.getOutputItem().clearAttrs("*");
      }
      else {
        // count is 1 for a tag's first occurrence and grows by one each later time, and it is
        // stored back under the tag.
        int count = 1;

        if (!counts.containsKey(tag)) {
          counts.put(tag, 1);
        }
        else {
          count = ((Integer)counts.get(tag)).intValue() + 1;
          counts.remove(tag);
          counts.put(tag, count);
        }

        // These are the attributes of the current element as the parser reports them. Any
        // exception in this block is swallowed and, unlike in characters or endElement, is not
        // kept in error.
        attributes = parser.getAttributes();

        if (attributes.size() > 0) {
          for (int i1 = 0; i1 < attributes.size(); i1++) {
            attr = (XmlAttribute)attributes.get(i1);
            // Attributes are named tag_attribute#count, so an id on the second row element becomes
            // row_id#2.
            context.setOutput(tag + "_" + attr.getName() + "#" +
                count, attr.getValue());
          }
        }
      }
    }
    catch (Exception ex) {
      // Do nothing
    }
  }
}
