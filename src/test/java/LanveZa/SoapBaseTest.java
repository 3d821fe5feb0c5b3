package LanveZa;

import static LanveZa.HttpConnectionTest.reply;
import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class SoapBaseTest {
  static HttpServer server;
  static String base, soapAction, formType, formBody, agent, method;
  static final String ENV = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>%s</s:Body></s:Envelope>";

  @BeforeAll
  static void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/calc", ex -> {
      String req = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      soapAction = ex.getRequestHeaders().getFirst("SOAPAction");
      method = ex.getRequestMethod();
      int sum = 0;
      Matcher m = Pattern.compile("<[ab]>(\\d+)</[ab]>").matcher(req);
      while (m.find()) sum += Integer.parseInt(m.group(1));
      reply(ex, 200, String.format(ENV, "<AddResponse xmlns=\"urn:calc\"><sum unit=\"n\">" + sum + "</sum><note>a &amp; b</note></AddResponse>"));
    });
    server.createContext("/fault", ex -> reply(ex, 500, String.format(ENV,
        "<s:Fault><faultcode>s:Client</faultcode><faultstring>Unknown method</faultstring></s:Fault>")));
    server.createContext("/fault12", ex -> reply(ex, 500, "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\"><e:Body><e:Fault>"
        + "<e:Code><e:Value>e:Sender</e:Value><e:Subcode><e:Value>m:BadSum</e:Value></e:Subcode></e:Code></e:Fault></e:Body></e:Envelope>"));
    server.createContext("/form", ex -> {
      formType = ex.getRequestHeaders().getFirst("Content-Type");
      formBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      reply(ex, 200, "<saved/>");
    });
    server.createContext("/file", ex -> {
      agent = ex.getRequestHeaders().getFirst("User-Agent");
      reply(ex, ex.getRequestURI().getPath().endsWith("/gone") ? 404 : 200, "file text");
    });
    server.start();
    base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
  }

  @AfterAll
  static void stop() { server.stop(0); }

  static SoapClient add() {
    SoapClient soap = new SoapClient(null, null);
    soap.setUrl(base + "/calc");
    soap.setMethodName("Add");
    soap.setMethodNamespace("urn:calc");
    soap.addParameter("a", "2");
    soap.addParameter("b", "3");
    return soap;
  }

  @Test
  void executePostsTheEnvelopeAndReadsTheReturnParameters() {
    SoapClient soap = add();
    soap.execute();
    assertEquals("urn:calc#Add", soapAction);
    assertTrue(soap.getRequestXml().contains("<m:Add xmlns:m=\"urn:calc\"><a>2</a><b>3</b></m:Add>"));
    assertEquals("5", soap.getReturnValue());
    assertEquals("a & b", soap.getParameter("note"));
    soap.selectPath("/Envelope/Body/[1]/[2]");
    assertEquals("<note>a &amp; b</note>", soap.getRootPath());
    assertEquals("unit=\"n\"", ((SoapParameter) soap.getParameters().get(0)).getAttributes());
    EncodingException missing = assertThrows(EncodingException.class, () -> soap.getParameter("nope"));
    assertEquals(174, missing.getCode());
  }

  @Test
  void sendPostsTheBuiltEnvelopeAndReceiveGetsTheReply() {
    SoapClient soap = add();
    soap.build();
    soap.send();
    assertEquals("POST", method);
    assertTrue(soap.getRequestBody().contains("<sum unit=\"n\">5</sum>"));
    soap.receive();
    assertEquals("GET", method);
  }

  @Test
  void soapFaultRaisesWithCodeAndString() {
    SoapRequest soap = new CmsProcessorDefault(null, null);
    soap.setUrl(base + "/fault");
    soap.setMethodName("Nope");
    soap.setMethodUri("urn:calc");
    EncodingException ex = assertThrows(EncodingException.class, soap::execute);
    assertEquals(173, ex.getCode());
    assertEquals("s:Client", soap.getFaultCode());
    assertEquals("Unknown method", soap.getFaultString());
  }

  @Test
  void soap12FaultCodeCarriesItsSubcode() {
    SoapClient soap = new SoapClient(null, null);
    soap.setSoapVersion(1);
    soap.setUrl(base + "/fault12");
    soap.setMethodName("Add");
    soap.setMethodNamespace("urn:calc");
    assertEquals(173, assertThrows(EncodingException.class, soap::execute).getCode());
    assertEquals("e:Sender m:BadSum", soap.getFaultCode());
  }

  @Test
  void formPostSendsFieldsAndFilesAsMultipart(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
    Path file = Files.write(dir.resolve("note.txt"), "file body".getBytes(StandardCharsets.UTF_8));
    FormPostRequest form = new FormPostRequest(null, null);
    form.addFormVar("user", "Ann");
    form.addFileVar("doc", file.toString());
    form.submitTo(base + "/form");
    String boundary = formType.replaceAll(".*boundary=\"([^\"]+)\".*", "$1");
    assertTrue(formType.startsWith("multipart/form-data"));
    assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"user\"\r\n\r\nAnn\r\n"
        + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"doc\"; filename=\"note.txt\"\r\n"
        + "Content-Type: application/octet-stream\r\n\r\nfile body\r\n--" + boundary + "--\r\n", formBody);
    assertEquals("<saved/>", new String(form.getBodyBytes(), StandardCharsets.UTF_8));
  }

  @Test
  void httpFileAccessOpensTheFetchedBody() throws Exception {
    HttpFileAccess files = new HttpFileAccess();
    try (java.io.InputStream in = files.open(base + "/file/a.txt", null, false)) {
      assertEquals("file text", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    assertEquals("Example Client", agent);
    assertThrows(java.io.IOException.class, () -> files.open(base + "/file/gone", null, false));
  }
}
