package belvomex.mscrmv2ops;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import belvomex.dynamicscrm.RSBException;
import LanveZa.PropertyBag;
import LanveZa.RequestContext;

// The mscrmv2 ops run by name through the script engine (RequestContext, ConnectorContext) against the CRM Organization service stand-in (CRM 2011, Basic auth).
class MscrmOpsTest {
  static CrmServiceStandIn crm;

  @BeforeAll
  static void start() throws Exception { crm = new CrmServiceStandIn("crm\\alice", "s3cret"); }

  @AfterAll
  static void stop() { crm.stop(); }

  static List<Map<String, String>> run(String op, String... inputs) throws Exception {
    PropertyBag in = new PropertyBag();
    List<String> all = new ArrayList<>(List.of("url", crm.url(), "user", "crm\\alice", "password", "s3cret", "authscheme", "BASIC"));
    all.addAll(Arrays.asList(inputs));
    for (int i = 0; i < all.size(); i += 2) in.setAttribute(all.get(i), all.get(i + 1));
    List<Map<String, String>> items = new ArrayList<>();
    new RequestContext().execute("mscrmv2" + op, in, (r, item) -> {
      Map<String, String> m = new HashMap<>();
      item.getAttributes().forEach((k, v) -> m.put(((String) k).substring(((String) k).indexOf(':') + 1), (String) ((Vector) v).get(0)));
      items.add(m);
    }, null, null);
    return items;
  }

  static String addAccount(String name, String... more) throws Exception {
    List<String> in = new ArrayList<>(List.of("entityset", "account", "propertyname#1", "name", "propertytype#1", "String", "propertyvalue#1", name));
    in.addAll(List.of(more));
    List<Map<String, String>> r = run("Add", in.toArray(new String[0]));
    assertEquals("true", r.get(0).get("success"));
    return r.get(0).get("id");
  }

  @Test
  void addUpdateDeleteRow() throws Exception {
    String contact = run("Add", "entityset", "contact", "propertyname#1", "lastname", "propertytype#1", "String", "propertyvalue#1", "Smith").get(0).get("id");
    String id = addAccount("Contoso", "propertyname#2", "revenue", "propertytype#2", "Money", "propertyvalue#2", "1200.50",
        "propertyname#3", "industrycode", "propertytype#3", "Picklist", "propertyvalue#3", "2",
        "propertyname#4", "creditonhold", "propertytype#4", "Boolean", "propertyvalue#4", "1");
    assertEquals("true", run("UpdateRow", "entityset", "account", "id", id, "propertyname#1", "primarycontactid_id", "propertytype#1", "Lookup",
        "propertyvalue#1", contact, "propertyname#2", "primarycontactid_logicalname", "propertytype#2", "Lookup", "propertyvalue#2", "contact",
        "propertyname#3", "numberofemployees", "propertytype#3", "Integer", "propertyvalue#3", "42").get(0).get("success"));
    Map<String, Object> stored = crm.store.get("account").get(id);
    assertEquals("1200.50", stored.get("revenue"));
    assertEquals("true", stored.get("creditonhold"));
    assertEquals("42", stored.get("numberofemployees"));
    assertArrayEquals(new String[] { contact, "contact" }, (String[]) stored.get("primarycontactid"));
    assertEquals("true", run("DeleteRow", "entityset", "account", "id", id).get(0).get("success"));
    assertFalse(crm.store.get("account").containsKey(id));
  }

