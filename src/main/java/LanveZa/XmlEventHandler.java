package LanveZa;

/**
 * Receives the parse events an XmlParserFacade forwards.
 */
public interface XmlEventHandler {
  void fireCharacters(byte[] text);
  void fireComment(String comment);
  void fireEndElement(String uri, String localName, String qName, boolean isEmpty);
  void fireEndPrefixMapping(String prefix);
  void fireError(int code, String message);
  void fireEvalEntity(String entity, String[] value);
  void fireIgnorableWhitespace(String whitespace);
  void fireMeta(String text);
  void firePI(String pi);
  void fireSpecialSection(String id, String text);
  void fireStartElement(String uri, String localName, String qName, boolean isEmpty);
  void fireStartPrefixMapping(String prefix, String uri);
}
