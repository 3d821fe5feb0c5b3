package belvomex.mscrmv2ops;

import LanveZa.HttpConnection;
import LanveZa.QueryException;
import LanveZa.StringUtils;
import LanveZa.XmlEventHandler;
import LanveZa.XmlParserFacade;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

/**
 * SOAP client of the Dynamics CRM organization service shared by the mscrmv2 ops: builds the request envelopes
 * (CRM 2011/2013 SOAP 1.1 on premises, SOAP 1.2 with a WS-Security token for claims sign-in, CRM 4.0 asmx), posts
 * them through HttpConnection and replays the response as path events to getElementStart/getElementEnd.
 */
public class Core implements XmlEventHandler {
  public static final String IdSettingKey = "id", EntitySetSettingKey = "entityset", DisplayNameSettingKey = "displayname",
      FetchXmlSettingKey = "fetchxml", CrmVersionSettingKey = "crmversion", PricingDecimalPrecisionSettingKey = "pricingdecimalprecision",
      StsUrlSettingKey = "stsurl", StateCodeSettingKey = "statecode", StatusCodeSettingKey = "statuscode", SubjectSettingKey = "subject",
      EnvelopePathKey = "/envelope";
  public static final String ResultsReturnedKey = "resultsreturned", CookieStringKey = "cookiestring", PageCountKey = "pagecount",
      PageSizeKey = "pagesize", TopKey = "top";
  public static final int DefaultPageSize = 50;
  public static final String ReadOnlySettingKey = "readonly", KeySettingKey = "key", LogicalNameSettingKey = "logicalname",
      SchemaNameSettingKey = "schemaname", TypeSettingKey = "type", DescriptionSettingKey = "description", DisplayNameOutputKey = "displayname",
      PrecisionSettingKey = "precision", ScaleSettingKey = "scale", SizeSettingKey = "size", ValuesSettingKey = "values";
  public static final String CrmTicketKey = "crmticket", AssertionIdKey = "assertionid", ExpiredTimeKey = "expiredtime",
      SecurityDataKey = "securitydata", ProofTokenKey = "prooftoken";
  public static final String IdSuffixKey = "_id", NameSuffixKey = "_name", LogicalNameSuffixKey = "_logicalname", IdsSuffixKey = "_ids",
      NamesSuffixKey = "_names", LogicalNamesSuffixKey = "_logicalnames", PartyIdKey = "partyid", ValueSeparator = ",";
  protected static final String idSuffix = "_id", idSuffixUpper = "_Id", nameSuffix = "_name", nameSuffixUpper = "_Name",
      logicalNameSuffix = "_logicalname", logicalNameSuffixUpper = "_LogicalName", idsSuffix = "_ids", idsSuffixUpper = "_Ids",
      namesSuffix = "_names", namesSuffixUpper = "_Names", logicalNamesSuffix = "_logicalnames", logicalNamesSuffixUpper = "_LogicalNames";
  public static final String Crm4Version = "CRM4.0", Crm4IfdVersion = "CRM4.0IFD", Crm2011Version = "CRM2011", Crm2011IfdVersion = "CRM2011IFD",
      Crm2013Version = "CRM2013", Crm2013IfdVersion = "CRM2013IFD", CrmOnlineVersion = "CRMOnline", CrmOnlineWlidVersion = "CRMOnlineWLID",
      CrmOnlineOffice365Version = "CRMOnlineOffice365";
  private static final String[] versions = { Crm4Version, Crm4IfdVersion, Crm2011Version, Crm2011IfdVersion, Crm2013Version, Crm2013IfdVersion,
      CrmOnlineVersion, CrmOnlineWlidVersion, CrmOnlineOffice365Version };

  public static final String CrmNamespaceXml = "<ns prefix='crm' name='http://www.belvomex.com/ns?MSCRMOps/v2/'/>", crmNamespaceXml = CrmNamespaceXml;
  public static final String UrlInputDeclaration = "<input name='url'               desc='The url of the organization, for example http://server/org.' required='true' />";
  public static final String commonInputsDeclaration =
      "<input name='crmversion'        desc='The version of Dynamics CRM.' default='CRM 2011' values='CRM 4.0,CRM 4.0 IFD,CRM 2011,CRM 2011 IFD,CRM 2013,CRM 2013 IFD,CRM Online,CRM Online WLID,CRM Online Office365' />"
      + "<input name='authscheme'        desc='The HTTP authentication scheme.' default='NTLM' values='BASIC,DIGEST,NONE,NTLM,NEGOTIATE' />"
      + "<input name='organizationname'  desc='The organization name (CRM 4.0).' />";
  public static final String wlidInputsDeclaration = commonInputsDeclaration + UrlInputDeclaration
      + "<input name='user'              desc='Username to log in with.' />"
      + "<input name='password'          desc='Password to log in with.' />"
      + "<input name='stsurl'            desc='The address of the security token service.' />"
      + "<input name='devicename'        desc='The Windows Live device name.' />"
      + "<input name='devicepassword'    desc='The Windows Live device password.' />";
  public static final String OnlineInputsDeclaration = wlidInputsDeclaration
      + "<input name='callerid'          desc='The id of the user to impersonate.' />"
      + "<input name='securitydata'      desc='The security token from Login.' />"
      + "<input name='crmticket'         desc='The CRM ticket from Login (CRM 4.0 IFD).' />"
      + "<input name='assertionid'       desc='The assertion id from Login.' />"
      + "<input name='prooftoken'        desc='The proof token from Login.' />"
      + "<input name='expiredtime'       desc='The expiration time of the token.' />"
      + "<input name='usev4services'     desc='Whether the CRM 4.0 endpoints are used.' default='false' />",
      onlineInputsDeclaration = OnlineInputsDeclaration;
  public static final String DeviceCredentialLocationDeclaration = "<input name='devicecredentiallocation' desc='The file the device credential is stored in.' />";
  public static final String DeviceCredentialPasswordDeclaration = "<input name='devicecredentialpassword' desc='The password protecting the device credential file.' />";
  public static final String EntityOutputsDeclaration = "<output name='entityset' desc='The entity.' /><output name='readonly' /><output name='key' />"
      + "<output name='logicalname' /><output name='schemaname' /><output name='type' /><output name='description' /><output name='displayname' />"
      + "<output name='precision' /><output name='scale' /><output name='size' /><output name='values' />";
  public static final String OrganizationOutputDeclaration = "<output name='*' desc='The attributes of the organization, such as pricingdecimalprecision.' />";

  static final String XRM = "http://schemas.microsoft.com/xrm/2011/Contracts", CRM2007 = "http://schemas.microsoft.com/crm/2007/WebServices",
      CORE2007 = "http://schemas.microsoft.com/crm/2007/CoreTypes", QUERY2006 = "http://schemas.microsoft.com/crm/2006/Query",
      EMPTY_GUID = "00000000-0000-0000-0000-000000000000";
  static final String BODY_NS = " xmlns:a=\"" + XRM + "\" xmlns:b=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\""
      + " xmlns:c=\"http://www.w3.org/2001/XMLSchema\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\""
      + " xmlns:g=\"http://schemas.microsoft.com/2003/10/Serialization/\" xmlns:d=\"http://schemas.microsoft.com/crm/2011/Contracts\""
      + " xmlns:m=\"http://schemas.microsoft.com/xrm/2011/Metadata\"";
  static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
      WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd",
      DSIG = "http://www.w3.org/2000/09/xmldsig#", EXC_C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";

  protected XmlParserFacade xmlParser;
  protected boolean isCrm4 = false;
  protected String parseErrorMessage = "";
  protected String crmTicket = "", assertionId = "", expiredTime = "", securityToken = "", proofToken = "";
  protected String deviceName = "", devicePassword = "";

