package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import belvomex.jdbc.dynamicscrm.DynamicsCRMDriver;
import belvomex.mscrmv2ops.CrmServiceStandIn;
import java.sql.*;
import java.util.*;
import org.junit.jupiter.api.*;

class JdbcDriverTest {
  static CrmServiceStandIn crm;

  @BeforeAll
  static void start() throws Exception { crm = new CrmServiceStandIn("crm\\alice", "s3cret"); }

  @AfterAll
  static void stop() { crm.stop(); }

  @Test
  void driverAcceptsItsUrlAndTheLicenceCheckRefusesConnect() throws Exception {
    String url = "jdbc:dynamicscrm:URL=" + crm.url() + ";User=crm\\alice;Password=s3cret;AuthScheme=BASIC;CRM Version=CRM 2011";
    assertTrue(DriverManager.getDriver(url) instanceof DynamicsCRMDriver);
    assertFalse(new DynamicsCRMDriver().acceptsURL("jdbc:sqlite::memory:"));
    SQLException refused = assertThrows(SQLException.class, () -> DriverManager.getConnection(url));
    assertTrue(refused.getMessage().contains("Could not find a valid license"), refused.getMessage());
  }

  // past the driver's licence check: the connection the driver opens after it, with more properties (name, value...)
  static Connection open(CrmServiceStandIn crm, String... more) throws Exception {
    ConnectionContext ctx = new ConnectionContext(null, null, null);
    String[] props = { "URL", crm.url(), "User", "crm\\alice", "Password", "s3cret", "AuthScheme", "BASIC", "CRMVersion", "CRM 2011", "NormalizeQuery", "true" };
    for (int i = 0; i < props.length; i += 2) ctx.setProperty(props[i], props[i + 1]);
    for (int i = 0; i < more.length; i += 2) ctx.setProperty(more[i], more[i + 1]);
    ctx.open();
    return new DynamicsCRMConnection(ctx);
  }

  static List<String> column(ResultSet rs, String name) throws SQLException {
    List<String> values = new ArrayList<>();
    while (rs.next()) values.add(rs.getString(name));
    return values;
  }

  @Test
  void behindTheCheckInsertStoresRowsAndTheTablesColumnsAndRowsList() throws Exception {
    try (Connection c = open(crm)) {
      Statement st = c.createStatement();
      assertEquals(1, st.executeUpdate("INSERT INTO account (name, numberofemployees) VALUES ('Initech', 10)"));
      PreparedStatement ps = c.prepareStatement("INSERT INTO contact (firstname, lastname) VALUES (?, ?)");
      ps.setString(1, "Ann");
      ps.setString(2, "Lee");
      assertEquals(1, ps.executeUpdate());
      assertTrue(crm.store.get("account").values().stream().anyMatch(r -> "Initech".equals(r.get("name")) && "10".equals(r.get("numberofemployees"))));
      assertTrue(crm.store.get("contact").values().stream().anyMatch(r -> "Ann".equals(r.get("firstname")) && "Lee".equals(r.get("lastname"))));
      assertTrue(column(st.executeQuery("SELECT * FROM sys_tables"), "TABLE_NAME").containsAll(List.of("Account", "Contact", "Systemuser")));
      assertTrue(column(st.executeQuery("SELECT * FROM sys_tablecolumns WHERE TableName = 'Contact'"), "COLUMN_NAME").containsAll(List.of("firstname", "lastname")));
      assertEquals(crm.store.get("account").size(), column(st.executeQuery("SELECT name FROM account"), "name").size());
    }
  }
}
