package LanveZa;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 * Holds one connection, one prepared statement and at most one open result set; preparing or
 * running again closes the previous ones.
 */
public class SqliteDatabase {
  /**
   * Private data
   */
  private Connection         connection;
  private ResultSet          resultSet;
  private int                updateCount;
  private PreparedStatement  statement;
  /**
   * Bound in order to the statement's placeholders at the next execute, then cleared.
   */
  private Vector             params = new Vector();
  private String             path;

  /**
   * Constructor
   */
  public SqliteDatabase(String dbPath)
    throws ClassNotFoundException, SQLException {
    // Store the db path and load the driver
    path = dbPath;
    // Loads the SQLite JDBC driver; this throws ClassNotFoundException if the driver is not on the
    // classpath.
    Class.forName("org.sqlite.JDBC");
  }

  /**
   * Is the database closed?
   */
  public boolean isClosed() throws SQLException {
    if (connection == null) {
      return true;
    }
    return connection.isClosed();
  }

  /**
   * Open the database
   */
  public void open() throws SQLException {
    // Ensure we have a database connection
    if (!isClosed()) {
      // Already open, so the existing connection is kept.
      return;
    }

    // The connection is made only here, so open() must come before prepare().
    connection = DriverManager.getConnection("jdbc:sqlite:" + path);
  }

  /**
   * Close the database
   */
  public void close() throws SQLException {
    // Close the various SQL components
    if (resultSet != null) {
      resultSet.close();
    }
    if (statement != null) {
      statement.close();
    }
    // The fields are not cleared, so isClosed() relies on the connection's own state afterwards.
    if (connection != null) {
      connection.close();
    }
  }

  /**
   * Prepare a statement
   */
  public void prepare(String query) throws SQLException {
    // Close the recordset/statement
    if (resultSet != null) {
      resultSet.close();
    }
    if (statement != null) {
      statement.close();
    }
    // Parameters added before prepare are discarded, so addParam must follow prepare.
    params.clear();

    // Set the initial update count
    updateCount = -1;

    // Prepare the statement
    statement = connection.prepareStatement(query);
  }

  /**
   * Execute the current statement
   */
  public void execute() throws SQLException {
    runStatement(false);
  }

  /**
   * Run the query in the current statement
   */
  public void executeQuery() throws SQLException {
    runStatement(true);

  }

  /**
   * Add a parameter
   */
  public void addParam(Object value) {
    params.add(value);
  }

  /**
   * Add parameters
   */
  public void addParams(Vector blobValues) {
    params.addAll(blobValues);

  }

  /**
   * Execute the statement
   * 
   * @param isQuery
   *          flag
   */
  private void runStatement(boolean isQuery) throws SQLException {
    // Without a prepared statement, both execute methods do nothing.
    if (statement == null) {
      return;
    }

    // Execute the statement
    statement.clearParameters();
    if (resultSet != null) {
      resultSet.close();
      resultSet = null;
    }

    // Reset the update count
    updateCount = -1;

    // Set the parameters
    final int startparam = 1;
    // List index 0 binds to placeholder 1, because JDBC counts from 1.
    for (int i = 0; i < params.size(); i++) {
      Object o = params.get(i);
      if (o != null) {
        statement.setObject(i + startparam, o);
      } else {
        // A null value is bound as SQL NULL with type OTHER.
        statement.setNull(i + startparam, Types.OTHER);
      }
    }

    boolean result = statement.execute();

    // A failure fetching the result leaves resultSet null and updateCount at -1.
    try {
      if (result == true) {
        resultSet = statement.getResultSet();
      } else {
        updateCount = statement.getUpdateCount();
      }
    } catch (SQLException e) {
      // Ignore failures while fetching the result
    }
  
    // Reached only when execute succeeds; after a failure the parameters stay queued.
    params.clear();
  }

  /**
   * Get the next row from the statement
   */
  public boolean next() throws SQLException {
    if (resultSet == null) {
      return false;
    }
    return resultSet.next();
  }

  /**
   * Get the number of columns in the result sets
   */
  public int getColumnCount() throws SQLException {
    if (resultSet == null) {
      throw new SQLException("No result set is currently available.");
    }
    return resultSet.getMetaData().getColumnCount();
  }

  /**
   * Get column name
   */
  public String getColumnName(int columnno) throws SQLException {
    if (resultSet == null) {
      throw new SQLException("No result set is currently available.");
    }
    // Column numbers here are 0-based, so column 0 maps to JDBC column 1.
    return resultSet.getMetaData().getColumnName(columnno + 1);
  }

  /**
   * Update count
   */
  public int getUpdateCount() {
    // -1 after a query or when no count was fetched.
    return updateCount;
  }

  /**
   * Gets a column's value as an object
   */
  public Object getObject(int columnno) throws SQLException {
    if (resultSet == null) {
      throw new SQLException("No result set is currently available.");
    }
    return resultSet.getObject(columnno + 1);
  }

  /**
   * Gets a column's value as a string
   */
  public String getString(int columnno) throws SQLException {
    if (resultSet == null) {
      throw new SQLException("No result set is currently available.");
    }

    return resultSet.getString(columnno + 1);
  }

  /**
   * Gets a column's value as an int
   */
  public int getInt(int columnno) throws SQLException {
    if (resultSet == null) {
      throw new SQLException("No result set is currently available.");
    }

    return resultSet.getInt(columnno + 1);
  }

  /**
   * Gets a column's value as a double
   */
  public double getDouble(int columnno) throws SQLException {
    if (resultSet == null) {
      throw new SQLException("No result set is currently available.");
    }

    return resultSet.getDouble(columnno + 1);
  }
}