  private boolean initialized = false;
  private String crmVersion = Crm2011Version, orgUrl = "", serviceUrl = "", metadataUrl = "", organizationName = "", callerId = "";
  private RSBContext lastContext;
  private final List<String> openPaths = new ArrayList<String>();
  private final List<StringBuilder> openTexts = new ArrayList<StringBuilder>();

  // Hooks the ops override: path is /Envelope/Body/... of local names, text the element's own unescaped text.
  protected void getElementStart(String path, String name) throws RSBException {
  }

  protected void getElementEnd(String path, String name, String text) throws RSBException {
  }

  public static String getCRMVersion(RSBItem item) throws RSBException {
    String v = item.getAttr(CrmVersionSettingKey);
    if (!StringUtils.isEmpty(v)) {
      v = v.replace(" ", "");
      for (int i = 0; i < versions.length; i++) {
        if (versions[i].equalsIgnoreCase(v)) return versions[i];
      }
      throw new QueryException("Unknown CRMVersion: " + item.getAttr(CrmVersionSettingKey) + ".");
    }
    return Crm2011Version;
  }

  // ---- setup and sign-in

  protected void setupCommon(RSBContext ctx) throws RSBException {
    crmVersion = getCRMVersion(ctx.getInputItem());
    isCrm4 = crmVersion.equals(Crm4Version) || crmVersion.equals(Crm4IfdVersion)
        || (crmVersion.equals(Crm2011Version) && StringUtils.parseBooleanOr(ctx.getInput("usev4services"), false));
    orgUrl = nvl(ctx.getInput("url"));
    while (orgUrl.endsWith("/")) orgUrl = orgUrl.substring(0, orgUrl.length() - 1);
    if (StringUtils.isEmpty(orgUrl)) throw new QueryException("The url is null or empty.");
    Matcher m = Pattern.compile("^(https?://[^/]+)(/[^/]*)?", Pattern.CASE_INSENSITIVE).matcher(orgUrl);
    if (!m.find()) throw new QueryException("The url must begin with http:// or https://");
    String root = m.group(1);
    organizationName = nvl(ctx.getInput("organizationname"));
    if (organizationName.length() == 0 && m.group(2) != null) organizationName = m.group(2).substring(1);
    int x = orgUrl.toLowerCase().indexOf("/xrmservices/");
    if (isCrm4) {
      serviceUrl = root + "/MSCrmServices/2007/CrmService.asmx";
      metadataUrl = root + "/MSCrmServices/2007/MetadataService.asmx";
    } else {
      String base = x >= 0 ? orgUrl.substring(0, x) : orgUrl;
      serviceUrl = base + "/XRMServices/2011/Organization.svc" + (isClaims() ? "" : "/web");
      metadataUrl = serviceUrl;
    }
    callerId = nvl(ctx.getInput("callerid"));
    lastContext = ctx;
    initialized = true;
  }

  private boolean isClaims() {
    return crmVersion.equals(Crm2011IfdVersion) || crmVersion.equals(Crm2013IfdVersion) || crmVersion.equals(CrmOnlineVersion)
        || crmVersion.equals(CrmOnlineOffice365Version) || crmVersion.equals(CrmOnlineWlidVersion);
  }

  private void ensureSetup(RSBContext ctx) throws RSBException {
    lastContext = ctx;
    if (!initialized) {
      setupCommon(ctx);
      setupAuthentication(ctx);
    }
  }

  // Takes the sign-in tokens from the inputs (Login, usually run by the caller), signing in when a token is needed but absent.
  protected void setupAuthentication(RSBContext ctx) throws RSBException {
    securityToken = nvl(ctx.getInput(SecurityDataKey));
    crmTicket = nvl(ctx.getInput(CrmTicketKey));
    assertionId = nvl(ctx.getInput(AssertionIdKey));
    proofToken = nvl(ctx.getInput(ProofTokenKey));
    expiredTime = nvl(ctx.getInput(ExpiredTimeKey));
    if ((isClaims() && !securityToken.startsWith("<")) || (crmVersion.equals(Crm4IfdVersion) && crmTicket.length() == 0)) {
      authentication(ctx);
    }
  }

  // Signs in: a WS-Trust issue at the STS for claims/online, a CRM ticket for 4.0 IFD; HTTP authentication needs no call.
  protected void authentication(RSBContext ctx) throws RSBException {
    if (!initialized) setupCommon(ctx);
    String user = nvl(ctx.getInput("user")), password = nvl(ctx.getInput("password"));
    if (isClaims()) {
      String sts = nvl(ctx.getInput(StsUrlSettingKey));
      if (sts.length() == 0) {
        sts = crmVersion.equals(CrmOnlineWlidVersion) ? "https://login.live.com/extSTS.srf"
            : (crmVersion.equals(CrmOnlineVersion) || crmVersion.equals(CrmOnlineOffice365Version)) ? "https://login.microsoftonline.com/RST2.srf"
            : getSTSUrlByWSDL(ctx);
      }
      String device = "";
      if (crmVersion.equals(CrmOnlineWlidVersion)) {
        genreateDeviceCredential(ctx);
        device = "<o:BinarySecurityToken ValueType=\"urn:liveid:device\">" + token(issue(ctx, sts, "http://passport.net/tb", deviceName, devicePassword, "", false))
            + "</o:BinarySecurityToken>";
      }
      String resp = issue(ctx, sts, crmVersion.startsWith("CRMOnline") ? "urn:crmna:dynamics.com" : serviceUrl, user, password, device, !crmVersion.startsWith("CRMOnline"));
      XmlParserFacade x = dom(resp);
      String rstr = "/Envelope/Body/RequestSecurityTokenResponseCollection/RequestSecurityTokenResponse";
      expiredTime = text(x, rstr + "/Lifetime/Expires");
      assertionId = text(x, rstr + "/RequestedAttachedReference/SecurityTokenReference/KeyIdentifier");
      proofToken = text(x, rstr + "/RequestedProofToken/BinarySecret");
      securityToken = token(resp);
      crmTicket = "";
    } else if (crmVersion.equals(Crm4IfdVersion)) {
      String body = "<Execute xmlns=\"http://schemas.microsoft.com/crm/2007/CrmDiscoveryService\"><Request xsi:type=\"RetrieveCrmTicketRequest\">"
          + "<OrganizationName>" + esc(organizationName) + "</OrganizationName><UserId>" + esc(user) + "</UserId><Password>" + esc(password)
          + "</Password></Request></Execute>";
      String resp = send(ctx, serviceUrl.replace("CrmService.asmx", "SPLA/CrmDiscoveryService.asmx"), "text/xml; charset=utf-8",
          "http://schemas.microsoft.com/crm/2007/CrmDiscoveryService/Execute", soap11(body, ""));
      XmlParserFacade x = dom(resp);
      crmTicket = text(x, "/Envelope/Body/ExecuteResponse/Response/CrmTicket");
      expiredTime = text(x, "/Envelope/Body/ExecuteResponse/Response/ExpirationDate");
      securityToken = "ticket";
    } else {
      securityToken = "http:" + nvl(ctx.getInput("authscheme"));
      expiredTime = isoTime(8 * 3600 * 1000L);
    }
    if (expiredTime.length() == 0) expiredTime = isoTime(3600 * 1000L);
  }

