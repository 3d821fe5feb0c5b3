package LanveZa;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

// Statements of the persistent metadata cache, run on one DbConnector.
public class CacheDbUtils {
  public static DbConnector connect(String provider, String connectionString) throws SQLException {
    DbConnector con = new DbConnector(provider, connectionString);
    con.open();
    return con;
  }

  public static boolean tableExists(DbConnector con, String tableName) throws SQLException {
    for (String name : con.getTableNames()) {
      if (name.equalsIgnoreCase(tableName)) {
        return true;
      }
    }
    return false;
  }

  public static void execute(DbConnector con, String sql) throws SQLException {
    con.prepare(sql);
    con.execute();
  }

  public static void executeWithParams(DbConnector con, String sql, Vector values) throws SQLException {
    con.prepare(sql);
    for (Object value : values) {
      con.addParameter(DbConnector.TYPE_VARCHAR, value);
    }
    con.execute();
  }

  public static void dropTable(DbConnector con, String tableName) throws SQLException {
    if (tableExists(con, tableName)) {
      execute(con, "DROP TABLE " + con.escapeString(tableName));
    }
  }

  public static ResultSet select(DbConnector con, String tableName, String where) throws SQLException {
    String sql = "SELECT * FROM " + con.escapeString(tableName);
    if (where != null && where.length() > 0) {
      sql = sql + " WHERE " + where;
    }
    con.prepare(sql);
    con.executeQuery();
    return con.getResultSet();
  }
}
