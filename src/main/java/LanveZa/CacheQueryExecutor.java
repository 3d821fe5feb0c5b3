/*
 * Runs a parsed SQL command by choosing where it executes: in the remote source through the cache
 * state, in a local SQLite database, in the configured cache or temp database, or in an attached
 * query processor. executeQuery sends updategrams to executeSyncs and everything else to
 * executeWithCache, which sets up per-query state on the connection context and calls dispatch to
 * pick a path. The path depends on mode, offline status and the statement kind. CACHE statements
 * copy rows from the source into a cache table inside a change set on the context. Named cache
 * transactions are kept in a static map that all instances share.
 */
package LanveZa;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBUtils;

/**
 * Holds the current query, its parameters and row count between calls, so one instance runs one
 * query at a time; executeWithCache must set query and the context state before dispatch runs.
 */
public class CacheQueryExecutor
{
  public StringUtil query;
  public CacheStatus cacheState;
  /**
   * Bound parameters; the same list is passed to every execution path and to each QueryItem built
   * for the query.
   */
  public List<OptionEntry> params = new ArrayList();
  public ConnectionContext context;
  private String tableName;
  /**
   * Value 1 enables the cache, system and offline routing in dispatch; any other value skips
   * straight to the query processor or executeRouted.
   */
  public int mode = 1;
  /**
   * Bit flags; the 0x2 bit marks a schema-only run, which skips the query cache, and
   * executeInMemory fetches no rows when the value is exactly 2.
   */
  public int queryMode;
  /**
   * One-element array used as an out parameter: each execution path writes its affected-row count
   * here, and -1 means no count is known.
   */
  public int[] rowCounts = { -1 };
  /**
   * Set per query to whether the context has a query processor; while true, dispatch sends
   * statements to that processor instead of the cache routes.
   */
  private boolean cacheActive = false;

  /**
   * Open named cache transactions keyed by upper-cased transaction id, shared by every instance so
   * a COMMIT or ROLLBACK can find a BEGIN issued by another executor.
   */
  private static final Hashtable<String, CacheDatabase> openTransactions = new Hashtable();

  public CacheQueryExecutor()
  {
  }

  public CacheQueryExecutor(ConnectionContext context) {
    this.context = context;
  }

  /**
   * True only when the cache state reports mode 4.
   */
  public boolean isReady()
  {
    return this.cacheState.getMode() == 4;
  }

  /**
   * Updategrams take precedence over the statement; a no-op statement returns an empty result
   * without logging or touching context state.
   */
  public ResultSetBase executeQuery(StringUtil query) throws Exception {
    if (query.getUpdategram() != null) {
      return executeSyncs(query.getUpdategram());
    }
    if (query.getNoOpStatement() != null) {
      return new EmptyResult();
    }
    return executeWithCache(query);
  }

  /**
   * Logs one line per query with either the elapsed milliseconds or the error message, and
   * rethrows any failure after logging it.
   */
  private ResultSetBase executeWithCache(StringUtil query) throws Exception
  {
    StringBuffer msg = new StringBuffer();
    msg.append("Executed query: [" + query.getText() + "].");
    if (this.queryMode == 2) {
      msg.append(" Mode: [Schema Only].");
    }

    // With no parsed statement, text starting with EXEC or EXECUTE, in any case, is parsed again
    // so the procedure call gets a statement.
    if (query.statement == null)
    {
      String cmd = query.getText().toUpperCase();
      if ((cmd.startsWith("EXEC")) || (cmd.startsWith("EXECUTE"))) {
        query = StringUtil.parse(query.getText());
      }
    }
    // Folding applies only when the outer select lists just "*" and its WHERE, if any, evaluates
    // to a Boolean against the function registry; the outer WHERE then replaces the subquery's,
    // and the subquery's SQL becomes the query that runs.
    if ((query.getSelect() != null) && (query.getSelect().subquery != null))
    {
      // SELECT * over a subquery: push the filter into the subquery and run that instead
      boolean onlyCount = (query.getSelect().columns.size() == 1) && (query.getSelect().columns.get(0).name.equals("*"));
      if (onlyCount)
      {
        if (query.getSelect().where != null)
        {
          Object test = query.getSelect().where.evaluate(this.context.functionRegistry);
          if (!(test instanceof Boolean)) {
            onlyCount = false;
          }
        }
      }
      if (onlyCount) {
        query.getSelect().subquery.where = query.getSelect().where;
        query = StringUtil.parse(query.getSelect().subquery.toSql());
      }
    }

    long started = 0;
    ResultSetBase resSet = null;

    long ended = 0;
    try
    {
      started = System.currentTimeMillis();
      // Order matters: validation runs before any state changes, and the query, QueryItem and
      // trackers must be in place before dispatch reads them.
      validateUpdate(query);
      this.cacheActive = (this.context.queryProcessor != null);
      this.query = query;
      this.cacheState.setQuery(this.query);
      this.rowCounts[0] = -1;
      this.context.queryState = new QueryItem(this.query, this.params, this.context);
      this.context.sessionFilter = new ColumnTracker(this.query, this.params);
      this.context.pageFilter = new ResultTracker(this.query, this.params);

      // Parameters are loaded into the context only when the cache state says the query has them.
      if (this.cacheState.hasParameters()) {
        this.context.loadParameters(this.query);
      }
      resSet = dispatch(this.queryMode, this.rowCounts);
      // An unparsed command in mode 1 without a native query, with no query processor attached, is
      // closed and replaced by an empty result unless the context is both offline and passthrough.
      if ((!isParsedQuery(this.query)) && 
        (this.mode == 1) && 
        (this.query.getNativeQuery() == null) && ((
        (!this.context.isOffline()) || (!this.context.isQueryPassthrough()))))
      {
        if (this.context.queryProcessor == null) {
          resSet.close();
          resSet = new EmptyResult();
        }
      }
      // The final result and row count are published on the context for later reads.
      this.context.setCursor(resSet);
      this.context.setRowLimit(this.rowCounts[0]);
    } catch (Exception ex) {
      msg.append("Error: ").append(StringUtils.getExceptionMessage(ex));
      logMessage(msg.toString());
      throw ex;
    }
    ended = System.currentTimeMillis();
    msg.append(" Success: (").append(ended - started).append(" ms)");
    logMessage(msg.toString());
    return resSet;
  }