  @Test
  void searchPagesThroughFetchXmlAndExecuteFetchReadsTheResultSet() throws Exception {
    for (String n : new String[] { "Page A", "Page C", "Page B" }) addAccount(n, "propertyname#2", "industrycode", "propertytype#2", "Picklist", "propertyvalue#2", "3");
    String fetch = "<fetch mapping='logical'><entity name='account'><attribute name='name'/><attribute name='industrycode'/><attribute name='ownerid'/>"
        + "<order attribute='name'/><filter><condition attribute='name' operator='like' value='Page %'/></filter></entity></fetch>";
    List<Map<String, String>> page1 = run("Search", "entityset", "account", "fetchxml", fetch, "pagesize", "2");
    assertEquals(2, page1.size());
    assertEquals("Page A", page1.get(0).get("name"));
    assertEquals("3", page1.get(0).get("industrycode"));
    assertEquals(CrmServiceStandIn.USER_ID, page1.get(0).get("ownerid_id"));
    assertEquals("systemuser", page1.get(0).get("ownerid_logicalname"));
    assertNull(page1.get(0).get("rows@next"));
    String[] next = page1.get(1).get("rows@next").split("\r\n");
    assertEquals("2", next[0]);
    assertEquals("2", next[1]);
    List<Map<String, String>> page2 = run("Search", "entityset", "account", "fetchxml", fetch, "pagesize", "2", "resultsreturned", next[0],
        "pagecount", next[1], "cookiestring", next[2], "usepicklistvalue", "true");
    assertEquals(1, page2.size());
    assertEquals("Page C", page2.get(0).get("name"));
    assertEquals("Retail", page2.get(0).get("industrycode"));
    assertNull(page2.get(0).get("rows@next"));
    String cond = "<b:FilterExpression><b:Conditions><b:ConditionExpression><b:AttributeName>name</b:AttributeName><b:Operator>%s</b:Operator><b:Values>"
        + "<anyType i:type='d:string' xmlns='http://schemas.microsoft.com/2003/10/Serialization/Arrays' xmlns:d='http://www.w3.org/2001/XMLSchema'>%s</anyType>"
        + "</b:Values></b:ConditionExpression></b:Conditions></b:FilterExpression>";
    List<Map<String, String>> qe = run("Search", "entityset", "account", "select", "name", "orderby", "name desc", "query",
        "<b:Criteria xmlns:b='http://schemas.microsoft.com/xrm/2011/Contracts'><b:FilterOperator>Or</b:FilterOperator><b:Filters>"
        + String.format(cond, "Equal", "Page A") + String.format(cond, "Like", "%%C") + "</b:Filters></b:Criteria>");
    assertEquals(List.of("Page C", "Page A"), qe.stream().map(r -> r.get("name")).collect(java.util.stream.Collectors.toList()));
    assertNull(qe.get(0).get("industrycode"));
    String join = "<fetch><entity name='account'><attribute name='name'/><filter><condition attribute='name' operator='eq' value='Page B'/></filter>"
        + "<link-entity name='systemuser' from='systemuserid' to='ownerid' alias='o'><attribute name='fullname'/></link-entity></entity></fetch>";
    assertEquals("Admin User", run("Search", "entityset", "account", "fetchxml", join).get(0).get("systemuser_fullname"));
    String count = "<fetch aggregate='true'><entity name='account'><attribute name='accountid' alias='n' aggregate='count'/>"
        + "<attribute name='industrycode' alias='ind' groupby='true'/><filter><condition attribute='name' operator='begins-with' value='Page'/></filter></entity></fetch>";
    Map<String, String> group = run("Search", "entityset", "account", "fetchxml", count).get(0);
    assertEquals("3", group.get("n"));
    assertEquals("3", group.get("ind"));
    List<Map<String, String>> fetched = run("ExecuteFetch", "fetchxml", fetch, "pagesize", "5", "cache:name", "String", "cache:ownerid", "owner");
    assertEquals(3, fetched.size());
    assertEquals("Page B", fetched.get(1).get("name"));
    assertEquals("systemuser", fetched.get(1).get("ownerid_type"));
  }

  @Test
  void listEntitiesDescribeEntityAndDescribeOrganization() throws Exception {
    List<Map<String, String>> tables = run("ListEntities");
    assertTrue(tables.stream().anyMatch(t -> "account".equalsIgnoreCase(t.get("entityset"))), tables.toString());
    List<Map<String, String>> cols = run("DescribeEntity", "entityset", "account", "pricingdecimalprecision", "2");
    Map<String, Map<String, String>> byName = new HashMap<>();
    cols.forEach(c -> byName.put(c.get("logicalname"), c));
    assertEquals("true", byName.get("accountid").get("key"));
    assertEquals("Lookup", byName.get("primarycontactid_id").get("type"));
    assertEquals("contact\n", byName.get("primarycontactid_logicalname").get("values"));
    assertEquals("4", byName.get("revenue").get("scale"));
    assertEquals("true", byName.get("createdon").get("readonly"));
    assertTrue(byName.get("statuscode").get("values").contains("Inactive\t2\t1"));
    assertEquals("2", run("DescribeOrganization").get(0).get("pricingdecimalprecision"));
  }

