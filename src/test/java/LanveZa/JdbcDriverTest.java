package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import belvomex.jdbc.dynamicscrm.DynamicsCRMDriver;
import belvomex.mscrmv2ops.CrmServiceStandIn;
import java.sql.*;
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

  // past the driver's licence check: the connection the driver opens after it
  static Connection open() throws Exception {
    ConnectionContext ctx = new ConnectionContext(null, null, null);
    String[] props = { "URL", crm.url(), "User", "crm\\alice", "Password", "s3cret", "AuthScheme", "BASIC", "CRMVersion", "CRM 2011", "NormalizeQuery", "true" };
    for (int i = 0; i < props.length; i += 2) ctx.setProperty(props[i], props[i + 1]);
    ctx.open();
    return new DynamicsCRMConnection(ctx);
  }

  @Test
  void badSqlFailsAndTheOpsCheckTheLicenceToo() throws Exception {
    try (Connection c = open()) {
      Statement st = c.createStatement();
      assertTrue(assertThrows(SQLException.class, () -> st.executeQuery("SELEC name FROM account")).getMessage().contains("Unsupported SQL statement"));
      assertThrows(SQLException.class, () -> st.executeUpdate("SELECT name FROM account"));
      // reading the table list runs the GetTables op, which checks the licence itself
      SQLException refused = assertThrows(SQLException.class, () -> st.executeQuery("SELECT name FROM account"));
      assertTrue(refused.getMessage().contains("GetTables bean). Could not find a valid license"), refused.getMessage());
    }
  }
}
