package LanveZa;

import static LanveZa.JdbcDriverTest.column;
import static LanveZa.JdbcDriverTest.open;
import static org.junit.jupiter.api.Assertions.*;

import belvomex.jdbc.dynamicscrm.DynamicsCRMDriver;
import belvomex.mscrmv2ops.CrmServiceStandIn;
import belvomex.mscrmv2ops.StsStandIn;
import java.sql.*;
import java.util.*;
import org.junit.jupiter.api.*;

class JdbcMetadataTest {
  static CrmServiceStandIn crm;

  @BeforeAll
  static void start() throws Exception { crm = new CrmServiceStandIn("crm\\alice", "s3cret"); }

  @AfterAll
  static void stop() { crm.stop(); }

  // the values of the result's first row, whatever its column names
  static List<String> firstRow(ResultSet rs) throws SQLException {
    List<String> values = new ArrayList<>();
    assertTrue(rs.next());
    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) values.add(rs.getString(i));
    return values;
  }

  static String id(String table, String attr, String value) {
    return crm.store.get(table).entrySet().stream().filter(e -> value.equals(e.getValue().get(attr))).findFirst().get().getKey();
  }

  @Test
  void metadataListsTablesViewsColumnsKeysProceduresAndConnectionProperties() throws Exception {
    try (Connection c = open(crm)) {
      DatabaseMetaData md = c.getMetaData();
      assertTrue(column(md.getTables(null, null, null, null), "TABLE_NAME").containsAll(List.of("Account", "Contact", "Systemuser", "Team", "OptionSetInfo")));
      assertEquals(List.of("OptionSetInfo"), column(md.getTables(null, null, "%", new String[] { "VIEW" }), "TABLE_NAME"));
      assertTrue(column(md.getColumns(null, null, "Contact", null), "COLUMN_NAME").containsAll(List.of("Id", "firstname", "lastname")));
      assertEquals(List.of("Id"), column(md.getPrimaryKeys(null, null, "Account"), "ColumnName"));
      assertEquals(Set.of("Assign", "AssociateRequest", "DescribeOrganization", "DisassociateRequest", "ExecuteRequest", "GenerateDeviceCredential",
          "GetSTSUrl", "MultipleInsert", "MultipleUpdate", "SetState"), new HashSet<>(column(md.getProcedures(null, null, null), "PROCEDURE_NAME")));
      assertEquals(List.of("@Table", "@Id", "@StateCode", "@StatusCode"), column(md.getProcedureColumns(null, null, "SetState", null), "ParameterName"));
      assertTrue(column(c.createStatement().executeQuery("SELECT * FROM sys_connection_props"), "NAME").contains("CRM Version"));
    }
  }

  @Test
  void driverPropertyInfoDescribesEachConnectionPropertyWithTheValueGiven() throws Exception {
    Map<String, DriverPropertyInfo> info = new HashMap<>();
    for (DriverPropertyInfo p : new DynamicsCRMDriver().getPropertyInfo("jdbc:dynamicscrm:AuthScheme=BASIC", new Properties())) info.put(p.name, p);
    assertEquals("BASIC", info.get("Auth Scheme").value);
    assertArrayEquals(new String[] { "NTLM", "BASIC", "DIGEST", "NONE" }, info.get("Auth Scheme").choices);
    assertEquals("CRM 2011", info.get("CRM Version").value);
    assertTrue(info.get("Url").description.startsWith("The root URL of the organization"));
  }

  @Test
  void storedProceduresRunThroughExecAndCallAgainstTheService() throws Exception {
    try (Connection c = open(crm)) {
      Statement st = c.createStatement();
      st.executeUpdate("INSERT INTO account (name) VALUES ('Proc Co')");
      st.executeUpdate("INSERT INTO contact (lastname) VALUES ('Proc')");
      String account = id("account", "name", "Proc Co"), contact = id("contact", "lastname", "Proc");
      assertTrue(st.execute("EXEC SetState Table = 'account', @Id = '" + account + "', StateCode = 'Inactive', StatusCode = 'Inactive'"));
      assertEquals("1", crm.store.get("account").get(account).get("statecode"));
      CallableStatement assign = c.prepareCall("{call Assign(?, ?, ?, ?)}");
      String[] args = { "account", account, "Team", CrmServiceStandIn.TEAM_ID };
      for (int i = 0; i < args.length; i++) assign.setString(i + 1, args[i]);
      assign.execute();
      assertEquals(CrmServiceStandIn.TEAM_ID, ((String[]) crm.store.get("account").get(account).get("ownerid"))[0]);
      String related = "RelationshipName = 'contact_accounts', TargetId = '" + account + "', TargetLogicalName = 'account', [RelatedEntityId#1] = '" + contact
          + "', [RelatedEntityLogicalName#1] = 'contact'";
      st.execute("EXEC AssociateRequest " + related);
      st.execute("EXEC DisassociateRequest " + related);
      assertThrows(SQLException.class, () -> st.execute("EXEC DisassociateRequest " + related));
      st.execute("EXEC MultipleInsert [table:1] = 'contact', [ColumnName:1] = 'firstname,lastname', [ColumnValue:1] = 'Multi,Row'");
      assertEquals("Multi", crm.store.get("contact").get(id("contact", "lastname", "Row")).get("firstname"));
      CallableStatement describe = c.prepareCall("{call DescribeOrganization}");
      assertTrue(describe.execute());
      assertTrue(firstRow(describe.getResultSet()).contains("ORG"));
      assertTrue(st.execute("EXEC ExecuteRequest CrmSdk = 'CRM 2011', RequestName = 'WhoAmI', "
          + "EntityPath = '/Envelope/Body/ExecuteResponse/ExecuteResult/Results/KeyValuePairOfstringanyType'"));
      assertTrue(firstRow(st.getResultSet()).contains(CrmServiceStandIn.USER_ID));
    }
  }

  @Test
  void signInProceduresRunOnClaimsConnections() throws Exception {
    StsStandIn sts = new StsStandIn("crm\\alice", "s3cret", crm.issuedTokens);
    crm.stsUrl = sts.url();
    try (Connection ifd = open(crm, "CRMVersion", "CRM 2011 IFD"); Connection wlid = open(crm, "CRMVersion", "CRM Online WLID", "STSURL", sts.url())) {
      ResultSet url = ifd.prepareCall("EXEC GetSTSUrl").executeQuery(), device = wlid.prepareCall("{call GenerateDeviceCredential}").executeQuery();
      assertTrue(url.next() && device.next());
      assertEquals(sts.url() + " true", url.getString("STSUrl") + " " + device.getString("Success")); // the outputs the scripts declare
      assertEquals(1, sts.devices.size());
    } finally {
      sts.stop();
    }
  }

  @Test
  void badProcedureNameAndMissingParameterAreRefused() throws Exception {
    try (Connection c = open(crm)) {
      SQLException unknown = assertThrows(SQLException.class, () -> c.createStatement().execute("EXEC Nope"));
      assertEquals("Invalid object name 'Nope'.", unknown.getMessage());
      assertThrows(SQLException.class, () -> c.prepareCall("{call Nope(?)}").setString(1, "x"));
      CallableStatement cs = c.prepareCall("{call SetState(?, ?, ?, ?)}");
      cs.setString(1, "account");
      assertEquals("Unable to bind the parameter: @2.", assertThrows(SQLException.class, cs::execute).getMessage());
      assertEquals("The id is null or empty.", assertThrows(SQLException.class, () -> c.createStatement().execute("EXEC Assign Table = 'account'")).getMessage());
    }
  }
}
