package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class XmlParserFacadeTest {
  static final String RESPONSE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
      + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>\n"
      + " <RetrieveMultipleResponse xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\">\n"
      + "  <RetrieveMultipleResult xmlns:a=\"http://schemas.microsoft.com/xrm/2011/Contracts\""
      + " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
      + "   <a:Entities><a:Entity><a:LogicalName>account</a:LogicalName>"
      + "<b:value i:type=\"a:EntityReference\" xmlns:b=\"urn:b\">Fabrikam &amp; Co &lt;EU&gt;</b:value></a:Entity>\n"
      + "    <a:Entity><a:LogicalName>contact</a:LogicalName></a:Entity></a:Entities>\n"
      + "   <a:MoreRecords>false</a:MoreRecords><a:PagingCookie>&lt;cookie page=&quot;1&quot;/&gt;</a:PagingCookie>\n"
      + "  </RetrieveMultipleResult>\n </RetrieveMultipleResponse>\n</s:Body></s:Envelope>";

  /** Records what the CRM operations read: element path, attributes during the start, own text at the end. */
  static class Recorder implements XmlEventHandler {
    XmlParserFacade parser;
    List<String> events = new ArrayList<String>();
    String path = "";
    StringBuilder text = new StringBuilder();

    public void fireStartElement(String uri, String localName, String qName, boolean isEmpty) {
      path += "/" + localName;
      String attrs = "";
      for (int i = 0; i < parser.getAttributeCount(); i++) {
        attrs += " " + parser.getAttributeName(i) + "=" + parser.getAttributeValue(i);
      }
      events.add("start " + path + attrs);
      text.setLength(0);
    }

    public void fireCharacters(byte[] chars) {
      text.append(new String(chars, StandardCharsets.UTF_8));
    }

    public void fireEndElement(String uri, String localName, String qName, boolean isEmpty) {
      events.add("end " + path + " " + localName + " [" + parser.resolveEntity(text.toString()) + "]");
      path = path.substring(0, path.lastIndexOf('/'));
      text.setLength(0);
    }

    public void fireComment(String comment) {}
    public void fireEndPrefixMapping(String prefix) {}
    public void fireError(int code, String message) { events.add("error " + code); }
    public void fireEvalEntity(String entity, String[] value) {}
    public void fireIgnorableWhitespace(String whitespace) {}
    public void fireMeta(String text) {}
    public void firePI(String pi) {}
    public void fireSpecialSection(String id, String text) {}
    public void fireStartPrefixMapping(String prefix, String uri) {}
  }

  @Test
  void soapResponseFiresEventsWithPathsAttributesAndOwnText() {
    Recorder r = new Recorder();
    r.parser = new XmlParserFacade(r);
    r.parser.setValidating(false);
    r.parser.input(RESPONSE);
    String rm = "/Envelope/Body/RetrieveMultipleResponse/RetrieveMultipleResult";
    assertTrue(r.events.contains("start " + rm + "/Entities/Entity/value type=a:EntityReference"));
    assertTrue(r.events.contains("end " + rm + "/Entities/Entity/value value [Fabrikam & Co <EU>]"));
    assertTrue(r.events.contains("end " + rm + "/Entities/Entity/LogicalName LogicalName [contact]"));
    assertTrue(r.events.contains("end " + rm + "/PagingCookie PagingCookie [<cookie page=\"1\"/>]"));
    assertTrue(r.events.contains("end " + rm + " RetrieveMultipleResult []"));
    assertEquals("end /Envelope Envelope []", r.events.get(r.events.size() - 1));
  }

  @Test
  void xpathSelectsNthElementTextAndChildren() {
    XmlParserFacade xml = new XmlParserFacade();
    xml.input(RESPONSE);
    String entities = "/Envelope/Body/RetrieveMultipleResponse/RetrieveMultipleResult/Entities";
    xml.setDocumentUri(entities);
    assertEquals(2, xml.getNodeCount());
    xml.setDocumentUri(entities + "/Entity[2]/LogicalName");
    assertEquals("contact", xml.getSourceName());
    xml.setDocumentUri(entities + "/a:Entity[1]/value");
    assertEquals("Fabrikam & Co <EU>", xml.getSourceName());
    assertEquals("type", xml.getAttributeName(0));
    assertEquals("a:EntityReference", xml.getAttributeValue(0));
    assertEquals("http://www.w3.org/2001/XMLSchema-instance", xml.getAttributeNamespace(0));
    assertThrows(XmlRuntimeException.class, () -> xml.setDocumentUri(entities + "/Entity[3]/LogicalName"));
    assertThrows(XmlRuntimeException.class, () -> xml.setDocumentUri("/Envelope/Header"));
  }

  @Test
  void malformedXmlRaisesWhenValidatingAndIsReportedOtherwise() {
    assertThrows(XmlRuntimeException.class, () -> new XmlParserFacade().input("<a><b></a>"));
    assertThrows(XmlRuntimeException.class, () -> new XmlParserFacade().input("<a b></a>"));
    XmlParserFacade unclosed = new XmlParserFacade();
    unclosed.input("<a><b>");
    assertThrows(XmlRuntimeException.class, unclosed::finish);
    Recorder r = new Recorder();
    r.parser = new XmlParserFacade(r);
    r.parser.setValidating(false);
    r.parser.input("<a><b>x</a>");
    assertEquals("error 9", r.events.get(2));
    assertEquals("end /a a []", r.events.get(r.events.size() - 1));
  }

  @Test
  void embeddedScriptWithLooseMarkupParses() throws Exception {
    XmlParserFacade xml = new XmlParserFacade();
    xml.input(MetadataProvider.getDefault().getScript("ASSIGN.RSB"));
    xml.finish();
    xml.setDocumentUri("/script/call/push");
    assertEquals("toout", xml.resolveAttribute("item"));
    xml.setDocumentUri("/script/call");
    assertEquals("dynamicscrmadoExecuteOperation", xml.resolveAttribute("op"));
  }
}
