package LanveZa;

/**
 * Callbacks an XmlDocument fires while it parses.
 */
public interface XmlProcessingInstructionListener {
  void characters(byte[] buffer);
  void comment(String message);
  void endElement(String uri, String localName, String qName, boolean isEmpty);
  void endPrefixMapping(String prefix);
  void error(int code, String message);
  void evalEntity(String entity, String[] value);
  void ignorableWhitespace(String text);
  void meta(String text);
  void processingInstruction(String pi);
  void specialSection(String id, String text);
  void startElement(String uri, String localName, String qName, boolean isEmpty);
  void startPrefixMapping(String prefix, String uri);
}
