// Stand-in for the Microsoft Dynamics CRM 2011/2013 Organization service (/{org}/XRMServices/2011/Organization.svc/web,
// SOAP 1.1; HTTP Basic or NTLM sign-in, the NTLM response taken unverified) that the mscrmv2 ops talk to. It keeps
// typed records of account, contact, systemuser, team, organization, list/listmember and campaign/campaignitem in
// memory and answers Create, Update, Delete, Retrieve, RetrieveMultiple (FetchXML with filters, order, paging,
// link-entity and aggregates; QueryExpression with criteria, order and paging) and Execute (RetrieveAllEntities,
// RetrieveEntity, WhoAmI, SetState, Assign, member lists, campaign items, Associate/Disassociate, ExecuteFetch,
// ExecuteMultiple), with SOAP faults for errors. Claims requests (SOAP 1.2 on Organization.svc) need a token a
// StsStandIn issued, signed (HMAC-SHA1 of the Timestamp) when it has a proof key. The CRM 4.0 endpoints
// (/MSCrmServices/2007/CrmService.asmx and MetadataService.asmx; AD sign-in, or IFD with a ticket from
// SPLA/CrmDiscoveryService.asmx) answer the same store in the 4.0 forms. Loopback, ephemeral port:
// java belvomex.mscrmv2ops.CrmServiceStandIn [user password]
package belvomex.mscrmv2ops;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CrmServiceStandIn {
  public static final String USER_ID = "11111111-0000-0000-0000-000000000001", TEAM_ID = "22222222-0000-0000-0000-000000000001",
      ORG_ID = "33333333-0000-0000-0000-000000000001", BU_ID = "44444444-0000-0000-0000-000000000001";
  static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
  static final String NS = " xmlns:a=\"http://schemas.microsoft.com/xrm/2011/Contracts\" xmlns:i=\"" + XSI + "\""
      + " xmlns:b=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\" xmlns:c=\"http://www.w3.org/2001/XMLSchema\""
      + " xmlns:g=\"http://schemas.microsoft.com/2003/10/Serialization/\" xmlns:m=\"http://schemas.microsoft.com/xrm/2011/Metadata\"";

  // attribute metadata: type, read-only, targets or options ("label=value[=state]")
  static class Attr {
    final String name, type;
    final boolean readOnly;
    final String[] extra;

    Attr(String name, String type, boolean readOnly, String... extra) {
      this.name = name;
      this.type = type;
      this.readOnly = readOnly;
      this.extra = extra;
    }
  }

  static class Fault extends RuntimeException {
    Fault(String message) {
      super(message);
    }
  }

  final Map<String, Map<String, Attr>> meta = new LinkedHashMap<>();
  public final Map<String, Map<String, Map<String, Object>>> store = new HashMap<>();
  final List<String> associations = new ArrayList<>();
  // token (CipherValue) -> {assertion id, proof key in base64 or null for a bearer token}
  public final Map<String, String[]> issuedTokens = new java.util.concurrent.ConcurrentHashMap<>();
  public volatile String stsUrl = "";
  final Set<String> tickets = Collections.synchronizedSet(new HashSet<String>());
  private final String user, password;
  private final HttpServer server;

  public CrmServiceStandIn(String user, String password) throws Exception {
    this.user = user;
    this.password = password;
    String[] state = { "Active=0", "Inactive=1" }, status = { "Active=1=0", "Inactive=2=1" };
    entity("account", a("name", "String"), a("accountnumber", "String"), a("revenue", "Money"), a("numberofemployees", "Integer"),
        a("creditonhold", "Boolean"), a("industrycode", "Picklist", "Accounting=1", "Consulting=2", "Retail=3"),
        a("primarycontactid", "Lookup", "contact"), a("ownerid", "Owner", "systemuser", "team"), a("statecode", "State", state),
        a("statuscode", "Status", status), new Attr("createdon", "DateTime", true));
    entity("contact", a("firstname", "String"), a("lastname", "String"), a("emailaddress1", "String"), a("birthdate", "DateTime"),
        a("parentcustomerid", "Customer", "account", "contact"), a("ownerid", "Owner", "systemuser", "team"), a("statecode", "State", state),
        a("statuscode", "Status", status), new Attr("createdon", "DateTime", true));
    entity("systemuser", a("fullname", "String"));
    entity("team", a("name", "String"));
    entity("organization", a("name", "String"), a("pricingdecimalprecision", "Integer"));
    entity("list", a("listname", "String"));
    entity("listmember", a("listid", "Lookup", "list"), a("entityid", "Lookup", "account", "contact"));
    entity("campaign", a("name", "String"));
    entity("campaignitem", a("campaignid", "Lookup", "campaign"), a("entityid", "Uniqueidentifier"), a("entitytype", "String"));
    put("systemuser", USER_ID, "fullname", "Admin User");
    put("team", TEAM_ID, "name", "Sales Team");
    put("organization", ORG_ID, "name", "ORG");
    put("organization", ORG_ID, "pricingdecimalprecision", "2");
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String url() {
    return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/ORG";
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    CrmServiceStandIn s = new CrmServiceStandIn(args.length > 0 ? args[0] : "admin", args.length > 1 ? args[1] : "admin");
    System.out.println("CRM Organization service stand-in: Url=" + s.url());
  }

  static Attr a(String name, String type, String... extra) {
    return new Attr(name, type, false, extra);
  }

  void entity(String name, Attr... attrs) {
    Map<String, Attr> m = new LinkedHashMap<>();
    m.put(name + "id", new Attr(name + "id", "Uniqueidentifier", false));
    for (Attr x : attrs) m.put(x.name, x);
    meta.put(name, m);
    store.put(name, new LinkedHashMap<String, Map<String, Object>>());
  }

  void put(String entity, String id, String attr, Object value) {
    store.get(entity).computeIfAbsent(id, k -> new LinkedHashMap<String, Object>(Collections.singletonMap(entity + "id", (Object) k))).put(attr, value);
  }

  // ---- HTTP and SOAP

  private void handle(HttpExchange ex) throws java.io.IOException {
    String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
    boolean claims = path.endsWith("/Organization.svc");
    boolean soap12 = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/soap+xml");
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), resp;
    int status = 200;
    if ("GET".equals(ex.getRequestMethod()) && query != null && query.startsWith("wsdl")) {
      reply(ex, 200, "text/xml", "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:ms-xrm=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\">"
          + "<ms-xrm:AuthenticationPolicy><ms-xrm:Authentication>Federation</ms-xrm:Authentication><ms-xrm:SecureTokenService><ms-xrm:Identifier>"
          + stsUrl.replaceAll("/13/usernamemixed$", "") + "</ms-xrm:Identifier></ms-xrm:SecureTokenService></ms-xrm:AuthenticationPolicy>"
          + "<sp:Issuer xmlns:sp=\"http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702\"><Address xmlns=\"http://www.w3.org/2005/08/addressing\">" + stsUrl
          + "</Address></sp:Issuer></wsdl:definitions>");
      return;
    }
    boolean v4 = path.endsWith("/MSCrmServices/2007/CrmService.asmx") || path.endsWith("/MSCrmServices/2007/MetadataService.asmx");
    if (path.endsWith("/MSCrmServices/2007/SPLA/CrmDiscoveryService.asmx")) {
      String ticket = UUID.randomUUID().toString();
      boolean ok = user.equals(between(body, "UserId").replace("&amp;", "&")) && password.equals(between(body, "Password").replace("&amp;", "&"));
      if (ok) tickets.add(ticket);
      reply(ex, ok ? 200 : 500, "text/xml; charset=utf-8", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" + (ok
          ? "<ExecuteResponse xmlns=\"http://schemas.microsoft.com/crm/2007/CrmDiscoveryService\"><Response><CrmTicket>" + ticket + "</CrmTicket><ExpirationDate>"
              + new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date(System.currentTimeMillis() + 3600000)) + "</ExpirationDate></Response></ExecuteResponse>"
          : "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>Invalid user name or password.</faultstring></soap:Fault>") + "</soap:Body></soap:Envelope>");
      return;
    }
    boolean ticketed = v4 && between(body, "AuthenticationType").equals("2");
    if (!(v4 || path.contains("/XRMServices/2011/Organization.svc")) || !"POST".equals(ex.getRequestMethod())) {
      reply(ex, 404, "text/plain", "Not found");
      return;
    }
    if (!claims && !ticketed) {
      String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
      byte[] ntlm = auth.startsWith("NTLM ") ? Base64.getDecoder().decode(auth.substring(5).trim()) : new byte[12];
      boolean basic = auth.equals("Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
      if (!basic && !(ntlm[8] == 3 && ntlmUser(ntlm).equalsIgnoreCase(user))) {
        if (ntlm[8] == 1) {
          ex.getResponseHeaders().set("WWW-Authenticate", "NTLM " + Base64.getEncoder().encodeToString(NTLM_CHALLENGE));
        } else {
          ex.getResponseHeaders().add("WWW-Authenticate", "NTLM");
          ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"CRM\"");
        }
        reply(ex, 401, "text/html", "<html><body>401 Unauthorized</body></html>");
        return;
      }
    }
    try {
      Element env = parse(body);
      if (ticketed && !tickets.contains(between(body, "CrmTicket"))) throw new Fault("The CRM ticket is invalid or expired.");
      if (claims && !tokenAccepted(body)) throw new Fault("The security token is missing, expired or was not issued by the STS.");
      Element op = first(child(env, "Body"));
      if (v4 && !"ORG".equals(text(child(child(child(env, "Header"), "CrmAuthenticationToken"), "OrganizationName"))))
        throw new Fault("The organization in the CrmAuthenticationToken does not exist.");
      resp = v4 ? dispatch4(op) : dispatch(op);
    } catch (Fault | IllegalArgumentException f) {
      status = 500;
      resp = "<s:Fault>" + (soap12 ? "<s:Code><s:Value>s:Sender</s:Value></s:Code><s:Reason><s:Text xml:lang=\"en-US\">" + esc(f.getMessage()) + "</s:Text></s:Reason>"
          : "<faultcode>s:Client</faultcode><faultstring xml:lang=\"en-US\">" + esc(f.getMessage()) + "</faultstring>")
          + "<detail><OrganizationServiceFault xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts\"><ErrorCode>-2147220969</ErrorCode><Message>"
          + esc(f.getMessage()) + "</Message></OrganizationServiceFault></detail></s:Fault>";
    } catch (Exception e) {
      status = 500;
      resp = "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + esc(String.valueOf(e)) + "</faultstring></s:Fault>";
    }
    String envNs = soap12 ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/";
    reply(ex, status, soap12 ? "application/soap+xml; charset=utf-8" : "text/xml; charset=utf-8",
        "<s:Envelope xmlns:s=\"" + envNs + "\"><s:Body>" + resp + "</s:Body></s:Envelope>");
  }

  // NTLM type 2: signature, type, empty target name, flags (unicode, NTLM), challenge, reserved; the type 3 answer is not verified
  static final byte[] NTLM_CHALLENGE = { 'N', 'T', 'L', 'M', 'S', 'S', 'P', 0, 2, 0, 0, 0, 0, 0, 0, 0, 48, 0, 0, 0, 1, 2, 0, 0,
      1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 48, 0, 0, 0 };

  // domain and user of an NTLM type 3 message (unicode security buffers at 28 and 36)
  static String ntlmUser(byte[] m) {
    java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(m).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    String domain = new String(m, b.getInt(32), b.getShort(28), StandardCharsets.UTF_16LE), name = new String(m, b.getInt(40), b.getShort(36), StandardCharsets.UTF_16LE);
    return domain.isEmpty() ? name : domain + "\\" + name;
  }

  private boolean tokenAccepted(String body) {
    String[] t = issuedTokens.get(between(body, "CipherValue"));
    if (t == null || t[1] == null) return t != null;
    try {
      String times = "<u:Created>" + between(body, "Created") + "</u:Created><u:Expires>" + between(body, "Expires") + "</u:Expires>";
      String digest = Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("SHA-1").digest(("<u:Timestamp xmlns:u=\""
          + "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\" u:Id=\"_0\">" + times + "</u:Timestamp>").getBytes(StandardCharsets.UTF_8)));
      java.util.regex.Matcher si = Pattern.compile("<SignedInfo[\\s\\S]*</SignedInfo>").matcher(body);
      if (!si.find() || !digest.equals(between(body, "DigestValue")) || !t[0].equals(between(body, "KeyIdentifier"))) return false;
      String signedInfo = si.group().replaceFirst("^<SignedInfo>", "<SignedInfo xmlns=\"http://www.w3.org/2000/09/xmldsig#\">");
      javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
      mac.init(new javax.crypto.spec.SecretKeySpec(Base64.getDecoder().decode(t[1]), "HmacSHA1"));
      return Base64.getEncoder().encodeToString(mac.doFinal(signedInfo.getBytes(StandardCharsets.UTF_8))).equals(between(body, "SignatureValue"));
    } catch (java.security.GeneralSecurityException ex) {
      return false;
    }
  }

  static String between(String xml, String local) {
    java.util.regex.Matcher m = Pattern.compile("<(?:\\w+:)?" + local + "(?:\\s[^>]*)?>([^<]*)<").matcher(xml);
    return m.find() ? m.group(1) : "";
  }

  static void reply(HttpExchange ex, int status, String type, String body) throws java.io.IOException {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, b.length);
    ex.getResponseBody().write(b);
    ex.close();
  }

  private String dispatch(Element op) {
    String name = op.getLocalName(), svc = "xmlns=\"http://schemas.microsoft.com/xrm/2011/Contracts/Services\"";
    switch (name) {
      case "Create":
        return "<CreateResponse " + svc + "><CreateResult>" + create(child(op, "entity")) + "</CreateResult></CreateResponse>";
      case "Update":
        update(child(op, "entity"));
        return "<UpdateResponse " + svc + "/>";
      case "Delete":
        record(text(child(op, "entityName")), text(child(op, "id")));
        store.get(text(child(op, "entityName"))).remove(guid(text(child(op, "id"))));
        return "<DeleteResponse " + svc + "/>";
      case "Retrieve": {
        String e = text(child(op, "entityName"));
        return "<RetrieveResponse " + svc + "><RetrieveResult" + NS + ">" + entityXml(e, record(e, text(child(op, "id"))), null) + "</RetrieveResult></RetrieveResponse>";
      }
      case "RetrieveMultiple":
        return "<RetrieveMultipleResponse " + svc + "><RetrieveMultipleResult" + NS + ">" + retrieveMultiple(child(op, "query")) + "</RetrieveMultipleResult></RetrieveMultipleResponse>";
      case "Execute": {
        Element req = child(op, "request");
        String type = localType(req);
        return "<ExecuteResponse " + svc + "><ExecuteResult" + NS + " i:type=\"a:" + type.replace("Request", "Response") + "\"><a:ResponseName>"
            + type.replace("Request", "") + "</a:ResponseName><a:Results>" + execute(type, params(req)) + "</a:Results></ExecuteResult></ExecuteResponse>";
      }
      default:
        throw new Fault("The message " + name + " is not supported.");
    }
  }

  private Map<String, Element> params(Element req) {
    Map<String, Element> p = new LinkedHashMap<>();
    for (Element kv : children(child(req, "Parameters"), "KeyValuePairOfstringanyType")) p.put(text(child(kv, "key")), child(kv, "value"));
    return p;
  }

  private String execute(String type, Map<String, Element> p) {
    switch (type) {
      case "WhoAmIRequest":
        return kv("UserId", "g:guid", USER_ID) + kv("BusinessUnitId", "g:guid", BU_ID) + kv("OrganizationId", "g:guid", ORG_ID);
      case "RetrieveAllEntitiesRequest": {
        StringBuilder sb = new StringBuilder();
        for (String e : meta.keySet()) sb.append("<m:EntityMetadata><m:LogicalName>").append(e).append("</m:LogicalName><m:SchemaName>")
            .append(Character.toUpperCase(e.charAt(0))).append(e.substring(1)).append("</m:SchemaName></m:EntityMetadata>");
        return kv("EntityMetadata", "m:ArrayOfEntityMetadata", sb.toString());
      }
      case "RetrieveEntityRequest":
        return kv("EntityMetadata", "m:EntityMetadata", entityMetadata(text(p.get("LogicalName"))));
      case "SetStateRequest": {
        String[] ref = reference(p.get("EntityMoniker"));
        Map<String, Object> r = record(ref[1], ref[0]);
        String state = text(child(p.get("State"), "Value")), status = text(child(p.get("Status"), "Value"));
        if (!optionOk(ref[1], "statecode", state, null) || !optionOk(ref[1], "statuscode", status, state))
          throw new Fault("The status " + status + " is not valid for the state " + state + " of " + ref[1] + ".");
        r.put("statecode", state);
        r.put("statuscode", status);
        return "";
      }
      case "AssignRequest": {
        String[] target = reference(p.get("Target")), assignee = reference(p.get("Assignee"));
        record(assignee[1], assignee[0]);
        record(target[1], target[0]).put("ownerid", assignee);
        return "";
      }
      case "AddMemberListRequest":
      case "RemoveMemberListRequest":
      case "AddItemCampaignRequest":
      case "RemoveItemCampaignRequest": {
        boolean list = type.contains("MemberList"), add = type.startsWith("Add");
        String owner = list ? "list" : "campaign", ownerId = guid(text(p.get(list ? "ListId" : "CampaignId"))), member = guid(text(p.get("EntityId")));
        record(owner, ownerId);
        String memberType = p.containsKey("EntityName") ? text(p.get("EntityName")) : store.get("account").containsKey(member) ? "account" : "contact";
        record(memberType, member);
        Map<String, Map<String, Object>> rows = store.get(owner + (list ? "member" : "item"));
        boolean removed = rows.values().removeIf(r -> ((String[]) r.get(owner + "id"))[0].equals(ownerId)
            && (list ? ((String[]) r.get("entityid"))[0] : (String) r.get("entityid")).equals(member));
        if (!add && !removed) throw new Fault("The " + memberType + " " + member + " is not a member of the " + owner + " " + ownerId + ".");
        if (add) {
          Map<String, Object> r = new LinkedHashMap<>();
          String id = UUID.randomUUID().toString();
          r.put(owner + (list ? "member" : "item") + "id", id);
          r.put(owner + "id", new String[] { ownerId, owner });
          r.put("entityid", list ? new String[] { member, memberType } : member);
          if (!list) r.put("entitytype", memberType);
          rows.put(id, r);
        }
        return "";
      }
      case "AssociateRequest":
      case "DisassociateRequest": {
        String[] target = reference(p.get("Target"));
        record(target[1], target[0]);
        String rel = text(child(p.get("Relationship"), "SchemaName"));
        for (Element ref : children(p.get("RelatedEntities"), "EntityReference")) {
          String[] r = reference(ref);
          record(r[1], r[0]);
          String key = rel + "|" + target[0] + "|" + r[0];
          if (type.startsWith("Associate")) associations.add(key);
          else if (!associations.remove(key)) throw new Fault("The records are not associated through " + rel + ".");
        }
        return "";
      }
      case "ExecuteFetchRequest":
        return kv("FetchXmlResult", "c:string", esc(fetchResultSet(text(p.get("FetchXml")))));
      case "ExecuteMultipleRequest": {
        StringBuilder items = new StringBuilder();
        int index = 0;
        for (Element req : children(p.get("Requests"), null)) {
          String t = localType(req), id;
          Element target = params(req).get("Target");
          if (t.equals("CreateRequest")) id = create(target);
          else if (t.equals("UpdateRequest")) id = update(target);
          else throw new Fault("The request " + t + " is not supported in ExecuteMultiple.");
          items.append("<a:ExecuteMultipleResponseItem><a:Fault i:nil=\"true\"/><a:RequestIndex>").append(index++).append("</a:RequestIndex><a:Response><a:ResponseName>")
              .append(t.replace("Request", "")).append("</a:ResponseName><a:Results>").append(t.equals("CreateRequest") ? kv("id", "g:guid", id) : "")
              .append("</a:Results></a:Response></a:ExecuteMultipleResponseItem>");
        }
        return kv("IsFaulted", "c:boolean", "false") + kv("Responses", "a:ExecuteMultipleResponseItemCollection", items.toString());
      }
      default:
        throw new Fault("The request " + type + " is not supported.");
    }
  }

  // ---- CRM 4.0 (asmx)

  private String dispatch4(Element op) {
    String name = op.getLocalName(), ns = " xmlns=\"http://schemas.microsoft.com/crm/2007/WebServices\"";
    switch (name) {
      case "Create": case "Update": {
        Element entity = child(op, "entity");
        String e = entity.getAttribute("Name"), id = null;
        Map<String, Object> r = new LinkedHashMap<>();
        for (Element prop : children(child(entity, "Properties"), "Property")) {
          String attr = prop.getAttribute("Name"), type = localType(prop);
          Element v = child(prop, "Value");
          if (type.equals("KeyProperty")) {
            id = text(v);
            continue;
          }
          Attr a = attrs(e).get(attr);
          if (a == null || a.readOnly) throw new Fault("The attribute " + attr + " of " + e + " does not exist or is read-only.");
          String want = a.type.equals("Integer") ? "CrmNumber" : a.type.equals("Double") ? "CrmFloat" : a.type.matches("Money|Decimal|Boolean|DateTime") ? "Crm" + a.type : a.type;
          if (!type.equals(want + "Property")) throw new Fault("The property " + attr + " must be a " + want + "Property.");
          String t = text(v);
          r.put(attr, v.hasAttribute("type") ? new String[] { guid(t), v.getAttribute("type") } : type.equals("CrmBooleanProperty") ? String.valueOf(t.equals("1") || t.equals("true")) : t);
        }
        if (name.equals("Update")) {
          record(e, id).putAll(r);
          return "<UpdateResponse" + ns + "/>";
        }
        id = UUID.randomUUID().toString();
        r.put(e + "id", id);
        if (attrs(e).containsKey("statecode")) r.putAll(Map.of("statecode", "0", "statuscode", "1", "ownerid", new String[] { USER_ID, "systemuser" }));
        store.get(e).put(id, r);
        return "<CreateResponse" + ns + "><CreateResult>" + id + "</CreateResult></CreateResponse>";
      }
      case "Delete":
        record(text(child(op, "entityName")), text(child(op, "id")));
        store.get(text(child(op, "entityName"))).remove(guid(text(child(op, "id"))));
        return "<DeleteResponse" + ns + "/>";
      case "RetrieveMultiple": {
        Element q = child(op, "query"), cs = child(q, "ColumnSet"), pi = child(q, "PageInfo");
        String e = text(child(q, "EntityName"));
        List<String> cols = new ArrayList<>();
        if (!localType(cs).equals("AllColumns")) for (Element c : children(child(cs, "Attributes"), null)) cols.add(text(c));
        List<Map<String, Object>> rows = new ArrayList<>();
        attrs(e);
        for (Map<String, Object> r : store.get(e).values()) if (child(q, "Criteria") == null || criteria(e, r, child(q, "Criteria"))) rows.add(r);
        int count = Integer.parseInt(text(child(pi, "Count"))), page = Integer.parseInt(text(child(pi, "PageNumber")));
        int from = Math.min(rows.size(), (page - 1) * count), to = Math.min(rows.size(), from + count);
        StringBuilder sb = new StringBuilder("<RetrieveMultipleResponse" + ns + "><RetrieveMultipleResult MoreRecords=\"" + (to < rows.size() ? 1 : 0)
            + "\" PagingCookie=\"" + esc("<cookie page=\"" + page + "\"/>") + "\"><BusinessEntities>");
        for (Map<String, Object> r : rows.subList(from, to)) {
          sb.append("<BusinessEntity xsi:type=\"").append(e).append("\" xmlns:xsi=\"").append(XSI).append("\">");
          for (Map.Entry<String, Object> x : r.entrySet()) {
            if (!cols.isEmpty() && !cols.contains(x.getKey())) continue;
            sb.append("<").append(x.getKey());
            if (x.getValue() instanceof String[]) sb.append(" type=\"").append(((String[]) x.getValue())[1]).append("\"");
            sb.append(">").append(esc(plain(x.getValue()))).append("</").append(x.getKey()).append(">");
          }
          sb.append("</BusinessEntity>");
        }
        return sb.append("</BusinessEntities></RetrieveMultipleResult></RetrieveMultipleResponse>").toString();
      }
      case "Fetch":
        return "<FetchResponse" + ns + "><FetchResult>" + esc(fetchResultSet(text(child(op, "fetchXml")))) + "</FetchResult></FetchResponse>";
      case "Execute":
        return "<ExecuteResponse" + ns + "><Response>" + execute4(child(op, "Request")) + "</Response></ExecuteResponse>";
      default:
        throw new Fault("The message " + name + " is not supported.");
    }
  }

  private String execute4(Element req) {
    String type = localType(req);
    switch (type) {
      case "WhoAmIRequest":
        return "<UserId>" + USER_ID + "</UserId><BusinessUnitId>" + BU_ID + "</BusinessUnitId><OrganizationId>" + ORG_ID + "</OrganizationId>";
      case "RetrieveRequest": {
        Element target = child(req, "Target");
        String e = text(child(target, "EntityName"));
        StringBuilder sb = new StringBuilder("<BusinessEntity Name=\"" + e + "\"><Properties>");
        for (Map.Entry<String, Object> x : record(e, text(child(target, "EntityId"))).entrySet())
          sb.append("<Property Name=\"").append(x.getKey()).append("\"><Value>").append(esc(plain(x.getValue()))).append("</Value></Property>");
        return sb.append("</Properties></BusinessEntity>").toString();
      }
      case "RetrieveAllEntitiesRequest": {
        StringBuilder sb = new StringBuilder("<CrmMetadata>");
        for (String e : meta.keySet()) sb.append("<CrmMetadata><LogicalName>").append(e).append("</LogicalName><SchemaName>").append(e)
            .append("</SchemaName><DisplayName><LocLabels><LocLabel><Label>").append(e).append("</Label></LocLabel></LocLabels></DisplayName></CrmMetadata>");
        return sb.append("</CrmMetadata>").toString();
      }
      case "RetrieveEntityRequest": {
        String e = text(child(req, "LogicalName"));
        StringBuilder sb = new StringBuilder("<EntityMetadata><PrimaryKey>" + e + "id</PrimaryKey><Attributes>");
        for (Attr a : attrs(e).values()) {
          String t = a.name.equals(e + "id") ? "PrimaryKey" : a.type.equals("Uniqueidentifier") ? "UniqueIdentifier" : a.type;
          sb.append("<Attribute xsi:type=\"").append(t).append("AttributeMetadata\" xmlns:xsi=\"").append(XSI).append("\"><EntityLogicalName>").append(e)
              .append("</EntityLogicalName><LogicalName>").append(a.name).append("</LogicalName><SchemaName>").append(a.name).append("</SchemaName><AttributeType><Value>")
              .append(t).append("</Value></AttributeType><ValidForCreate>").append(!a.readOnly).append("</ValidForCreate><ValidForRead>true</ValidForRead><ValidForUpdate>")
              .append(!a.readOnly).append("</ValidForUpdate><DisplayName><UserLocLabel><Label>").append(a.name).append("</Label></UserLocLabel></DisplayName>");
          if (t.equals("Integer") || t.equals("Money")) sb.append("<MaxValue>1000000000</MaxValue><MinValue>0</MinValue>").append(t.equals("Money") ? "<Precision>2</Precision><PrecisionSource>2</PrecisionSource>" : "");
          if (t.equals("String")) sb.append("<MaxLength>100</MaxLength>");
          if (t.matches("Lookup|Owner|Customer")) sb.append("<Targets>").append(Arrays.stream(a.extra).map(x -> "<Target>" + x + "</Target>").reduce("", String::concat)).append("</Targets>");
          if (t.matches("Picklist|State|Status")) {
            sb.append("<Options>");
            for (String o : a.extra) {
              String[] p = o.split("="), el = { t.equals("Picklist") ? "Option" : t + "Option" };
              sb.append("<").append(el[0]).append("><Label><UserLocLabel><Label>").append(p[0]).append("</Label></UserLocLabel></Label><Value>").append(p[1])
                  .append("</Value>").append(p.length > 2 ? "<State>" + p[2] + "</State>" : "").append("</").append(el[0]).append(">");
            }
            sb.append("</Options>");
          }
          sb.append("</Attribute>");
        }
        return sb.append("</Attributes></EntityMetadata>").toString();
      }
      default:
        if (!type.startsWith("SetState")) throw new Fault("The request " + type + " is not supported.");
        String e = type.substring(8, type.length() - 7).toLowerCase(), state = null;
        for (Element c : children(req, null)) if (name(c).endsWith("State")) state = text(c);
        for (String o : attrs(e).get("statecode").extra) if (o.split("=")[0].equals(state)) state = o.split("=")[1];
        Map<String, Object> r = record(e, text(child(req, "EntityId")));
        String status = text(child(req, type.substring(8, type.length() - 7) + "Status"));
        if (!optionOk(e, "statuscode", status, state)) throw new Fault("The status " + status + " is not valid for the state " + state + " of " + e + ".");
        r.put("statecode", state);
        r.put("statuscode", status);
        return "";
    }
  }

  // ---- records

  private String create(Element entity) {
    String e = text(child(entity, "LogicalName")), id = guid(text(child(entity, "Id")));
    Map<String, Attr> attrs = attrs(e);
    if (id.equals("00000000-0000-0000-0000-000000000000")) id = UUID.randomUUID().toString();
    if (store.get(e).containsKey(id)) throw new Fault("A record with the id " + id + " already exists.");
    Map<String, Object> r = new LinkedHashMap<>();
    r.put(e + "id", id);
    if (attrs.containsKey("statecode")) {
      r.put("statecode", "0");
      r.put("statuscode", "1");
    }
    if (attrs.containsKey("ownerid")) r.put("ownerid", new String[] { USER_ID, "systemuser" });
    if (attrs.containsKey("createdon")) r.put("createdon", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date()));
    setAttributes(e, r, entity);
    store.get(e).put(id, r);
    return id;
  }

  private String update(Element entity) {
    String e = text(child(entity, "LogicalName")), id = text(child(entity, "Id"));
    Map<String, Object> r = record(e, id), copy = new LinkedHashMap<>(r);
    setAttributes(e, copy, entity);
    r.putAll(copy);
    r.keySet().retainAll(copy.keySet());
    return guid(id);
  }

  private void setAttributes(String e, Map<String, Object> r, Element entity) {
    Map<String, Attr> attrs = attrs(e);
    for (Element kv : children(child(entity, "Attributes"), "KeyValuePairOfstringanyType")) {
      String name = text(child(kv, "key"));
      Attr a = attrs.get(name);
      if (a == null) throw new Fault("'" + e + "' entity doesn't contain attribute with Name = '" + name + "'.");
      if (a.readOnly) throw new Fault("The attribute " + name + " of " + e + " is read-only.");
      if (a.type.equals("State") || a.type.equals("Status")) throw new Fault("The " + name + " is set through SetStateRequest.");
      Element v = child(kv, "value");
      if ("true".equals(v.getAttributeNS(XSI, "nil"))) {
        r.remove(name);
        continue;
      }
      String type = localType(v), want = wireType(a.type);
      if (!type.equalsIgnoreCase(want)) throw new Fault("Incorrect type of attribute value " + type + " for " + name + " (" + want + " expected).");
      Object value;
      if (type.equals("EntityReference")) {
        String[] ref = reference(v);
        if (!Arrays.asList(a.extra).contains(ref[1])) throw new Fault("The lookup " + name + " cannot refer to a " + ref[1] + ".");
        record(ref[1], ref[0]);
        value = ref;
      } else {
        String t = type.equals("Money") || type.equals("OptionSetValue") ? text(child(v, "Value")) : text(v);
        try {
          if (type.equals("int")) t = String.valueOf(Integer.parseInt(t));
          else if (type.equals("Money") || type.equals("decimal") || type.equals("double")) t = new java.math.BigDecimal(t).toPlainString();
          else if (type.equals("guid")) t = guid(t);
        } catch (NumberFormatException ex) {
          throw new Fault("The value '" + t + "' of " + name + " is not a valid " + a.type + ".");
        }
        if (type.equals("OptionSetValue") && !optionOk(e, name, t, null)) throw new Fault("The value " + t + " is not a valid option of " + name + ".");
        value = t;
      }
      r.put(name, value);
    }
  }

  private Map<String, Object> record(String e, String id) {
    attrs(e);
    Map<String, Object> r = store.get(e).get(guid(id));
    if (r == null) throw new Fault(e + " With Id = " + guid(id) + " Does Not Exist");
    return r;
  }

  private Map<String, Attr> attrs(String e) {
    Map<String, Attr> m = meta.get(e);
    if (m == null) throw new Fault("Could not find an entity with the name " + e + ".");
    return m;
  }

  private boolean optionOk(String e, String attr, String value, String state) {
    for (String o : attrs(e).get(attr).extra) {
      String[] p = o.split("=");
      if (p[1].equals(value) && (state == null || (p.length > 2 && p[2].equals(state)))) return true;
    }
    return false;
  }

  private static String wireType(String metaType) {
    switch (metaType) {
      case "Integer": return "int";
      case "BigInt": return "long";
      case "Decimal": return "decimal";
      case "Double": return "double";
      case "Boolean": return "boolean";
      case "DateTime": return "dateTime";
      case "Money": return "Money";
      case "Picklist": case "State": case "Status": return "OptionSetValue";
      case "Lookup": case "Owner": case "Customer": return "EntityReference";
      case "Uniqueidentifier": return "guid";
      default: return "string";
    }
  }

  // ---- queries

  private String retrieveMultiple(Element query) {
    String type = localType(query), entity;
    List<String> columns = new ArrayList<>();
    List<Map<String, Object>> rows;
    int count, page;
    if (type.equals("FetchExpression")) {
      Element fetch = parse(text(child(query, "Query")));
      Element ent = child(fetch, "entity");
      entity = ent.getAttribute("name");
      rows = fetchRows(fetch, ent, columns);
      count = intAttr(fetch, "count", 5000);
      page = intAttr(fetch, "page", 1);
    } else if (type.equals("QueryExpression")) {
      entity = text(child(query, "EntityName"));
      Element cs = child(query, "ColumnSet");
      if (!"true".equals(text(child(cs, "AllColumns")))) for (Element c : children(child(cs, "Columns"), null)) columns.add(text(c));
      attrs(entity);
      rows = new ArrayList<>();
      for (Map<String, Object> r : store.get(entity).values()) if (child(query, "Criteria") == null || criteria(entity, r, child(query, "Criteria"))) rows.add(r);
      List<Element> orders = children(child(query, "Orders"), "OrderExpression");
      rows.sort((x, y) -> {
        for (Element o : orders) {
          int c = compare(plain(x.get(text(child(o, "AttributeName")))), plain(y.get(text(child(o, "AttributeName")))));
          if (c != 0) return text(child(o, "OrderType")).equals("Descending") ? -c : c;
        }
        return 0;
      });
      Element pi = child(query, "PageInfo");
      count = Integer.parseInt(text(child(pi, "Count")));
      page = Integer.parseInt(text(child(pi, "PageNumber")));
    } else {
      throw new Fault("The query type " + type + " is not supported.");
    }
    int from = Math.min(rows.size(), (page - 1) * count), to = Math.min(rows.size(), from + count);
    StringBuilder sb = new StringBuilder("<a:Entities>");
    for (Map<String, Object> r : rows.subList(from, to)) sb.append("<a:Entity>").append(entityXml(entity, r, columns.isEmpty() ? null : columns)).append("</a:Entity>");
    String cookie = to == 0 ? "" : "<cookie page=\"" + page + "\"><" + entity + "id last=\"{" + rows.get(to - 1).get(entity + "id") + "}\" first=\"{"
        + rows.get(from).get(entity + "id") + "}\" /></cookie>";
    return sb.append("</a:Entities><a:EntityName>").append(entity).append("</a:EntityName><a:MinActiveRowVersion>-1</a:MinActiveRowVersion><a:MoreRecords>")
        .append(to < rows.size()).append("</a:MoreRecords><a:PagingCookie>").append(esc(cookie)).append("</a:PagingCookie><a:TotalRecordCount>-1</a:TotalRecordCount>")
        .append("<a:TotalRecordCountLimitExceeded>false</a:TotalRecordCountLimitExceeded>").toString();
  }

  // rows of the fetch entity passing its filters, joined with its link-entities (alias.attr -> {entity, attr, value}),
  // grouped when aggregate, in its order, cut to top; the wanted columns are added to columns
  private List<Map<String, Object>> fetchRows(Element fetch, Element ent, List<String> columns) {
    String entity = ent.getAttribute("name");
    boolean aggregate = "true".equals(fetch.getAttribute("aggregate"));
    List<Map<String, Object>> rows = select(entity, ent);
    if (child(ent, "all-attributes") == null && !aggregate) for (Element c : children(ent, "attribute")) columns.add(c.getAttribute("name"));
    int n = 0;
    for (Element link : children(ent, "link-entity")) {
      String le = link.getAttribute("name"), alias = link.hasAttribute("alias") ? link.getAttribute("alias") : le + ++n;
      String from = link.getAttribute("from"), to = link.getAttribute("to");
      List<String> cols = new ArrayList<>();
      for (Element c : children(link, "attribute")) cols.add(c.getAttribute("name"));
      if (child(link, "all-attributes") != null) cols.addAll(attrs(le).keySet());
      List<Map<String, Object>> joined = new ArrayList<>(), linked = select(le, link);
      for (Map<String, Object> r : rows) {
        boolean any = false;
        for (Map<String, Object> l : linked) {
          if (r.get(to) == null || compare(plain(l.get(from)), plain(r.get(to))) != 0) continue;
          any = true;
          Map<String, Object> m = new LinkedHashMap<>(r);
          for (String c : cols) if (l.get(c) != null) m.put(alias + "." + c, new Object[] { le, c, l.get(c) });
          joined.add(m);
        }
        if (!any && "outer".equals(link.getAttribute("link-type"))) joined.add(r);
      }
      rows = joined;
      if (!columns.isEmpty()) for (String c : cols) columns.add(alias + "." + c);
    }
    if (aggregate) rows = aggregate(entity, ent, rows);
    List<Element> orders = children(ent, "order");
    rows.sort((x, y) -> {
      for (Element o : orders) {
        String key = o.hasAttribute("alias") ? o.getAttribute("alias") : o.getAttribute("attribute");
        int c = compare(plain(x.get(key)), plain(y.get(key)));
        if (c != 0) return "true".equals(o.getAttribute("descending")) ? -c : c;
      }
      return 0;
    });
    int top = intAttr(fetch, "top", -1);
    return top >= 0 && top < rows.size() ? new ArrayList<>(rows.subList(0, top)) : rows;
  }

  private List<Map<String, Object>> select(String entity, Element node) {
    attrs(entity);
    List<Map<String, Object>> rows = new ArrayList<>();
    for (Map<String, Object> r : store.get(entity).values()) {
      boolean ok = true;
      for (Element f : children(node, "filter")) ok &= matches(entity, r, f);
      if (ok) rows.add(r);
    }
    return rows;
  }

  // one row per groupby value set; each attribute is its alias -> {entity, attr, value[, wire type]}
  private List<Map<String, Object>> aggregate(String entity, Element ent, List<Map<String, Object>> rows) {
    Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
    List<Element> attrs = children(ent, "attribute");
    for (Map<String, Object> r : rows) {
      StringBuilder key = new StringBuilder();
      for (Element a : attrs) if ("true".equals(a.getAttribute("groupby"))) key.append(plain(r.get(a.getAttribute("name")))).append('|');
      groups.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(r);
    }
    if (groups.isEmpty() && attrs.stream().noneMatch(a -> "true".equals(a.getAttribute("groupby")))) groups.put("", new ArrayList<>());
    List<Map<String, Object>> out = new ArrayList<>();
    for (List<Map<String, Object>> g : groups.values()) {
      Map<String, Object> m = new LinkedHashMap<>();
      for (Element a : attrs) {
        String name = a.getAttribute("name"), fn = a.getAttribute("aggregate"), alias = a.hasAttribute("alias") ? a.getAttribute("alias") : name;
        if ("true".equals(a.getAttribute("groupby"))) {
          if (!g.isEmpty() && g.get(0).get(name) != null) m.put(alias, new Object[] { entity, name, g.get(0).get(name) });
          continue;
        }
        List<java.math.BigDecimal> nums = new ArrayList<>();
        int present = 0;
        for (Map<String, Object> r : g) if (r.get(name) != null) {
          present++;
          if (!fn.startsWith("count")) nums.add(new java.math.BigDecimal(plain(r.get(name))));
        }
        Object v;
        switch (fn) {
          case "count": v = String.valueOf(g.size()); break;
          case "countcolumn": v = String.valueOf(present); break;
          case "sum": v = nums.stream().reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add).toPlainString(); break;
          case "avg": v = nums.isEmpty() ? null : nums.stream().reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add)
              .divide(java.math.BigDecimal.valueOf(nums.size()), 10, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString(); break;
          case "min": v = nums.stream().min(Comparator.naturalOrder()).map(java.math.BigDecimal::toPlainString).orElse(null); break;
          case "max": v = nums.stream().max(Comparator.naturalOrder()).map(java.math.BigDecimal::toPlainString).orElse(null); break;
          default: throw new Fault("The aggregate " + fn + " is not supported.");
        }
        if (v != null) m.put(alias, new Object[] { entity, name, v, fn.startsWith("count") ? "int" : fn.equals("avg") ? "decimal" : null });
      }
      out.add(m);
    }
    return out;
  }

  private boolean matches(String entity, Map<String, Object> r, Element filter) {
    boolean or = "or".equals(filter.getAttribute("type"));
    for (Element c : children(filter, null)) {
      boolean m = c.getLocalName().equals("filter") ? matches(entity, r, c) : condition(entity, r, c);
      if (or && m) return true;
      if (!or && !m) return false;
    }
    return !or || children(filter, null).isEmpty();
  }

  // QueryExpression criteria: FilterOperator over Conditions/ConditionExpression and Filters/FilterExpression
  private boolean criteria(String entity, Map<String, Object> r, Element filter) {
    boolean or = text(child(filter, "FilterOperator")).equals("Or"), any = false;
    List<Element> parts = children(child(filter, "Conditions"), null);
    parts.addAll(children(child(filter, "Filters"), null));
    for (Element c : parts) {
      boolean m;
      if (name(c).startsWith("Filter")) m = criteria(entity, r, c);
      else {
        List<String> values = new ArrayList<>();
        for (Element x : children(child(c, "Values"), null)) values.add(text(x));
        String op = text(child(c, "Operator")).replaceAll("([a-z])([A-Z])", "$1-$2").toLowerCase();
        m = condition(entity, r, text(child(c, "AttributeName")), op.equals("equal") ? "eq" : op.equals("not-equal") ? "ne" : op.equals("greater-than") ? "gt"
            : op.equals("greater-equal") ? "ge" : op.equals("less-than") ? "lt" : op.equals("less-equal") ? "le" : op.equals("begins-with") ? "begins-with" : op, values);
      }
      if (or && m) return true;
      if (!or && !m) return false;
      any = true;
    }
    return !or || !any;
  }

  private boolean condition(String entity, Map<String, Object> r, Element c) {
    String op = c.getAttribute("operator");
    List<String> values = new ArrayList<>();
    for (Element x : children(c, "value")) values.add(text(x));
    if (values.isEmpty() && c.hasAttribute("value")) values.addAll(Arrays.asList(c.getAttribute("value").split(op.contains("in") || op.contains("between") ? "\\s*,\\s*" : "\\z")));
    return condition(entity, r, c.getAttribute("attribute"), op, values);
  }

  private boolean condition(String entity, Map<String, Object> r, String attr, String op, List<String> values) {
    if (!attrs(entity).containsKey(attr)) throw new Fault("'" + entity + "' entity doesn't contain attribute with Name = '" + attr + "'.");
    String v = plain(r.get(attr));
    String w = values.isEmpty() ? "" : values.get(0);
    switch (op) {
      case "null": return v == null;
      case "not-null": return v != null;
      case "eq": return v != null && compare(v, w) == 0;
      case "ne": case "neq": return v == null || compare(v, w) != 0;
      case "gt": return v != null && compare(v, w) > 0;
      case "ge": return v != null && compare(v, w) >= 0;
      case "lt": return v != null && compare(v, w) < 0;
      case "le": return v != null && compare(v, w) <= 0;
      case "like": return v != null && like(v, w);
      case "not-like": return v == null || !like(v, w);
      case "begins-with": return v != null && like(v, w + "%");
      case "not-begin-with": return v == null || !like(v, w + "%");
      case "ends-with": return v != null && like(v, "%" + w);
      case "contains": return v != null && like(v, "%" + w + "%");
      case "not-end-with": return v == null || !like(v, "%" + w);
      case "in": case "not-in": {
        boolean in = false;
        for (String x : values) in |= v != null && compare(v, x) == 0;
        return op.equals("in") == in;
      }
      case "between": case "not-between":
        return op.equals("between") == (v != null && compare(v, values.get(0)) >= 0 && compare(v, values.get(1)) <= 0);
      default:
        throw new Fault("The condition operator " + op + " is not supported.");
    }
  }

  private static boolean like(String v, String pattern) {
    StringBuilder re = new StringBuilder();
    for (char ch : pattern.toCharArray()) re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
    return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(v).matches();
  }

  private static int compare(String a, String b) {
    if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
    a = a.replaceAll("^\\{(.*)\\}$", "$1");
    b = b.replaceAll("^\\{(.*)\\}$", "$1");
    if (b.equals("1") && a.equals("true") || b.equals("0") && a.equals("false")) return 0;
    try {
      return new java.math.BigDecimal(a).compareTo(new java.math.BigDecimal(b));
    } catch (NumberFormatException ex) {
      return a.compareToIgnoreCase(b);
    }
  }

  private static String plain(Object v) {
    if (v instanceof Object[] && !(v instanceof String[])) v = ((Object[]) v)[2];
    return v == null ? null : v instanceof String[] ? ((String[]) v)[0] : (String) v;
  }

  private String fetchResultSet(String fetchXml) {
    Element fetch = parse(fetchXml), ent = child(fetch, "entity");
    List<String> columns = new ArrayList<>();
    List<Map<String, Object>> rows = fetchRows(fetch, ent, columns);
    int count = intAttr(fetch, "count", 5000), page = intAttr(fetch, "page", 1);
    int from = Math.min(rows.size(), (page - 1) * count), to = Math.min(rows.size(), from + count);
    StringBuilder sb = new StringBuilder("<resultset morerecords=\"" + (to < rows.size() ? 1 : 0) + "\" paging-cookie=\"" + esc("<cookie page=\"" + page + "\"/>") + "\">");
    for (Map<String, Object> r : rows.subList(from, to)) {
      sb.append("<result>");
      for (Map.Entry<String, Object> a : r.entrySet()) {
        if (!columns.isEmpty() && !columns.contains(a.getKey())) continue;
        Object v = a.getValue() instanceof Object[] && !(a.getValue() instanceof String[]) ? ((Object[]) a.getValue())[2] : a.getValue();
        if (v instanceof String[]) sb.append("<").append(a.getKey()).append(" type=\"").append(((String[]) v)[1]).append("\">{")
            .append(((String[]) v)[0]).append("}</").append(a.getKey()).append(">");
        else sb.append("<").append(a.getKey()).append(">").append(esc((String) v)).append("</").append(a.getKey()).append(">");
      }
      sb.append("</result>");
    }
    return sb.append("</resultset>").toString();
  }

  // ---- response pieces

  private String entityXml(String e, Map<String, Object> r, List<String> columns) {
    StringBuilder attrs = new StringBuilder("<a:Attributes>"), formatted = new StringBuilder("<a:FormattedValues>");
    for (Map.Entry<String, Object> x : r.entrySet()) {
      if (columns != null && !columns.contains(x.getKey()) && !x.getKey().equals(e + "id")) continue;
      if (x.getValue() instanceof Object[] && !(x.getValue() instanceof String[])) {
        Object[] al = (Object[]) x.getValue();
        String[] tv = typed(attrs((String) al[0]).get((String) al[1]), al[2], al.length > 3 ? (String) al[3] : null, x.getKey(), formatted);
        attrs.append(kv(x.getKey(), "a:AliasedValue", "<a:AttributeLogicalName>" + al[1] + "</a:AttributeLogicalName><a:EntityLogicalName>" + al[0]
            + "</a:EntityLogicalName><a:NeedFormatting>true</a:NeedFormatting><a:ReturnType i:nil=\"true\"/><a:Value i:type=\"" + tv[0] + "\">" + tv[1] + "</a:Value>"));
      } else {
        String[] tv = typed(attrs(e).get(x.getKey()), x.getValue(), null, x.getKey(), formatted);
        attrs.append(kv(x.getKey(), tv[0], tv[1]));
      }
    }
    return attrs.append("</a:Attributes><a:EntityState i:nil=\"true\"/>").append(formatted).append("</a:FormattedValues><a:Id>")
        .append(r.get(e + "id") == null ? "00000000-0000-0000-0000-000000000000" : r.get(e + "id")).append("</a:Id><a:LogicalName>").append(e)
        .append("</a:LogicalName><a:RelatedEntities/>").toString();
  }

  // {i:type, inner xml} of a stored value; option labels go to formatted
  private String[] typed(Attr a, Object value, String wireOverride, String key, StringBuilder formatted) {
    String wire = wireOverride != null ? wireOverride : wireType(a.type), v;
    if (value instanceof String[]) {
      String[] ref = (String[]) value;
      Map<String, Object> target = store.get(ref[1]).get(ref[0]);
      Object name = target == null ? null : target.getOrDefault("name", target.getOrDefault("fullname", target.get("lastname")));
      v = "<a:Id>" + ref[0] + "</a:Id><a:LogicalName>" + ref[1] + "</a:LogicalName><a:Name>" + esc(name == null ? "" : name.toString()) + "</a:Name>";
    } else if (wire.equals("Money") || wire.equals("OptionSetValue")) {
      v = "<a:Value>" + value + "</a:Value>";
      if (wire.equals("OptionSetValue")) for (String o : a.extra) if (o.split("=")[1].equals(value))
        formatted.append("<a:KeyValuePairOfstringstring><b:key>").append(key).append("</b:key><b:value>").append(o.split("=")[0]).append("</b:value></a:KeyValuePairOfstringstring>");
    } else {
      v = esc((String) value);
    }
    return new String[] { (wire.equals("guid") ? "g:" : Character.isUpperCase(wire.charAt(0)) ? "a:" : "c:") + wire, v };
  }

  private String entityMetadata(String e) {
    StringBuilder sb = new StringBuilder("<m:Attributes>");
    for (Attr a : attrs(e).values()) {
      sb.append("<m:AttributeMetadata i:type=\"m:").append(a.type).append("AttributeMetadata\"><m:AttributeOf i:nil=\"true\"/><m:AttributeType>").append(a.type)
          .append("</m:AttributeType><m:Description><m:UserLocalizedLabel><m:Label>The ").append(a.name).append(" of the ").append(e)
          .append(".</m:Label></m:UserLocalizedLabel></m:Description><m:DisplayName><m:UserLocalizedLabel><m:Label>").append(a.name)
          .append("</m:Label></m:UserLocalizedLabel></m:DisplayName><m:EntityLogicalName>").append(e).append("</m:EntityLogicalName><m:IsValidForCreate>")
          .append(!a.readOnly && !a.type.equals("State") && !a.type.equals("Status")).append("</m:IsValidForCreate><m:IsValidForRead>true</m:IsValidForRead><m:IsValidForUpdate>")
          .append(!a.readOnly && !a.name.equals(e + "id")).append("</m:IsValidForUpdate><m:LogicalName>").append(a.name).append("</m:LogicalName><m:SchemaName>")
          .append(a.name).append("</m:SchemaName>");
      switch (a.type) {
        case "String": sb.append("<m:MaxLength>100</m:MaxLength>"); break;
        case "Integer": sb.append("<m:MaxValue>2147483647</m:MaxValue><m:MinValue>-2147483648</m:MinValue>"); break;
        case "Money": sb.append("<m:MaxValue>922337203685477</m:MaxValue><m:MinValue>-922337203685477</m:MinValue><m:Precision>2</m:Precision><m:PrecisionSource>2</m:PrecisionSource>"); break;
        case "Lookup": case "Owner": case "Customer":
          sb.append("<m:Targets xmlns:f=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">");
          for (String t : a.extra) sb.append("<f:string>").append(t).append("</f:string>");
          sb.append("</m:Targets>");
          break;
        case "Picklist": case "State": case "Status":
          sb.append("<m:OptionSet><m:Options>");
          for (String o : a.extra) {
            String[] p = o.split("=");
            sb.append("<m:OptionMetadata><m:Label><m:UserLocalizedLabel><m:Label>").append(p[0]).append("</m:Label></m:UserLocalizedLabel></m:Label><m:Value>")
                .append(p[1]).append("</m:Value>").append(p.length > 2 ? "<m:State>" + p[2] + "</m:State>" : "").append("</m:OptionMetadata>");
          }
          sb.append("</m:Options></m:OptionSet>");
          break;
        default:
      }
      sb.append("</m:AttributeMetadata>");
    }
    return sb.append("</m:Attributes><m:LogicalName>").append(e).append("</m:LogicalName><m:PrimaryIdAttribute>").append(e).append("id</m:PrimaryIdAttribute>").toString();
  }

  private static String kv(String key, String type, String value) {
    return "<a:KeyValuePairOfstringanyType><b:key>" + key + "</b:key><b:value i:type=\"" + type + "\">" + value + "</b:value></a:KeyValuePairOfstringanyType>";
  }

  // ---- DOM helpers (local names only)

  static Element parse(String xml) {
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    } catch (Exception ex) {
      throw new Fault("The request is not well-formed XML: " + ex.getMessage());
    }
  }

  static List<Element> children(Element e, String local) {
    List<Element> list = new ArrayList<>();
    if (e == null) return list;
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && (local == null || local.equals(name(n)))) list.add((Element) n);
    }
    return list;
  }

  static String name(Node n) {
    return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
  }

  static Element child(Element e, String local) {
    List<Element> l = children(e, local);
    if (l.isEmpty() && e != null && local.equals("Body")) throw new Fault("The envelope has no Body.");
    return l.isEmpty() ? null : l.get(0);
  }

  static Element first(Element e) {
    List<Element> l = children(e, null);
    if (l.isEmpty()) throw new Fault("The Body is empty.");
    return l.get(0);
  }

  static String text(Element e) {
    return e == null ? "" : e.getTextContent().trim();
  }

  static String localType(Element e) {
    String t = e == null ? "" : e.getAttributeNS(XSI, "type");
    return t.substring(t.indexOf(':') + 1);
  }

  static int intAttr(Element e, String name, int def) {
    return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name)) : def;
  }

  static String[] reference(Element v) {
    if (v == null) throw new Fault("An entity reference is missing.");
    return new String[] { guid(text(child(v, "Id"))), text(child(v, "LogicalName")) };
  }

  static String guid(String id) {
    String g = id.replaceAll("^\\{(.*)\\}$", "$1").toLowerCase();
    if (!g.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) throw new Fault("Guid should contain 32 digits with 4 dashes: '" + id + "'.");
    return g;
  }

  static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
