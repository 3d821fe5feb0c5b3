package belvomex.dynamicscrmadoops;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import LanveZa.PropertyBag;
import LanveZa.RequestContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.mscrmv2ops.CrmServiceStandIn;

// The ADO ops run by name through the script engine (embedded scripts and ops), as ConnectionContext calls them,
// against the CRM stand-in (CRM 2011, Basic auth).
class AdoOpsTest {
  static CrmServiceStandIn crm;

  @BeforeAll
  static void start() throws Exception { crm = new CrmServiceStandIn("crm\\alice", "s3cret"); }

  @AfterAll
  static void stop() { crm.stop(); }

  static List<PropertyBag> run(String op, String... inputs) throws Exception {
    List<PropertyBag> out = new ArrayList<>();
    RequestContext req = new RequestContext();
    req.setPusher((r, item) -> out.add(PropertyBag.copyItem(item, true)));
    PropertyBag conn = req.getItem("_connection");
    String[] c = { "url", crm.url(), "user", "crm\\alice", "password", "s3cret", "authscheme", "BASIC", "crmversion", "CRM 2011" };
    for (int i = 0; i < c.length; i += 2) conn.setAttribute(c[i], c[i + 1]);
    PropertyBag in = new PropertyBag();
    for (int i = 0; i < inputs.length; i += 2) (inputs[i].startsWith("_connection.") ? conn : in).setAttribute(inputs[i].replace("_connection.", ""), inputs[i + 1]);
    req.execute(op, in, req.getPusher(), null, null);
    return out;
  }

  static String get(List<PropertyBag> items, int i, String name) throws Exception { return items.get(i).getFirstValue(name, false); }

  static List<PropertyBag> fetch(String entity, String id, String attrs) throws Exception {
    return run("dynamicscrmadoExecuteOperation", "operation", "mscrmv2Search", "table", entity, "fetchxml", "<fetch><entity name='" + entity + "'>" + attrs
        + "<filter><condition attribute='" + entity + "id' operator='eq' value='" + id + "'/></filter></entity></fetch>");
  }

  @Test
  void opsCalledByNameHandCallbacksKeptItemsUnderTheirNamespaceAndPassItemsOnWithoutOne() throws Exception {
    List<PropertyBag> kept = new ArrayList<>(), passed = new ArrayList<>();
    RequestContext req = new RequestContext();
    req.setPusher((r, item) -> passed.add(PropertyBag.copyItem(item, true)));
    LanveZa.ConnectorContext ctx = new LanveZa.ConnectorContext(req);
    belvomex.dynamicscrm.RSBItem in = ctx.createItem();
    String[] c = { "url", crm.url(), "user", "crm\\alice", "password", "s3cret", "authscheme", "BASIC" };
    for (int i = 0; i < c.length; i += 2) in.setAttr(c[i], c[i + 1]);
    ctx.call("mscrmv2ListEntities", in, item -> kept.add(((LanveZa.ItemWrapper) item).getItem()));
    assertEquals("Account", kept.get(0).getValue("crm:entityset"));
    assertEquals("Account", kept.get(0).getValue("entityset"));
    ctx.call("mscrmv2ListEntities", in);
    assertEquals(kept.size(), passed.size());
    assertEquals("Contact", passed.get(1).getValue("entityset"));
  }

  @Test
  void sysTablesScriptListsTablesThroughReturnTables() throws Exception {
    List<PropertyBag> tables = run("sys_tables.rsd");
    assertTrue(tables.size() > 5);
    assertEquals("Account", get(tables, 0, "tablename"));
    assertEquals("Account", get(tables, 0, "internaltablename"));
  }

  @Test
  void insertThenSetStateAssignAndAssociateThroughTheirScripts() throws Exception {
    List<PropertyBag> added = run("dynamicscrmadoExecuteOperation", "operation", "mscrmv2Add", "table", "Account",
        "propertyname#1", "name", "propertytype#1", "String", "propertyvalue#1", "Stateful");
    String id = get(added, 0, "id");
    assertEquals("true", get(run("setstate.rsb", "Table", "account", "Id", id, "StateCode", "1", "StatusCode", "2"), 0, "success"));
    assertEquals("true", get(run("assign.rsb", "Table", "account", "Id", id, "AssigneeType", "Team", "AssigneeID", CrmServiceStandIn.TEAM_ID), 0, "success"));
    List<PropertyBag> row = fetch("account", id, "<attribute name='statuscode'/><attribute name='ownerid'/>");
    assertEquals("2", get(row, 0, "statuscode"));
    assertEquals(CrmServiceStandIn.TEAM_ID, get(row, 0, "ownerid_id"));
    String contact = get(run("dynamicscrmadoExecuteOperation", "operation", "mscrmv2Add", "table", "contact",
        "propertyname#1", "lastname", "propertytype#1", "String", "propertyvalue#1", "Jones"), 0, "id");
    String[] link = { "RelationshipName", "contact_customer_accounts", "TargetId", "{" + id + "}", "TargetLogicalName", "account",
        "RelatedEntityId#1", contact, "RelatedEntityLogicalName#1", "Contact" };
    assertEquals("Associate", get(run("associaterequest.rsb", link), 0, "responsename"));
    assertEquals("Disassociate", get(run("disassociaterequest.rsb", link), 0, "responsename"));
  }