  // WS-Trust 1.3 Issue at the STS with a UsernameToken (and, for Windows Live, the device token)
  private String issue(RSBContext ctx, String sts, String appliesTo, String user, String password, String extraSecurity, boolean symmetric) throws RSBException {
    String env = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\""
        + " xmlns:u=\"" + WSU + "\"><s:Header><a:Action s:mustUnderstand=\"1\">http://docs.oasis-open.org/ws-sx/ws-trust/200512/RST/Issue</a:Action>"
        + "<a:MessageID>urn:uuid:" + UUID.randomUUID() + "</a:MessageID><a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>"
        + "<a:To s:mustUnderstand=\"1\">" + esc(sts) + "</a:To><o:Security s:mustUnderstand=\"1\" xmlns:o=\"" + WSSE + "\">"
        + "<u:Timestamp u:Id=\"_0\"><u:Created>" + isoTime(0) + "</u:Created><u:Expires>" + isoTime(5 * 60 * 1000L) + "</u:Expires></u:Timestamp>"
        + "<o:UsernameToken u:Id=\"uuid-" + UUID.randomUUID() + "-1\"><o:Username>" + esc(user) + "</o:Username><o:Password>" + esc(password)
        + "</o:Password></o:UsernameToken>" + extraSecurity + "</o:Security></s:Header><s:Body><trust:RequestSecurityToken xmlns:trust=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\">"
        + "<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\"><a:EndpointReference><a:Address>" + esc(appliesTo) + "</a:Address>"
        + "</a:EndpointReference></wsp:AppliesTo><trust:RequestType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/Issue</trust:RequestType>"
        + (symmetric ? "<trust:KeyType>http://docs.oasis-open.org/ws-sx/ws-trust/200512/SymmetricKey</trust:KeyType>" : "")
        + "</trust:RequestSecurityToken></s:Body></s:Envelope>";
    return send(ctx, sts, "application/soap+xml; charset=utf-8", null, env);
  }

  // the issued token: the EncryptedData element of the response, as it came
  private static String token(String resp) throws RSBException {
    Matcher enc = Pattern.compile("<([\\w]+:)?EncryptedData[\\s>][\\s\\S]*</([\\w]+:)?EncryptedData>").matcher(resp);
    if (!enc.find()) throw new QueryException("The security token service returned no token.");
    return enc.group();
  }

  // ---- create / update / delete

  protected void executeCreateEntity(RSBContext ctx) throws RSBException {
    ensureSetup(ctx);
    String entity = getEntitySetName(ctx);
    if (isCrm4) {
      execute4("Create", "<Create xmlns=\"" + CRM2007 + "\">" + dynamicEntity4(entity, properties(ctx, ""), null, null) + "</Create>", serviceUrl);
    } else {
      String id = nvl(ctx.getInput("newid"));
      execute("Create", "<entity>" + entity2011(entity, id, properties(ctx, "")) + "</entity>");
    }
  }

  protected void executeUpdateEntity(RSBContext ctx) throws RSBException {
    ensureSetup(ctx);
    String entity = getEntitySetName(ctx), id = required(ctx, IdSettingKey);
    if (isCrm4) {
      String key = nvl(ctx.getInput("primarykey"));
      if (key.length() == 0) key = entity.toLowerCase() + "id";
      execute4("Update", "<Update xmlns=\"" + CRM2007 + "\">" + dynamicEntity4(entity, properties(ctx, ""), key, id) + "</Update>", serviceUrl);
    } else {
      execute("Update", "<entity>" + entity2011(entity, id, properties(ctx, "")) + "</entity>");
    }
  }

  protected void executeDeleteEntity(RSBContext ctx) throws RSBException {
    ensureSetup(ctx);
    String body = "<entityName>" + esc(getEntitySetName(ctx).toLowerCase()) + "</entityName><id>" + esc(required(ctx, IdSettingKey)) + "</id>";
    if (isCrm4) execute4("Delete", "<Delete xmlns=\"" + CRM2007 + "\">" + body + "</Delete>", serviceUrl);
    else execute("Delete", body);
  }

  protected void executeMultipleCreateEntity(RSBContext ctx) throws RSBException {
    executeMultiple(ctx, true);
  }

  protected void executeMultipleUpdateEntity(RSBContext ctx) throws RSBException {
    executeMultiple(ctx, false);
  }

  private void executeMultiple(RSBContext ctx, boolean create) throws RSBException {
    ensureSetup(ctx);
    StringBuilder reqs = new StringBuilder();
    int n = ctx.getInputCount("multiplerequestname");
    if (n == 0) throw new QueryException("The multiplerequestname is null or empty.");
    for (int i = 0; i < n; i++) {
      String r = ":" + ctx.getInput("multiplerequestname", i);
      String entity = ctx.getInput(EntitySetSettingKey + r);
      if (StringUtils.isEmpty(entity)) throw new QueryException("The entityset" + r + " is null or empty.");
      String id = nvl(ctx.getInput((create ? "newid" : "entityid") + r));
      if (!create && id.length() == 0) throw new QueryException("The entityid" + r + " is null or empty.");
      reqs.append("<a:OrganizationRequest i:type=\"a:").append(create ? "Create" : "Update").append("Request\"><a:Parameters>")
          .append(kv("Target", "<b:value i:type=\"a:Entity\">" + entity2011(entity, id, properties(ctx, r)) + "</b:value>"))
          .append("</a:Parameters><a:RequestId i:nil=\"true\"/><a:RequestName>").append(create ? "Create" : "Update").append("</a:RequestName></a:OrganizationRequest>");
    }
    String settings = "<b:value i:type=\"a:ExecuteMultipleSettings\"><a:ContinueOnError>false</a:ContinueOnError><a:ReturnResponses>true</a:ReturnResponses></b:value>";
    executeRequest2011("ExecuteMultiple", kv("Requests", "<b:value i:type=\"a:OrganizationRequestCollection\">" + reqs + "</b:value>") + kv("Settings", settings), "a");
  }

  // ---- Execute family

  protected void executeAssign(RSBContext ctx) throws RSBException {
    ensureSetup(ctx);
    String entity = getEntitySetName(ctx).toLowerCase(), id = required(ctx, IdSettingKey), assignee = required(ctx, "assigneeid");
    String type = nvl(ctx.getInput("assigneetype")).trim().toLowerCase();
    String assigneeEntity = type.equals("team") ? "team" : type.length() == 0 || type.equals("user") || type.equals("systemuser") ? "systemuser" : null;
    if (assigneeEntity == null) throw new QueryException("The assigneetype must be User or Team.");
    if (isCrm4) {
      execute4("Execute", "<Execute xmlns=\"" + CRM2007 + "\"><Request xsi:type=\"AssignRequest\"><Target xsi:type=\"TargetOwnedDynamic\">"
          + "<EntityName>" + esc(entity) + "</EntityName><EntityId>" + esc(id) + "</EntityId></Target><Assignee><PrincipalId xmlns=\"" + CORE2007 + "\">"
          + esc(assignee) + "</PrincipalId><Type xmlns=\"" + CORE2007 + "\">" + (assigneeEntity.equals("team") ? "Team" : "User") + "</Type></Assignee></Request></Execute>", serviceUrl);
    } else {
      executeRequest2011("Assign", kv("Target", reference(entity, id)) + kv("Assignee", reference(assigneeEntity, assignee)), "d");
    }
  }

  protected void executeSetState(RSBContext ctx, String requestName, String entityName, String status, String state, String notes) throws RSBException {
    ensureSetup(ctx);
    String id = required(ctx, IdSettingKey);
    if (isCrm4) {
      execute4("Execute", "<Execute xmlns=\"" + CRM2007 + "\"><Request xsi:type=\"" + esc(requestName) + "\"><EntityId>" + esc(id) + "</EntityId><"
          + entityName + "State>" + esc(state) + "</" + entityName + "State><" + entityName + "Status>" + esc(status) + "</" + entityName + "Status></Request></Execute>", serviceUrl);
    } else {
      executeRequest2011("SetState", kv("EntityMoniker", reference(entityName.toLowerCase(), id))
          + kv("State", "<b:value i:type=\"a:OptionSetValue\"><a:Value>" + esc(state) + "</a:Value></b:value>")
          + kv("Status", "<b:value i:type=\"a:OptionSetValue\"><a:Value>" + esc(status) + "</a:Value></b:value>"), "d");
    }
  }

