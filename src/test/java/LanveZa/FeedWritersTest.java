package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import belvomex.dynamicscrm.RSBException;

/** FeedDispatcher writes pushed items and an error as an RSS, Atom or JSON feed. */
class FeedWritersTest {
  private static String feed(String format) throws Exception {
    return feed(format, true);
  }

  private static String feed(String format, boolean withError) throws Exception {
    RequestContext req = new RequestContext();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    req.outputStream = out;
    req.state.format = format;
    req.getInputItem().setAttribute("rss:title", "People");
    req.settings.siteUrl = "http://localhost/db.rsd/";
    req.getParameters().setAttribute("odata:title", "People");
    req.getParameters().setAttribute("odata:key", "email");
    FeedDispatcher dispatcher = new FeedDispatcher(null);
    String[][] rows = {{"Ann & Co", "ann@x.org"}, {"Bob <b>", "bob@x.org"}};
    for (String[] row : rows) {
      PropertyBag item = new PropertyBag();
      item.setAttribute("rss:title", row[0]);
      item.setAttribute("email", row[1]);
      dispatcher.push(req, item);
    }
    if (withError) dispatcher.handleError(req, new RSBException("rsb:test", "It \"failed\""));
    dispatcher.process(req);
    return out.toString(StandardCharsets.UTF_8);
  }

  private static Document xml(String text) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  void rssAndAtomAreWellFormed() throws Exception {
    Document rss = xml(feed("rss"));
    assertEquals("People", rss.getElementsByTagName("title").item(0).getTextContent());
    assertEquals(2, rss.getElementsByTagName("item").getLength());
    assertEquals("Bob <b>", rss.getElementsByTagName("title").item(2).getTextContent());
    assertEquals("rsb:test", rss.getElementsByTagName("rsb:ecode").item(0).getTextContent());
    Document atom = xml(feed("atom"));
    assertEquals("feed", atom.getDocumentElement().getLocalName());
    assertEquals(2, atom.getElementsByTagName("entry").getLength());
    assertEquals("It \"failed\"", atom.getElementsByTagName("rsb:emessage").item(0).getTextContent());
  }

  @Test
  void odataJsonParsesAndAnErrorReplacesTheFeed() throws Exception {
    JsonObject d = JsonParser.parseString(feed("odata_json", false)).getAsJsonObject().getAsJsonObject("d");
    assertEquals(2, d.getAsJsonArray("results").size());
    JsonObject bob = d.getAsJsonArray("results").get(1).getAsJsonObject();
    assertEquals("bob@x.org", bob.get("email").getAsString());
    assertEquals("http://localhost/db.rsd/People('bob@x.org')", bob.getAsJsonObject("__metadata").get("uri").getAsString());
    JsonObject error = JsonParser.parseString(feed("odata_json")).getAsJsonObject().getAsJsonObject("error");
    assertEquals("rsb:test", error.get("code").getAsString());
    assertEquals("It \"failed\"", error.getAsJsonObject("message").get("value").getAsString());
  }

  @Test
  void jsonParsesAndUnknownFormatIsReportedInRss() throws Exception {
    JsonObject json = JsonParser.parseString(feed("json")).getAsJsonObject();
    assertEquals(3, json.getAsJsonArray("items").size());
    assertEquals("Ann & Co", json.getAsJsonArray("items").get(0).getAsJsonObject().get("rss:title").getAsString());
    assertEquals("rsb:test", json.getAsJsonArray("items").get(2).getAsJsonObject().get("rsb:ecode").getAsString());
    Document rss = xml(feed("pdf"));
    assertEquals("rss", rss.getDocumentElement().getNodeName());
    assertEquals("format", rss.getElementsByTagName("rsb:ecode").item(1).getTextContent());
    assertEquals(2, rss.getElementsByTagName("item").getLength());
  }
}