  /**
   * True only when a query cache exists and holds a non-stale entry for the table.
   */
  public boolean hasTable(String tableNameValue) {
    boolean hasTable = false;
    if (this.context.queryCache != null) {
      TableInfo ti = this.context.queryCache.getTable(tableNameValue);
      if ((ti != null) && (!ti.isStale())) {
        hasTable = true;
      }
    }
    return hasTable;
  }

  /**
   * Each sync block may hold at most one statement, and each runs as its own query; failures are
   * collected rather than stopping the loop. For example, if the second of three blocks fails, the
   * third still runs and the thrown message contains "Sync[2]: " followed by the error.
   */
  private ResultSetBase executeSyncs(ConstantString str) throws Exception {
    UpdateGramParser parser = new UpdateGramParser(str.getValue());

    StringBuilder errors = new StringBuilder();
    int cnt = 1;
    SyncBlock[] syncBlocks = parser.getSyncBlocks();
    // More than one block is rejected up front unless the context enables multiple syncs.
    if ((syncBlocks.length > 1) && (!this.context.isMultipleSyncsEnabled())) {
      throw new Exception("Multiple sync blocks were detected but EnableMultipleSyncs setting was false.");
    }
    for (SyncBlock syncBlock : syncBlocks) {
      try {
        // Empty blocks are skipped without error.
        if (syncBlock.getCount() > 0) {
          if (syncBlock.getCount() > 1) {
            throw new Exception("Transaction is not supported.");
          }
          executeWithCache(StringUtil.parse(syncBlock.getStatement(0).getText()));
        }
      } catch (Exception ex) {
        if (errors.length() > 0) {
          errors.append(System.getProperty("line.separator"));
        }
        errors.append("Sync[" + cnt + "]: " + StringUtils.getExceptionMessage(ex));
      }

      cnt++;
    }

    if (errors.length() > 0) {
      throw new Exception("Updategrams Error: " + errors.toString());
    }
    return new EmptyResult();
  }

  private void logMessage(String msg) {
    this.context.logMessage(msg, 1);
  }

  /**
   * Joined selects fail with error 402 unless IsJoinSupport is enabled. For INSERT, UPDATE or
   * DELETE on table T, the script "T.rsd" is looked up in the folder or script repository, and its
   * info:methods attribute decides whether the target is writable.
   */
  private void validateUpdate(StringUtil query) throws Exception {
    if ((query.getSelect() != null) && (query.getSelect().joins.size() > 0) && (!Settings.instance.isEnabled("IsJoinSupport"))) {
      throw ErrorFactory.create(402);
    }

    if ((query.getInsert() != null) || (query.getUpdate() != null) || (query.getDelete() != null)) {
      String methods = "";
      try {
        String resource = query.statement.prefix;
        resource = new StringBuilder().append(resource).append(".").append("rsd").toString();
        if ((StringUtils.fileExists(StringUtils.resolvePath(this.context.getFolder(), resource))) || 
          (this.context.getScriptRepository().hasScript(resource)))
        {
          RSBItem item = (RSBItem)this.context.getProcedureInfo(resource, true).get(0);
          methods = item.getAttr("info:methods");
        }
      } catch (Exception e) {
      }
      // a script that only supports "get" is a read-only view
      if ((methods != null) && (methods.length() > 0) && ("get".equals(methods.toLowerCase())))
        throw new Exception("Unable to update a view.");
    }
  }

  /**
   * clearAll empties the static schema caches and the context's local one; otherwise a positive
   * limit is handed to the purger, and zero or negative does nothing.
   */
  private void resetCache(CacheResetOptions cro)
  {
    if (cro.clearAll) {
      ConnectionContext.schemaCaches.clear();
      this.context.localSchemaCache = null;
    } else if (cro.limit > 0) {
      CachePurger.purge(cro.limit);
    }
  }