  protected void executeMemberListRequest(RSBContext ctx, String action, String listId, String entityId) throws RSBException {
    ensureSetup(ctx);
    String name = action.equals("add") ? "AddMemberList" : "RemoveMemberList";
    if (isCrm4) {
      execute4("Execute", "<Execute xmlns=\"" + CRM2007 + "\"><Request xsi:type=\"" + name + "Request\"><ListId>" + esc(listId) + "</ListId><EntityId>"
          + esc(entityId) + "</EntityId></Request></Execute>", serviceUrl);
    } else {
      executeRequest2011(name, kv("ListId", guid(listId)) + kv("EntityId", guid(entityId)), "d");
    }
  }

  protected void executeItemCampaignRequest(RSBContext ctx, String action, String campaignId, String entityId, String entityType) throws RSBException {
    ensureSetup(ctx);
    String name = action.equals("add") ? "AddItemCampaign" : "RemoveItemCampaign";
    String type = StringUtils.isEmpty(entityType) ? "" : entityType.toLowerCase();
    if (isCrm4) {
      execute4("Execute", "<Execute xmlns=\"" + CRM2007 + "\"><Request xsi:type=\"" + name + "Request\"><CampaignId>" + esc(campaignId) + "</CampaignId><EntityId>"
          + esc(entityId) + "</EntityId>" + (type.length() > 0 ? "<EntityName>" + esc(type) + "</EntityName>" : "") + "</Request></Execute>", serviceUrl);
    } else {
      executeRequest2011(name, kv("CampaignId", guid(campaignId)) + kv("EntityId", guid(entityId))
          + (type.length() > 0 ? kv("EntityName", "<b:value i:type=\"c:string\">" + esc(type) + "</b:value>") : ""), "d");
    }
  }

  // A request built from paramname#/paramtype#/paramvalue#/paramlogicalname#, or the soapbody input taken as is.
  protected void executeRequest(RSBContext ctx) throws RSBException {
    ensureSetup(ctx);
    String soapBody = ctx.getInput("soapbody");
    if (!StringUtils.isEmpty(soapBody)) {
      Matcher m = Pattern.compile("<(?:[\\w.-]+:)?([\\w.-]+)").matcher(soapBody);
      String op = m.find() ? m.group(1) : "Execute";
      if (isCrm4) execute4(op, soapBody, serviceUrl);
      else post(ctx, op, soapBody, true);
      return;
    }
    String requestName = required(ctx, "requestname");
    StringBuilder params = new StringBuilder();
    int n = ctx.getInputCount("paramname");
    for (int i = 0; i < n; i++) {
      String name = ctx.getInput("paramname", i), type = nvl(ctx.getInput("paramtype", i)), value = nvl(ctx.getInput("paramvalue", i));
      String logical = i < ctx.getInputCount("paramlogicalname") ? nvl(ctx.getInput("paramlogicalname", i)) : "";
      String t = type.toLowerCase();
      if (isCrm4) {
        if (t.equals("rawxml") || t.equals("relationship")) params.append("<").append(name).append(">").append(t.equals("rawxml") ? value : esc(value)).append("</").append(name).append(">");
        else if (t.equals("lookup") || t.equals("owner") || t.equals("customer")) params.append("<").append(name).append(" type=\"").append(esc(logical)).append("\">").append(esc(value)).append("</").append(name).append(">");
        else params.append("<").append(name).append(">").append(esc(value)).append("</").append(name).append(">");
      } else if (t.equals("rawxml")) {
        params.append("<a:KeyValuePairOfstringanyType><b:key>").append(esc(name)).append("</b:key>").append(value).append("</a:KeyValuePairOfstringanyType>");
      } else if (t.equals("relationship")) {
        params.append(kv(name, "<b:value i:type=\"a:Relationship\"><a:PrimaryEntityRole i:nil=\"true\"/><a:SchemaName>" + esc(value) + "</a:SchemaName></b:value>"));
      } else if (t.equals("lookup") || t.equals("owner") || t.equals("customer")) {
        params.append(kv(name, reference(logical, value)));
      } else {
        params.append(kv(name, value2011(t, value)));
      }
    }
    if (isCrm4) {
      execute4("Execute", "<Execute xmlns=\"" + CRM2007 + "\"><Request xsi:type=\"" + esc(requestName) + "\">" + params + "</Request></Execute>", serviceUrl);
    } else {
      String name = requestName.endsWith("Request") ? requestName.substring(0, requestName.length() - 7) : requestName;
      executeRequest2011(name, params.toString(), "a");
    }
  }

  // ---- metadata

  protected void executeListEntities(RSBContext ctx) throws RSBException {
    ensureSetup(ctx);
    if (isCrm4) {
      execute4("Execute", "<Execute xmlns=\"" + CRM2007 + "/Metadata\"><Request xsi:type=\"RetrieveAllEntitiesRequest\"><MetadataItems>EntitiesOnly</MetadataItems>"
          + "<RetrieveAsIfPublished>true</RetrieveAsIfPublished></Request></Execute>", metadataUrl);
    } else {
      executeRequest2011("RetrieveAllEntities", kv("EntityFilters", "<b:value i:type=\"m:EntityFilters\">Entity</b:value>")
          + kv("RetrieveAsIfPublished", "<b:value i:type=\"c:boolean\">true</b:value>"), "a");
    }
  }

  // Returns the raw RetrieveEntity response; DescribeEntity reads it by path.
  protected String executeDescribeEntity(RSBContext ctx) throws RSBException {
    ensureSetup(ctx);
    String entity = getEntitySetName(ctx).toLowerCase();
    if (isCrm4) {
      return send(ctx, metadataUrl, "text/xml; charset=utf-8", CRM2007 + "/Execute", soap11("<Execute xmlns=\"" + CRM2007 + "/Metadata\"><Request xsi:type=\"RetrieveEntityRequest\">"
          + "<LogicalName>" + esc(entity) + "</LogicalName><EntityItems>IncludeAttributes</EntityItems><RetrieveAsIfPublished>true</RetrieveAsIfPublished></Request></Execute>", header4()));
    }
    return post(ctx, "Execute", executeBody("RetrieveEntity", kv("EntityFilters", "<b:value i:type=\"m:EntityFilters\">Attributes</b:value>")
        + kv("LogicalName", "<b:value i:type=\"c:string\">" + esc(entity) + "</b:value>") + kv("MetadataId", guid(EMPTY_GUID))
        + kv("RetrieveAsIfPublished", "<b:value i:type=\"c:boolean\">true</b:value>"), "a"), false);
  }

  protected void getOrganizationMetadataCRM2011(RSBContext ctx) throws RSBException {
    ensureSetup(ctx);
    XmlParserFacade who = dom(post(ctx, "Execute", executeBody("WhoAmI", "", "d"), false));
    String orgId = "", results = "/Envelope/Body/ExecuteResponse/ExecuteResult/Results";
    who.setDocumentUri(results);
    for (int i = 1, n = who.getNodeCount(); i <= n; i++) {
      if (text(who, results + "/KeyValuePairOfstringanyType[" + i + "]/key").equals("OrganizationId")) {
        orgId = text(who, results + "/KeyValuePairOfstringanyType[" + i + "]/value");
      }
    }
    if (orgId.length() == 0) throw new QueryException("Cannot get the organization id.");
    post(ctx, "Retrieve", "<Retrieve xmlns=\"" + XRM + "/Services\"" + BODY_NS + "><entityName>organization</entityName><id>" + esc(orgId)
        + "</id><columnSet><a:AllColumns>true</a:AllColumns><a:Columns/></columnSet></Retrieve>", true);
  }

