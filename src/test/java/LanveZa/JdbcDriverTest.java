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
      assertEquals(List.of("10"), column(st.executeQuery("SELECT name, numberofemployees FROM account WHERE name = 'Initech'"), "numberofemployees"));
    }
  }

  @Test
  void selectFiltersOrdersLimitsPagesCountsGroupsAndJoins() throws Exception {
    try (Connection c = open(crm, "PageSize", "1")) {
      Statement st = c.createStatement();
      st.executeUpdate("INSERT INTO contact (firstname, lastname) VALUES ('Bo', 'Chu')");
      String contact = column(st.executeQuery("SELECT Id FROM contact WHERE lastname = 'Chu'"), "Id").get(0);
      st.executeUpdate("INSERT INTO account (name, numberofemployees, industrycode, primarycontactid_Id, primarycontactid_LogicalName) VALUES ('Hooli', 300, 'Retail', '" + contact + "', 'contact')");
      st.executeUpdate("INSERT INTO account (name, numberofemployees, industrycode) VALUES ('Umbrella', 100, 'Consulting')");
      st.executeUpdate("INSERT INTO account (name, numberofemployees, industrycode) VALUES ('Vandelay', 200, 'Retail')");
      assertEquals(List.of("Vandelay", "Hooli"), column(st.executeQuery("SELECT name FROM account WHERE numberofemployees > 150 ORDER BY name DESC"), "name"));
      assertEquals(List.of("Umbrella", "Vandelay"), column(st.executeQuery("SELECT name FROM account WHERE numberofemployees >= 100 ORDER BY numberofemployees LIMIT 2"), "name"));
      assertEquals(List.of("3"), column(st.executeQuery("SELECT COUNT(*) FROM account WHERE numberofemployees >= 100"), "COUNT"));
      ResultSet rs = st.executeQuery("SELECT industrycode, COUNT(name) AS n, SUM(numberofemployees) AS total FROM account WHERE numberofemployees >= 100 GROUP BY industrycode");
      Map<String, String> groups = new TreeMap<>();
      while (rs.next()) groups.put(rs.getString("industrycode"), rs.getInt("n") + "/" + rs.getInt("total"));
      assertEquals(Map.of("Consulting", "1/100", "Retail", "2/500"), groups);
      rs = st.executeQuery("SELECT a.name, c.lastname FROM account a INNER JOIN contact c ON a.primarycontactid_Id = c.Id WHERE a.numberofemployees >= 100");
      assertTrue(rs.next());
      assertEquals("Hooli/Chu", rs.getString(1) + "/" + rs.getString(2));
      assertFalse(rs.next());
    }
  }

  @Test
  void updateAndDeleteByKeyChangeTheStandInsRows() throws Exception {
    try (Connection c = open(crm)) {
      Statement st = c.createStatement();
      st.executeUpdate("INSERT INTO account (name, numberofemployees) VALUES ('Globex', 5)");
      String id = column(st.executeQuery("SELECT Id FROM account WHERE name = 'Globex'"), "Id").get(0);
      SQLException noKey = assertThrows(SQLException.class, () -> st.executeUpdate("UPDATE account SET numberofemployees = 50 WHERE name = 'Globex'"));
      assertTrue(noKey.getMessage().contains("key columns"), noKey.getMessage());
      PreparedStatement ps = c.prepareStatement("UPDATE account SET numberofemployees = ? WHERE Id = ?");
      ps.setInt(1, 50);
      ps.setString(2, id);
      assertEquals(1, ps.executeUpdate());
      assertEquals("50", crm.store.get("account").get(id).get("numberofemployees"));
      assertEquals(1, st.executeUpdate("DELETE FROM account WHERE Id = '" + id + "'"));
      assertFalse(crm.store.get("account").containsKey(id));
    }
  }

  @Test
  void gettersReadDatesBytesAndNullsAndCalendarSettersKeepTheValue() throws Exception {
    TimeZone zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    try (Connection c = open(crm)) {
      Statement st = c.createStatement();
      st.executeUpdate("INSERT INTO contact (firstname, lastname, birthdate) VALUES ('Cy', 'Ito', '1990-05-17T15:30:00Z')");
      st.executeUpdate("INSERT INTO contact (firstname, lastname) VALUES ('Di', 'Ito')");
      ResultSet rs = st.executeQuery("SELECT firstname, birthdate FROM contact WHERE lastname = 'Ito' ORDER BY firstname");
      Calendar cal = Calendar.getInstance();
      assertTrue(rs.next());
      assertArrayEquals("Cy".getBytes(), rs.getBytes(1));
      assertEquals("1990-05-17 11:30:00.0", rs.getTimestamp(2).toString());
      assertEquals(rs.getTimestamp(2), rs.getTimestamp(2, cal));
      assertEquals(rs.getDate(2), rs.getDate(2, cal));
      assertEquals("11:30:00", rs.getTime(2, cal).toString());
      assertTrue(rs.next());
      assertNull(rs.getTimestamp(2));
      assertTrue(rs.wasNull());
      java.sql.Date day = java.sql.Date.valueOf("2020-01-02");
      c.prepareCall("EXEC SetState Table = 'account'").setDate("Day", day, cal);
      assertEquals(java.sql.Date.valueOf("2020-01-02"), day);
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  void badSqlUnknownTablesAndColumnsGiveTheirErrors() throws Exception {
    try (Connection c = open(crm)) {
      Statement st = c.createStatement();
      assertTrue(assertThrows(SQLException.class, () -> st.executeQuery("SELEC name FROM account")).getMessage().contains("Unsupported SQL statement"));
      assertThrows(SQLException.class, () -> st.executeUpdate("SELECT name FROM account"));
      assertTrue(assertThrows(SQLException.class, () -> st.executeQuery("SELECT name FROM nosuch")).getMessage().contains("nosuch"));
      assertTrue(assertThrows(SQLException.class, () -> st.executeQuery("SELECT nosuch FROM account")).getMessage().contains("nosuch"));
    }
  }
}