  /**
   * Routing order in mode 1 without a native query: system query, cache-table read, cache refresh,
   * cache reset, sys_ table, then either the online routes (cache names, temp names, CACHE
   * statements, query cache, source) or the local-database routes.
   */
  private ResultSetBase dispatch(int queryMode, int[] rowCount) throws Exception {
    rowCount[0] = -1;
    List params = this.params;
    if ((this.mode == 1) && (this.query.getNativeQuery() == null)) {
      if (this.query.getSystemQuery() != null)
        return executeSystemQuery();
      if (this.query.getCacheTableQuery() != null) {
        return readCacheTable(queryMode, params, rowCount);
      }
      if (this.query.getCacheRefresh() != null) {
        if (isReadOnlyMode()) return new EmptyResult();
        return loadCacheFresh();
      }

      if (this.query.getResetCache() != null) {
        resetCache(this.query.getResetCache());
        rowCount[0] = -1;
        return new EmptyResult();
      }

      if (isSystemQuery(this.query))
      {
        return executeDirect();
      }

      // Online without a query processor: table names that are cache or temp names go to the cache
      // or temp database, CACHE statements go to executeFromCache, and everything else goes to the
      // source.
      if ((!isReadOnlyMode()) && (!this.cacheActive)) {
        if (isCachedTable(this.query)) {
          return executeOnPrimary(this.query, queryMode, params, rowCount);
        }
        if (isCachedView(this.query)) {
          return executeOnTemp(this.query, queryMode, params, rowCount);
        }
        if (this.query.getCacheStatement() != null) {
          return executeFromCache(this.query, params, rowCount);
        }

        ResultSetBase resSet = null;
        QueryCache qCache = this.context.queryCache;
        boolean cache = false;
        // The query cache is tried only for plain selects without joins, online, and not in
        // schema-only mode.
        if ((qCache != null) && 
          (!this.context.isOffline()) && ((queryMode & 0x2) == 0) && 
          (this.query.getSelect() != null) && (this.query.getSelect().joins.size() <= 0))
        {
          resSet = qCache.fetchCached(this);
          cache = true;
        }

        // On a cache miss the QueryItem hash is reset before the query runs against the source.
        if (resSet == null) {
          QueryItem qi = this.context.queryState;
          if ((cache) && (qi != null)) {
            qi.resetHashcode();
          }
          resSet = executeRouted(queryMode, params, rowCount);
        }

        // With auto-cache on, the result is wrapped so rows are written to the cache database as
        // the caller reads them.
        if (shouldCache()) {
          resSet = autoCache(this.context.cacheDatabase, resSet);
        }

        // AutoIndex must equal "true", case-insensitively, to trigger indexing.
        if ((this.context.getProperty("AutoIndex") != null) && (this.context.getProperty("AutoIndex").toLowerCase().equals("true"))) resSet = addIndex(resSet);
        return resSet;
      }

      // offline mode or an attached query processor: run against the local database
      CacheDatabase db = this.context.cacheDatabase;
      if (this.cacheActive) db = this.context.queryProcessor;

      // Offline without passthrough: CACHE statements do nothing, unparsed commands fail with 450,
      // and the query is rewritten against the cache table name.
      if ((!this.context.isQueryPassthrough()) && (!this.cacheActive))
      {
        if (this.query.getCacheStatement() != null) {
          rowCount[0] = -1;
          return new EmptyResult();
        }
        if (!isParsedQuery(this.query)) {
          throw ErrorFactory.create(450);
        }
        return executeOnPrimary(toCacheQuery(this.query), queryMode, params, rowCount);
      }
      // Passthrough or processor path: the raw text runs on the local database, optionally
      // normalized into its SQL dialect; a normalization failure keeps the original text.
      db.openConnection();
      try {
      String text = this.query.getText();
      if (this.context.isNormalizeQuery()) {
        try {
          StringUtil us = StringUtil.parseNormalized(text, true);
          text = db.buildSql(us);
        }
        catch (Exception ex) {
        }
      }
      // For selects the connection is left open for the returned cursor; for updates it is
      // released after the count is stored.
      if (StringUtil.isSelect(this.query.getText())) {
        ResultSet rs = db.query(text, queryMode, params);
        return new CachedResultSet(db, rs);
      }
      rowCount[0] = db.executeUpdate(text, params);
      db.releaseConnection();
      return new EmptyResult();
      } catch (Exception ex) {
        db.releaseConnection();
        throw ex;
      }
    }

    // Outside mode 1 or with a native query, an attached processor runs the text directly; offline
    // with none fails with 450.
    if ((this.context.queryProcessor != null)) {
      ResultSet rs = this.context.queryProcessor.executeReader(this.query.getText(), queryMode, params);
      return new CachedResultSet(this.context.queryProcessor, rs);
    }
    if (isReadOnlyMode()) {
      throw ErrorFactory.create(450);
    }
    return executeRouted(queryMode, params, rowCount);
  }

  /**
   * Queries the local database cannot help with go to the source through the cache state; others
   * are loaded into SQLite and run there.
   */
  private ResultSetBase executeRouted(int queryMode, List<OptionEntry> params, int[] rowCount) throws Exception {
    if (!canUseLocalDb()) {
      return this.cacheState.execute(queryMode, params, rowCount);
    }
    return executeInMemory(queryMode, params, rowCount);
  }

  /**
   * Uses the preload location as the SQLite file, or an in-memory database when it is empty. The
   * referenced tables are copied in, the query is re-rendered in the SQLite dialect, and the rows
   * are returned with their column schemas. The connection is closed in the finally block even
   * when the query succeeds.
   */
  private ResultSetBase executeInMemory(int queryMode, List<OptionEntry> params, int[] rowCount) throws Exception
  {
    Object cache = null;
    SelectParser sb = this.query.getSelect();
    Hashtable schemas = new Hashtable();
    try {
      String cacheString = this.context.getPreloadLocation();
      if ((cacheString == null) || (cacheString.length() <= 0)) {
        cacheString = ":memory:";
      }
      cache = new CacheDatabase("org.sqlite.JDBC", new StringBuilder().append("jdbc:sqlite:").append(cacheString).toString());
      ((CacheDatabase)cache).listener = this.context;
      ((CacheDatabase)cache).openConnection();
      loadTables((CacheDatabase)cache, sb, schemas);

      String sql = null;
      // If SQLite rendering fails, the plain SQL of the re-parsed query is used instead.
      try {
        this.query = StringUtil.parse(this.query.toSql());
        sql = SqlRenderer.sqliteDialect.renderDataSet(this.query);
      }
      catch (Exception ex) {
        sql = this.query.toSql();
      }
      List items = new ArrayList();
      // When queryMode is exactly 2, no query runs and an empty row list is returned with the
      // schemas.
      if (queryMode != 2) {
        ResultSet rs = ((CacheDatabase)cache).query(sql, queryMode, params);
        items = CacheUtils.readRows(rs);
      }

      return new ConfiguredResult(items, schemas, this.query, this.context, true); } finally {
      if (cache != null)
        ((CacheDatabase)cache).closeConnection();
    }
  }