  protected void getOrganizationMetadataCRM4(RSBContext ctx) throws RSBException {
    ensureSetup(ctx);
    String resp = send(ctx, serviceUrl, "text/xml; charset=utf-8", CRM2007 + "/Execute",
        soap11("<Execute xmlns=\"" + CRM2007 + "\"><Request xsi:type=\"WhoAmIRequest\"/></Execute>", header4()));
    String orgId = text(dom(resp), "/Envelope/Body/ExecuteResponse/Response/OrganizationId");
    execute4("Execute", "<Execute xmlns=\"" + CRM2007 + "\"><Request xsi:type=\"RetrieveRequest\" ReturnDynamicEntities=\"true\"><Target xsi:type=\"TargetRetrieveDynamic\">"
        + "<EntityName>organization</EntityName><EntityId>" + esc(orgId) + "</EntityId></Target><ColumnSet xmlns:q1=\"" + QUERY2006 + "\" xsi:type=\"q1:AllColumns\"/>"
        + "</Request></Execute>", serviceUrl);
  }

  // ---- queries

  // Runs the fetchxml input for one page: RetrieveMultiple(FetchExpression) for Search, ExecuteFetch for ExecuteFetch, Fetch on 4.0.
  protected void executeFetch(RSBContext ctx, String pageSize, String page, String cookie) throws RSBException {
    ensureSetup(ctx);
    String fetch = required(ctx, FetchXmlSettingKey);
    Matcher m = Pattern.compile("<fetch\\b[^>]*?(/?)>").matcher(fetch);
    if (!m.find()) throw new QueryException("The fetchxml has no fetch element.");
    String head = m.group().replaceAll("\\s(count|page|paging-cookie)\\s*=\\s*(\"[^\"]*\"|'[^']*')", "");
    head = head.substring(0, head.length() - m.group(1).length() - 1);
    if (StringUtils.isEmpty(cookie)) cookie = "";
    else if (cookie.indexOf('<') >= 0 || cookie.indexOf('"') >= 0) cookie = esc(cookie);
    head += " count=\"" + esc(pageSize) + "\" page=\"" + esc(page) + "\"" + (cookie.length() > 0 ? " paging-cookie=\"" + cookie + "\"" : "") + m.group(1) + ">";
    fetch = fetch.substring(0, m.start()) + head + fetch.substring(m.end());
    if (isCrm4) {
      execute4("Fetch", "<Fetch xmlns=\"" + CRM2007 + "\"><fetchXml>" + esc(fetch) + "</fetchXml></Fetch>", serviceUrl);
    } else if (this instanceof ExecuteFetch) {
      executeRequest2011("ExecuteFetch", kv("FetchXml", "<b:value i:type=\"c:string\">" + esc(fetch) + "</b:value>"), "d");
    } else {
      post(ctx, "RetrieveMultiple", "<RetrieveMultiple xmlns=\"" + XRM + "/Services\"" + BODY_NS + "><query i:type=\"a:FetchExpression\"><a:Query>"
          + esc(fetch) + "</a:Query></query></RetrieveMultiple>", true);
    }
  }

  // Runs a QueryExpression from the select, query (criteria fragment) and orderby inputs.
  protected void executeSearch(RSBContext ctx, String entitySet, String pageSize, String page, String cookie) throws RSBException {
    ensureSetup(ctx);
    String select = nvl(ctx.getInput("select")).trim(), criteria = nvl(ctx.getInput("query")), orderBy = nvl(ctx.getInput("orderby"));
    String[] columns = select.length() == 0 || select.equals("*") ? new String[0] : select.split("\\s*,\\s*");
    StringBuilder cols = new StringBuilder(), orders = new StringBuilder();
    String p = isCrm4 ? "q1:" : "a:";
    for (int i = 0; i < columns.length; i++) cols.append(isCrm4 ? "<q1:Attribute>" : "<f:string>").append(esc(columns[i].toLowerCase())).append(isCrm4 ? "</q1:Attribute>" : "</f:string>");
    for (String o : orderBy.trim().length() == 0 ? new String[0] : orderBy.trim().split("\\s*,\\s*")) {
      String[] parts = o.trim().split("\\s+");
      String dir = parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? "Descending" : "Ascending";
      orders.append("<").append(p).append("OrderExpression><").append(p).append("AttributeName>").append(esc(parts[0].toLowerCase())).append("</").append(p)
          .append("AttributeName><").append(p).append("OrderType>").append(dir).append("</").append(p).append("OrderType></").append(p).append("OrderExpression>");
    }
    if (isCrm4) {
      String colSet = columns.length == 0 ? "<q1:ColumnSet xsi:type=\"q1:AllColumns\"/>" : "<q1:ColumnSet xsi:type=\"q1:ColumnSet\"><q1:Attributes>" + cols + "</q1:Attributes></q1:ColumnSet>";
      execute4("RetrieveMultiple", "<RetrieveMultiple xmlns=\"" + CRM2007 + "\"><query xmlns:q1=\"" + QUERY2006 + "\" xsi:type=\"q1:QueryExpression\"><q1:EntityName>"
          + esc(entitySet.toLowerCase()) + "</q1:EntityName>" + colSet + "<q1:Distinct>false</q1:Distinct><q1:PageInfo><q1:PageNumber>" + esc(page) + "</q1:PageNumber><q1:Count>"
          + esc(pageSize) + "</q1:Count></q1:PageInfo>" + criteria + "<q1:Orders>" + orders + "</q1:Orders></query></RetrieveMultiple>", serviceUrl);
      return;
    }
    post(ctx, "RetrieveMultiple", "<RetrieveMultiple xmlns=\"" + XRM + "/Services\"" + BODY_NS + "><query i:type=\"a:QueryExpression\">"
        + "<a:ColumnSet><a:AllColumns>" + (columns.length == 0) + "</a:AllColumns><a:Columns xmlns:f=\"http://schemas.microsoft.com/2003/10/Serialization/Arrays\">" + cols
        + "</a:Columns></a:ColumnSet>" + criteria + "<a:Distinct>false</a:Distinct><a:EntityName>" + esc(entitySet.toLowerCase()) + "</a:EntityName><a:LinkEntities/><a:Orders>"
        + orders + "</a:Orders><a:PageInfo><a:Count>" + esc(pageSize) + "</a:Count><a:PageNumber>" + esc(page) + "</a:PageNumber><a:PagingCookie"
        + (StringUtils.isEmpty(cookie) ? " i:nil=\"true\"/>" : ">" + (cookie.indexOf('<') >= 0 ? esc(cookie) : cookie) + "</a:PagingCookie>")
        + "<a:ReturnTotalRecordCount>false</a:ReturnTotalRecordCount></a:PageInfo></query></RetrieveMultiple>", true);
  }

  protected String getEntitySetName(RSBContext ctx) throws RSBException {
    return required(ctx, EntitySetSettingKey);
  }

  // "a:EntityReference" (lower-cased by the callers) -> "entityreference"
  protected String removePrefix(String value) {
    return value == null ? "" : value.substring(value.indexOf(':') + 1).toLowerCase();
  }

  // ---- STS address and Windows Live device

  protected String getSTSUrlByWSDL(RSBContext ctx) throws RSBException {
    if (!initialized) setupCommon(ctx);
    String base = serviceUrl.endsWith("/web") ? serviceUrl.substring(0, serviceUrl.length() - 4) : serviceUrl;
    String wsdl = send(ctx, base + "?wsdl=wsdl0", null, null, null);
    Matcher m = Pattern.compile(">\\s*([^<\\s]*/usernamemixed)\\s*<").matcher(wsdl);
    if (m.find()) return m.group(1);
    m = Pattern.compile("<(?:[\\w-]+:)?Identifier>\\s*([^<\\s]+)\\s*<").matcher(wsdl);
    return m.find() ? m.group(1).replaceFirst("^http:", "https:") + "/13/usernamemixed" : "";
  }

