package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import belvomex.mscrmv2ops.CrmServiceStandIn;
import java.nio.file.Path;
import java.sql.*;
import java.util.List;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

// The caching forms behind the licence check; "served from the cache" is shown by emptying or stopping the stand-in.
class JdbcCacheTest {
  CrmServiceStandIn crm;
  @TempDir Path dir;
  static final String COLUMNS = "SELECT * FROM sys_tablecolumns WHERE TableName = 'account'";

  @BeforeEach
  void start() throws Exception {
    crm = new CrmServiceStandIn("crm\\alice", "s3cret");
    try (Connection c = JdbcDriverTest.open(crm)) {
      c.createStatement().executeUpdate("INSERT INTO account (name, numberofemployees) VALUES ('Initech', 10)");
      c.createStatement().executeUpdate("INSERT INTO account (name, numberofemployees) VALUES ('Contoso', 20)");
    }
  }

  @AfterEach
  void stop() { crm.stop(); }

  static List<String> column(Connection c, String sql, String name) throws Exception {
    return JdbcDriverTest.column(c.createStatement().executeQuery(sql), name);
  }

  String derby() { return dir.resolve("cache").toString(); }

  @Test
  void cacheStoresATableAndAQueryResult() throws Exception {
    try (Connection c = JdbcDriverTest.open(crm, "CacheLocation", derby())) {
      Statement st = c.createStatement();
      assertEquals(2, st.executeUpdate("CACHE SELECT * FROM account"));
      assertEquals(1, st.executeUpdate("CACHE big DROP EXISTING SELECT name FROM account WHERE numberofemployees > 15"));
      assertEquals(0, st.executeUpdate("CACHE account GETDELETED FROM account")); // sys_data.rsd has no GETDELETED method: no rows
      crm.store.get("account").clear();
      assertEquals(List.of("Initech", "Contoso"), column(c, "SELECT name FROM account#Cache", "name"));
      assertEquals(List.of("Contoso"), column(c, "SELECT name FROM big#Cache", "name"));
    }
  }

  @Test
  void autoCacheKeepsTheRowsASelectReads() throws Exception {
    try (Connection c = JdbcDriverTest.open(crm, "AutoCache", "true", "CacheLocation", derby())) {
      assertEquals(2, column(c, "SELECT * FROM account", "name").size());
      crm.store.get("account").clear();
      assertEquals(List.of("Initech", "Contoso"), column(c, "SELECT name FROM account#Cache", "name"));
    }
  }

  @Test
  void offlineReadsTheCacheWithoutTheServer() throws Exception {
    try (Connection c = JdbcDriverTest.open(crm, "CacheLocation", derby())) {
      c.createStatement().executeUpdate("CACHE SELECT * FROM account");
    }
    crm.stop();
    try (Connection c = JdbcDriverTest.open(crm, "Offline", "true", "CacheLocation", derby())) {
      assertEquals(List.of("Contoso"), column(c, "SELECT name FROM account WHERE numberofemployees > 15", "name"));
    }
  }

  @Test
  void sqliteCacheProviderKeepsTheRowsForOffline() throws Exception {
    String url = "jdbc:sqlite:" + dir.resolve("cache.db");
    try (Connection c = JdbcDriverTest.open(crm, "CacheProvider", "org.sqlite.JDBC", "CacheConnection", url)) {
      c.createStatement().executeUpdate("CACHE SELECT * FROM account");
    }
    crm.stop();
    try (Connection c = JdbcDriverTest.open(crm, "CacheProvider", "org.sqlite.JDBC", "CacheConnection", url, "Offline", "true")) {
      assertEquals(List.of("Contoso", "Initech"), column(c, "SELECT name FROM account ORDER BY name", "name"));
      assertEquals(List.of("Contoso"), column(c, "SELECT name FROM account ORDER BY name LIMIT 1", "name"));
    }
  }

  @Test
  void tempTableTakesRowsApartFromTheServer() throws Exception {
    try (Connection c = JdbcDriverTest.open(crm)) {
      assertEquals(1, c.createStatement().executeUpdate("INSERT INTO account#TEMP (name, numberofemployees) VALUES ('Globex', 5)"));
      assertEquals(List.of("Globex"), column(c, "SELECT name FROM account#TEMP", "name"));
      assertEquals(2, crm.store.get("account").size());
    }
  }

  @Test
  void queryCacheServesARepeatedSelectUntilItExpires() throws Exception {
    try (Connection c = JdbcDriverTest.open(crm, "QueryCache", "2")) {
      assertEquals(2, column(c, "SELECT name FROM account", "name").size());
      crm.store.get("account").clear();
      assertEquals(List.of("Initech", "Contoso"), column(c, "SELECT name FROM account", "name"));
      Thread.sleep(2100);
      assertEquals(List.of(), column(c, "SELECT name FROM account", "name"));
    }
  }

  @Test
  void resetSchemaCacheDropsTheColumnsReadBefore() throws Exception {
    try (Connection c = JdbcDriverTest.open(crm)) {
      column(c, COLUMNS, "COLUMN_NAME");
      crm.stop();
      assertTrue(column(c, COLUMNS, "COLUMN_NAME").contains("name"));
      c.createStatement().execute("RESET SCHEMA CACHE");
      assertThrows(SQLException.class, () -> column(c, COLUMNS, "COLUMN_NAME"));
    }
  }

  @Test
  void cacheMetadataAnswersOfflineAfterAReset() throws Exception {
    try (Connection c = JdbcDriverTest.open(crm, "CacheLocation", derby(), "CacheMetadata", "true")) {
      column(c, COLUMNS, "COLUMN_NAME");
    }
    crm.stop();
    try (Connection c = JdbcDriverTest.open(crm, "CacheLocation", derby(), "CacheMetadata", "true", "Offline", "true")) {
      c.createStatement().execute("RESET SCHEMA CACHE");
      assertTrue(column(c, COLUMNS, "COLUMN_NAME").contains("name"));
    }
  }
}