  @Test
  void setStateAssignMemberListsMultipleAddAndExecuteRequest() throws Exception {
    String id = addAccount("Stateful");
    assertEquals("true", run("SetState", "entityset", "account", "id", id, "statecode", "1", "statuscode", "2").get(0).get("success"));
    assertEquals("2", crm.store.get("account").get(id).get("statuscode"));
    assertEquals("true", run("Assign", "entityset", "account", "id", id, "assigneeid", CrmServiceStandIn.TEAM_ID, "assigneetype", "Team").get(0).get("success"));
    assertEquals("team", ((String[]) crm.store.get("account").get(id).get("ownerid"))[1]);
    crm.put("list", "55555555-0000-0000-0000-000000000001", "listname", "Prospects");
    String[] member = { "propertyname#1", "listid_id", "propertyvalue#1", "55555555-0000-0000-0000-000000000001", "propertyname#2", "entityid_id", "propertyvalue#2", id };
    assertEquals("true", run("AddMemberList", member).get(0).get("success"));
    assertEquals(1, crm.store.get("listmember").size());
    assertEquals("true", run("RemoveMemberList", member).get(0).get("success"));
    assertEquals(0, crm.store.get("listmember").size());
    List<Map<String, String>> added = run("MultipleAdd", "multiplerequestname#1", "r1", "multiplerequestname#2", "r2", "entityset:r1", "account",
        "entityset:r2", "contact", "propertyname:r1#1", "name", "propertytype:r1#1", "String", "propertyvalue:r1#1", "Multi",
        "propertyname:r2#1", "lastname", "propertytype:r2#1", "String", "propertyvalue:r2#1", "Jones");
    assertEquals(2, added.size());
    assertTrue(crm.store.get("contact").containsKey(added.get(1).get("id")));
    List<Map<String, String>> who = run("ExecuteRequest", "crmsdk", "CRM 2011", "requestname", "WhoAmIRequest", "entitypath", "/Envelope/Body/ExecuteResponse/ExecuteResult");
    assertEquals("WhoAmI", who.get(0).get("responsename"));
    assertEquals(CrmServiceStandIn.USER_ID, who.get(0).get("results_keyvaluepairofstringanytype_value"));
    assertEquals("WhoAmI", run("ExecuteRequest", "crmsdk", "CRM 2011", "entitypath", "/Envelope/Body/ExecuteResponse/ExecuteResult", "soapbody",
        "<Execute xmlns='http://schemas.microsoft.com/xrm/2011/Contracts/Services' xmlns:i='http://www.w3.org/2001/XMLSchema-instance'><request i:type='c:WhoAmIRequest'"
        + " xmlns:c='http://schemas.microsoft.com/crm/2011/Contracts'><Parameters xmlns='http://schemas.microsoft.com/xrm/2011/Contracts'/></request></Execute>")
        .get(0).get("responsename"));
    assertEquals("true", run("MultipleUpdate", "multiplerequestname#1", "u1", "entityset:u1", "account", "entityid:u1", id,
        "propertyname:u1#1", "name", "propertytype:u1#1", "String", "propertyvalue:u1#1", "Renamed").get(0).get("success"));
    assertEquals("Renamed", crm.store.get("account").get(id).get("name"));
    String related = "<c:value i:type=\"b:EntityReferenceCollection\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:b=\"http://schemas.microsoft.com/xrm/2011/Contracts\""
        + " xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\"><b:EntityReference><b:Id>" + added.get(1).get("id")
        + "</b:Id><b:LogicalName>contact</b:LogicalName><b:Name i:nil=\"true\"/></b:EntityReference></c:value>";
    assertEquals("Associate", run("ExecuteRequest", "crmsdk", "CRM 2011", "requestname", "AssociateRequest", "entitypath", "/Envelope/Body/ExecuteResponse/ExecuteResult",
        "paramname#1", "Target", "paramtype#1", "Lookup", "paramvalue#1", id, "paramlogicalname#1", "account", "paramname#2", "Relationship", "paramtype#2", "Relationship",
        "paramvalue#2", "account_contacts", "paramname#3", "RelatedEntities", "paramtype#3", "Rawxml", "paramvalue#3", related).get(0).get("responsename"));
    assertEquals(List.of("account_contacts|" + id + "|" + added.get(1).get("id")), crm.associations);
    crm.put("campaign", "66666666-0000-0000-0000-000000000001", "name", "Spring");
    String[] item = { "propertyname#1", "campaignid_id", "propertyvalue#1", "66666666-0000-0000-0000-000000000001", "propertyname#2", "entityid", "propertyvalue#2", id,
        "propertyname#3", "entitytype", "propertyvalue#3", "account" };
    assertEquals("true", run("AddCampaignItem", item).get(0).get("success"));
    assertEquals("account", crm.store.get("campaignitem").values().iterator().next().get("entitytype"));
    assertEquals("true", run("RemoveCampaignItem", item).get(0).get("success"));
    assertTrue(crm.store.get("campaignitem").isEmpty());
  }

