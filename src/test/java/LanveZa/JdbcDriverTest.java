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
}