  protected String getSTSUrlOnline(RSBContext ctx) throws RSBException {
    try {
      return getSTSUrlByWSDL(ctx);
    } catch (RSBException ex) {
      return "";
    }
  }

  // Windows Live device credential: the one kept at devicecredentiallocation (AES under devicecredentialpassword), else the
  // devicename/devicepassword inputs, else a random one; a new credential is kept at the location when one is given.
  protected void genreateDeviceCredential(RSBContext ctx) throws RSBException {
    String location = nvl(ctx.getInput("devicecredentiallocation")), secret = nvl(ctx.getInput("devicecredentialpassword"));
    java.io.File file = new java.io.File(location);
    try {
      if (location.length() > 0 && file.isFile()) {
        String[] saved = new String(crypt(false, secret, java.nio.file.Files.readAllBytes(file.toPath())), StandardCharsets.UTF_8).split("\n", 2);
        deviceName = saved[0];
        devicePassword = saved.length > 1 ? saved[1] : "";
        return;
      }
      deviceName = nvl(ctx.getInput("devicename"));
      devicePassword = nvl(ctx.getInput("devicepassword"));
      if (deviceName.length() == 0 || devicePassword.length() == 0) {
        SecureRandom random = new SecureRandom();
        deviceName = "11" + randomText(random, 22, "abcdefghijklmnopqrstuvwxyz0123456789");
        devicePassword = randomText(random, 24, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@#$%^*");
      }
      if (location.length() > 0) java.nio.file.Files.write(file.toPath(), crypt(true, secret, (deviceName + "\n" + devicePassword).getBytes(StandardCharsets.UTF_8)));
    } catch (java.io.IOException | java.security.GeneralSecurityException ex) {
      throw new QueryException("Cannot use the device credential file " + location + ": " + StringUtils.getExceptionMessage(ex));
    }
  }

  // salt(16) iv(16) AES-128-CBC(data) with a PBKDF2 key from the password; no password keeps the data as is
  private static byte[] crypt(boolean encrypt, String password, byte[] data) throws java.security.GeneralSecurityException {
    if (password.length() == 0) return data;
    byte[] salt = new byte[16], iv = new byte[16];
    if (encrypt) {
      new SecureRandom().nextBytes(salt);
      new SecureRandom().nextBytes(iv);
    } else {
      System.arraycopy(data, 0, salt, 0, 16);
      System.arraycopy(data, 16, iv, 0, 16);
    }
    byte[] key = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        .generateSecret(new javax.crypto.spec.PBEKeySpec(password.toCharArray(), salt, 10000, 128)).getEncoded();
    javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
    c.init(encrypt ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"),
        new javax.crypto.spec.IvParameterSpec(iv));
    if (!encrypt) return c.doFinal(data, 32, data.length - 32);
    byte[] out = c.doFinal(data), all = new byte[32 + out.length];
    System.arraycopy(salt, 0, all, 0, 16);
    System.arraycopy(iv, 0, all, 16, 16);
    System.arraycopy(out, 0, all, 32, out.length);
    return all;
  }

  protected String registerDevice(RSBContext ctx) throws RSBException {
    String sts = nvl(ctx.getInput(StsUrlSettingKey));
    Matcher m = Pattern.compile("^(https?://[^/]+)").matcher(sts);
    String host = m.find() ? m.group(1) : "https://login.live.com";
    String body = "<DeviceAddRequest><ClientInfo name=\"" + UUID.randomUUID() + "\" version=\"1.0\"/><Authentication><Membername>" + esc(deviceName)
        + "</Membername><Password>" + esc(devicePassword) + "</Password></Authentication></DeviceAddRequest>";
    return send(ctx, host + "/ppsecure/DeviceAddCredential.srf", "application/soap+xml; charset=utf-8", null, body);
  }

  // ---- envelopes and transport

  private void execute(String op, String inner) throws RSBException {
    post(null, op, "<" + op + " xmlns=\"" + XRM + "/Services\"" + BODY_NS + ">" + inner + "</" + op + ">", true);
  }

  private String executeBody(String name, String params, String typePrefix) {
    return "<Execute xmlns=\"" + XRM + "/Services\"" + BODY_NS + "><request i:type=\"" + typePrefix + ":" + name + "Request\"><a:Parameters>" + params
        + "</a:Parameters><a:RequestId i:nil=\"true\"/><a:RequestName>" + name + "</a:RequestName></request></Execute>";
  }

  private void executeRequest2011(String name, String params, String typePrefix) throws RSBException {
    post(null, "Execute", executeBody(name, params, typePrefix), true);
  }

  private void execute4(String op, String body, String url) throws RSBException {
    parse(send(lastContext, url, "text/xml; charset=utf-8", CRM2007 + "/" + op, soap11(body, header4())));
  }

  // Posts a 2011 body (SOAP 1.1 with HTTP sign-in, or SOAP 1.2 with the security token) and parses or returns the response.
  private String post(RSBContext ctx, String op, String body, boolean parse) throws RSBException {
    if (ctx == null) ctx = lastContext;
    String action = XRM + "/Services/IOrganizationService/" + op, resp;
    if (isClaims()) {
      String header = "<a:Action s:mustUnderstand=\"1\">" + action + "</a:Action><a:MessageID>urn:uuid:" + UUID.randomUUID() + "</a:MessageID>"
          + "<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo><a:To s:mustUnderstand=\"1\">" + esc(serviceUrl) + "</a:To>"
          + "<o:Security s:mustUnderstand=\"1\" xmlns:o=\"" + WSSE + "\">" + security() + "</o:Security>" + callerHeader();
      String env = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\" xmlns:u=\"" + WSU + "\">"
          + "<s:Header>" + header + "</s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
      resp = send(ctx, serviceUrl, "application/soap+xml; charset=utf-8", null, env);
    } else {
      String env = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>" + callerHeader() + "</s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
      resp = send(ctx, serviceUrl, "text/xml; charset=utf-8", action, env);
    }
    if (parse) parse(resp);
    return resp;
  }

  // Timestamp and token; with a proof key (IFD) also the HMAC-SHA1 signature of the Timestamp keyed to the assertion
  private String security() throws RSBException {
    String created = isoTime(0), expires = isoTime(5 * 60 * 1000L), times = "<u:Created>" + created + "</u:Created><u:Expires>" + expires + "</u:Expires>";
    String result = "<u:Timestamp u:Id=\"_0\">" + times + "</u:Timestamp>" + securityToken;
    if (proofToken.length() == 0 || assertionId.length() == 0) return result;
    try {
      String digest = StringUtils.base64Encode(java.security.MessageDigest.getInstance("SHA-1")
          .digest(("<u:Timestamp xmlns:u=\"" + WSU + "\" u:Id=\"_0\">" + times + "</u:Timestamp>").getBytes(StandardCharsets.UTF_8)));
      String signedInfo = "<SignedInfo xmlns=\"" + DSIG + "\"><CanonicalizationMethod Algorithm=\"" + EXC_C14N + "\"></CanonicalizationMethod>"
          + "<SignatureMethod Algorithm=\"" + DSIG + "hmac-sha1\"></SignatureMethod><Reference URI=\"#_0\"><Transforms><Transform Algorithm=\"" + EXC_C14N
          + "\"></Transform></Transforms><DigestMethod Algorithm=\"" + DSIG + "sha1\"></DigestMethod><DigestValue>" + digest + "</DigestValue></Reference></SignedInfo>";
      javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
      mac.init(new javax.crypto.spec.SecretKeySpec(StringUtils.base64DecodeToBytes(proofToken), "HmacSHA1"));
      return result + "<Signature xmlns=\"" + DSIG + "\">" + signedInfo + "<SignatureValue>" + StringUtils.base64Encode(mac.doFinal(signedInfo.getBytes(StandardCharsets.UTF_8)))
          + "</SignatureValue><KeyInfo><o:SecurityTokenReference><o:KeyIdentifier ValueType=\"http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.0#SAMLAssertionID\">"
          + esc(assertionId) + "</o:KeyIdentifier></o:SecurityTokenReference></KeyInfo></Signature>";
    } catch (java.security.GeneralSecurityException ex) {
      throw new QueryException("Cannot sign the request: " + StringUtils.getExceptionMessage(ex));
    }
  }

  private String callerHeader() {
    return callerId.length() == 0 ? "" : "<CallerId xmlns=\"" + XRM + "\">" + esc(callerId) + "</CallerId>";
  }

  private String header4() {
    boolean ticket = crmTicket.length() > 0;
    return "<CrmAuthenticationToken xmlns=\"" + CRM2007 + "\"><AuthenticationType xmlns=\"" + CORE2007 + "\">" + (ticket ? 2 : 0) + "</AuthenticationType>"
        + (ticket ? "<CrmTicket xmlns=\"" + CORE2007 + "\">" + esc(crmTicket) + "</CrmTicket>" : "") + "<OrganizationName xmlns=\"" + CORE2007 + "\">"
        + esc(organizationName) + "</OrganizationName><CallerId xmlns=\"" + CORE2007 + "\">" + (callerId.length() == 0 ? EMPTY_GUID : esc(callerId)) + "</CallerId></CrmAuthenticationToken>";
  }

  private static String soap11(String body, String header) {
    return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
        + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Header>" + header + "</soap:Header><soap:Body>" + body + "</soap:Body></soap:Envelope>";
  }

  // One HTTP exchange with the inputs' sign-in, proxy and log settings; a SOAP fault becomes a QueryException with its reason.
  private String send(RSBContext ctx, String url, String contentType, String soapAction, String data) throws RSBException {
    if (ctx == null) ctx = lastContext;
    lastContext = ctx;
    HttpConnection http = new HttpConnection(ctx);
    if (contentType != null) http.setContentType(contentType);
    if (soapAction != null) http.addHeader("SOAPAction", soapAction);
    try {
      if (data == null) return http.get(url);
      http.setDataSource(data);
      return http.post(url);
    } catch (RSBException ex) {
      String fault = faultText(http.getResponseText());
      if (fault != null) throw new QueryException(fault);
      throw ex;
    }
  }

  private static String faultText(String resp) {
    if (StringUtils.isEmpty(resp) || resp.indexOf("Fault") < 0) return null;
    Matcher m = Pattern.compile("<(?:[\\w-]+:)?(?:faultstring|Text)\\b[^>]*>([^<]*)<").matcher(resp);
    return m.find() ? StringUtils.unescapeXml(m.group(1)) : null;
  }

  private void parse(String resp) throws RSBException {
    openPaths.clear();
    openTexts.clear();
    xmlParser = new XmlParserFacade(this);
    try {
      xmlParser.input(resp);
    } catch (HandlerException ex) {
      throw ex.cause;
    } catch (RuntimeException ex) {
      throw new QueryException("Cannot parse the response: " + StringUtils.getExceptionMessage(ex));
    }
  }

  private static XmlParserFacade dom(String xml) throws RSBException {
    XmlParserFacade x = new XmlParserFacade();
    try {
      x.input(xml);
    } catch (RuntimeException ex) {
      throw new QueryException("Cannot parse the response: " + StringUtils.getExceptionMessage(ex));
    }
    return x;
  }

  private static String text(XmlParserFacade x, String path) {
    try {
      x.setDocumentUri(path);
      return x.getSourceName();
    } catch (RuntimeException ex) {
      return "";
    }
  }

  // ---- entity attributes

  // propertyname#/propertyvalue#/propertytype# (suffix ":requestN" for the multiple requests) as {name, type, value}
  private List<String[]> properties(RSBContext ctx, String suffix) throws RSBException {
    List<String[]> list = new ArrayList<String[]>();
    int n = ctx.getInputCount("propertyname" + suffix);
    for (int i = 0; i < n; i++) {
      String type = i < ctx.getInputCount("propertytype" + suffix) ? nvl(ctx.getInput("propertytype" + suffix, i)) : "";
      if (type.toLowerCase().startsWith("edm.")) type = type.substring(4);
      list.add(new String[] { ctx.getInput("propertyname" + suffix, i), type.toLowerCase(), nvl(ctx.getInput("propertyvalue" + suffix, i)) });
    }
    return list;
  }

  // Lookup columns come as x_id/x_logicalname (x_name ignored), party lists as x_ids/x_logicalnames: grouped per attribute x.
  private static Map<String, String[]> references(List<String[]> props) {
    Map<String, String[]> refs = new LinkedHashMap<String, String[]>();
    for (String[] p : props) {
      boolean party = p[1].equals("partylist");
      if (!party && !isReference(p[1])) continue;
      String n = p[0], l = n.toLowerCase();
      int slot = 0;
      String[] sfx = party ? new String[] { idsSuffix, logicalNamesSuffix, namesSuffix } : new String[] { idSuffix, logicalNameSuffix, nameSuffix };
      for (int s = 0; s < 3; s++) {
        if (l.endsWith(sfx[s])) {
          n = n.substring(0, n.length() - sfx[s].length());
          slot = s;
          break;
        }
      }
      String[] r = refs.get(n);
      if (r == null) refs.put(n, r = new String[] { "", "", p[1] });
      if (slot < 2) r[slot] = p[2];
    }
    return refs;
  }

  private static boolean isReference(String type) {
    return type.equals("lookup") || type.equals("owner") || type.equals("customer");
  }

  private static String entity2011(String entity, String id, List<String[]> props) throws RSBException {
    StringBuilder sb = new StringBuilder("<a:Attributes>");
    for (String[] p : props) {
      if (!isReference(p[1]) && !p[1].equals("partylist")) sb.append(kv(p[0], value2011(p[1], p[2])));
    }
    for (Map.Entry<String, String[]> e : references(props).entrySet()) {
      String[] r = e.getValue();
      String value;
      if (r[0].length() == 0) {
        value = "<b:value i:nil=\"true\"/>";
      } else if (r[2].equals("partylist")) {
        String[] ids = r[0].split("\\s*,\\s*"), types = r[1].split("\\s*,\\s*");
        StringBuilder parties = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
          if (ids[i].length() == 0) continue;
          if (i >= types.length || types[i].length() == 0) throw new QueryException("The " + e.getKey() + logicalNamesSuffix + " must name the entity of each party.");
          parties.append("<a:Entity><a:Attributes>").append(kv(PartyIdKey, reference(types[i], ids[i]))).append("</a:Attributes><a:EntityState i:nil=\"true\"/>")
              .append("<a:FormattedValues/><a:Id>").append(EMPTY_GUID).append("</a:Id><a:LogicalName>activityparty</a:LogicalName><a:RelatedEntities/></a:Entity>");
        }
        value = "<b:value i:type=\"a:EntityCollection\"><a:Entities>" + parties + "</a:Entities><a:EntityName>activityparty</a:EntityName>"
            + "<a:MinActiveRowVersion i:nil=\"true\"/><a:MoreRecords>false</a:MoreRecords><a:PagingCookie i:nil=\"true\"/>"
            + "<a:TotalRecordCount>0</a:TotalRecordCount><a:TotalRecordCountLimitExceeded>false</a:TotalRecordCountLimitExceeded></b:value>";
      } else {
        if (r[1].length() == 0) throw new QueryException("The " + e.getKey() + logicalNameSuffix + " is required to set the lookup " + e.getKey() + ".");
        value = reference(r[1], r[0]);
      }
      sb.append(kv(e.getKey(), value));
    }
    return sb.append("</a:Attributes><a:EntityState i:nil=\"true\"/><a:FormattedValues/><a:Id>").append(esc(StringUtils.isEmpty(id) ? EMPTY_GUID : id))
        .append("</a:Id><a:LogicalName>").append(esc(entity.toLowerCase())).append("</a:LogicalName><a:RelatedEntities/>").toString();
  }

