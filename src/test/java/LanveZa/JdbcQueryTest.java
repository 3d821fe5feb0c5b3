package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import belvomex.mscrmv2ops.CrmServiceStandIn;
import java.sql.*;
import org.junit.jupiter.api.*;

class JdbcQueryTest {
  static CrmServiceStandIn crm;

  @BeforeAll
  static void start() throws Exception { crm = new CrmServiceStandIn("crm\\alice", "s3cret"); }

  @AfterAll
  static void stop() { crm.stop(); }

  // past the licence check: the connection the driver opens after it
  static Connection open() throws Exception {
    ConnectionContext ctx = new ConnectionContext(null, null, null);
    String[] props = { "URL", crm.url(), "User", "crm\\alice", "Password", "s3cret", "AuthScheme", "BASIC", "CRMVersion", "CRM 2011", "NormalizeQuery", "true" };
    for (int i = 0; i < props.length; i += 2) ctx.setProperty(props[i], props[i + 1]);
    ctx.open();
    return new DynamicsCRMConnection(ctx);
  }

  @Test
  void insertThenSelectAndMetadata() throws Exception {
    try (Connection c = open()) {
      PreparedStatement ins = c.prepareStatement("INSERT INTO account (name, numberofemployees) VALUES (?, ?)");
      ins.setString(1, "Contoso");
      ins.setInt(2, 42);
      assertEquals(1, ins.executeUpdate());
      ResultSet rs = c.createStatement().executeQuery("SELECT name, numberofemployees FROM account WHERE name = 'Contoso'");
      assertTrue(rs.next());
      assertEquals("Contoso", rs.getString("name"));
      assertEquals(42, rs.getInt(2));
      assertFalse(rs.next());
      ResultSet tables = c.getMetaData().getTables(null, null, "account", null);
      assertTrue(tables.next());
      assertEquals("account", tables.getString("TABLE_NAME"));
      ResultSet cols = c.getMetaData().getColumns(null, null, "account", null);
      boolean found = false;
      while (cols.next()) found |= "numberofemployees".equalsIgnoreCase(cols.getString("COLUMN_NAME"));
      assertTrue(found);
    }
  }

  @Test
  void badSqlAndUnknownTableFail() throws Exception {
    try (Connection c = open()) {
      Statement st = c.createStatement();
      assertThrows(SQLException.class, () -> st.executeQuery("SELEC name FROM account"));
      assertThrows(SQLException.class, () -> st.executeQuery("SELECT name FROM nosuchtable"));
      assertThrows(SQLException.class, () -> st.executeUpdate("SELECT name FROM account"));
    }
  }
}