  /**
   * Local execution needs enhanced SQL support and a SELECT. When CanProcessQuery is false, any
   * WHERE, ORDER BY or join also forces it. Otherwise only GROUP BY, or an aggregate missing from
   * Settings.supportedAggregates, does. For example, SUM(x) with "sum" in that list stays remote
   * because names match case-insensitively, while AVG(x) would go local.
   */
  private boolean canUseLocalDb()
  {
    if (!this.context.isEnhancedSqlSupported()) {
      return false;
    }

    if (this.query.getSelect() == null) {
      return false;
    }

    boolean ignoreQuery = Settings.instance.getBool("CanProcessQuery", true);
    SelectBuilder sb = this.query.getSelect();
    if ((!ignoreQuery) && ((sb.where != null) || (sb.orderBy.size() > 0) || (sb.joins.size() > 0))) {
      return true;
    }

    // A null aggregate list is treated as empty, so every aggregate then forces local execution.
    String[] local = Settings.supportedAggregates != null ? Settings.supportedAggregates : new String[0];

    boolean canCache = this.query.getSelect().groupBy.size() > 0;
    if (!canCache) {
      for (QueryExpr qe : this.query.getSelect().columns) {
        if ((isAggregate(qe)) && (!matchesAny(qe, local))) {
          canCache = true;
          break;
        }
      }
    }
    return canCache;
  }

