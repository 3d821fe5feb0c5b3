package LanveZa;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Caches query source tables in a SQLite database, one instance per name.
 */
class QueryCache {

  /**
   * There is one cache per name. Nothing in this class removes entries.
   */
  private final static Hashtable<String, QueryCache> instances = new Hashtable<String, QueryCache>();

  private final static int OP_LOAD = 0;
  private final static int OP_DROP = 1;

  /**
   * This serialises dispatch, so loading, populating and dropping never interleave within one
   * cache.
   */
  private final Object lock = new Object();

  private CacheWatcher watcher = null;
  private CacheDatabase conn = null;
  /**
   * Keys are lower-cased table names, so every lookup must lower-case too.
   */
  private Hashtable<String, TableInfo> ti = new Hashtable<String, TableInfo>();

  private QueryCache() throws Exception {
    this.watcher = new CacheWatcher(this);
  }

  /**
   * Gets an existing QueryCache by its unique name.
   *
   * @param name the name of the cache to look for
   * @return the cache if found, {@code null} otherwise
   */
  public static QueryCache find(String name) {
    synchronized (instances) {
      return instances.get(name);
    }
  }

  /**
   * Gets an existing or creates a QueryCache by its name.
   *
   * @param name the name of the cache to look for
   * @return the known or new QueryCache
   * @throws Exception
   */
  public static QueryCache getOrCreate(String name) throws Exception {
    synchronized (instances) {
      // The check and the insert share one monitor, so concurrent callers get the same instance.
      if (instances.containsKey(name)) {
        return instances.get(name);
      }

      QueryCache tc = new QueryCache();
      instances.put(name, tc);

      return tc;
    }
  }

  /**
   * Drops the specified table from the cache. Errors are ignored.
   *
   * @param name specifies the name for the table to evict from the cache.
   */
  public void removeQuietly(String name) {
    try {
      // This goes through dispatch so that the drop takes the cache lock.
      dispatch(OP_DROP, name);
    } catch (Exception ignore) {
      // nothing...
    }
  }

  /**
   * Returns a list of the cache tables by name.
   *
   * @return the string array of names
   */
  public String[] tableNames() {
    List<String> names = new ArrayList<String>();

    Enumeration<String> k = ti.keys();
    while (k.hasMoreElements()) {
      names.add(k.nextElement());
    }

    // Names come back lower-cased, as register stores them.
    return names.toArray(new String[names.size()]);
  }

  public TableInfo getTable(String name) {
    return ti.get(name.toLowerCase());
  }

  /**
   * If the cache has been set up for the given query already and it is not outdated, use it to satisfy the query.
   *
   * @param queryNode the query to answer
   * @return the cached result, or {@code null} if the cache cannot be used
   * @throws Exception
   */
  public ResultSetBase fetchCached(CacheQueryExecutor queryNode) throws Exception {
    // Null tells the caller to answer the query without the cache.
    if (isAggregateOnly(queryNode)) {
      return null;
    }

    Object r = dispatch(OP_LOAD, queryNode);
    if (r == null) return null;

    return (ResultSetBase) r;
  }

  /*
   * True when a function list is configured, the query has at least one
   * aggregate expression and every one of them uses a listed function.
   * Such queries are not served from the cache.
   */
  private boolean isAggregateOnly(CacheQueryExecutor queryNode) {
    // Without a configured function list, or with no aggregate column, this returns false. One
    // unlisted aggregate also gives false. With list {count, sum}, "a, count(*)" gives true, but
    // adding max(b) gives false.
    boolean isAggrQuery = false;
    if (Settings.aggregateFunctions != null) {
      for (QueryExpr expr : queryNode.query.getSelect().columns) {
        if (expr instanceof AggregateExpr) {
          String funcName = ((AggregateExpr) expr).name;
          boolean isAllowed = false;
          for (String allowedFuncName : Settings.aggregateFunctions) {
            if (allowedFuncName.equalsIgnoreCase(funcName)) {
              isAllowed = true;
              break;
            }
          }

          if (!isAllowed) return false;

          isAggrQuery = true;
        }
      }
      return isAggrQuery;
    }

    return isAggrQuery;
  }

  private boolean hasTable(SelectParser root) {
    return ti.containsKey(root.prefix.toLowerCase());
  }