  private static String kv(String key, String value) {
    return "<a:KeyValuePairOfstringanyType><b:key>" + esc(key) + "</b:key>" + value + "</a:KeyValuePairOfstringanyType>";
  }

  private static String reference(String entity, String id) {
    return "<b:value i:type=\"a:EntityReference\"><a:Id>" + esc(id) + "</a:Id><a:LogicalName>" + esc(entity.toLowerCase()) + "</a:LogicalName><a:Name i:nil=\"true\"/></b:value>";
  }

  private static String guid(String id) {
    return "<b:value i:type=\"g:guid\">" + esc(id) + "</b:value>";
  }

  private static String value2011(String type, String value) throws RSBException {
    if (StringUtils.isEmpty(value)) return "<b:value i:nil=\"true\"/>";
    String v = esc(value);
    if (type.equals("integer") || type.equals("int") || type.equals("int32")) return "<b:value i:type=\"c:int\">" + v + "</b:value>";
    if (type.equals("bigint") || type.equals("int64") || type.equals("long")) return "<b:value i:type=\"c:long\">" + v + "</b:value>";
    if (type.equals("decimal")) return "<b:value i:type=\"c:decimal\">" + v + "</b:value>";
    if (type.equals("double") || type.equals("float")) return "<b:value i:type=\"c:double\">" + v + "</b:value>";
    if (type.equals("boolean")) return "<b:value i:type=\"c:boolean\">" + (value.equals("1") || value.equalsIgnoreCase("true")) + "</b:value>";
    if (type.equals("datetime")) return "<b:value i:type=\"c:dateTime\">" + v + "</b:value>";
    if (type.equals("uniqueidentifier") || type.equals("primarykey") || type.equals("guid")) return guid(value);
    if (type.equals("money")) return "<b:value i:type=\"a:Money\"><a:Value>" + v + "</a:Value></b:value>";
    if (type.equals("picklist") || type.equals("state") || type.equals("status")) return "<b:value i:type=\"a:OptionSetValue\"><a:Value>" + v + "</a:Value></b:value>";
    return "<b:value i:type=\"c:string\">" + v + "</b:value>";
  }