  private boolean matchesAny(QueryExpr qe, String[] local) {
    for (String s : local) {
      if (qe.name.toUpperCase().equals(s.toUpperCase())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only SUM, AVG, MIN, MAX, COUNT and TOTAL aggregate expressions count; other functions never
   * trigger local execution.
   */
  private boolean isAggregate(QueryExpr qe) {
    if ((qe instanceof AggregateExpr)) {
      String func = ((AggregateExpr)qe).name.toUpperCase();
      return (func.equals("SUM")) || (func.equals("AVG")) || (func.equals("MIN")) || (func.equals("MAX")) || (func.equals("COUNT")) || (func.equals("TOTAL"));
    }
    return false;
  }

  /**
   * Copies each table the select reads into the local database with CACHE ... WITH TRUNCATE
   * statements, records each table's columns under its lower-cased base name, and rewrites the
   * select's table names to those base names so the final SQL hits the local copies. Any failure
   * is rethrown as "Unable to load the requested data".
   */
  private void loadTables(CacheDatabase cache, SelectParser sb, Hashtable<String, List<RSBItem>> schemas) throws Exception
  {
    StringBuilder sql = new StringBuilder();
    ConnectionContext conn = this.context;
    try
    {
      List params = new ArrayList();

      String mainTableFinal = normalizeName(sb.prefix);
      schemas.put(mainTableFinal.toLowerCase(), conn.getColumnItems(sb.prefix));
      sql.append("CACHE [").append(mainTableFinal).append("] WITH TRUNCATE SELECT * FROM [").append(sb.prefix).append("] ");

      // The WHERE is pushed into the load only when there are no joins; with joins, every table is
      // copied whole and the filter runs in the final query.
      if ((sb.joins.size() <= 0) && (sb.where != null)) {
        sql.append(" WHERE ");
        sb.where.appendTo(sql, SqlRenderer.sqliteDialect.getSettings());
      }

      executeCacheStatement(cache, StringUtil.parse(sql.toString()), params, new int[1], false);
      sb.prefix = mainTableFinal;

      if (sb.joins.size() > 0)
      {
        for (Join join : sb.joins)
        {
          String joinTableFinal = normalizeName(join.tableName);
          schemas.put(joinTableFinal.toLowerCase(), conn.getColumnItems(join.tableName));
          sql.setLength(0);
          sql.append("CACHE [").append(joinTableFinal).append("] WITH TRUNCATE SELECT * FROM [").append(join.tableName).append("]");
          executeCacheStatement(cache, StringUtil.parse(sql.toString()), params, new int[1], false);
          join.tableName = joinTableFinal;
        }
      }
    }
    catch (Exception err) {
      throw new Exception(new StringBuilder().append("Unable to load the requested data. Detail: ").append(StringUtils.getExceptionMessage(err)).toString());
    }
  }

  /**
   * Builds an index manager only when IndexLocation is set, and indexes the table's columns when
   * they have unique keys or cachepartial is true. The result itself is always returned unchanged.
   */
  private ResultSetBase addIndex(ResultSetBase original) throws Exception {
    IndexManager indexer = null;
    if (!StringUtils.isEmpty(this.context.getProperty("IndexLocation"))) {
      indexer = new IndexManager(this.context.getProperty("IndexLocation"), this.context.getProperty("Location"));
    }

    SelectBuilder sb = this.query.getSelect();
    if ((indexer != null) & (sb != null)) {
      boolean indexActive = false;
      boolean performAutoUpgrade = false;
      String tableName = CacheUtils.toBaseName(sb.prefix);
      TableColumns columns = new TableColumns(this.query, this.context);
      boolean isSelectStar = CacheUtils.hasUniqueKeys(columns);
      boolean isCachePartial = RSBUtils.getAsBool(this.context.getProperty("cachepartial"));
      if ((isSelectStar) || (isCachePartial)) {
        indexer.index(tableName, columns);
      }
    }
    return original;
  }

  /**
   * The flag read from isAutoIndex is passed to beginChangeSet, and the flag read from
   * isAutoTransaction decides whether the table is dropped first. The cache stays open until the
   * cursor's end callback reports success or failure, which closes both the change set and the
   * cache with that status.
   */
  ResultSetBase autoCache(final CacheDatabase cache, final ResultSetBase original) throws Exception
  {
    ResultSetBase resSet = original;
    SelectBuilder sb = this.query.getSelect();
    if ((cache != null) && (sb != null)) {
      boolean indexActive = false;
      final String tableName = CacheUtils.toBaseName(sb.prefix);
      TableColumns columns = new TableColumns(this.query, this.context);
      boolean isSelectStar = CacheUtils.hasUniqueKeys(columns);
      boolean isCachePartial = RSBUtils.getAsBool(this.context.getProperty("cachepartial"));

      boolean autoTransaction = cache.getOptions().isAutoIndex();
      final boolean autoIndex = cache.getOptions().isAutoTransaction();
      final boolean autoCleanTable = cache.getOptions().isAutoCleanTable();
      final boolean autoCleanData = cache.getOptions().isAutoCleanData();

      // Caching is refused with error 500 unless the columns have unique keys or cachepartial is
      // true.
      if ((isSelectStar) || (isCachePartial))
      {
        this.context.beginChangeSet(tableName, columns, autoTransaction);
        if (autoIndex) {
          cache.dropTable(tableName);
        }
        cache.beginCache(tableName, columns, autoCleanData, autoCleanTable, this.context);
        try
        {
          // rows are written to the cache while the caller reads them
          resSet = new CachingRowCursor(original, new CacheCallback()
          {
            public void invoke(Object data) throws Exception {
              cache.apply((DynamicsResultSet)data);
            }
          }
          , new CacheCallback()
          {
            public void invoke(Object status) throws Exception {
              CacheQueryExecutor.this.context.endChangeSet(tableName, ((Boolean)status).booleanValue());
              cache.endCache(((Boolean)status).booleanValue());
            }
          }
          , this.context);
        } catch (Exception ex) {
          this.context.endChangeSet(tableName, false);
          cache.endCache(false);
        }
      } else {
        throw ErrorFactory.createDetailed(500, "The auto-cache can only be used for queries that cache all columns (not a projection). To cache partially, please also set CachePartial=True.");
      }
    }
    return resSet;
  }

  private boolean shouldCache()
  {
    return this.context.isAutoCache();
  }

  /**
   * Accepts only CACHE-style statements that have a source, control a transaction, or rename; a
   * select source or none is run as a cache statement, a cache target source goes to
   * cacheFromTarget, and any other shape throws.
   */
  private ResultSetBase executeFromCache(StringUtil query, List<OptionEntry> params, int[] rowCount) throws Exception
  {
    CacheDatabase cache = this.context.cacheDatabase;
    if (cache == null) {
      throw new Exception("Cannot execute command from cache if it has not been configured.");
    }

    if (!(query.statement instanceof QueryStatement)) {
      return new EmptyResult();
    }

    QueryStatement qs = (QueryStatement)query.statement;

    if ((qs.source != null) || (qs.isTransactionControl()) || (qs.isRename())) {
      if ((qs.source == null) || ((qs.source instanceof SelectBuilder))) {
        return executeCacheStatement(cache, query, params, rowCount, true);
      }
      if ((qs.source instanceof CacheQueryTarget)) {
        return cacheFromTarget(cache, query, params, rowCount, true); } throw new Exception(new StringBuilder().append("Not supported cache query: ").append(qs.source.toSql()).toString());
    }

    throw new Exception(new StringBuilder().append("Invalid query [").append(query.getText()).append("].").toString());
  }

  /**
   * Runs the source query, then merges its rows into an existing target cache table; a missing
   * target returns an empty result without writing. Only rows where the cache reports affected
   * rows are counted, so rowCount can be lower than the rows read. The previous QueryItem is
   * restored in every case.
   */
  public ResultSetBase cacheFromTarget(CacheDatabase cache, StringUtil query, List<OptionEntry> params, int[] rowCount, boolean closeConnectionWhenDone) throws Exception
  {
    rowCount[0] = -1;
    QueryStatement qs = (QueryStatement)query.statement;
    StringUtil refresh = StringUtil.fromStatement(qs.source);
    String target = qs.tableName;

    this.cacheState.setQuery(refresh);
    QueryItem qi = this.context.queryState;
    this.context.queryState = new QueryItem(refresh, params, this.context);
    try {
      ResultSetBase resSet = this.cacheState.execute(0, params, rowCount);

      if (!cache.tableExists(target)) return new EmptyResult();

      TableColumns columns = new TableColumns(refresh, this.context);
      cache.beginCache(target, columns, (qs.autoCleanData) || (cache.getOptions().isAutoCleanData()), (qs.autoCleanTable) || (cache.getOptions().isAutoCleanTable()), closeConnectionWhenDone ? this.context : null);

      if (closeConnectionWhenDone) {
        this.context.beginChangeSet(target, columns, false);
      }
      int cnt = 0;
      while (resSet.next()) {
        cache.apply((DynamicsResultSet)resSet);
        if (cache.getRowsAffected() > 0) cnt++;
      }
      cache.endCache(true);
      if (closeConnectionWhenDone) {
        this.context.endChangeSet(target, true);
      }
      rowCount[0] = cnt;
      return new EmptyResult();
    } catch (Exception ex) {
      cache.endCache(false);
      if (closeConnectionWhenDone) {
        this.context.endChangeSet(target, false);
      }
      throw ex;
    } finally {
      this.context.queryState = qi;
    }
  }

  /**
   * Handles named transactions, renames and CACHE ... SELECT. Transaction control without an id
   * throws. With an id, BEGIN opens a dedicated connection with auto-commit off, COMMIT and
   * ROLLBACK finish and forget it, and any other statement runs on that connection. For example,
   * BEGIN with id "t1" is stored under "T1", and a later COMMIT with "t1" finds it.
   */
  public ResultSetBase executeCacheStatement(CacheDatabase cache, StringUtil query, List<OptionEntry> params, int[] rowCount, boolean closeConnWhenDone)
    throws Exception
  {
    rowCount[0] = -1;
    QueryStatement qs = (QueryStatement)query.statement;

    if (((!qs.beginTransaction) && (!qs.commitTransaction) && (!qs.rollbackTransaction)) || ((qs.transactionId != null) && (qs.transactionId.length() > 0))) {
      if ((qs.transactionId != null) && (qs.transactionId.length() > 0)) {
        if (qs.beginTransaction) {
          if (openTransactions.containsKey(qs.transactionId.toUpperCase())) {
            throw new Exception(new StringBuilder().append("Transaction [").append(qs.transactionId).append("] already open.").toString());
          }
          CacheDatabase trx = this.context.createCacheConnection();
          openTransactions.put(qs.transactionId.toUpperCase(), trx);
          trx.inTransaction = true;
          trx.openConnection();
          trx.getNativeConnection().setAutoCommit(false);
          return new EmptyResult();
        }
        cache = (CacheDatabase)openTransactions.get(qs.transactionId.toUpperCase());
        if (cache == null) {
          throw new Exception(new StringBuilder().append("The transaction [").append(qs.transactionId).append("] does not exist.").toString());
        }
        if (qs.commitTransaction) {
          cache.getNativeConnection().commit();
          cache.closeConnection();
          openTransactions.remove(qs.transactionId.toUpperCase());
          return new EmptyResult();
        }
        if (qs.rollbackTransaction) {
          cache.getNativeConnection().rollback();
          cache.closeConnection();
          openTransactions.remove(qs.transactionId.toUpperCase());
          return new EmptyResult();
        }

      }

      // A rename runs as DDL first, and the statement then targets the new name.
      if ((qs.newTableName != null) && (qs.newTableName.length() > 0)) {
        cache.executeDdl(qs.tableName, qs.newTableName);
        qs.tableName = qs.newTableName;
      }
      if (qs.source == null) return new EmptyResult();

      StringUtil snap = StringUtil.fromStatement(qs.source);
      String target = qs.tableName;
      this.cacheState.setQuery(snap);
      QueryItem qi = this.context.queryState;
      this.context.queryState = new QueryItem(snap, params, this.context);

      int queryMode = 0;
      // SCHEMA ONLY sets the 0x2 bit so the source returns columns without rows.
      if (qs.schemaOnly) {
        queryMode |= 2;
      }
      ResultSetBase resSet = this.cacheState.execute(queryMode, params, rowCount);

      TableColumns columns = new TableColumns(snap, this.context);

      CacheOptions options = cache.getOptions();

      // Each option is on when either the statement or the database's cache options enable it.
      boolean autoIndex = (qs.autoIndex) || (options.isAutoIndex());
      boolean autoTransaction = (qs.autoTransaction) || (options.isAutoTransaction());
      boolean autoCleanTable = (qs.autoCleanTable) || (options.isAutoCleanTable());
      boolean autoCleanData = (qs.autoCleanData) || (options.isAutoCleanData());
      boolean logErrors = (qs.logErrors) || (options.isLogErrors());

      int cnt = 0;
      try {
        if (closeConnWhenDone) {
          this.context.beginChangeSet(target, columns, autoIndex);
        }
        // As the code maps them, the transaction flag drops the target table and the index flag
        // clears it and inserts rows instead of merging them.
        if (autoTransaction) {
          cache.dropTable(target);
        }
        cache.beginCache(target, columns, autoCleanData, autoCleanTable, closeConnWhenDone ? this.context : null);
        if (autoIndex) {
          cache.clearTable();
        }
        StringBuilder errors = new StringBuilder();
        while (resSet.next())
        {
          try {
            if (autoIndex)
              cache.insert((DynamicsResultSet)resSet);
            else {
              cache.apply((DynamicsResultSet)resSet);
            }
          }
          catch (Exception ex) {
            if (!logErrors) throw ex;
            errors.append("Failed to cache row [").append(cnt + 1).append("] ")
              .append(StringUtils.getExceptionMessage(ex)).append(System.getProperty("line.separator"));
          }

          // cnt counts rows read, including rows that failed and were logged.
          cnt++;
        }

        if (errors.length() > 0) {
          throw new Exception(errors.toString());
        }
        if (closeConnWhenDone) {
          this.context.endChangeSet(target, true);
        }
        cache.endCache(true);
        rowCount[0] = cnt;
      } catch (Exception ex) {
        if (closeConnWhenDone) {
          this.context.endChangeSet(target, false);
        }
        cache.endCache(false);
        Exception e = ex;
        // With autoCleanTable on the statement and rows already read, the count is appended to the
        // error. For example, five rows read gives " Cache update affected: 5.".
        if ((cnt > 0) && (qs.autoCleanTable)) {
          e = new Exception(new StringBuilder().append(StringUtils.getExceptionMessage(ex)).append(" Cache update affected: ").append(cnt).append(".").toString());
        }
        this.context.logMessage(new StringBuilder().append("Cache failed: ").append(StringUtils.getExceptionMessage(e)).toString(), 1);
        throw e;
      }
      finally {
        this.context.queryState = qi;
        resSet.close();
      }
      return new EmptyResult();
    }
    throw new Exception("The transaction id was missing.");
  }

  private boolean isCachedTable(StringUtil query)
  {
    if (query.statement == null) return false;
    return CacheUtils.isCacheName(query.statement.prefix);
  }

  private boolean isCachedView(StringUtil query)
  {
    if (query.statement == null) return false;
    return CacheUtils.isTempName(query.statement.prefix);
  }

  /**
   * Runs against the configured cache database and fails if none is set; its errors are reported
   * with the "Cache failed: " prefix.
   */
  private ResultSetBase executeOnPrimary(StringUtil query, int queryMode, List<OptionEntry> params, int[] rowCount) throws Exception
  {
    CacheDatabase db = this.context.cacheDatabase;
    if (db == null) {
      throw new Exception("Cannot execute command from cache if it has not been configured.");
    }
    return runTempCommand(db, query, queryMode, params, rowCount, false);
  }

  /**
   * Uses the context's temp database, creating one if absent; inserts there can create a missing
   * table first.
   */
  private ResultSetBase executeOnTemp(StringUtil query, int queryMode, List<OptionEntry> params, int[] rowCount) throws Exception
  {
    CacheDatabase db = this.context.tempDatabase;
    if (db == null) {
      db = this.context.createTempDb();
    }
    return runTempCommand(db, query, queryMode, params, rowCount, true);
  }

  /**
   * Rewrites the table name to its base name and builds SQL in the database's dialect. Parsed
   * queries return a cursor that keeps the connection; other commands release it after storing the
   * count. On error, the SQL and message are logged and the connection is released before the
   * wrapped exception is thrown.
   */
  public ResultSetBase runTempCommand(CacheDatabase db, StringUtil query, int queryMode, List<OptionEntry> params, int[] rowCount, boolean exceptionOnError) throws Exception
  {
    rowCount[0] = -1;
    String tableName = normalizeName(query.statement.prefix);
    query.statement.prefix = tableName;
    String sql = db.buildSql(StringUtil.parse(query.toSql()));

    db.openConnection();
    try {
      if ((exceptionOnError) && (query.getInsert() != null)) {
        if (!db.tableExists(tableName))
        {
          // A missing temp table is created from the source's schema with a schema-only CACHE
          // statement unless flexibleschema is enabled.
          if (!Settings.instance.isEnabled("flexibleschema")) {
            String cacheSchemaCmd = new StringBuilder().append("CACHE SCHEMA ONLY SELECT * FROM [").append(tableName).append("]").toString();
            try {
              executeCacheStatement(db, StringUtil.parse(cacheSchemaCmd), new ArrayList(), new int[1], false);
            } catch (Exception e) {
              this.context.logMessage(new StringBuilder().append("Executed query: ").append(cacheSchemaCmd).append(". ").toString(), 1);
              this.context.logMessage(new StringBuilder().append("Temp database failed: ").append(StringUtils.getExceptionMessage(e)).append(".").toString(), 1);
              throw new Exception(new StringBuilder().append("Unable to create the table in temp database. Detail: ").append(StringUtils.getExceptionMessage(e)).toString());
            }
          }
          else {
            // build the table from the inserted columns: numbers as double, everything else as text
            StringBuilder createTableSql = new StringBuilder();
            DbConnector conn = db.getNativeConnection();

            createTableSql.append("CREATE TABLE ").append(conn.escapeString(tableName)).append(" (");
            boolean isFirst = true;
            for (QueryExpr expr : query.getInsert().columns) {
              if (!isFirst) {
                createTableSql.append(", ");
              }
              String column = expr.name;
              String type = expr.value.type == TokenType.Number ? "double" : "text";

              createTableSql.append(conn.escapeString(column)).append(" ").append(type);
              isFirst = false;
            }
            createTableSql.append(")");
            db.executeUpdate(createTableSql.toString(), new ArrayList());
          }
        }
      }
      if (isParsedQuery(query)) {
        ResultSet rs = db.query(sql, queryMode, params);
        return new CachedResultSet(db, rs);
      }
      rowCount[0] = db.executeUpdate(sql, params);
      db.releaseConnection();
      return new EmptyResult();
    }
    catch (Exception ex) {
      this.context.logMessage(new StringBuilder().append("Executed query: ").append(sql).append(". ").toString(), 1);

      String prefix = exceptionOnError ? "Temp database failed: " : "Cache failed: ";
      this.context.logMessage(new StringBuilder().append(prefix).append(StringUtils.getExceptionMessage(ex)).append(".").toString(), 1);
      db.releaseConnection();
      throw ErrorFactory.wrap(ex);
    }
  }

  /**
   * Cache-named targets pass through unchanged; anything else becomes a SELECT against the
   * cache-named form of its table.
   */
  private StringUtil toCacheQuery(StringUtil query)
    throws Exception
  {
    if (isCachedTable(query)) return query;
    if (this.query.statement == null) {
      throw new Exception("Trying to execute non text command in cache.");
    }

    SelectParser sb = this.query.statement.toSelect();
    sb.prefix = CacheUtils.toCacheName(sb.prefix);
    return StringUtil.fromStatement(sb);
  }

  /**
   * Uses the shared cache database when auto-cache is on, otherwise a new database from the cache
   * connection string. Stores it as the metadata database that readCacheTable reads later, then
   * reloads the table with CACHE WITH TRUNCATE.
   */
  private ResultSetBase loadCacheFresh() throws Exception
  {
    Object db = null;
    if (shouldCache())
      db = this.context.cacheDatabase;
    else {
      db = new CacheDatabase(this.context.getDriverName(), this.context.getCacheConnectionString());
    }
    ((CacheDatabase)db).listener = this.context;
    // Above verbosity 10, the database does not commit when it closes.
    if (this.context.getVerbosity() > 10) ((CacheDatabase)db).commitOnClose = false;

    this.context.metaDatabase = ((CacheDatabase)db);

    StringUtil cacheRefresh = StringUtil.parse(new StringBuilder().append("CACHE WITH TRUNCATE ").append(this.query.getCacheRefresh().sql).toString());
    return executeCacheStatement((CacheDatabase)db, cacheRefresh, this.params != null ? this.params : new ArrayList(), new int[] { 0 }, false);
  }

  /**
   * Reads from the cache database when offline or auto-caching, otherwise from the metadata
   * database set by loadCacheFresh. The connection is released only on error; on success it
   * belongs to the returned cursor.
   */
  private ResultSetBase readCacheTable(int queryMode, List<OptionEntry> params, int[] rowCount) throws Exception
  {
    CacheDatabase cache = null;
    if ((isReadOnlyMode()) || (shouldCache()))
      cache = this.context.cacheDatabase;
    else {
      cache = this.context.metaDatabase;
    }
    try
    {
      cache.openConnection();
      String tableName = this.query.getCacheTableQuery().tableName;
      ResultSet rs = cache.query(this.query.getCacheTableQuery().sql, 0, this.params);
      List schema = new ArrayList();
      try {
        this.context.getSchema(tableName);
      }
      catch (Exception ex) {
      }
      return new CachedResultSet(cache, rs);
    } catch (Exception err) {
      cache.releaseConnection();
      throw ErrorFactory.wrap(err);
    }
  }

  private boolean isReadOnlyMode()
  {
    return this.context.isOffline();
  }

  /**
   * Preloads the context's caches and, when a sync database exists, queries it; the returned
   * cursor does not release the connection on close. Without a sync database the result is empty.
   */
  private ResultSetBase executeSystemQuery() throws Exception
  {
    CacheDatabase db = this.context.syncDatabase;
    try {
      if (db != null) db.openConnection();
      this.context.preloadCaches();

      if (db != null) {
        ResultSet rs = db.query(this.query.getSystemQuery().sql, 0, this.params);
        CachedResultSet res = new CachedResultSet(db, rs);
        res.setReleaseOnClose(false);
        return res;
      }
    } catch (Exception err) {
      // drop the partly built system tables so they are rebuilt next time
      String[] sysTables = { "asys_tables", "asys_tablecolumns", "asys_procedures", "asys_procedureparameters", "asys_constraints", "asys_constraintcolumns" };

      for (int i = 0; i < sysTables.length; i++) {
        try {
          db.dropTable(sysTables[i]);
        }
        catch (Exception dropError) {
        }
      }
      if (db != null) db.releaseConnection();
      throw ErrorFactory.wrap(err);
    }
    return new EmptyResult();
  }

  /**
   * When ParseSql is off, every query counts as parsed, so results are always returned as cursors.
   */
  private boolean isParsedQuery(StringUtil query) {
    if (!Settings.instance.getBool("ParseSql", true)) return true;
    
    return (query.getSelect() != null) || (query.getProcedure() != null) || (query.getSystemQuery() != null) || (query.getCacheTableQuery() != null);
  }

  /**
   * Records the query and table, then reads column items for script-column sources or script-info
   * columns for script-info sources; any other source kind returns null.
   */
  public List<RSBItem> getColumns(StringUtil sql) throws Exception
  {
    List info = null;
    this.query = sql;

    this.tableName = sql.statement.prefix;

    MetadataProvider schemas = this.context.getScriptRepository();
    SourceKind kind = CacheUtils.resolveSourceKind(this.context.getFolder(), schemas, this.tableName);
    this.context.queryState = new QueryItem(sql, this.params, this.context);

    if (kind == SourceKind.FROM_COLUMNS)
    {
      info = this.context.getColumnItems(this.tableName); } else {
      if (kind == SourceKind.FROM_SCRIPTINFO)
      {
        info = this.context.getColumnsForTable(this.tableName);
      }
    }return info;
  }

  /**
   * Same routing as getColumns, but script-column sources return their ADO.NET-style schema
   * instead.
   */
  public List<RSBItem> getSchemaColumns(StringUtil sql) throws Exception
  {
    List info = null;
    this.query = sql;

    this.tableName = sql.statement.prefix;

    MetadataProvider schemas = this.context.getScriptRepository();
    SourceKind kind = CacheUtils.resolveSourceKind(this.context.getFolder(), schemas, this.tableName);
    this.context.queryState = new QueryItem(sql, this.params, this.context);

    if (kind == SourceKind.FROM_COLUMNS)
    {
      info = this.context.getColumnSchema(this.tableName, SchemaType2.SchemaType.ADO_NET_SCHEMA); } else {
      if (kind == SourceKind.FROM_SCRIPTINFO)
      {
        info = this.context.getColumnsForTable(this.tableName);
      }
    }return info;
  }

  private String normalizeName(String input) {
    return CacheUtils.toBaseName(input);
  }

  private ResultSetBase executeDirect() throws Exception {
    return this.context.executeQuery(this.query, this.params);
  }

  /**
   * True only for selects whose table name starts with "sys_" in any case; such queries run
   * directly on the context.
   */
  public static boolean isSystemQuery(StringUtil query) {
    if (query.getSelect() != null) {
      return query.getSelect().prefix.toLowerCase().startsWith("sys_");
    }
    return false;
  }
}