  /*
   * Populates SQLiteCache with a table. The table name is the original entity name.
   */
  private boolean populate(CacheQueryExecutor queryNode, int version) {
    if (conn == null) return false;
    if (queryNode.query.getSelect() == null) return false;

    try {
      conn.openConnection();

      String tableName = queryNode.query.getSelect().prefix;
      // The whole source table is copied into a cache table of the same name. Brackets quote the
      // name.
      String sql = "CACHE WITH TRUNCATE SELECT * FROM [" + tableName + "]";

      int[] recordsAffected = new int[1];

      StringUtil data = StringUtil.parse(sql);
      queryNode.executeCacheStatement(conn, data, null, recordsAffected, false);

      // check if the table was filled.
      if (recordsAffected[0] <= 0) {
        dropTable(tableName);
        return false;
      }

      // The version stored is the queryCacheSize passed from refresh.
      register(tableName, version);
      return true;
    } catch (Exception ignore) {
      // nothing...
    } finally {
      try {
        conn.releaseConnection();
      } catch (Exception ignore) {
      }
    }

    // Any error leaves the table unregistered and returns false.
    return false;
  }

  /*
   * Registers a cached table with its version.
   */
  private void register(String name, int version) {
    ti.put(name.toLowerCase(), new TableInfo(version));
    watcher.schedule();
  }

  /*
   * Dispatches the operation arguments to the right sub-operation method.
   */
  private Object dispatch(int op, Object root) throws Exception {
    synchronized (lock) {
      switch (op) {
        case OP_LOAD:
          CacheQueryExecutor queryNode = (CacheQueryExecutor) root;
          String nodeName = queryNode.query.getSelect().prefix;

          // refresh may open the connection and populate the table. False means the cache cannot
          // answer.
          if (!refresh(queryNode)) {
            return null;
          }

          try {
            conn.openConnection();

            // try to perform the query
            List list = CacheUtils.readRows(conn.query(queryNode.query.toSql(), queryNode.queryMode, queryNode.params));
            List attrList = queryNode.context.getColumnItems(nodeName);

            Hashtable metaTable = new Hashtable();
            metaTable.put(nodeName.toLowerCase(), attrList);
            // A null row list falls through and returns null.
            if (list != null) return new ConfiguredResult(list, metaTable, queryNode.query, queryNode.context, true);
          } catch (Exception ex) {
            // querying the cached table failed... drop it.
            dropTable(nodeName);
          } finally {
            // conn can be null here if dropTable reset the cache.
            if (conn != null) conn.releaseConnection();
          }
          break;
        case OP_DROP:
          nodeName = (String) root;
          dropTable(nodeName);
          break;
      }
      return null;
    }
  }

  /*
   * Attempts to drop a table from the SQLiteCache instance. It ignores errors if any.
   */
  private void dropTable(String name) {
    if (conn == null) return;
    // Only registered tables are dropped. A failed DROP resets the whole cache.
    if (ti.containsKey(name.toLowerCase())) {
      try {
        String dropSQL = "DROP TABLE [" + name + "]";
        conn.executeUpdate(dropSQL, (List) null);
      } catch (Exception ignore) {
        reset();
      }
      ti.remove(name.toLowerCase());
    }

    // Removing the last table closes the connection and cancels the watcher. The next refresh
    // reopens them.
    if (ti.size() <= 0) {
      reset();
    }
  }

  /*
   * Returns true when a current cached table exists; otherwise drops an
   * outdated one and loads the table again.
   */
  private boolean refresh(CacheQueryExecutor queryNode) throws Exception {
    SelectParser jRoot = queryNode.query.getSelect();

    // queryCacheSize serves as the table version passed to isOutdated.
    int tableVer = queryNode.context.queryCacheSize;
    if (hasTable(jRoot)) {
      TableInfo tc = getTable(jRoot.prefix);
      if (!tc.isOutdated(tableVer)) {
        return true;
      }

      dropTable(jRoot.prefix);
    }

    String dbLoc = queryNode.context.getProperty("QueryCacheLocation");
    if (dbLoc == null || dbLoc.length() <= 0) {
      // Without a configured location, SQLite's in-memory database is used. Its data lasts only
      // while this connection stays open.
      dbLoc = ":memory:";
    }

    // get an initial connection, if any.
    try {
      // The connection is created once and reused until reset sets it to null.
      if (conn == null) {
        // Get cache database object
        conn = new CacheDatabase("org.sqlite.JDBC", "jdbc:sqlite:" + dbLoc);
        conn.openConnection();
      }
    } catch (Exception ex) {
      // The cache is reset before the error is raised, so no half-open connection remains.
      reset();
      throw new Exception(
          "Unable to establish a connection. QueryCache only works with [org.sqlite.JDBC].");
    }

    // then have the table populated...
    return populate(queryNode, tableVer);
  }

  /*
   * Clear the entire SQLiteCache cache by cancelling the watcher and closing the connection.
   */
  private void reset() {
    // Close errors are ignored. The connection, watcher and table map are always cleared.
    try {
      if (conn != null) conn.closeConnection();
    } catch (Exception ignore) {}
    conn = null;
    this.watcher.cancel();

    ti.clear();
  }
}
