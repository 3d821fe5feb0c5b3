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

/** FeedDispatcher writes pushed items and an error as an RSS, Atom, JSON, JSONP, CSV or OData feed. */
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
    req.getParameters().setAttribute("callback", "show");
    FeedDispatcher dispatcher = new FeedDispatcher(null);
    String[][] rows = {{"Ann \"A\", & Co", "ann@x.org"}, {"Bob <b>", "bob@x.org"}};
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
    assertEquals("Ann \"A\", & Co", json.getAsJsonArray("items").get(0).getAsJsonObject().get("rss:title").getAsString());
    assertEquals("rsb:test", json.getAsJsonArray("items").get(2).getAsJsonObject().get("rsb:ecode").getAsString());
    Document rss = xml(feed("pdf"));
    assertEquals("rss", rss.getDocumentElement().getNodeName());
    assertEquals("format", rss.getElementsByTagName("rsb:ecode").item(1).getTextContent());
    assertEquals(2, rss.getElementsByTagName("item").getLength());
  }

  @Test
  void csvQuotesFieldsAndJsonpWrapsTheJsonFeed() throws Exception {
    String[] lines = feed("csv").split("\r\n");
    assertEquals(4, lines.length);
    boolean titleFirst = lines[0].equals("rss:title,email");
    assertTrue(titleFirst || lines[0].equals("email,rss:title"));
    assertEquals(titleFirst ? "\"Ann \"\"A\"\", & Co\",ann@x.org" : "ann@x.org,\"Ann \"\"A\"\", & Co\"", lines[1]);
    assertEquals("Error,rsb:test,\"It \"\"failed\"\"\"", lines[3]);
    String jsonp = feed("jsonp", false);
    assertTrue(jsonp.startsWith("show(") && jsonp.endsWith(");"));
    JsonObject json = JsonParser.parseString(jsonp.substring(5, jsonp.length() - 2)).getAsJsonObject();
    assertEquals("bob@x.org", json.getAsJsonArray("items").get(1).getAsJsonObject().get("email").getAsString());
  }

  @Test
  void odataAtomEntriesHoldProperties() throws Exception {
    Document atom = xml(feed("odata", false));
    assertEquals(2, atom.getElementsByTagName("entry").getLength());
    String d = "http://schemas.microsoft.com/ado/2007/08/dataservices";
    assertEquals("bob@x.org", atom.getElementsByTagNameNS(d, "email").item(1).getTextContent());
    assertEquals("Bob <b>", atom.getElementsByTagName("title").item(2).getTextContent());
  }
}