  private static String dynamicEntity4(String entity, List<String[]> props, String key, String id) throws RSBException {
    StringBuilder sb = new StringBuilder("<entity xsi:type=\"DynamicEntity\" Name=\"" + esc(entity.toLowerCase()) + "\"><Properties>");
    if (key != null) sb.append("<Property xsi:type=\"KeyProperty\" Name=\"").append(esc(key)).append("\"><Value>").append(esc(id)).append("</Value></Property>");
    for (String[] p : props) {
      String t = p[1], v = esc(p[2]);
      if (isReference(t) || t.equals("partylist")) continue;
      String type = t.equals("integer") || t.equals("int") ? "CrmNumber" : t.equals("double") || t.equals("float") ? "CrmFloat" : t.equals("decimal") ? "CrmDecimal"
          : t.equals("money") ? "CrmMoney" : t.equals("boolean") ? "CrmBoolean" : t.equals("datetime") ? "CrmDateTime" : t.equals("picklist") ? "Picklist"
          : t.equals("state") ? "State" : t.equals("status") ? "Status" : t.equals("uniqueidentifier") ? "UniqueIdentifier" : "String";
      sb.append("<Property xsi:type=\"").append(type).append("Property\" Name=\"").append(esc(p[0])).append("\"><Value>").append(v).append("</Value></Property>");
    }
    for (Map.Entry<String, String[]> e : references(props).entrySet()) {
      String[] r = e.getValue();
      if (r[2].equals("partylist")) {
        sb.append("<Property xsi:type=\"DynamicEntityArrayProperty\" Name=\"").append(esc(e.getKey())).append("\"><Value>");
        String[] ids = r[0].split("\\s*,\\s*"), types = r[1].split("\\s*,\\s*");
        for (int i = 0; i < ids.length; i++) {
          if (ids[i].length() > 0) sb.append("<DynamicEntity Name=\"activityparty\"><Properties><Property xsi:type=\"LookupProperty\" Name=\"partyid\"><Value type=\"")
              .append(esc(i < types.length ? types[i] : "")).append("\">").append(esc(ids[i])).append("</Value></Property></Properties></DynamicEntity>");
        }
        sb.append("</Value></Property>");
      } else {
        String type = r[2].equals("owner") ? "Owner" : r[2].equals("customer") ? "Customer" : "Lookup";
        sb.append("<Property xsi:type=\"").append(type).append("Property\" Name=\"").append(esc(e.getKey())).append("\"><Value type=\"").append(esc(r[1]))
            .append("\">").append(esc(r[0])).append("</Value></Property>");
      }
    }
    return sb.append("</Properties></entity>").toString();
  }

  // ---- helpers

  private static String required(RSBContext ctx, String name) throws RSBException {
    String v = ctx.getInput(name);
    if (StringUtils.isEmpty(v)) throw new QueryException("The " + name + " is null or empty.");
    return v;
  }

  private static String nvl(String s) {
    return s == null ? "" : s;
  }

  private static String esc(String s) {
    return StringUtils.escapeXml(nvl(s));
  }

  private static String isoTime(long offsetMillis) {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(System.currentTimeMillis() + offsetMillis));
  }

  private static String randomText(SecureRandom random, int length, String alphabet) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
    return sb.toString();
  }

  // ---- XmlEventHandler: element paths and own text for the hooks

  private static class HandlerException extends RuntimeException {
    final RSBException cause;

    HandlerException(RSBException cause) {
      super(cause.getMessage());
      this.cause = cause;
    }
  }

  public void fireStartElement(String uri, String localName, String qName, boolean isEmpty) {
    String path = (openPaths.isEmpty() ? "" : openPaths.get(openPaths.size() - 1)) + "/" + localName;
    openPaths.add(path);
    openTexts.add(new StringBuilder());
    try {
      getElementStart(path, localName);
    } catch (RSBException ex) {
      throw new HandlerException(ex);
    }
  }

  public void fireEndElement(String uri, String localName, String qName, boolean isEmpty) {
    if (openPaths.isEmpty()) return;
    String path = openPaths.remove(openPaths.size() - 1), text = StringUtils.unescapeXml(openTexts.remove(openTexts.size() - 1).toString());
    try {
      getElementEnd(path, localName, text.trim().length() == 0 ? "" : text);
    } catch (RSBException ex) {
      throw new HandlerException(ex);
    }
  }

  public void fireCharacters(byte[] text) {
    if (!openTexts.isEmpty()) openTexts.get(openTexts.size() - 1).append(new String(text, StandardCharsets.UTF_8));
  }

  public void fireComment(String comment) {
  }

  public void fireEndPrefixMapping(String prefix) {
  }

  public void fireError(int code, String message) {
  }

  public void fireEvalEntity(String entity, String[] value) {
  }

  public void fireIgnorableWhitespace(String whitespace) {
  }

  public void fireMeta(String text) {
  }

  public void firePI(String pi) {
  }

  public void fireSpecialSection(String id, String text) {
  }

  public void fireStartPrefixMapping(String prefix, String uri) {
  }
}
