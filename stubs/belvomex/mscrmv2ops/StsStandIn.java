// Stand-in for the WS-Trust 1.3 security token service (AD FS .../adfs/services/trust/13/usernamemixed) that claims-based
// CRM 2011/2013 IFD sign-in asks for a token. It checks the UsernameToken and answers an RSTR with lifetime, an opaque
// EncryptedData token (its CipherValue is registered with the CRM stand-in), the assertion id and a proof key; bad
// credentials get a SOAP 1.2 FailedAuthentication fault. It also stands in for Windows Live: device registration
// (/ppsecure/DeviceAddCredential.srf), device tokens (AppliesTo http://passport.net/tb) and user tokens that carry
// a device token. Loopback, ephemeral port; started with CrmServiceStandIn:
// java belvomex.mscrmv2ops.StsStandIn [user password].
package belvomex.mscrmv2ops;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StsStandIn {
  private final HttpServer server;
  public final Map<String, String> devices = new java.util.concurrent.ConcurrentHashMap<>();
  private final Set<String> deviceTokens = Collections.synchronizedSet(new HashSet<String>());

  public StsStandIn(String user, String password, Map<String, String[]> issued) throws Exception {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/ppsecure/DeviceAddCredential.srf", ex -> {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), name = field(body, "Membername");
      boolean added = !name.isEmpty() && !devices.containsKey(name);
      if (added) devices.put(name, field(body, "Password"));
      CrmServiceStandIn.reply(ex, 200, "text/xml", "<DeviceAddResponse Success=\"" + added + "\"><success>" + added + "</success>"
          + (added ? "<puid>" + Long.toHexString(new SecureRandom().nextLong()) + "</puid>" : "<error><errorcode>0x800488ee</errorcode></error>") + "</DeviceAddResponse>");
    });
    server.createContext("/", ex -> {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String u = field(body, "Username"), p = field(body, "Password"), device = field(body, "CipherValue");
      String env = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>";
      boolean forDevice = body.contains(">http://passport.net/tb<");
      boolean ok = forDevice ? p.equals(devices.get(u)) : u.equals(user) && p.equals(password) && (device.isEmpty() || deviceTokens.contains(device));
      if (!ok) {
        CrmServiceStandIn.reply(ex, 500, "application/soap+xml; charset=utf-8", env + "<s:Fault><s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value"
            + " xmlns:a=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\">a:FailedAuthentication</s:Value></s:Subcode></s:Code><s:Reason>"
            + "<s:Text xml:lang=\"en-US\">ID3242: The security token could not be authenticated or authorized.</s:Text></s:Reason></s:Fault></s:Body></s:Envelope>");
        return;
      }
      byte[] key = new byte[32];
      new SecureRandom().nextBytes(key);
      String token = UUID.randomUUID().toString(), assertion = "_" + UUID.randomUUID();
      boolean symmetric = body.contains("/SymmetricKey<");
      if (forDevice) deviceTokens.add(token);
      else issued.put(token, new String[] { assertion, symmetric ? Base64.getEncoder().encodeToString(key) : null });
      SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
      f.setTimeZone(TimeZone.getTimeZone("UTC"));
      long now = System.currentTimeMillis();
      CrmServiceStandIn.reply(ex, 200, "application/soap+xml; charset=utf-8", env + "<trust:RequestSecurityTokenResponseCollection"
          + " xmlns:trust=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\"><trust:RequestSecurityTokenResponse><trust:Lifetime>"
          + "<wsu:Created xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">" + f.format(new Date(now))
          + "</wsu:Created><wsu:Expires xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">"
          + f.format(new Date(now + 3600000)) + "</wsu:Expires></trust:Lifetime><trust:RequestedSecurityToken><xenc:EncryptedData"
          + " Type=\"http://www.w3.org/2001/04/xmlenc#Element\" xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\"><xenc:CipherData><xenc:CipherValue>" + token
          + "</xenc:CipherValue></xenc:CipherData></xenc:EncryptedData></trust:RequestedSecurityToken><trust:RequestedAttachedReference>"
          + "<o:SecurityTokenReference xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"><o:KeyIdentifier>" + assertion
          + "</o:KeyIdentifier></o:SecurityTokenReference></trust:RequestedAttachedReference>" + (symmetric ? "<trust:RequestedProofToken><trust:BinarySecret>"
          + Base64.getEncoder().encodeToString(key) + "</trust:BinarySecret></trust:RequestedProofToken>" : "") + "</trust:RequestSecurityTokenResponse>"
          + "</trust:RequestSecurityTokenResponseCollection></s:Body></s:Envelope>");
    });
    server.start();
  }

  private static String field(String xml, String name) {
    Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)<").matcher(xml);
    return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&") : "";
  }

  public String url() {
    return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/adfs/services/trust/13/usernamemixed";
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    String user = args.length > 0 ? args[0] : "admin", password = args.length > 1 ? args[1] : "admin";
    CrmServiceStandIn crm = new CrmServiceStandIn(user, password);
    StsStandIn sts = new StsStandIn(user, password, crm.issuedTokens);
    crm.stsUrl = sts.url();
    System.out.println("CRM stand-in (CRM 2011 IFD): Url=" + crm.url() + " STSURL=" + sts.url());
  }
}
