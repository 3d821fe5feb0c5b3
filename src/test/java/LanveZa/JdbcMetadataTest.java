package LanveZa;

import static LanveZa.JdbcDriverTest.column;
import static LanveZa.JdbcDriverTest.open;
import static org.junit.jupiter.api.Assertions.*;

import belvomex.jdbc.dynamicscrm.DynamicsCRMDriver;
import belvomex.mscrmv2ops.CrmServiceStandIn;
import java.sql.*;
import java.util.*;
import org.junit.jupiter.api.*;

class JdbcMetadataTest {
  static CrmServiceStandIn crm;

  @BeforeAll
  static void start() throws Exception { crm = new CrmServiceStandIn("crm\\alice", "s3cret"); }

  @AfterAll
  static void stop() { crm.stop(); }

  @Test
  void metadataListsTablesViewsColumnsKeysProceduresAndConnectionProperties() throws Exception {
    try (Connection c = open(crm)) {
      DatabaseMetaData md = c.getMetaData();
      assertTrue(column(md.getTables(null, null, null, null), "TABLE_NAME").containsAll(List.of("Account", "Contact", "Systemuser", "Team")));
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
}