  @Test
  void storedProcedureScriptsRelayTheResponseAndFindTheStsUrl() throws Exception {
    List<PropertyBag> who = run("executerequest.rsb", "CrmSdk", "CRM 2011", "RequestName", "WhoAmIRequest", "EntityPath", "/Envelope/Body/ExecuteResponse/ExecuteResult");
    assertEquals("WhoAmI", get(who, 0, "responsename"));
    assertEquals("2", get(run("describeorganization.rsb"), 0, "pricingdecimalprecision"));
    crm.stsUrl = "https://sts.example.test/adfs/services/trust/13/usernamemixed";
    assertEquals(crm.stsUrl, get(run("getstsurl.rsb", "_connection.crmversion", "CRM 2011 IFD"), 0, "stsurl"));
  }

  @Test
  void listMemberRowsBecomeMemberListRequests() throws Exception {
    String list = get(run("dynamicscrmadoExecuteOperation", "operation", "mscrmv2Add", "table", "list",
        "propertyname#1", "listname", "propertytype#1", "String", "propertyvalue#1", "Prospects"), 0, "id");
    String account = get(run("dynamicscrmadoExecuteOperation", "operation", "mscrmv2Add", "table", "account",
        "propertyname#1", "name", "propertytype#1", "String", "propertyvalue#1", "Member"), 0, "id");
    run("dynamicscrmadoExecuteOperation", "operation", "mscrmv2Add", "table", "ListMember",
        "propertyname#1", "listid_id", "propertyvalue#1", list, "propertyname#2", "entityid_id", "propertyvalue#2", account);
    String members = "<fetch><entity name='listmember'><attribute name='entityid'/><filter><condition attribute='listid' operator='eq' value='" + list + "'/></filter></entity></fetch>";
    List<PropertyBag> rows = run("dynamicscrmadoExecuteOperation", "operation", "mscrmv2Search", "table", "listmember", "fetchxml", members);
    assertEquals(account, get(rows, 0, "entityid_id"));
    run("dynamicscrmadoExecuteOperation", "operation", "mscrmv2DeleteRow", "table", "listmember", "primarykey", "listid_id,entityid_id", "id", list + "|" + account);
    assertEquals(0, run("dynamicscrmadoExecuteOperation", "operation", "mscrmv2Search", "table", "listmember", "fetchxml", members).size());
  }

  @Test
  void errorsOfTheOps() throws Exception {
    RSBException unknown = assertThrows(RSBException.class, () -> run("dynamicscrmadoExecuteOperation", "operation", "mscrmv2Add", "table", "nosuchtable",
        "propertyname#1", "name", "propertytype#1", "String", "propertyvalue#1", "x"));
    assertTrue(unknown.getMessage().contains("nosuchtable"), unknown.getMessage());
    RSBException state = assertThrows(RSBException.class, () -> run("setstate.rsb", "Table", "account", "Id", CrmServiceStandIn.USER_ID, "StateCode", "1"));
    assertEquals("Both the StateCode and StatusCode are required to update the object's state.", state.getMessage());
    assertThrows(RSBException.class, () -> run("dynamicscrmadoExecuteOperation", "operation", "mscrmv2DeleteRow", "table", ""));
  }

  @Test
  void getDataAndExecuteStatementCheckTheLicenceForTheConnectionTheyOpen() throws Exception {
    String conn = "url=" + crm.url() + ";user=crm\\alice;password=s3cret;authscheme=BASIC;crmversion=CRM 2011";
    RSBException statement = assertThrows(RSBException.class,
        () -> run("dynamicscrmadoExecuteStatement", "connectionobject", conn, "query", "INSERT INTO account (name) VALUES ('Hooli')"));
    assertTrue(statement.getMessage().contains("Could not find a valid license"), statement.getMessage());
    assertFalse(crm.store.get("account").values().stream().anyMatch(r -> "Hooli".equals(r.get("name"))));
    RSBException data = assertThrows(RSBException.class, () -> run("dynamicscrmadoGetData", "connectionobject", conn, "query:table", "account"));
    assertTrue(data.getMessage().contains("Could not find a valid license"), data.getMessage());
  }
}