  @Test
  void faultsAndRefusedSignInRaise() throws Exception {
    RSBException fault = assertThrows(RSBException.class, () -> addAccount("Bad", "propertyname#2", "nosuchcolumn", "propertytype#2", "String", "propertyvalue#2", "x"));
    assertTrue(fault.getMessage().contains("doesn't contain attribute with Name = 'nosuchcolumn'"), fault.getMessage());
    assertEquals(crm.meta.size(), run("ListEntities", "authscheme", "NTLM").size());
    assertThrows(RSBException.class, () -> run("ListEntities", "password", "nope"));
  }

  @Test
  void claimsSignInFindsTheStsLogsInAndCallsWithTheToken() throws Exception {
    StsStandIn sts = new StsStandIn("crm\\alice", "s3cret", crm.issuedTokens);
    crm.stsUrl = sts.url();
    try {
      assertEquals(sts.url(), run("GetSTSUrl", "crmversion", "CRM 2011 IFD").get(0).get("stsurl"));
      Map<String, String> login = run("Login", "crmversion", "CRM 2011 IFD", "stsurl", sts.url()).get(0);
      assertTrue(login.get("securitydata").contains("EncryptedData"), login.toString());
      assertTrue(login.get("assertionid").startsWith("_") && !login.get("prooftoken").isEmpty(), login.toString());
      String[] signedIn = { "crmversion", "CRM 2011 IFD", "securitydata", login.get("securitydata"), "assertionid", login.get("assertionid"), "prooftoken", login.get("prooftoken") };
      assertEquals(crm.meta.size(), run("ListEntities", signedIn).size());
      signedIn[7] = java.util.Base64.getEncoder().encodeToString(new byte[32]);
      assertThrows(RSBException.class, () -> run("ListEntities", signedIn));
      Map<String, String> online = run("Login", "crmversion", "CRM Online", "stsurl", sts.url()).get(0);
      assertEquals("", online.get("prooftoken"));
      assertEquals(crm.meta.size(), run("ListEntities", "crmversion", "CRM Online", "securitydata", online.get("securitydata")).size());
      RSBException refused = assertThrows(RSBException.class, () -> run("Login", "crmversion", "CRM 2011 IFD", "stsurl", sts.url(), "password", "wrong"));
      assertTrue(refused.getMessage().contains("ID3242"), refused.getMessage());
    } finally {
      sts.stop();
    }
  }

