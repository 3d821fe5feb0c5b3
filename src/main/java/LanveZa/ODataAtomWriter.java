package LanveZa;

import java.util.Vector;

/** The OData Atom feed: the Atom feed whose entries hold the item's columns as m:properties. */
class ODataAtomWriter extends AtomFeedWriter {
  protected String renderEntry(PropertyBag entry) {
    StringBuffer xml = new StringBuffer("<entry xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"");
    xml.append(" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"><title>");
    xml.append(RsbUtils.xmlEscape(TextFeedWriter.valueOf(entry, "rss:title"))).append("</title><content type=\"application/xml\"><m:properties>");
    Vector keys = entry.matchKeys(null, false);
    for (int i = 0; i < keys.size(); i++) {
      String key = (String) keys.get(i), name = key.substring(key.indexOf(':') + 1);
      if (!key.startsWith("rss:")) {
        xml.append("<d:").append(name).append('>').append(RsbUtils.xmlEscape(TextFeedWriter.valueOf(entry, key))).append("</d:").append(name).append('>');
      }
    }
    return xml.append("</m:properties></content></entry>\n").toString();
  }
}
