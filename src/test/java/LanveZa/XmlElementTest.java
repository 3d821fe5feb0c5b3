package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class XmlElementTest {
  @Test
  void elementKeepsItsSourceAndEditsChildValues() {
    XmlDocument doc = new XmlDocument(null, null);
    doc.setDomBuilding(true);
    doc.input("<rss><channel>Feed <title>A &amp; B</title><image><url>u</url></image></channel></rss>");
    doc.finish();
    doc.setDocumentUri("/rss");
    XmlNode channel = (XmlNode) doc.getNodes().get(0);
    XmlElement root = new XmlElement(doc, channel, true);
    assertEquals("Feed <title>A &amp; B</title><image><url>u</url></image>", root.getText());
    XmlNode url = (XmlNode) ((XmlNode) channel.children.get(1)).children.get(0);
    assertEquals("image/url", new XmlElement(doc, url, false).getTagName());

    XmlElement item = new XmlElement("item", "");
    item.setChildValue("link@href", "x\"y");
    item.setChildValue("title", "a<b");
    assertEquals("x\"y", item.getChildValue("link@href"));
    StringBuffer out = new StringBuffer();
    item.write(out);
    assertEquals("<item>\r\n<link href=\"x&quot;y\"/>\r\n<title>a&lt;b</title>\r\n</item>\r\n", out.toString());
  }
}