  @Test
  void windowsLiveDeviceIsGeneratedKeptRegisteredAndSignsIn(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) throws Exception {
    StsStandIn sts = new StsStandIn("crm\\alice", "s3cret", crm.issuedTokens);
    java.nio.file.Path file = dir.resolve("device.bin");
    try {
      String[] in = { "crmversion", "CRM Online WLID", "stsurl", sts.url(), "devicecredentiallocation", file.toString(), "devicecredentialpassword", "pw" };
      Map<String, String> first = run("GenerateDeviceCredential", in).get(0);
      assertEquals("true", first.get("success"));
      assertTrue(first.get("devicename").startsWith("11"));
      assertFalse(new String(java.nio.file.Files.readAllBytes(file), java.nio.charset.StandardCharsets.ISO_8859_1).contains(first.get("devicepassword")));
      Map<String, String> again = run("GenerateDeviceCredential", in).get(0);
      assertEquals(first.get("devicename"), again.get("devicename"));
      assertEquals("false", again.get("success"));
      assertTrue(run("Login", in).get(0).get("securitydata").contains("EncryptedData"));
    } finally {
      sts.stop();
      java.nio.file.Files.deleteIfExists(file);
    }
  }

  @Test
  void crm4FormsAgainstTheAsmxEndpoints() throws Exception {
    String id = run("Add", "crmversion", "CRM 4.0", "entityset", "account", "propertyname#1", "name", "propertytype#1", "String", "propertyvalue#1", "Four",
        "propertyname#2", "numberofemployees", "propertytype#2", "Integer", "propertyvalue#2", "4").get(0).get("id");
    assertEquals("Four", crm.store.get("account").get(id).get("name"));
    assertEquals(crm.meta.size(), run("ListEntities", "crmversion", "CRM 4.0").size());
    assertTrue(run("DescribeEntity", "crmversion", "CRM 4.0", "entityset", "account", "pricingdecimalprecision", "2").stream()
        .anyMatch(c -> "primarycontactid_id".equals(c.get("logicalname")) && "Lookup".equals(c.get("type"))));
    List<Map<String, String>> rows = run("ExecuteFetch", "crmversion", "CRM 4.0", "fetchxml",
        "<fetch><entity name='account'><attribute name='name'/><attribute name='ownerid'/><filter><condition attribute='name' operator='eq' value='Four'/></filter></entity></fetch>", "cache:ownerid", "Owner");
    assertEquals("Four", rows.get(0).get("name"));
    assertEquals("{" + CrmServiceStandIn.USER_ID + "}", rows.get(0).get("ownerid_id"));
    List<Map<String, String>> found = run("Search", "crmversion", "CRM 4.0", "entityset", "account", "cache:name", "String", "cache:ownerid", "Owner", "select", "name,ownerid", "query",
        "<quer:Criteria xmlns:quer='http://schemas.microsoft.com/crm/2006/Query'><quer:Conditions><quer:Condition><quer:AttributeName>name</quer:AttributeName>"
        + "<quer:Operator>Equal</quer:Operator><quer:Values><quer:Value>Four</quer:Value></quer:Values></quer:Condition></quer:Conditions></quer:Criteria>");
    assertEquals(1, found.size());
    assertEquals("Four", found.get(0).get("name"));
    assertEquals("systemuser", found.get(0).get("ownerid_logicalname"));
    assertEquals("true", run("SetState", "crmversion", "CRM 4.0", "entityset", "account", "id", id, "statecode", "Inactive", "statuscode", "2").get(0).get("success"));
    assertEquals("1", crm.store.get("account").get(id).get("statecode"));
    assertEquals("2", run("DescribeOrganization", "crmversion", "CRM 4.0").get(0).get("pricingdecimalprecision"));
    String ticket = run("Login", "crmversion", "CRM 4.0 IFD").get(0).get("crmticket");
    assertEquals(crm.meta.size(), run("ListEntities", "crmversion", "CRM 4.0 IFD", "crmticket", ticket, "user", null, "password", null).size());
    assertEquals("true", run("DeleteRow", "crmversion", "CRM 4.0", "entityset", "account", "id", id).get(0).get("success"));
  }
}
