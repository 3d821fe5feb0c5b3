/*
 * Holds the state of one connection to a script-driven data provider: a property table, a script
 * session, schema caches, cache databases and a replication log, and sends its script calls
 * through callService and executeCall. initialize must run first (open calls it); it loads
 * settings from the property strings and a runtime file, builds the script session, derives the
 * connection key and creates the cache and catalog databases. Schema queries (getTableSchemaFull,
 * getColumnSchema) look first in a schema cache shared per connection key, then in local .rsd/.rsb
 * files, then in scripts embedded in the provider, and can also store results in a cache database.
 * The row and info logging methods, called between beginChangeSet and endChangeSet, write SQL
 * statements to a temporary log file that is kept only on success. closeConnection runs the
 * disconnect script, then releases the databases and the session and clears the properties.
 */
package LanveZa;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.net.URLDecoder;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import belvomex.dynamicscrm.RSBBasicItem;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBUtils;

/**
 * Set as the listener of the cache and catalog databases it creates, and passed as this to the
 * query compiler, connection monitor, mediator and query processor it builds.
 */
public class ConnectionContext implements ReplicationListener, MessageListener, ConnectionSource {
    /**
     * Default cache driver: getDriverName falls back to it, and only with it can
     * getCacheConnectionString build a jdbc:derby URL from the cache location alone.
     */
    public static final String derbyDriverClass = "org.apache.derby.jdbc.EmbeddedDriver";
    /**
     * Created by initialize only when a cache connection string exists; closeAll closes it.
     */
    CacheDatabase cacheDatabase = null;
    CacheDatabase metaDatabase = null;
    /**
     * In-memory SQLite catalog created by initialize and filled once by preloadCaches.
     */
    CacheDatabase syncDatabase = null;
    /**
     * Set by createTempDb; closeAll closes it and logs the outcome.
     */
    CacheDatabase tempDatabase = null;
    /**
     * Open only between beginChangeSet and endChangeSet; the log methods write nothing while it is
     * null.
     */
    BufferedWriter replicationLog = null;
    /**
     * Created in initialize only when the QueryProcessor setting is non-empty; while it is set,
     * testConnection does nothing.
     */
    QueryProcessorBase queryProcessor = null;
    /**
     * Shared per connection key; set only when the QueryCache property is a positive number.
     */
    QueryCache queryCache = null;
    /**
     * Process-wide monitor guarding the static schemaCaches table; getCachedSchema and
     * cacheTableList take it, and since Java monitors are reentrant, cacheTableList can call down
     * into getCachedSchema while already holding it.
     */
    public static final Object lock = new Object();
    /**
     * Property keys in lower case without spaces, the form putProperty stores names in, so they
     * match connectionProperties keys directly.
     */
    public static final String feedKey = "feed";
    public static final String folderKey = "rsbfolder";
    public static final String scriptKey = "rsbscript";
    public static final String cachePartialKey = "cachepartial";
    public static final String cacheMetadataKey = "cachemetadata";
    public static final String schemaCacheScopeKey = "schemacachescope";
    public static final String allowCustomFunctionsKey = "allowcustomfunctions";
    public static final String storeUppercaseKey = "storesuppercaseidentifiers";
    public static final String storeLowercaseKey = "storeslowercaseidentifiers";
    public static final String enforcePrimaryKeysKey = "enforceprimarykeys";
    public static final String cacheAutoCommitKey = "cacheautocommit";
    public static final String replaceInvalidDatesKey = "replaceinvaliddateswithnull";
    public static final String enableMultipleSyncsKey = "enablemultiplesyncs";
    public static final String enhancedSqlKey = "supportenhancedsql";
    public static final String preloadLocationKey = "preloaddatalocation";
    public static final String replicationLogFolderKey = "replicationlogfolder";
    public static final String defaultColumnSizeKey = "defaultcolumnsize";
    public static final String reportInvalidTypeAsNullKey = "reportinvalidtypeasnull";
    public static final String schemaKey = "schema";
    public static final String profileKey = "profile";
    public static final String allowUpdateReadOnlyKey = "allowupdatereadonlycolumns";
    public static final String applicationSettingsKey = "applicationsettings";
    public static final String profileSettingsKey = "profilesettings";
    public static final String maxLogFileSizeKey = "maxlogfilesize";
    public static final String cultureKey = "culture";
    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;
    public static final int METHOD_MERGE = 2;
    public static final int METHOD_DELETE = 3;
    public static final int METHOD_GET_DELETED = 4;
    public static final int defaultMode = 0;
    public static final int altMode = 1;
    public static final int thirdMode = 2;
    public static final int defaultOption = 2;
    /**
     * Subfolder joined to an absolute location by resolveCacheLocation to form the default cache
     * path.
     */
    private String cacheFolderName = "cache";
    /**
     * Paging state of the current table query: set by setNextPage when a script returns a new
     * next-page token, cleared by clearRowCursor.
     */
    PageState pageState = null;
    /**
     * Built by initialize and used by executeQuery, so executeQuery needs initialize to have run.
     */
    private SchemaType2 queryCompiler = null;
    /**
     * Script engine session; replaced by detectBinFolder, swapped out for the length of a nested
     * call in callService, and closed and nulled by closeAll.
     */
    RsbSession rsbSession;
    /**
     * Number of callService calls now running on this object; above zero, a new call counts as
     * nested.
     */
    private int callDepth;
    private boolean connected = false;
    private int retryCount = 0;
    private boolean flatProcedureResults = false;
    private boolean usingDefaultCache = false;
    /**
     * Last item the collector saw in the most recent executeCall.
     */
    private RSBItem lastResultItem = null;
    /**
     * Connection string of the non-internal properties, built by initialize; it keys the shared
     * schema cache and the query cache, so two connections with the same settings share both.
     */
    private String connectionKey = "";
    private ResultSetBase activeCursor = null;
    /**
     * Property table; keys are lower case without whitespace when written through putProperty.
     * releaseResources replaces it with an empty table.
     */
    Hashtable<String, String> connectionProperties = new Hashtable();
    /**
     * Rows handed in by setRowSource; getRowsFor returns them only for the matching rowSourceName.
     */
    private List<RSBItem> rowSource = null;
    /**
     * Shared by all instances, keyed by the lower-cased connection key; read and written under
     * lock.
     */
    static Hashtable<String, SchemaCache> schemaCaches = new Hashtable();
    /**
     * Used instead of the shared table when schemacachescope is anything other than global.
     */
    SchemaCache localSchemaCache = new SchemaCache();
    public String rowSourceName = null;
    public boolean trialMode = false;
    public int trialRowLimit = 0;
    private ResultSet resultSet = null;
    private ResultSet keyResultSet = null;
    /**
     * Stays -1 until setRowLimit is called.
     */
    private int rowLimit = -1;
    public QueryItem queryState;
    public ColumnTracker sessionFilter;
    public ResultTracker pageFilter;
    public static String connectionObjectKey = "connectionobject";
    public static String connectionUidKey = "connectionuid";
    public String settingsName;
    String crmUrl;
    String crmUser;
    /**
     * -1 means no limit; otherwise executeCall sets rowLimitReached when a table data call returns
     * more items than this.
     */
    public int rowCountLimit = -1;
    public boolean rowLimitReached = false;
    /**
     * Timestamp naming the current replication log file; also appended to status-3 info messages.
     */
    private String changeSetId = "";
    private String oauthClientId = null;
    /**
     * null until mapIgnoredType first parses the ignoretypes property; afterwards holds the
     * lower-cased type names, possibly none.
     */
    private ArrayList<String> ignoredTypes = null;
    /**
     * -1 until applyMaxPrecision first reads the maxprecision property; 0 then means no override.
     */
    private int maxPrecision = -1;
    private String oauthClientSecret = null;
    public SessionManager sessionManager;
    /**
     * Aggregate calls of the current select, keyed by upper-cased name and alias; rebuilt by
     * loadParameters.
     */
    private Hashtable<String, FunctionEvaluator> parameterMap = new Hashtable();
    /**
     * Constant select columns of the current statement, keyed by upper-cased name; rebuilt by
     * loadParameters.
     */
    private Hashtable<String, GroupByItem> constantValues = new Hashtable();
    private MetadataProvider scriptRepository;
    FunctionRegistry functionRegistry = null;
    ValueMode emptyValueMode = ValueMode.EMPTY_DEFAULT;
    ValueMode nullValueMode = ValueMode.NULL_DEFAULT;
    /**
     * Identifies this connection in the connection registry and in log output.
     */
    String instanceId = IdGenerator.newId();
    /**
     * Created by initialize; callService asks it whether the token has expired before a call.
     */
    ConnectionMonitor connectionMonitor = null;
    /**
     * -1 while QueryCache is unset; initialize stores the parsed value.
     */
    int queryCacheSize = -1;
    /**
     * Lifetime of schema cache entries in seconds; 0 or less turns the schema cache off, because
     * getSchemaCache then returns null.
     */
    int schemaCacheSeconds = 3600;
    /**
     * Upper-case hex digits used by toHexLiteral, filled in the static initializer.
     */
    private static final char[] HEX_DIGITS;

    /**
     * Reads the timeout property; when reading it fails for any reason the exception is swallowed
     * and the default of 15 stays.
     */
    public int getTimeout() {
        int timeout = 15;

        try {
            timeout = RSBUtils.getAsInt(this.getProperty("timeout"));
        } catch (Exception e) {
        }

        return timeout;
    }

    /**
     * Returns a scale only for decimal, double and float columns with both size and scale given;
     * other types or missing values give null. A scale larger than the size is cut to size minus
     * one, e.g. size 10 with scale 12 gives 9, while size 10 with scale 4 keeps 4. A non-numeric
     * size or scale raises InvalidConnectionProperty.
     */
    private String validateScale(String size, String scale, String rssDataType) throws RSBException {
        if (scale != null && !scale.equals("") && size != null && !size.equals("")) {
            String type = rssDataType.toLowerCase();
            if (!type.equals("decimal") && !type.equals("double") && !type.equals("float")) {
                return null;
            } else {
                try {
                    int sc = RSBUtils.getAsInt(scale);
                    int si = RSBUtils.getAsInt(size);
                    if (sc > si) {
                        scale = "" + (si - 1);
                    } else {
                        scale = "" + scale;
                    }

                    return scale;
                } catch (Exception e) {
                    throw new RSBException("InvalidConnectionProperty", "The scale and size (precision) should be numeric. Please check your schema.");
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Derives the column size to report. A string column with no size, or a size of 0 or less,
     * gets the default column size (2000 unless defaultcolumnsize is set). When maxprecision is a
     * positive integer, every decimal, double and float column reports it instead of its own size,
     * e.g. maxprecision 18 turns size 38 into 18. A size that does not parse is returned
     * unchanged.
     */
    private String applyMaxPrecision(String size, String rssDataType) throws RSBException {
        String value = size;

        try {
            int f = 0;
            if (size != null && size.length() > 0) {
                f = Integer.parseInt(value);
            }

            // Reached only when the size parsed or was empty; an empty size counts as 0 here.
            if (f <= 0 && rssDataType.equalsIgnoreCase("string")) {
                value = "" + this.getDefaultColumnSize();
            }
        } catch (Exception e) {
        }

        // The property is read once; setting maxPrecision to 0 first keeps an empty property from
        // being read again on later columns.
        if (this.maxPrecision == -1) {
            String precStr = this.getProperty("maxprecision");
            this.maxPrecision = 0;
            if (precStr != null && !precStr.equals("")) {
                try {
                    this.maxPrecision = RSBUtils.getAsInt(precStr);
                } catch (Exception e) {
                    throw new RSBException("InvalidConnectionProperty", "Incorrect value for the connection property Max Precision. It should be an integer. It was [" + precStr + "].");
                }
            }
        }

        if (this.maxPrecision > 0) {
            String type = rssDataType.toLowerCase();
            if (type.equals("decimal") || type.equals("double") || type.equals("float")) {
                value = "" + this.maxPrecision;
            }
        }

        return value;
    }

    /**
     * Reports any type listed in the ignoretypes property as string. The list is parsed once,
     * lower-cased and matched case-insensitively, e.g. ignoretypes 'datetime, decimal' maps
     * Decimal to string and leaves int alone.
     */
    private String mapIgnoredType(String xsType) throws RSBException {
        String value = xsType;
        if (this.ignoredTypes == null) {
            this.ignoredTypes = new ArrayList();
            String values = this.getProperty("ignoretypes");
            if (values != null && !values.equals("")) {
                values = values.toLowerCase();

                try {
                    String[] typelist = StringUtils.splitTrimmed(values, ",");

                    for(int i = 0; i < typelist.length; ++i) {
                        this.ignoredTypes.add(typelist[i]);
                    }
                } catch (Exception e) {
                    throw new RSBException("InvalidConnectionProperty", "Incorrect value for the connection property IgnoreTypes. It should be a comma separated string of types. It was [" + values + "].");
                }
            }
        }

        // With an empty list the size check short-circuits, so xsType is returned without being
        // lower-cased.
        if (this.ignoredTypes.size() > 0 && this.ignoredTypes.contains(xsType.toLowerCase())) {
            value = "string";
        }

        return value;
    }

    /**
     * Returns the shared cache for a connection key, replacing a missing or expired entry with a
     * fresh one, and on every call also evicts all entries that are expired under the same
     * duration. Keys are lower-cased, so keys differing only in case share one cache. A duration
     * of 0 or less returns null without touching the table.
     */
    private static SchemaCache getCachedSchema(String connKey, int cacheDuration) {
        if (cacheDuration <= 0) {
            return null;
        } else {
            connKey = connKey.toLowerCase();
            synchronized(lock) {
                SchemaCache cache = schemaCaches.get(connKey);
                if (cache == null || cache.isExpired(cacheDuration)) {
                    cache = new SchemaCache();
                    schemaCaches.put(connKey, cache);
                }

                // drop every expired entry through the iterator so the walk stays valid
                Iterator<String> keyIterator = schemaCaches.keySet().iterator();

                while(keyIterator.hasNext()) {
                    String otherKey = keyIterator.next();
                    if (schemaCaches.get(otherKey).isExpired(cacheDuration)) {
                        keyIterator.remove();
                    }
                }

                return cache;
            }
        }
    }

    /**
     * Chooses between the shared per-key cache (schemacachescope global, the default, compared
     * case-insensitively) and this instance's own cache, renewing the local one once it expires.
     */
    private SchemaCache getSchemaCache(String connKey, int cacheDuration) {
        if (cacheDuration <= 0) {
            return null;
        } else {
            String schemaCacheScope = this.getStringProperty("schemacachescope", "global");
            if ("global".equals(schemaCacheScope.toLowerCase())) {
                return getCachedSchema(connKey, cacheDuration);
            } else {
                if (this.localSchemaCache == null || this.localSchemaCache.isExpired(cacheDuration)) {
                    this.localSchemaCache = new SchemaCache();
                }

                return this.localSchemaCache;
            }
        }
    }

    /**
     * Builds a text report of the shared cache: the entry count, then per connection key the
     * cached column lists per table with their sizes, and the counts of cached tables and views.
     * Script-form tables, views and columns are not counted.
     */
    static String dumpMetaDataCache() {
        StringBuffer sb = new StringBuffer();
        sb.append("[MetaData Cache Dump Begin], Total: " + schemaCaches.keySet().size()).append("\n");
        Iterator keyIterator = schemaCaches.keySet().iterator();

        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            sb.append("\n").append("CONN [" + key + "]");
            SchemaCache cached = schemaCaches.get(key);
            sb.append("\n").append("TableColumns accumulated: " + cached.tableColumns.size() + ", Details: ");
            Iterator columnIterator = cached.tableColumns.keySet().iterator();

            while(columnIterator.hasNext()) {
                String key1 = (String)columnIterator.next();
                sb.append(" " + key1.toUpperCase() + ":" + cached.tableColumns.get(key1).size());
            }

            sb.append("\nTables accumulated: " + cached.tables.size() + " Items");
            sb.append("\nViews accumulated: " + cached.views.size() + " Items").append("\n");
        }

        sb.append("[MetaData Cache Dump End]");
        return sb.toString();
    }

    /**
     * Looks up the column list cached for a table: SYS_SCRIPT_SCHEMA reads scriptColumns, any
     * other type reads tableColumns. Names are upper-cased, so lookups ignore case. A hit is
     * passed through CacheUtils.copyItems before it is returned; a miss or a disabled cache gives
     * null.
     */
    private List<RSBItem> getCachedTableList(String connKey, String tableName, SchemaType2.SchemaType providerType, int cacheDuration) {
        List itemList = null;
        SchemaCache cache = this.getSchemaCache(connKey, cacheDuration);
        if (cache == null) {
            return null;
        } else {
            if (providerType == SchemaType2.SchemaType.SYS_SCRIPT_SCHEMA) {
                itemList = cache.scriptColumns.get(tableName.toUpperCase());
            } else {
                itemList = cache.tableColumns.get(tableName.toUpperCase());
            }

            if (itemList != null) {
                itemList = CacheUtils.copyItems(itemList);
            }

            return itemList;
        }
    }

    /**
     * Looks up the cached table or view item for a name. Only ST_TABLE and ST_VIEW combined with
     * ADO_NET_SCHEMA or SYS_SCRIPT_SCHEMA have slots; any other combination, an empty name or a
     * disabled cache gives null.
     */
    private RSBItem getCachedItem(String connKey, String tableName, SchemaType2.SchemaType providerType, TableType objectType, int cacheDuration) {
        if (tableName != null && tableName.length() > 0) {
            SchemaCache cache = this.getSchemaCache(connKey, cacheDuration);
            if (cache == null) {
                return null;
            } else {
                String key = tableName.toUpperCase();
                RSBItem item = null;
                if (objectType == TableType.ST_TABLE) {
                    if (providerType == SchemaType2.SchemaType.ADO_NET_SCHEMA) {
                        item = cache.tables.get(key);
                    } else if (providerType == SchemaType2.SchemaType.SYS_SCRIPT_SCHEMA) {
                        item = cache.scriptTables.get(key);
                    }
                } else if (objectType == TableType.ST_VIEW) {
                    if (providerType == SchemaType2.SchemaType.ADO_NET_SCHEMA) {
                        item = cache.views.get(key);
                    } else if (providerType == SchemaType2.SchemaType.SYS_SCRIPT_SCHEMA) {
                        item = cache.scriptViews.get(key);
                    }
                }

                // hand out a copy so callers cannot change the cached item
                if (item != null) {
                    RSBItem copy = ItemFactory.newItem();
                    Hashtable dump = ((ItemWrapper)item).getData().getAttributes();
                    ((ItemWrapper)copy).getData().getAttributes().putAll(dump);
                    item = copy;
                }

                return item;
            }
        } else {
            return null;
        }
    }

    /**
     * Stores a column list under the upper-cased table name. Empty lists, empty names and a
     * duration of 0 or less are not cached, so a table that returned no columns is asked for again
     * next time.
     */
    private void cacheTableList(String connKey, String tableName, List<RSBItem> items, SchemaType2.SchemaType providerType, int cacheDuration) {
        if (items != null && items.size() != 0) {
            if (tableName != null && tableName.length() != 0) {
                if (cacheDuration > 0) {
                    // Held across getSchemaCache, so fetching the shared entry and filling it is
                    // one step with respect to other holders of lock.
                    synchronized(lock) {
                        SchemaCache cache = this.getSchemaCache(connKey, cacheDuration);
                        if (cache == null) {
                            return;
                        }

                        if (providerType == SchemaType2.SchemaType.SYS_SCRIPT_SCHEMA) {
                            cache.scriptColumns.put(tableName.toUpperCase(), items);
                        } else {
                            cache.tableColumns.put(tableName.toUpperCase(), items);
                        }
                    }
                }

            } else {
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Stores a table or view item in the slot chosen the same way as in getCachedItem; other type
     * combinations are dropped without notice.
     */
    private void cacheItem(String connKey, String tableName, RSBItem item, SchemaType2.SchemaType providerType, TableType objectType, int cacheDuration) {
        if (item != null && tableName.length() != 0) {
            if (cacheDuration > 0) {
                SchemaCache cache = this.getSchemaCache(connKey, cacheDuration);
                if (cache == null) {
                    return;
                }

                // Locks only this cache object, not the static lock.
                synchronized(cache) {
                    String key = tableName.toUpperCase();
                    if (objectType == TableType.ST_TABLE) {
                        if (providerType == SchemaType2.SchemaType.ADO_NET_SCHEMA) {
                            cache.tables.put(key, item);
                        } else if (providerType == SchemaType2.SchemaType.SYS_SCRIPT_SCHEMA) {
                            cache.scriptTables.put(key, item);
                        }
                    } else if (objectType == TableType.ST_VIEW) {
                        if (providerType == SchemaType2.SchemaType.ADO_NET_SCHEMA) {
                            cache.views.put(key, item);
                        } else if (providerType == SchemaType2.SchemaType.SYS_SCRIPT_SCHEMA) {
                            cache.scriptViews.put(key, item);
                        }
                    }
                }

            }
        } else {
            return;
        }
    }

    /**
     * Stored as text; getTimeout parses it back.
     */
    public void setTimeout(int num) {
        this.setProperty("timeout", "" + num);
    }

    /**
     * Never returns null: a missing location property becomes the empty string.
     */
    public String getLocation() {
        String value = this.expandLocation(this.getProperty("location"));
        if (value == null) {
            value = "";
        }

        return value;
    }

    /**
     * Script folder: with the default schema name it is the location itself, otherwise the schema
     * name resolved under the location, e.g. schema Sales gives the Sales folder inside the
     * location.
     */
    public String getFolder() {
        String schema = this.getSchemaName();
        String value;
        if (schema.equalsIgnoreCase("DynamicsCRM")) {
            value = this.getLocation();
        } else {
            value = StringUtils.resolvePath(this.getLocation(), schema);
        }

        return value;
    }

    /**
     * Never returns null: a missing logfile property becomes the empty string.
     */
    public String getLogFile() {
        String value = this.expandLocation(this.getProperty("logfile"));
        if (value == null) {
            value = "";
        }

        return value;
    }

    /**
     * getProperty lower-cases the name, so this reads the pseudocolumns key.
     */
    public String getPseudoColumns() {
        return this.getProperty("PseudoColumns");
    }

    public void setPseudoColumns(String value) {
        this.setProperty("PseudoColumns", value);
    }

    private String resolveTildePath(String path) {
        return null;
    }

    /**
     * Only values starting with '~' are handed to resolveTildePath; a null result from it leaves
     * the value as given.
     */
    private String expandLocation(String value) {
        if (value != null && value.length() > 0) {
            char ch = value.charAt(0);
            if (ch == '~') {
                String newPath = this.resolveTildePath(value);
                if (newPath != null) {
                    value = newPath;
                }
            }
        }

        return value;
    }

    /**
     * Base folder passed to the log writer by logMessage; getLocation yields a string, empty when
     * unset, which is returned.
     */
    String getBaseFolder() throws Exception {
        String baseFolder = null;
        baseFolder = this.getLocation();
        if (baseFolder != null) {
            return baseFolder;
        } else {
            File folder = new File(".");
            String binFolder = folder.getCanonicalPath();
            return binFolder;
        }
    }

    /**
     * Resolves a relative path: against the working directory when preferBinFolder is set and the
     * file exists there, or when it is a directory there; otherwise against the folder holding
     * this class's code source. Empty and absolute paths come back unchanged, and any exception
     * gives null.
     */
    String resolveFile(String path, boolean preferBinFolder) {
        try {
            if (StringUtils.isEmpty(path)) {
                return path;
            } else if (StringUtils.isAbsolutePath(path)) {
                return path;
            } else {
                String newPath = this.resolveTildePath(path);
                if (newPath != null) {
                    return newPath;
                } else {
                    File folder = new File(".");
                    String binFolder = folder.getCanonicalPath();
                    String resolved = StringUtils.resolvePath(binFolder, path);
                    if (preferBinFolder && StringUtils.fileExists(resolved)) {
                        return resolved;
                    } else if (StringUtils.isDirectory(resolved)) {
                        return resolved;
                    } else {
                        String codeBase = "";

                        try {
                            // The code source location is URL-encoded, so it is decoded as UTF-8;
                            // the first character of the decoded path is dropped, and below
                            // everything from the last '/' on is cut off.
                            String libFolder = URLDecoder.decode(this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8").substring(1);
                            libFolder = libFolder.substring(0, libFolder.lastIndexOf("/"));
                            codeBase = libFolder;
                        } catch (Exception e) {
                        }

                        return StringUtils.resolvePath(codeBase, path);
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the cache database options. The identifier-case and primary-key properties apply
     * first; enforceprimarykeys falls back to the global EnforcePrimaryKeys setting. Then each
     * name in the comma-separated cacheoptions property switches its flag on, matched
     * case-insensitively with all whitespace removed, e.g. 'AutoCommit, Drop Existing' sets
     * AutoCommit and DropExisting. Unknown names are ignored, and the list can only turn flags on.
     */
    private CacheOptions buildCacheOptions() {
        CacheOptions res = new CacheOptions();
        String value = this.getStoreUppercase();
        if (value != null && value.length() > 0) {
            res.setStoresUppercase(parseBool(value));
        }

        value = this.getStoreLowercase();
        if (value != null && value.length() > 0) {
            res.setStoresLowercase(parseBool(value));
        }

        value = this.getEnforcePrimaryKeys();
        if (value != null && value.length() > 0) {
            res.setEnforcePrimaryKeys(parseBool(value));
        } else {
            value = Settings.instance.getString("EnforcePrimaryKeys");
            if (value != null && value.length() > 0) {
                res.setEnforcePrimaryKeys(parseBool(value));
            }
        }

        // Labelled block so an empty cacheoptions property skips the list parsing.
        after:
        {
            value = this.connectionProperties.get("cacheoptions");
            if (value == null || value.length() <= 0) {
                break after;
            }

            String[] parts;
            int count = (parts = StringUtils.replaceAllRegex(value, "\\s+", "").split(",")).length;

            for(int index = 0; index < count; ++index) {
                String part = parts[index];
                if (part.equalsIgnoreCase("AutoCommit")) {
                    res.setAutoCommit(true);
                } else if (part.equalsIgnoreCase("AlterSchema")) {
                    res.setAlterSchema(true);
                } else if (part.equalsIgnoreCase("WithTruncate")) {
                    res.setWithTruncate(true);
                } else if (part.equalsIgnoreCase("DropExisting")) {
                    res.setDropExisting(true);
                } else if (part.equalsIgnoreCase("EnforcePrimaryKeys")) {
                    res.setEnforcePrimaryKeys(true);
                } else if (part.equalsIgnoreCase("ReplaceInvalidDatesWithNull")) {
                    res.setReplaceInvalidDatesWithNull(true);
                } else if (part.equalsIgnoreCase("StoresUppercaseIdentifiers")) {
                    res.setStoresUppercase(true);
                } else if (part.equalsIgnoreCase("StoresLowercaseIdentifiers")) {
                    res.setStoresLowercase(true);
                } else if (part.equalsIgnoreCase("ContinueOnError")) {
                    res.setContinueOnError(true);
                }
            }
        }

        return res;
    }

    public void setLocation(String location) {
        this.putProperty("Location", location);
    }

    public void setProperty(String name, String value) {
        this.putProperty(name, value);
    }

    /**
     * Normalizes the key to lower case with all whitespace removed, e.g. 'Max Precision' becomes
     * maxprecision. Null values are ignored, so a property cannot be removed this way. The uid and
     * pwd aliases compare the name as given, so only those exact lower-case names also fill user
     * and password.
     */
    public void putProperty(String name, String value) {
        String key = StringUtils.replaceAllRegex(name.toLowerCase(), "\\s+", "");
        if (this.connectionProperties == null) {
            this.connectionProperties = new Hashtable();
        }

        if (value != null) {
            this.connectionProperties.put(key, value);
            if (name.equals("uid")) {
                this.connectionProperties.put("user", value);
            }

            if (name.equals("pwd")) {
                this.connectionProperties.put("password", value);
            }
        }

    }

    /**
     * Lower-cases the name but, unlike putProperty, keeps whitespace, so callers pass names
     * already without spaces.
     */
    public String getProperty(String name) {
        return this.connectionProperties.get(name.toLowerCase());
    }

    /**
     * Expands the three settings strings in the order other, applicationsettings, profilesettings;
     * every pair goes through putProperty, so a key set by a later string overrides an earlier
     * one.
     */
    public void loadConnectionSettings() throws Exception {
        String other = null;
        if (this.connectionProperties.containsKey("other")) {
            other = this.connectionProperties.get("other");
            this.loadSettingsString(other);
        }

        if (this.connectionProperties.containsKey("applicationsettings")) {
            other = this.connectionProperties.get("applicationsettings");
            this.loadSettingsString(other);
        }

        if (this.connectionProperties.containsKey("profilesettings")) {
            other = this.connectionProperties.get("profilesettings");
            this.loadSettingsString(other);
        }

    }

    /**
     * Parses name=value pairs with ExpressionUtils.parseSettings and stores each through
     * putProperty, so existing keys are overwritten.
     */
    public void loadSettingsString(String other) throws Exception {
        Hashtable pairs = ExpressionUtils.parseSettings(other);
        Enumeration e = pairs.keys();

        while(e.hasMoreElements()) {
            String key = (String)e.nextElement();
            String value = (String)pairs.get(key);
            this.putProperty(key, value);
        }

    }

    /**
     * Reads the settings file named by runtimesettings. Whitespace is trimmed from both ends and
     * each line break becomes ';', so a file with lines 'a=1' and 'b=2' is parsed as 'a=1;b=2'. A
     * missing file raises an exception; without the property nothing happens.
     */
    public void loadRuntimeSettings() throws Exception {
        String filePath = this.connectionProperties.get("runtimesettings");
        if (filePath != null && filePath.length() > 0) {
            File file = new File(filePath);
            if (!file.exists()) {
                throw new Exception("Loading runtime settings failed. The file specified does not exist. File: " + filePath + ".");
            } else {
                String contents = StringUtils.readTextFile(filePath);
                int startIndex = 0;

                int endIndex;
                // Trimming by index before the newline conversion keeps trailing line breaks from
                // becoming trailing ';' separators.
                for(endIndex = contents.length(); startIndex < contents.length() && Character.isWhitespace(contents.charAt(startIndex)); ++startIndex) {
                }

                for(; endIndex > startIndex && Character.isWhitespace(contents.charAt(endIndex - 1)); --endIndex) {
                }

                // one setting per line, parsed like a connection string
                contents = contents.substring(startIndex, endIndex).replaceAll("\r\n", "\n").replaceAll("\n", ";");
                Hashtable pairs = ExpressionUtils.parseSettings(contents);
                Enumeration e = pairs.keys();

                while(e.hasMoreElements()) {
                    String key = (String)e.nextElement();
                    String value = (String)pairs.get(key);
                    this.setProperty(key, value);
                }

            }
        }
    }

    /**
     * When the HasDynamicProperty setting is on, gives each input parameter of the sys_connect
     * script a property holding its default (empty when it has none), only for keys not already
     * set, so explicit properties win. It calls the script, so initialize runs it after
     * detectBinFolder has built the session.
     */
    public void loadDynamicProperties() throws Exception {
        if (Settings.instance.isEnabled("HasDynamicProperty")) {
            Iterator paramIterator = this.getInputParameters().iterator();

            while(paramIterator.hasNext()) {
                RSBItem param = (RSBItem)paramIterator.next();
                String name = param.getAttr("info:name");
                if (name != null) {
                    String key = StringUtils.replaceAllRegex(name.toLowerCase(), "\\s+", "");
                    if (!this.connectionProperties.containsKey(key)) {
                        String value = param.getAttr("info:default");
                        this.connectionProperties.put(key, value == null ? "" : value);
                    }
                }
            }

        }
    }

    /**
     * Returns the input-type parameters of sys_connect, or an empty list when neither the script
     * folder nor the embedded repository has sys_connect.rsd.
     */
    public List<RSBItem> getInputParameters() throws Exception {
        List result = new ArrayList();
        String procName = "sys_connect";
        String defaultConnectScript = "sys_connect.rsd";
        if (StringUtils.fileExists(StringUtils.resolvePath(this.getFolder(), defaultConnectScript)) || this.getScriptRepository().hasScript(defaultConnectScript)) {
            List params = this.getProcedureInfo(procName, true);
            Iterator paramIterator = params.iterator();

            while(paramIterator.hasNext()) {
                RSBItem param = (RSBItem)paramIterator.next();
                String type;
                if ((type = param.getAttr("info:type")) != null && type.equalsIgnoreCase("input")) {
                    result.add(param);
                }
            }
        }

        return result;
    }

    /**
     * cachedriver wins over cacheprovider; with neither set, the embedded Derby driver is used.
     */
    public String getDriverName() {
        String driver = this.getProperty("cachedriver");
        if (StringUtils.isEmpty(driver)) {
            driver = this.getProperty("cacheprovider");
        }

        return driver != null && driver.length() > 0 ? driver : "org.apache.derby.jdbc.EmbeddedDriver";
    }

    /**
     * An explicit cacheconnection is returned as is. Otherwise only the Derby driver gets a string
     * built here, e.g. cache location /data/cache gives jdbc:derby:/data/cache;create=true; other
     * drivers get whatever cacheconnection held, which initialize rejects when empty.
     */
    public String getCacheConnectionString() throws Exception {
        String connectionString = this.getProperty("cacheconnection");
        if (StringUtils.isEmpty(connectionString)) {
            String driver = this.getDriverName();
            if (driver.toLowerCase().equals("org.apache.derby.jdbc.EmbeddedDriver".toLowerCase())) {
                String cacheLocation = this.getCacheLocation();
                // With no cache location a default one is derived and stored back, so later calls
                // build the same URL; usingDefaultCache records that the default was taken.
                if (StringUtils.isEmpty(cacheLocation)) {
                    this.usingDefaultCache = true;
                    cacheLocation = this.resolveCacheLocation();
                    this.setProperty("cachelocation", cacheLocation);
                }

                connectionString = "jdbc:derby:" + cacheLocation + ";create=true";
            }
        }

        return connectionString;
    }

    /**
     * Fails early when a location is set but its absolute path does not exist; an unset location
     * passes.
     */
    private void checkLocation() throws Exception {
        String location = this.getLocation();
        if (!StringUtils.isEmpty(location) && !StringUtils.fileExists(StringUtils.getAbsolutePath(location))) {
            throw new Exception("The file or the folder provided in the connection string does not exist. Location = " + location);
        }
    }

    /**
     * Picks the default cache path: the cache subfolder of the absolute location when one is
     * available, otherwise a path named after this code's jar file without its extension
     * (provider.jar gives provider), resolved by resolveFile. checkLocation runs first, so a
     * missing location fails here.
     */
    String resolveCacheLocation() throws Exception {
        this.checkLocation();
        String binFolder = "";
        String localFolder = StringUtils.getAbsolutePath(this.getLocation());
        String serverFolder = this.resolveFile(this.getLocation(), false);
        if (!StringUtils.isEmpty(localFolder)) {
            return StringUtils.resolvePath(localFolder, this.cacheFolderName);
        } else {
            if (!StringUtils.isEmpty(serverFolder)) {
                StringUtils.resolvePath(serverFolder, this.cacheFolderName);
            }

            try {
                String jarPath = URLDecoder.decode(this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
                File jarFile = new File(jarPath);
                binFolder = jarFile.getName();
                // 46 is the character code of '.', so this cuts off the extension.
                int i = binFolder.lastIndexOf(46);
                if (i > -1) {
                    binFolder = binFolder.substring(0, i);
                }
            } catch (Exception e) {
            }

            serverFolder = this.resolveFile(binFolder, true);
            String fullPath = serverFolder;
            File file = new File(serverFolder);
            boolean succeeded = true;
            // probe whether the location is writable by creating and removing a file there
            if (!file.exists()) {
                try {
                    succeeded = file.createNewFile();
                } catch (Exception e) {
                } finally {
                    if (file.exists()) {
                        try {
                            file.delete();
                        } catch (Exception e) {
                        }
                    }
                }

                succeeded = succeeded || file.exists();
            }

            boolean canUse = succeeded || file.canRead() || file.canWrite();
            if (!canUse) {
                serverFolder = fullPath;
            }

            return serverFolder;
        }
    }

    public String getCacheLocation() {
        return this.expandLocation(this.getProperty("cachelocation"));
    }

    /**
     * Any value RSBUtils.getAsBool rejects reads as false instead of failing.
     */
    private boolean parseBool(String value) {
        boolean result = false;

        try {
            result = RSBUtils.getAsBool(value);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Integer.parseInt failures, including a null value, return the default.
     */
    private int parseIntOr(String value, int defaultValue) {
        int result = defaultValue;

        try {
            result = Integer.parseInt(value);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Off unless cachemetadata is set; when on, schema queries read and write the cache database
     * through loadTableData and createAndInsert.
     */
    public boolean isCacheMetadata() {
        String value = this.connectionProperties.get("cachemetadata");
        return value != null && value.length() > 0 ? this.parseBool(value) : false;
    }

    public boolean shouldReplaceInvalidDates() {
        boolean result = false;

        try {
            result = this.getBoolProperty("replaceinvaliddateswithnull", false);
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Unlike the other flags, this one is true when the property is unset or empty.
     */
    public Boolean isMultipleSyncsEnabled() {
        String value = this.getProperty("enablemultiplesyncs");
        boolean result = true;
        if (value != null && value.length() > 0) {
            result = this.parseBool(value);
        }

        return result;
    }

    public String getStoreUppercase() {
        return this.connectionProperties.get("storesuppercaseidentifiers");
    }

    public String getStoreLowercase() {
        return this.connectionProperties.get("storeslowercaseidentifiers");
    }

    public String getEnforcePrimaryKeys() {
        return this.connectionProperties.get("enforceprimarykeys");
    }

    /**
     * Falls back to 2000 when defaultcolumnsize is missing or empty.
     */
    public int getDefaultColumnSize() throws RSBException {
        String value = this.connectionProperties.get("defaultcolumnsize");
        if (value == null || value.length() <= 0) {
            value = "" + 2000;
        }

        return ExpressionUtils.toInt(value);
    }

    /**
     * Writes the key directly instead of going through putProperty; empty values are ignored.
     */
    public void setCacheLocation(String cacheLocation) {
        if (!StringUtils.isEmpty(cacheLocation)) {
            if (this.connectionProperties == null) {
                this.connectionProperties = new Hashtable();
            }

            this.connectionProperties.put("cachelocation", cacheLocation);
        }
    }

    /**
     * When set, getTableColumnItems answers only from the metadata cache and never calls the
     * sys_tablecolumns script.
     */
    public boolean isOffline() {
        return this.parseBool(this.getProperty("offline"));
    }

    public void setOffline(boolean value) {
        this.putProperty("offline", "" + value);
    }

    List<RSBItem> getSchema(String tableName) throws Exception {
        return this.getColumnItems(tableName);
    }

    /**
     * schema, else profile, else the default schema name; getFolder and the script repository are
     * chosen by this name.
     */
    public String getSchemaName() {
        String schema = this.getSchemaOrProfile();
        if (schema == null || schema.length() <= 0) {
            schema = "DynamicsCRM";
        }

        return schema;
    }

    private String getSchemaOrProfile() {
        String schema = this.getProperty("schema");
        if (schema == null || schema.length() <= 0) {
            schema = this.getProperty("profile");
        }

        return schema;
    }

    /**
     * Created lazily for the schema name and reset by closeSession, so it follows the schema in
     * effect at first use.
     */
    public MetadataProvider getScriptRepository() throws Exception {
        if (this.scriptRepository == null) {
            this.scriptRepository = MetadataProvider.forProvider(this.getSchemaName());
        }

        return this.scriptRepository;
    }

    /**
     * 1 when verbosity is unset or when StringUtils.parseIntOr throws.
     */
    public int getVerbosity() {
        int result = 1;

        try {
            String value = this.getProperty("verbosity");
            if (value != null && !value.equals("")) {
                result = StringUtils.parseIntOr(this.getProperty("verbosity"), 1);
            }
        } catch (RSBException e) {
            result = 1;
        }

        return result;
    }

    public String getMaxLogFileSize() {
        return this.getProperty("maxlogfilesize");
    }

    /**
     * Leaves the session unset; executeCall calls initialize when it finds no session.
     */
    public ConnectionContext() {
    }

    /**
     * Starts a session on the location; initialize later replaces it in detectBinFolder.
     */
    public ConnectionContext(String loc) throws RSBException {
        this.setLocation(loc);
        this.rsbSession = new RsbSession((String)null, loc, Settings.runtime);
        this.sessionManager = new SessionManager(this.rsbSession);
    }

    /**
     * With both OAuth client values the session manager is built from them, otherwise from the
     * session; detectBinFolder later makes the same choice again.
     */
    public ConnectionContext(String loc, String clientId, String clientSecret) throws RSBException {
        this.oauthClientId = clientId;
        this.oauthClientSecret = clientSecret;
        this.setLocation(loc);
        this.rsbSession = new RsbSession((String)null, clientSecret);
        if (clientId != null && clientSecret != null) {
            this.sessionManager = new SessionManager(this.oauthClientId, this.oauthClientSecret);
        } else {
            this.sessionManager = new SessionManager(this.rsbSession);
        }

    }

    /**
     * Column list from the table's own script, filtered by the PseudoColumns property.
     */
    public List<RSBItem> getColumnsForTable(String tableName) throws Exception {
        String pseudoColumns = this.getPseudoColumns();
        return this.getColumnsWithPseudo(tableName, pseudoColumns);
    }

    /**
     * Asks the table script for its info items, then turns them into column items.
     */
    public List<RSBItem> getColumnsWithPseudo(String tableName, String pseudoColumns) throws Exception {
        List items = this.getProcedureInfo(tableName, true);
        return this.buildColumnItems(tableName, items, pseudoColumns);
    }

    /**
     * Turns script info items into column items. OUTPUT and DATA entries are kept; INPUT entries
     * only when they match the pseudo-column rules. Names holding '*' are dropped unless
     * pseudoColumns is exactly '*=*'. Ordinals count kept columns only, e.g. Id (output), Tags#
     * (output) and Filter* (input) give Id at 0 and Tags at 1 with islist true, and no Filter*
     * entry.
     */
    public List<RSBItem> buildColumnItems(String tableName, List<RSBItem> items, String pseudoColumns) throws RSBException {
        List filters = CacheUtils.filterRules(pseudoColumns, tableName);
        List infoItems = new ArrayList();
        int counter = 0;

        for(int i = 0; i < items.size(); ++i) {
            String isList = "false";
            RSBItem item = items.get(i);
            // Each info item needs an info:type attribute, since it is upper-cased without a null
            // check.
            String objectType = item.getAttr("info:type").toUpperCase();
            boolean include = objectType.equals("OUTPUT") || objectType.equals("DATA");
            if (!include && objectType.equals("INPUT") && CacheUtils.matchesRules(filters, item)) {
                include = true;
            }

            if (include) {
                String columnName = item.getAttr("info:name");
                if (!columnName.contains("*") || "*=*".equals(pseudoColumns)) {
                    // a trailing '#' marks a list-valued column
                    if (columnName.endsWith("#")) {
                        columnName = columnName.substring(0, columnName.length() - 1);
                        isList = "true";
                    }

                    String xsType = item.getAttr("info:datatype");
                    // A missing type defaults to string before the ignore list and the size rules
                    // run.
                    if (xsType == null || xsType.equals("")) {
                        xsType = "string";
                    }

                    String rssDataType = this.mapIgnoredType(xsType);
                    boolean isKey = StringUtils.parseBooleanOr(item.getAttr("info:iskey"), false);
                    boolean isReadOnly = StringUtils.parseBooleanOr(item.getAttr("info:isreadonly"), false);
                    String isNullable = item.getAttr("info:isnullable");
                    String description = item.getAttr("info:description");
                    if (description == null || description.length() <= 0) {
                        description = columnName;
                    }

                    String properties = item.getAttr("info:properties");
                    String size = item.getAttr("info:columnsize");
                    // Size is settled before scale because validateScale compares the two, e.g. a
                    // decimal whose size became 18 through maxprecision has its scale checked
                    // against 18.
                    size = this.applyMaxPrecision(size, rssDataType);
                    String scale = item.getAttr("info:scale");
                    scale = this.validateScale(size, scale, rssDataType);
                    String ownedByDb = item.getAttr("IsOwnedByDB");
                    RSBItem curItem = CacheUtils.buildColumnItem(tableName, columnName, size, counter++, rssDataType, isKey, isReadOnly, isNullable, description, properties, scale, false, ownedByDb);
                    curItem.setAttr("islist", isList);
                    curItem.setAttr("info:type", objectType);
                    String other = item.getAttr("info:other");
                    if (other != null) {
                        curItem.setAttr("other", other);
                    }

                    String alias = item.getAttr("info:alias");
                    if (alias != null) {
                        curItem.setAttr("alias", alias);
                    }

                    String required = item.getAttr("info:required");
                    if (required != null) {
                        curItem.setAttr("required", required);
                    }

                    String reference = item.getAttr("info:reference");
                    if (reference != null) {
                        curItem.setAttr("reference", reference);
                    }

                    // Attributes in the other: namespace are copied under their own names.
                    String[] otherAttrs = item.listAttrs("other:*");

                    for(int k = 0; k < otherAttrs.length; ++k) {
                        curItem.setAttr(otherAttrs[k], item.getAttr(otherAttrs[k]));
                    }

                    infoItems.add(curItem);
                }
            }
        }

        return infoItems;
    }

    public List<RSBItem> getStoredProcedures() throws Exception {
        return this.getStoredProcedureItems(TableType.ST_STORED_PROCEDURE);
    }

    /**
     * Names are read from the TableName attribute of each listed procedure.
     */
    public List<String> getStoredProcedureNames() throws Exception {
        List result = new ArrayList();
        List spList = this.getStoredProcedures();

        for(int i = 0; i < spList.size(); ++i) {
            RSBItem item = (RSBItem)spList.get(i);
            result.add(item.getAttr("TableName"));
        }

        return result;
    }

    public List<RSBItem> getProcedureInfo(String scriptName, boolean isStoredProcedure) throws Exception {
        Hashtable newParams = new Hashtable();
        newParams.put("@info", "1");
        String fullName = this.getScriptFileName(scriptName, isStoredProcedure);
        Vector output = this.callService(fullName, newParams, 1, CallType.CALL_INFO);
        return ItemFactory.toList(output);
    }

    /**
     * Same info call, but on a path used as given.
     */
    public List<RSBItem> getProcedureInfoForName(String fullName) throws Exception {
        Hashtable newParams = new Hashtable();
        newParams.put("@info", "1");
        Vector output = this.callService(fullName, newParams, 1, CallType.CALL_INFO);
        return ItemFactory.toList(output);
    }

    /**
     * Returns the script to run for a name and reports in isProc[0], a one-element array used as
     * an out parameter, whether the generic sys_data.rsd was chosen. A script counts as found when
     * its .rsd file exists in the folder or the repository has it.
     */
    public String getScriptPath(String scriptName, boolean isStoredProcedure, Boolean[] isProc) throws Exception {
        String scriptNameExt = scriptName + "." + "rsd";
        String fullName = StringUtils.resolvePath(this.getFolder(), scriptNameExt);
        boolean foundInFolder = false;
        if (!new File(fullName).exists() && !this.getScriptRepository().hasScript(scriptNameExt)) {
            foundInFolder = false;
        } else {
            foundInFolder = true;
        }

        // without a script of its own, the generic data script serves the table
        if (!foundInFolder && isStoredProcedure && CacheUtils.hasDataDefinition(this.getFolder(), this.getScriptRepository())) {
            isProc[0] = true;
            fullName = StringUtils.resolvePath(this.getFolder(), "sys_data.rsd");
        } else {
            isProc[0] = false;
            fullName = this.getScriptFileName(scriptName, isStoredProcedure);
        }

        return fullName;
    }

    /**
     * Rebuilds the aggregate and constant maps from the select columns of a SELECT or an INSERT
     * ... SELECT; any other statement leaves both maps empty. Each aggregate gets one
     * FunctionEvaluator stored under both its upper-cased name and alias.
     */
    public void loadParameters(StringUtil node) throws Exception {
        this.parameterMap.clear();
        this.constantValues.clear();
        ArrayList filterConstraints = null;
        String alias = "";
        if (node.getSelect() != null) {
            filterConstraints = node.getSelect().columns;
            alias = node.getSelect().prefix;
        } else if (node.getInsert() != null && node.getInsert().getSelectQuery() != null) {
            filterConstraints = node.getInsert().getSelectQuery().columns;
            alias = node.getInsert().getSelectQuery().prefix;
        }

        if (filterConstraints != null) {
            Iterator constraintIterator = filterConstraints.iterator();

            while(constraintIterator.hasNext()) {
                QueryExpr cc = (QueryExpr)constraintIterator.next();
                if (cc instanceof AggregateExpr) {
                    AggregateExpr agg = (AggregateExpr)cc;
                    FunctionEvaluator pd = FunctionEvaluator.create(agg, this.functionRegistry, alias);
                    this.parameterMap.put(cc.name.toUpperCase(), pd);
                    // the result set and its metadata look a call up by its column name, the alias
                    this.parameterMap.put(cc.alias.toUpperCase(), pd);
                } else if (cc.kind == ExpressionKind.Constant) {
                    this.constantValues.put(cc.name.toUpperCase(), cc.value);
                }
            }
        }

    }

    /**
     * Case-insensitive lookup; null when the name is not registered.
     */
    public FunctionEvaluator getParameterDef(String param) {
        String key = param.toUpperCase();
        return this.parameterMap.containsKey(key) ? this.parameterMap.get(key) : null;
    }

    /**
     * Case-insensitive lookup; null when no constant column has that name.
     */
    public GroupByItem getConstantValue(String param) {
        String key = param.toUpperCase();
        return this.constantValues.containsKey(key) ? this.constantValues.get(key) : null;
    }

    /**
     * A name containing a dot (code 46) is used as given; otherwise .rsd is added when isProcedure
     * is true and .rsb when false, e.g. Accounts with true gives <folder>/Accounts.rsd.
     */
    public String getScriptFileName(String path, boolean isProcedure) {
        return path.indexOf(46) >= 0 ? joinPath(this.getFolder(), path) : joinPath(this.getFolder(), path) + (isProcedure ? ".rsd" : ".rsb");
    }

    /**
     * Absolute form of the location, or fallback when that is empty.
     */
    public String getLocationOr(String fallback) {
        String folder = StringUtils.getAbsolutePath(this.getLocation());
        return !StringUtils.isEmpty(folder) ? folder : fallback;
    }

    /**
     * URL-encodes every key and value and joins the pairs with '&'; pair order follows the
     * Hashtable's enumeration, not insertion order.
     */
    public static String encodeQuery(Hashtable params) throws RSBException {
        String result = "";
        Enumeration enumer = params.keys();

        while(enumer.hasMoreElements()) {
            String key = (String)enumer.nextElement();
            if (result != "") {
                result = result + "&";
            }

            result = result + StringUtils.urlEncode(key);
            result = result + "=";
            result = result + StringUtils.urlEncode((String)params.get(key));
        }

        return result;
    }

    /**
     * Joins with one '/', after dropping a trailing '/' and a trailing db.rsc from the prefix,
     * e.g. ('/srv/conn/', 'a.rsd') gives /srv/conn/a.rsd and ('', 'a.rsd') gives a.rsd. A suffix
     * already starting with '/' is appended directly.
     */
    public static String joinPath(String prefix, String suffix) {
        if (prefix.endsWith("/")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }

        if (prefix.endsWith("db.rsc")) {
            prefix = prefix.substring(0, prefix.length() - "db.rsc".length());
        }

        if (suffix.startsWith("/")) {
            return prefix + suffix;
        } else {
            return !StringUtils.isEmpty(prefix) ? prefix + "/" + suffix : suffix;
        }
    }

    /**
     * Looks for a folder with .dll files: the absolute location itself, else its bin subfolder;
     * when neither has any or the check throws, the session is started with a null folder. Also
     * rebuilds the session manager, using the OAuth client values when both are set.
     */
    void detectBinFolder() throws RSBException {
        String binFolder = null;

        try {
            String installFolder = StringUtils.getAbsolutePath(this.getLocation());
            if (!StringUtils.isEmpty(installFolder)) {
                String subPath = StringUtils.resolvePath(installFolder, "bin");
                if (StringUtils.listFiles(installFolder, "*.dll").length != 0) {
                    binFolder = installFolder;
                } else if (StringUtils.isDirectory(subPath) && StringUtils.listFiles(subPath, "*.dll").length != 0) {
                    binFolder = subPath;
                }
            }
        } catch (Exception e) {
        }

        this.rsbSession = new RsbSession((String)null, binFolder, Settings.runtime);
        if (this.oauthClientId != null && this.oauthClientSecret != null) {
            this.sessionManager = new SessionManager(this.oauthClientId, this.oauthClientSecret);
        } else {
            this.sessionManager = new SessionManager(this.rsbSession);
        }

    }

    public RSBItem getLastResultItem() {
        return this.lastResultItem;
    }

    /**
     * Handles the Timeout and FlatProcedureResults options: with the flag set it reports the
     * current value (the timeout as text, the flag as True or False), otherwise it stores the
     * option's value and returns an empty string. Other option names return an empty string and
     * change nothing.
     */
    String handleSpecialOption(ConnectionProperty cacheOption) {
        if (cacheOption.matchesName("Timeout")) {
            if (cacheOption.getFlag()) {
                return StringUtils.intToString(this.getTimeout());
            }

            this.setTimeout(cacheOption.parseInt());
        } else if (cacheOption.matchesName("FlatProcedureResults")) {
            if (cacheOption.getFlag()) {
                return this.isFlatProcedureResults() ? "True" : "False";
            }

            this.setFlatProcedureResults(cacheOption.parseBoolean());
        }

        return "";
    }

    /**
     * When replicationlogfolder is set, opens <folder>/<timestamp>.log.tmp for appending, the
     * timestamp formatted yyyy_MM_dd_HHmmss; change sets started within the same second therefore
     * share a file. Failures to open surface as RSBException.
     */
    public void beginChangeSet(String databaseName, TableColumns tables, boolean isRemote) throws RSBException {
        if (this.isReplicationEnabled()) {
            this.changeSetId = (new DateTimeBuilder()).format("yyyy_MM_dd_HHmmss");
            String fileName = StringUtils.resolvePath(this.getStringProperty("replicationlogfolder", ""), this.changeSetId + ".log.tmp");

            try {
                this.replicationLog = new BufferedWriter(new FileWriter(fileName, true));
            } catch (Exception e) {
                throw new RSBException("fireBeginChangeSet", StringUtils.getExceptionMessage(e));
            }
        }
    }

    /**
     * Closes the log, then renames the .tmp file to .log on success or deletes it otherwise. The
     * writer is nulled in every case, so later log calls write nothing until the next
     * beginChangeSet.
     */
    public void endChangeSet(String dbName, boolean success) throws RSBException {
        if (this.isReplicationEnabled()) {
            if (this.replicationLog != null) {
                try {
                    this.replicationLog.close();
                    String tmpFileName = StringUtils.resolvePath(this.getStringProperty("replicationlogfolder", ""), this.changeSetId + ".log.tmp");
                    String fileName = StringUtils.resolvePath(this.getStringProperty("replicationlogfolder", ""), this.changeSetId + ".log");
                    // keep the log of a committed change set, drop it otherwise
                    if (success) {
                        File file = new File(tmpFileName);
                        file.renameTo(new File(fileName));
                    } else {
                        StringUtils.deleteFile(tmpFileName);
                    }
                } catch (Exception e) {
                    throw new RSBException("fireEndChangeSet", StringUtils.getExceptionMessage(e));
                } finally {
                    this.replicationLog = null;
                }
            }

        }
    }

    /**
     * Both row callbacks log the same INSERT OR REPLACE statement.
     */
    public void logRow(String tableName, ResultSet rs) throws Exception {
        this.logInsertOrUpdate(tableName, rs);
    }

    public void logRowAlt(String tableName, ResultSet rs) throws Exception {
        this.logInsertOrUpdate(tableName, rs);
    }

    /**
     * Writes one INSERT OR REPLACE statement with every column of the current row, each value
     * rendered by normalizeValue from its column type name, e.g. Id 5 of an integer type and Name
     * O'Neil of type name string give (Id,Name) VALUES (5,'O' || x'27' || 'Neil'). Writes only
     * while replication is enabled and a change set is open.
     */
    private void logInsertOrUpdate(String tableName, ResultSet rs) throws Exception {
        if (this.isReplicationEnabled()) {
            if (this.replicationLog != null) {
                StringBuilder names = new StringBuilder();
                StringBuilder values = new StringBuilder();

                for(int i = 1; i <= rs.getMetaData().getColumnCount(); ++i) {
                    if (i > 1) {
                        values.append(",");
                        names.append(",");
                    }

                    names.append(rs.getMetaData().getColumnName(i));
                    values.append(this.normalizeValue(rs.getObject(i), rs.getMetaData().getColumnTypeName(i)));
                }

                try {
                    this.replicationLog.write("INSERT OR REPLACE INTO [" + tableName + "] (" + names.toString() + ") VALUES (" + values.toString() + ");" + StringUtils.LINE_SEPARATOR);
                } catch (Exception e) {
                    throw new RSBException("fireInsertOrUpdate", StringUtils.getExceptionMessage(e));
                }
            }

        }
    }

    /**
     * Identifies the row by its first column only, e.g. Id 5 in Accounts gives DELETE FROM
     * [Accounts] WHERE Id=5; a null key gives WHERE Id IS NULL.
     */
    public void logDelete(String tableName, ResultSet rs) throws Exception {
        if (this.isReplicationEnabled()) {
            if (this.replicationLog != null) {
                String condition = null;
                String column = null;
                column = rs.getMetaData().getColumnName(1);
                condition = this.normalizeValue(rs.getObject(1), rs.getMetaData().getColumnTypeName(1));

                try {
                    this.replicationLog.write("DELETE FROM [" + tableName + "] WHERE " + column + ("NULL".equals(condition) ? " IS NULL" : "=" + condition) + ";" + StringUtils.LINE_SEPARATOR);
                } catch (Exception e) {
                    throw new RSBException("fireDelete", StringUtils.getExceptionMessage(e));
                }
            }

        }
    }

    /**
     * Only status 3 is written, with the change set id appended when one exists; other statuses
     * are ignored.
     */
    public void logInfo(int status, String message) throws RSBException {
        switch(status) {
            case 3:
                if (!StringUtils.isEmpty(this.changeSetId)) {
                    message = message + " (Transaction: " + this.changeSetId + ").";
                }

                if (this.replicationLog != null && this.isReplicationEnabled()) {
                    try {
                        this.replicationLog.write(message + ";" + StringUtils.LINE_SEPARATOR);
                    } catch (Exception e) {
                        throw new RSBException("fireInfo", StringUtils.getExceptionMessage(e));
                    }
                }
        }

    }

    /**
     * Renders a value as SQL text by type name: null becomes NULL, boolean true and false become 1
     * and 0, datetime is reformatted as yyyy-MM-dd HH:mm:ss keeping the time zone only when the
     * text ends in Z, and string or a missing type name becomes a quoted literal. Other types,
     * empty text and the text NULL pass through unchanged.
     */
    private String normalizeValue(Object val, String typeName) throws RSBException {
        String result = val == null ? "NULL" : val.toString();
        if (!StringUtils.isEmpty(result) && !result.equalsIgnoreCase("NULL")) {
            String type;
            if (StringUtils.isEmpty(typeName)) {
                type = "string";
            } else {
                type = typeName.toLowerCase();
            }

            if (type.equals("boolean")) {
                if (result.toLowerCase().equals("true")) {
                    result = "1";
                } else if (result.toLowerCase().equals("false")) {
                    result = "0";
                }
            } else if (type.equals("datetime")) {
                try {
                    boolean keepTimezone = false;
                    if (result.endsWith("Z")) {
                        keepTimezone = true;
                    }

                    result = DateTimeBuilder.parse(result).format("yyyy-MM-dd HH:mm:ss", keepTimezone);
                } catch (Exception e) {
                    throw new RSBException("normalizeValue", StringUtils.getExceptionMessage(e));
                }
            } else if (type.equals("string")) {
                result = this.toSqlLiteral(result);
            }
        }

        return result;
    }

    // builds a quoted literal; tabs, line breaks, quotes and semicolons become hex literals joined with ||
    private String toSqlLiteral(String source) {
        String separator = "||";
        String result = "";
        // Tracks whether a quoted run is open, so plain characters share one literal and each
        // special character closes it first, e.g. a;b gives 'a' || x'3B' || 'b'.
        boolean quoting = false;

        for(int i = 0; i < source.length(); ++i) {
            char ch = source.charAt(i);
            switch(ch) {
                case '\t':
                case '\n':
                case '\r':
                case '\'':
                case ';':
                    if (quoting) {
                        result = result + "' ";
                        quoting = false;
                    }

                    if (result.length() > 0) {
                        result = result + separator + " ";
                    }

                    result = result + this.toHexLiteral(ch) + " ";
                    break;
                default:
                    if (!quoting) {
                        if (result.length() > 0) {
                            result = result + separator + " ";
                        }

                        result = result + "'";
                        quoting = true;
                    }

                    result = result + ch;
                    break;
            }
        }

        if (quoting) {
            result = result + "'";
        }

        return result;
    }

    /**
     * Writes the low byte as two upper-case hex digits, e.g. tab (9) gives x'09' and ';' (59)
     * gives x'3B'; only the ASCII characters listed in toSqlLiteral reach it, so the byte cast
     * keeps their value.
     */
    private String toHexLiteral(char ch) {
        byte value = (byte)ch;
        return "x'" + HEX_DIGITS[value >> 4 & 15] + HEX_DIGITS[value & 15] + "'";
    }

    /**
     * Case-insensitive check of the text from the last dot on, e.g. Orders.RSD matches.
     */
    protected Boolean isRsdScript(String fileName) {
        return this.getFileExtension(fileName).equals(".rsd");
    }

    /**
     * Lists views matching the pattern, with logging on and hidden ones left out.
     */
    public List<RSBItem> getViews(String pattern) throws Exception {
        return this.getTableSchema(TableType.ST_VIEW, pattern, false, false);
    }

    /**
     * Lists tables matching the pattern, with logging on and hidden ones left out.
     */
    public List<RSBItem> getTables(String pattern) throws Exception {
        return this.getTableSchema(TableType.ST_TABLE, pattern, false, false);
    }

    /**
     * Runs sys_connect as a connect call, which copies all connection properties into its
     * parameters. Does nothing while a query processor is attached and fails when neither the
     * folder nor the repository has sys_connect.rsd.
     */
    public void testConnection() throws Exception {
        if (this.queryProcessor == null) {
            String defaultConnectScript = "sys_connect.rsd";
            if (!StringUtils.fileExists(StringUtils.resolvePath(this.getFolder(), defaultConnectScript)) && !this.getScriptRepository().hasScript(defaultConnectScript)) {
                throw new Exception("This provider does not support testing connections.");
            }

            String fullName = StringUtils.resolvePath(this.getFolder(), defaultConnectScript);
            this.callService(fullName, (Hashtable)null, 0, CallType.CALL_CONNECT);
        }

    }

    /**
     * Lower-cased text from the last '.' on; empty when there is no dot and null for null.
     */
    private String getFileExtension(String fullName) {
        String fileName = this.extractFileName(fullName);
        if (fileName != null) {
            fileName = fileName.toLowerCase();
        }

        return fileName;
    }

    private String extractFileName(String fullName) {
        if (fullName == null) {
            return null;
        } else {
            int point = fullName.lastIndexOf(".");
            if (point == -1) {
                return "";
            } else {
                int sep = fullName.length();
                return fullName.substring(point, sep);
            }
        }
    }

    /**
     * Replication logging is on whenever replicationlogfolder is non-empty.
     */
    private boolean isReplicationEnabled() {
        boolean result = false;

        try {
            result = !StringUtils.isEmpty(this.getStringProperty("replicationlogfolder", ""));
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Lower-cases the name without stripping spaces; an empty or unparsable value gives the
     * default.
     */
    public boolean getBoolProperty(String propertyName, boolean dflt) {
        try {
            propertyName = propertyName.toLowerCase();
            String propertyValue = this.connectionProperties.get(propertyName);
            return propertyValue != null && propertyValue.length() > 0 ? RSBUtils.getAsBool(propertyValue) : dflt;
        } catch (Exception e) {
            return dflt;
        }
    }

    /**
     * Returns the default only when the key is absent; an empty value is returned as is.
     */
    public String getStringProperty(String propertyName, String dflt) {
        propertyName = propertyName.toLowerCase();
        String propertyValue = this.connectionProperties.get(propertyName);
        return propertyValue == null ? dflt : propertyValue;
    }

    /**
     * Stored under autocache, which isAutoCache reads back.
     */
    public void setAutoCache(boolean autoCache) {
        this.putProperty("autoCache", "" + autoCache);
    }

    public List<String> getPropertyNames() {
        List result = new ArrayList();
        Enumeration enumer = this.connectionProperties.keys();

        while(enumer.hasMoreElements()) {
            String value = (String)enumer.nextElement();
            result.add(value);
        }

        return result;
    }

    /**
     * Entry point for script calls. It refreshes an expired token first, runs the call through
     * executeCall and keeps callDepth balanced in a finally block, so an exception still restores
     * the outer session.
     */
    public Vector callService(String scriptName, Hashtable newParams, int httpMethod, CallType callType) throws Exception {
        boolean tokenRequired = Settings.instance.isEnabled("UseOAuthForSchemaQuery");
        boolean scriptInfo = callType == CallType.CALL_INFO;
        boolean tableMeta = callType == CallType.CALL_TABLE_META;
        // info calls, and metadata calls unless OAuth is required for them, skip the monitor check
        boolean lenientCheck = scriptInfo || tableMeta && !tokenRequired;
        // E.g. with UseOAuthForSchemaQuery off, a table metadata call runs without a refresh even
        // when the token has expired, while a table data call refreshes it first.
        if (this.connectionMonitor != null && this.connectionMonitor.isTokenExpired() && !lenientCheck) {
            this.connectionMonitor.refreshToken();
        }

        // a call made while another runs (an op of that script listing the tables) runs in a session of its own,
        // leaving the running call's session, collector and query as they are
        boolean nested = this.callDepth > 0;
        RsbSession outerSession = this.rsbSession;
        if (nested) {
            this.rsbSession = new RsbSession((String)null, (String)null);
        } else if (this.queryState != null) {
            this.queryState.setExtras(newParams);
        }

        ++this.callDepth;
        try {
            return this.executeCall(scriptName, newParams, httpMethod, callType);
        } finally {
            --this.callDepth;
            if (nested) {
                this.rsbSession = outerSession;
            }
        }
    }

    Vector executeCall(String scriptName, Hashtable newParams, int httpMethod, CallType callType) throws Exception {
        if (newParams == null) {
            newParams = new Hashtable();
        }

        // A connection used before initialize is initialized here on its first call.
        if (this.rsbSession == null) {
            this.initialize();
        }

        this.rsbSession.reset();
        ((ConnectorContext)this.rsbSession.getContext()).getHost().options.returnItems = true;
        ((ConnectorContext)this.rsbSession.getContext()).getHost().options.returnInfo = true;
        boolean infoCall = false;
        // Info mode is chosen by the presence of the @info key, not by callType.
        if (newParams.containsKey("@info")) {
            infoCall = true;
        }

        ResultCollector handler = new ResultCollector(this.rsbSession.getContext(), infoCall);
        this.rsbSession.setCollector(handler);
        if (this.connectionProperties != null) {
            // Connect calls receive every connection property as a parameter, besides any passed
            // in.
            if (callType == CallType.CALL_CONNECT) {
                this.rsbSession.getConnectionItem().copyFrom(this.rsbSession.getInputItem());
                Enumeration enumer = this.connectionProperties.keys();

                while(enumer.hasMoreElements()) {
                    String key = (String)enumer.nextElement();
                    newParams.put(key, this.connectionProperties.get(key));
                }
            }

            ConnectionMediator myMediator = null;
            // One slot for the connection mediator plus one per optional plug-in, so the array has
            // no empty entries; the fill below checks the same conditions in the same order.
            int count = 1;
            if (this.queryState != null) {
                this.queryState.getQuery();
                ++count;
            }

            if (this.sessionFilter != null) {
                ++count;
            }

            if (this.pageFilter != null) {
                ++count;
            }

            RSBBasicItem[] plugins = new RSBBasicItem[count];
            int pos = 0;
            myMediator = new ConnectionMediator(this);
            plugins[pos++] = myMediator;
            if (this.queryState != null) {
                plugins[pos++] = this.queryState;
            }

            if (this.sessionFilter != null) {
                plugins[pos++] = this.sessionFilter;
            }

            if (this.pageFilter != null) {
                plugins[pos++] = this.pageFilter;
            }

            this.rsbSession.setMediators(plugins);
        }

        // Codes outside 0 to 4 leave @x-http-method unset.
        switch(httpMethod) {
            case 0:
                newParams.put("@x-http-method", "GET");
                break;
            case 1:
                newParams.put("@x-http-method", "POST");
                break;
            case 2:
                newParams.put("@x-http-method", "MERGE");
                break;
            case 3:
                newParams.put("@x-http-method", "DELETE");
                break;
            case 4:
                newParams.put("@x-http-method", "GETDELETED");
        }

        this.rsbSession.setParameters(newParams);
        Enumeration enumer = this.connectionProperties.keys();
        ((ItemWrapper)this.rsbSession.getInputItem()).setMultiValued(true);

        // properties named "pseudo:<name>" are passed to the script as input attributes
        while(enumer.hasMoreElements()) {
            String name = (String)enumer.nextElement();
            // putProperty stores keys in lower case, so the prefix is matched in lower case; e.g.
            // property pseudo:region=EU sets the input attribute region.
            if (name.toLowerCase().startsWith("pseudo:")) {
                String attrName = name.substring("pseudo:".length());
                this.rsbSession.getInputItem().setAttr(attrName, this.connectionProperties.get(name));
            }
        }

        if (callType == CallType.CALL_TABLE_DATA && this.queryState != null) {
            StringUtil cmd = this.queryState.getQuery();
            if (cmd.getSelect() != null && cmd.getSelect().where != null) {
                // criteria that evaluate to a constant are resolved here
                Object newCrit = cmd.getSelect().where.evaluate(this.functionRegistry);
                // A condition that is always false returns no rows without running the script;
                // always true drops the clause; otherwise the simplified criteria replace it.
                if (newCrit.equals(false)) {
                    return new Vector();
                }

                if (newCrit.equals(true)) {
                    cmd.getSelect().where = null;
                } else {
                    cmd.getSelect().where = (Criteria)newCrit;
                }
            }

            // For CREATE TABLE, each column adds one value to every multi-valued attribute ending
            // in '#', so the values of one column share a position across those attributes.
            if (cmd.getCreateTable() != null) {
                RSBItem queryItem = this.rsbSession.getInputItem();
                ((ItemWrapper)queryItem).setMultiValued(true);
                Iterator columnIterator = cmd.getCreateTable().columns.iterator();

                while(columnIterator.hasNext()) {
                    SelectColumn selCol = (SelectColumn)columnIterator.next();
                    queryItem.setAttr("columnname#", selCol.columnName);
                    queryItem.setAttr("datatype#", selCol.dataType);
                    queryItem.setAttr("rsbdatatype#", selCol.getRsbDataType());
                    queryItem.setAttr("iskey#", "" + selCol.isKey);
                    queryItem.setAttr("columnsize#", "" + selCol.columnSize);
                    queryItem.setAttr("isnullable#", "" + selCol.isNullable);
                    queryItem.setAttr("columndefault#", "" + selCol.columnDefault);
                    queryItem.setAttr("autoincrement#", "" + selCol.autoIncrement);
                }
            }
        }

        // Operation calls and paths that exist on disk run directly; other names are looked up by
        // file name under the script folder.
        if (callType != CallType.CALL_OPERATION && !(new File(scriptName)).exists()) {
            String basePath = this.resolveFile(this.getFolder(), false);
            String sessionName = StringUtils.getFileName(this.rsbSession.getContext(), scriptName);
            String shortName = StringUtils.getFileNameWithoutExtension(this.rsbSession.getContext(), scriptName);
            String fullName = StringUtils.resolvePath(basePath, sessionName);
            if (StringUtils.fileExists(fullName)) {
                this.rsbSession.runScript(fullName);
            } else {
                // fall back to the script embedded in the provider
                String scriptText = this.getScriptRepository().getScript(sessionName);
                if (StringUtils.isEmpty(scriptText)) {
                    String scriptName2 = shortName;
                    String schema = this.getSchemaOrProfile();
                    if (schema != null && schema.length() > 0) {
                        scriptName2 = schema + "." + scriptName2;
                    }

                    // E.g. script Orders.rsd with schema Sales gives: Invalid object name
                    // 'Sales.Orders'.
                    throw new Exception(StringUtils.formatMessage("Invalid object name '{0}'.", new String[]{scriptName2}));
                }

                RequestContext ctxt = ((ConnectorContext)this.rsbSession.getContext()).getHost();
                ScriptHandler script = new ScriptHandler((String)null);
                // Embedded scripts run with the connection's location as their script location.
                ctxt.getScriptSettings().embedded = true;
                ctxt.getScriptSettings().location = this.getLocation();
                script.parseScript(basePath, sessionName, scriptText, null, null);
                script.execute(ctxt);
            }
        } else {
            this.rsbSession.runScript(scriptName);
        }

        this.lastResultItem = handler.getLastItem();
        Vector result = handler.getItems();
        // The items are taken before the collector is cleared and the session reset for the next
        // call.
        handler.clear();
        this.rsbSession.reset();
        this.rowLimitReached = false;
        // E.g. rowCountLimit 100 and 101 returned items set rowLimitReached; exactly 100 does not,
        // and other call types always leave it false.
        if (this.rowCountLimit != -1 && result.size() > this.rowCountLimit && callType == CallType.CALL_TABLE_DATA) {
            this.rowLimitReached = true;
        }

        return result;
    }

    public void clearRowCursor() {
        this.pageState = null;
    }

    /**
     * Serializes the properties as key="value" pairs joined by ';', keys sorted so the string does
     * not depend on insertion order. Empty values and connectionobject are left out, embedded
     * quotes are doubled, and keys starting with '_' appear only in the full string; e.g.
     * location=/srv and user=a"b give location="/srv";user="a""b".
     */
    String buildConnectionString(boolean fullString) {
        StringBuilder result = new StringBuilder();
        Vector v = new Vector();
        Enumeration enumer = this.connectionProperties.keys();

        while(enumer.hasMoreElements()) {
            v.add((String)enumer.nextElement());
        }

        Collections.sort(v);

        for(int i = 0; i < v.size(); ++i) {
            String key = (String)v.elementAt(i);
            String value = this.connectionProperties.get(key);
            // keys starting with "_" are internal and only included in the full string
            if (!value.equals("") && !key.equals(connectionObjectKey) && (fullString || !key.startsWith("_"))) {
                value = value.replaceAll("\"", "\"\"");
                value = "\"" + value + "\"";
                if (result.length() > 0) {
                    result.append(";");
                }

                result.append(StringUtils.formatMessage("{0}={1}", new String[]{key, value}));
            }
        }

        return result.toString();
    }

    /**
     * Records the next-page token from the tracker's rows@next attribute and adds it to
     * nextParams. An empty token, or one equal to the current token, clears the page state
     * instead, so a script that keeps returning the same token ends paging rather than repeating a
     * page.
     */
    public void setNextPage(RSBItem tracker, Hashtable nextParams, String tableName, QueryItem queryItem) throws RSBException {
        String nextPage = tracker.getAttr("rows@next");
        if (nextPage != null && !nextPage.equals("") && (this.pageState == null || !nextPage.equals(this.pageState.nextToken))) {
            nextParams.put("rows@next", nextPage);
            PageState pageState = new PageState();
            pageState.nextToken = nextPage;
            pageState.params = nextParams;
            pageState.query = queryItem;
            pageState.scriptName = tableName;
            this.pageState = pageState;
        } else {
            this.pageState = null;
        }

    }

    /**
     * Schema query with logging on and hidden objects left out.
     */
    public List<RSBItem> getSchemaItems(TableType objectType, String tableName) throws Exception {
        return this.getTableSchema(objectType, tableName, false, false);
    }

    public List<RSBItem> getTableSchema(TableType objectType, String tableName, boolean returnScriptItems, boolean includeHidden) throws Exception {
        return this.getTableSchemaFull(objectType, tableName, returnScriptItems, true, includeHidden);
    }

    /**
     * Lists tables or views, or the single one named by a pattern. A pattern cached in both its
     * ADO_NET_SCHEMA and SYS_SCRIPT_SCHEMA forms, and not hidden unless includeHidden, answers at
     * once. Otherwise names come from listObjects and, unless a pattern already matched there,
     * from the sys_tables or sys_views script or the metadata cache database. Each item found
     * there is cached in both forms, hidden ones included; script items are returned when
     * returnScriptItems is set, ADO_NET_SCHEMA items otherwise.
     */
    public List<RSBItem> getTableSchemaFull(TableType objectType, String tableNameParam, boolean returnScriptItems, boolean logResult, boolean includeHidden) throws Exception {
        StringBuffer logBuffer = new StringBuffer();
        logBuffer.append("Executed table schema query: Table Pattern: [" + tableNameParam + "], ");
        long startTime = System.currentTimeMillis();
        boolean isPatternSpecified = !StringUtils.isEmpty(tableNameParam);
        List resultTable = new ArrayList();

        try {
            Hashtable newParams = new Hashtable();
            List<RSBItem> adoResults = new ArrayList();
            List<RSBItem> rsbResults = new ArrayList();
            List<String> columnsAccumulated = new ArrayList();
            String baseName = "";
            String scriptName = "";
            RSBItem adoItem = this.getCachedItem(this.connectionKey, tableNameParam, SchemaType2.SchemaType.ADO_NET_SCHEMA, objectType, this.schemaCacheSeconds);
            RSBItem rsbItem = this.getCachedItem(this.connectionKey, tableNameParam, SchemaType2.SchemaType.SYS_SCRIPT_SCHEMA, objectType, this.schemaCacheSeconds);
            // Both forms must be cached; a name with only one of them is fetched again.
            if (adoItem != null && rsbItem != null && (!RSBUtils.getAsBool(rsbItem.getAttr("IsHidden")) || includeHidden)) {
                rsbResults.add(rsbItem);
                adoResults.add(adoItem);
                columnsAccumulated.add(tableNameParam.toUpperCase());
            }

            if (adoResults.size() <= 0 || rsbResults.size() <= 0) {
                switch(objectType) {
                case ST_VIEW:
                    baseName = "sys_views.rsd";
                    scriptName = "sys_views";
                    break;
                default:
                    baseName = "sys_tables.rsd";
                    scriptName = "sys_tables";
                }

                boolean found = false;
                List<RSBItem> tableItemsList = this.listObjects(objectType, tableNameParam);

                for (RSBItem tableItem : tableItemsList) {
                    String tableName = tableItem.getAttr("TableName");
                    boolean isHiddenTable = RSBUtils.getAsBool(tableItem.getAttr("IsHidden"));
                    RSBItem adoItem2 = CacheUtils.buildTableItem(tableItem.getAttr("TableName"), objectType, tableItem.getAttr("Properties"));
                    this.cacheItem(this.connectionKey, tableName, tableItem, SchemaType2.SchemaType.SYS_SCRIPT_SCHEMA, objectType, this.schemaCacheSeconds);
                    this.cacheItem(this.connectionKey, tableName, adoItem2, SchemaType2.SchemaType.ADO_NET_SCHEMA, objectType, this.schemaCacheSeconds);
                    if (!isHiddenTable || includeHidden) {
                        if (tableName != null && tableName.length() > 0) {
                            adoResults.add(adoItem2);
                            rsbResults.add(tableItem);
                            columnsAccumulated.add(tableName.toUpperCase());
                        }
                    }
                }

                // Without a pattern found stays false, so the schema script always runs and adds
                // tables that have no script of their own.
                if (isPatternSpecified) {
                    found = columnsAccumulated.size() > 0;
                }

                if (!found) {
                    if (StringUtils.fileExists(StringUtils.resolvePath(this.getFolder(), baseName)) || this.getScriptRepository().hasScript(baseName)) {
                        String fullName = StringUtils.resolvePath(this.getFolder(), baseName);
                        if (isPatternSpecified) {
                            newParams.put("TableName", tableNameParam);
                        }

                        List columns = null;
                        DbConnector con = null;

                        try {
                            // try the metadata cache first, then the schema script
                            if (this.isCacheMetadata()) {
                                con = this.openDbConnection(this.getDriverName(), this.getCacheConnectionString());

                                try {
                                    columns = this.loadTableData(con, scriptName, tableNameParam);
                                } catch (Exception e) {
                                    columns = null;
                                }
                            }

                            // The cache database counts as a miss when empty or unreadable; the
                            // script result is then stored there, and failures to store it are
                            // ignored.
                            if (columns == null || columns.size() < 1) {
                                Vector output2 = this.callService(fullName, newParams, 0, CallType.CALL_TABLE_META);
                                columns = ItemFactory.toList(output2);
                                if (this.isCacheMetadata()) {
                                    try {
                                        this.createAndInsert(con, scriptName, columns);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } finally {
                            this.closeDbConn(con);
                        }

                        for (RSBItem tableItem2 : (List<RSBItem>)columns) {
                            String tableName2 = tableItem2.getAttr("TableName");
                            // Names already found through listObjects are skipped, so a local or
                            // embedded script wins over a schema script entry of the same name.
                            if (tableName2 != null && tableName2.length() > 0 && !columnsAccumulated.contains(tableName2.toUpperCase())) {
                                String tableName1 = tableItem2.getAttr("TableName");
                                boolean isHiddenTable = RSBUtils.getAsBool(tableItem2.getAttr("IsHidden"));
                                RSBItem adoItem2 = CacheUtils.buildTableItem(tableName1, objectType, tableItem2.getAttr("Properties"));
                                this.cacheItem(this.connectionKey, tableName2, tableItem2, SchemaType2.SchemaType.SYS_SCRIPT_SCHEMA, objectType, this.schemaCacheSeconds);
                                this.cacheItem(this.connectionKey, tableName2, adoItem2, SchemaType2.SchemaType.ADO_NET_SCHEMA, objectType, this.schemaCacheSeconds);
                                if (!isHiddenTable || includeHidden) {
                                    columnsAccumulated.add(tableName1);
                                    adoResults.add(adoItem2);
                                    rsbResults.add(tableItem2);
                                }
                            }
                        }
                    }
                }
            }

            // Sorting puts the results in name order.
            if (columnsAccumulated.size() > 1) {
                Collections.sort(columnsAccumulated);
            }

            String propName = "TableName";
            Iterator nameIterator = columnsAccumulated.iterator();

            // one item per name; with a pattern, stop at the first match
            do {
                if (!nameIterator.hasNext()) {
                    break;
                }

                String tableName = (String)nameIterator.next();
                if (returnScriptItems) {
                    for (RSBItem tableItemFile : rsbResults) {
                        String tableNameFile = tableItemFile.getAttr(propName);
                        // Each name takes the first item matching it; with a pattern that item
                        // must also match the pattern.
                        if (NameMatcher.matches(tableNameFile, tableName) && (!isPatternSpecified || NameMatcher.matches(tableNameFile, tableNameParam))) {
                            resultTable.add(tableItemFile);
                            break;
                        }
                    }
                } else {
                    for (RSBItem adoItemFile : adoResults) {
                        String adoTableName = adoItemFile.getAttr(propName);
                        if (NameMatcher.matches(adoTableName, tableName) && (!isPatternSpecified || NameMatcher.matches(adoTableName, tableNameParam))) {
                            resultTable.add(adoItemFile);
                            break;
                        }
                    }
                }
            } while(!isPatternSpecified || resultTable.size() <= 0);
        } catch (Exception e) {
            logBuffer.append("Error: " + StringUtils.getExceptionMessage(e));
            if (logResult) {
                this.logMessage(logBuffer.toString(), 1);
            }

            // The failure is logged at level 1 when logResult is set, then rethrown unchanged.
            throw e;
        }

        long endTime = System.currentTimeMillis();
        logBuffer.append("Success: " + resultTable.size() + " results (" + (endTime - startTime) + " ms)");
        if (logResult) {
            this.logMessage(logBuffer.toString(), 1);
        }

        return resultTable;
    }

    public List<RSBItem> getStoredProcedureItems(TableType objectType) throws Exception {
        return this.listObjects(objectType, (String)null);
    }

    /**
     * Lists objects of one kind from local files, then embedded scripts. Tables and views come
     * from .rsd scripts whose methods give the requested type; procedures come from the other
     * files. Embedded entries named like a local one, or starting with SYS_, are skipped.
     */
    public List<RSBItem> listObjects(TableType objectType, String tableName) throws Exception {
        boolean isTable = objectType != TableType.ST_STORED_PROCEDURE;
        List foundNodes = new ArrayList();
        List items = new ArrayList();
        List localResult = new ArrayList();
        if (this.getLocation() != null && this.getLocation() != "") {
            localResult = this.listLocalFiles();
        }

        boolean found = false;
        boolean isPatternSpecified = !StringUtils.isEmpty(tableName);

        for(int i = 0; i < localResult.size(); ++i) {
            RSBItem node = (RSBItem)localResult.get(i);
            String baseName = this.stripExtension(node.getAttr("rsb:filename"));
            // Names compare case-insensitively without their extension, e.g. pattern orders
            // matches Orders.rsd.
            if (!isPatternSpecified || baseName.toLowerCase().equals(tableName.toLowerCase())) {
                boolean isRSDScript = this.isRsdScript(node.getAttr("rsb:filename"));
                if (isTable && isRSDScript) {
                    TableType type = this.getObjectType(node.getAttr("rsb:methods"));
                    RSBItem item = ItemFactory.newItem();
                    if (objectType == type) {
                        foundNodes.add(baseName.toUpperCase());
                        item.setAttr("TableName", baseName);
                        item.setAttr("Properties", node.getAttr("rsb:properties"));
                        items.add(item);
                    }
                } else if (!isTable && !isRSDScript) {
                    RSBItem item = ItemFactory.newItem();
                    foundNodes.add(baseName.toUpperCase());
                    item.setAttr("TableName", baseName);
                    item.setAttr("Properties", node.getAttr("rsb:properties"));
                    items.add(item);
                }

                // The first name match ends the local search even when its kind differs from the
                // one asked for, and then the embedded scripts are not consulted.
                if (isPatternSpecified) {
                    found = true;
                    break;
                }
            }
        }

        // add the scripts embedded in the provider that were not found on disk
        if (!found) {
            List infoNodes = this.getProcedureInfoList(tableName);

            for(int i = 0; i < infoNodes.size(); ++i) {
                String definitionName = ((RSBItem)infoNodes.get(i)).getAttr("embeddedname");
                if (!foundNodes.contains(this.stripExtension(definitionName.toUpperCase())) && !definitionName.toUpperCase().startsWith("SYS_")) {
                    // embeddedname always ends in upper-case .RSD or .RSB as set by
                    // getProcedureInfoList, which this case-sensitive test relies on.
                    if (isTable && definitionName.endsWith(".RSD")) {
                        RSBItem item = ItemFactory.newItem();
                        if (objectType == this.getObjectType(((RSBItem)infoNodes.get(i)).getAttr("info:methods"))) {
                            foundNodes.add(this.stripExtension(definitionName).toUpperCase());
                            item.setAttr("TableName", this.stripExtension(definitionName));
                            item.setAttr("Properties", ((RSBItem)infoNodes.get(i)).getAttr("info:properties"));
                            items.add(item);
                        }
                    } else if (!isTable && !definitionName.endsWith(".RSD")) {
                        RSBItem item = ItemFactory.newItem();
                        foundNodes.add(this.stripExtension(definitionName).toUpperCase());
                        item.setAttr("TableName", this.stripExtension(definitionName));
                        item.setAttr("Properties", ((RSBItem)infoNodes.get(i)).getAttr("info:properties"));
                        items.add(item);
                    }
                }
            }
        }

        return items;
    }

    private List<RSBItem> getAllProcedureInfo() throws Exception {
        return this.getProcedureInfoList((String)null);
    }

    /**
     * Runs each embedded script in info mode and tags its info item with embeddedname: info:name
     * without spaces plus .RSD when the script name ends in .RSD, else .RSB, e.g. info:name 'Sales
     * Orders' gives SalesOrders.RSD. With a name given, only the first script with that name
     * (case-insensitive, extension dropped) runs. A script returning no items fails the whole
     * listing.
     */
    private List<RSBItem> getProcedureInfoList(String procName) throws Exception {
        Vector infoList = null;
        Hashtable newParams = new Hashtable();
        MetadataProvider scriptRepository = this.getScriptRepository();
        List localResult = new ArrayList();
        String[] fullList = scriptRepository.getScriptNames();
        newParams.put("@info", "1");
        boolean isPatternSpecified = !StringUtils.isEmpty(procName);

        for (String fullName : fullList) {
            String scriptName = this.stripExtension(fullName);
            if (!isPatternSpecified || scriptName.toLowerCase().equals(procName.toLowerCase())) {
                infoList = this.callService(fullName, newParams, 1, CallType.CALL_INFO);
                if (infoList.size() <= 0) {
                    throw new Exception("Unable to get the info item.");
                }

                RSBItem item = (RSBItem)infoList.get(0);
                String embedded = item.getAttr("info:name").replace(" ", "");
                if (fullName.endsWith(".RSD")) {
                    embedded = embedded + ".RSD";
                } else {
                    embedded = embedded + ".RSB";
                }

                item.setAttr("embeddedname", embedded);
                localResult.add(item);
                if (isPatternSpecified) {
                    break;
                }
            }
        }

        return localResult;
    }

    /**
     * Cuts from the last '.', e.g. Orders.rsd gives Orders; a name with no dot, or whose only dot
     * is its first character, is returned unchanged.
     */
    private String stripExtension(String fileName) {
        int point = fileName.lastIndexOf(46);
        return point > 0 ? fileName.substring(0, point) : fileName;
    }

    // a script supporting only GET is a view; GET with other methods is a table
    private TableType getObjectType(String methodsInfo) throws RSBException {
        // E.g. 'GET' gives a view, 'GET, POST, DELETE' a table, 'POST' or 'POST, MERGE' an
        // exception, and null or empty a view.
        Vector methods = new Vector();
        if (methodsInfo != null && methodsInfo != "") {
            if (!methodsInfo.contains(",")) {
                if (methodsInfo.equalsIgnoreCase("GET")) {
                    return TableType.ST_VIEW;
                } else {
                    throw new RSBException("", "Illegal method " + methodsInfo + " found in script.");
                }
            } else {
                String[] methodsList = StringUtils.splitTrimmed(methodsInfo, true, ", ");

                for(int i = 0; i < methodsList.length; ++i) {
                    methods.add(methodsList[i].toUpperCase());
                }

                if (methods.contains("GET")) {
                    return methods.size() > 1 ? TableType.ST_TABLE : TableType.ST_VIEW;
                } else {
                    throw new RSBException("", "Illegal method " + methodsInfo + " found in script.");
                }
            }
        } else {
            return TableType.ST_VIEW;
        }
    }

    /**
     * Lists the .rsb and .rsd files of the script folder (the location itself when no schema or
     * profile is set), skipping names starting with sys_ in any case. Each file is loaded to store
     * its operation's methods and properties in rsb:methods and rsb:properties; a file without an
     * operation gets neither.
     */
    private List<RSBItem> listLocalFiles() throws Exception {
        String folderInConnString = this.getSchemaOrProfile();
        String localFolder = "";
        if (!StringUtils.isEmpty(folderInConnString)) {
            localFolder = StringUtils.getAbsolutePath(this.getFolder());
        } else {
            localFolder = StringUtils.getAbsolutePath(this.getLocation());
        }

        List localResult = new ArrayList();
        if (localFolder != null && !localFolder.equals("")) {
            File folder = new File(localFolder);
            File[] listOfFiles = folder.listFiles();

            for(int x = 0; x < listOfFiles.length; ++x) {
                String fileName = listOfFiles[x].getName().toLowerCase();
                if ((fileName.endsWith(".rsb") || fileName.endsWith(".rsd")) && !fileName.startsWith("sys_")) {
                    RSBItem tableItem = ItemFactory.newItem();
                    tableItem.setAttr("rsb:fullpath", listOfFiles[x].getAbsolutePath());
                    tableItem.setAttr("rsb:filename", listOfFiles[x].getName());
                    localResult.add(tableItem);
                }
            }

            for(int i = 0; i < localResult.size(); ++i) {
                RSBItem tableItem = (RSBItem)localResult.get(i);
                String fullName = tableItem.getAttr("rsb:fullpath");
                ScriptHandler script = new ScriptHandler(fullName);
                script.loadFile();
                Operation op = script.scriptNode.getOperation();
                if (op != null) {
                    tableItem.setAttr("rsb:methods", op.methods);
                    tableItem.setAttr("rsb:properties", op.properties);
                }
            }

            return localResult;
        } else {
            return localResult;
        }
    }

    /**
     * ADO_NET_SCHEMA form of the table's columns.
     */
    public List<RSBItem> getColumnItems(String tableName) throws Exception {
        return this.getColumnSchema(tableName, SchemaType2.SchemaType.ADO_NET_SCHEMA);
    }

    /**
     * Pseudo columns are the input parameters of a script-defined table, wildcard names kept
     * through '*=*', or, for a table answered by sys_tablecolumns, each name in the global
     * PseudoColumns setting as a string column. Any other source gives an empty list.
     */
    public List<RSBItem> getPseudoColumnItems(String tableName) throws Exception {
        SourceKind scriptFileOrRSB = CacheUtils.resolveSourceKind(this.getFolder(), this.getScriptRepository(), tableName);
        List columns = new ArrayList();
        if (scriptFileOrRSB == SourceKind.FROM_SCRIPTINFO) {
            List info = this.getColumnsWithPseudo(tableName, "*=*");

            for(int i = 0; i < info.size(); ++i) {
                RSBItem item = (RSBItem)info.get(i);
                if ("INPUT".equals(item.getAttr("info:type").toUpperCase())) {
                    columns.add(item);
                }
            }
        } else if (scriptFileOrRSB == SourceKind.FROM_COLUMNS) {
            String[] items = StringUtils.splitTrimmed(Settings.instance.getString("PseudoColumns"), true, ",");

            for(int i = 0; i < items.length; ++i) {
                RSBItem columnItem = CacheUtils.buildColumnItem(tableName, items[i], 0, "string", false, false);
                columns.add(columnItem);
            }
        }

        return columns;
    }

    /**
     * colType 1 selects the SYS_SCRIPT_SCHEMA form; 0 and every other value the ADO_NET_SCHEMA
     * form.
     */
    public List<RSBItem> getColumnsByKind(String tableName, int colType) throws Exception {
        SchemaType2.SchemaType providerType = SchemaType2.SchemaType.ADO_NET_SCHEMA;
        if (colType == 0) {
            providerType = SchemaType2.SchemaType.ADO_NET_SCHEMA;
        } else if (colType == 1) {
            providerType = SchemaType2.SchemaType.SYS_SCRIPT_SCHEMA;
        }

        return this.getColumnSchema(tableName, providerType);
    }

    /**
     * Returns a table's columns in the requested form. Both forms are cached together and
     * registered in the query state (rows for the script form, aliasRows for the ADO_NET_SCHEMA
     * form) under the lower-cased table name. A table with no columns raises an exception; every
     * outcome is logged at level 1.
     */
    public List<RSBItem> getColumnSchema(String tableName, SchemaType2.SchemaType providerType) throws Exception {
        StringBuffer logBuffer = new StringBuffer();
        List result = null;
        logBuffer.append("Executed column schema query: [" + tableName + "]. ");
        long startTime = System.currentTimeMillis();
        List colList = null;
        List colListRSD = null;

        try {
            colList = this.getCachedTableList(this.connectionKey, tableName, SchemaType2.SchemaType.ADO_NET_SCHEMA, this.schemaCacheSeconds);
            colListRSD = this.getCachedTableList(this.connectionKey, tableName, SchemaType2.SchemaType.SYS_SCRIPT_SCHEMA, this.schemaCacheSeconds);
            // Only a hit for both forms is used; a single cached form triggers a full reload.
            if (colList != null && colListRSD != null) {
                if (this.queryState != null) {
                    this.queryState.rows.put(tableName.toLowerCase(), colListRSD);
                    this.queryState.aliasRows.put(tableName.toLowerCase(), colList);
                }

                if (providerType == SchemaType2.SchemaType.ADO_NET_SCHEMA) {
                    result = colList;
                } else {
                    result = colListRSD;
                }
            } else {
                colList = new ArrayList();
                colListRSD = new ArrayList();
                SourceKind sourceKind = CacheUtils.resolveSourceKind(this.getFolder(), this.getScriptRepository(), tableName);
                // Tables answered by sys_tablecolumns convert its rows; script-defined tables use
                // one list for both forms; FROM_DATA leaves both lists empty, so the check below
                // throws.
                if (sourceKind == SourceKind.FROM_COLUMNS) {
                    colListRSD = this.getTableColumnItems(tableName);
                    colList = this.convertColumns(tableName, colListRSD);
                } else if (sourceKind == SourceKind.FROM_SCRIPTINFO) {
                    colList = this.getColumnsForTable(tableName);
                    colListRSD = colList;
                } else if (sourceKind == SourceKind.FROM_DATA) {
                }

                if (this.queryState != null) {
                    this.queryState.rows.put(tableName.toLowerCase(), colListRSD);
                    this.queryState.aliasRows.put(tableName.toLowerCase(), colList);
                }

                // Empty lists are not cached, so a failed lookup is retried on the next call.
                this.cacheTableList(this.connectionKey, tableName, colList, SchemaType2.SchemaType.ADO_NET_SCHEMA, this.schemaCacheSeconds);
                this.cacheTableList(this.connectionKey, tableName, colListRSD, SchemaType2.SchemaType.SYS_SCRIPT_SCHEMA, this.schemaCacheSeconds);
                if (providerType == SchemaType2.SchemaType.SYS_SCRIPT_SCHEMA) {
                    result = colListRSD;
                } else {
                    result = colList;
                }
            }

            if (result.size() <= 0) {
                throw new Exception("Unable to retrieve columns for table [" + tableName + "].");
            }
        } catch (Exception e) {
            logBuffer.append("Error: " + StringUtils.getExceptionMessage(e));
            this.logMessage(logBuffer.toString(), 1);
            throw e;
        }

        long endTime = System.currentTimeMillis();
        logBuffer.append("Success: " + result.size() + " results (" + (endTime - startTime) + " ms)");
        this.logMessage(logBuffer.toString(), 1);
        return result;
    }

    /**
     * Collects key and foreign-key columns. A Reference of the form table.column marks a foreign
     * key, e.g. account.accountid gives ReferencedTableName account and ReferencedColumnName
     * accountid; a reference without a dot is logged and raised.
     */
    public List<RSBItem> getKeyItems(String tableName, SchemaType2.SchemaType providerType) throws Exception {
        List items = this.getColumnSchema(tableName, providerType);
        List keys = new ArrayList();

        for(int i = 0; i < items.size(); ++i) {
            RSBItem columnItem = (RSBItem)items.get(i);
            boolean isKey = StringUtils.parseBooleanOr(columnItem.getAttr("IsKey"), false);
            String reference = columnItem.getAttr("Reference");
            boolean isForeignKey = !StringUtils.isEmpty(reference);
            // references have the form table.column
            if (isForeignKey && reference.indexOf(".") == -1) {
                String errorMessage = "Reference (" + reference + ") doesn't contain tablename and colname.";
                this.logMessage(errorMessage, 1);
                throw new Exception(errorMessage);
            }

            if (isKey || isForeignKey) {
                RSBItem item = ItemFactory.newItem();
                item.setAttr("TableName", columnItem.getAttr("TableName"));
                item.setAttr("ColumnName", columnItem.getAttr("ColumnName"));
                item.setAttr("IsKey", columnItem.getAttr("IsKey"));
                if (isForeignKey) {
                    item.setAttr("IsForeignKey", "True");
                    item.setAttr("ReferencedTableName", StringUtils.splitTrimmed(reference, ".")[0]);
                    item.setAttr("ReferencedColumnName", StringUtils.splitTrimmed(reference, ".")[1]);
                }

                keys.add(item);
            }
        }

        return keys;
    }

    /**
     * Turns sys_tablecolumns rows into column items with ordinals in input order. Scale comes from
     * DECIMAL_DIGITS, then NumericScale, then scale; nullability from IsNullable, then
     * IS_NULLABLE. With the ResultsIncludeSchema setting on, table name, catalog and schema come
     * from each row instead of the tableName argument.
     */
    public List<RSBItem> convertColumns(String tableName, List<RSBItem> rsbColumns) throws RSBException {
        List infoItems = new ArrayList();
        int counter = 0;
        boolean getTableNameFromSchema = Settings.instance.isEnabled("ResultsIncludeSchema");

        for(int i = 0; i < rsbColumns.size(); ++i) {
            RSBItem item = rsbColumns.get(i);
            String rssDataType = this.mapIgnoredType(item.getAttr("SystemDataType"));
            String scale = item.getAttr("DECIMAL_DIGITS");
            if (scale == null) {
                scale = item.getAttr("NumericScale");
            }

            if (scale == null) {
                scale = item.getAttr("scale");
            }

            String size = item.getAttr("ColumnSize");
            size = this.applyMaxPrecision(size, rssDataType);
            String validScale = this.validateScale(size, scale, rssDataType);
            String isNullable = item.getAttr("IsNullable");
            if (isNullable == null) {
                isNullable = item.getAttr("IS_NULLABLE");
            }

            String tName;
            if (getTableNameFromSchema) {
                tName = item.getAttr("TableName");
            } else {
                tName = tableName;
            }

            String ownedByDb = item.getAttr("IsOwnedByDB");
            RSBItem curItem = CacheUtils.buildColumnItem(tName, item.getAttr("ColumnName"), size, counter++, rssDataType, StringUtils.parseBooleanOr(item.getAttr("IsKey"), false), StringUtils.parseBooleanOr(item.getAttr("IsReadOnly"), false), isNullable, item.getAttr("Description"), item.getAttr("Properties"), validScale, StringUtils.parseBooleanOr(item.getAttr("IsDBGenerated"), false), ownedByDb);
            if (getTableNameFromSchema) {
                curItem.setAttr("TableName", item.getAttr("TableName"));
                curItem.setAttr("TABLE_CAT", item.getAttr("TABLE_CAT"));
                curItem.setAttr("TABLE_SCHEM", item.getAttr("TABLE_SCHEM"));
            }

            curItem.setAttr("Reference", item.getAttr("Reference"));
            infoItems.add(curItem);
        }

        return infoItems;
    }

    /**
     * Fetches sys_tablecolumns rows for one table: from the metadata cache database when
     * cachemetadata is on, otherwise or on a miss from the script unless offline. Script rows are
     * tagged with tablename and stored back in place of earlier rows for that table; failures to
     * store are ignored. The cache connection is closed in finally.
     */
    public List<RSBItem> getTableColumnItems(String tableName) throws Exception {
        List columns = new ArrayList();
        String defaultConnectScript = "sys_tablecolumns.rsd";
        String fullName = StringUtils.resolvePath(this.getFolder(), defaultConnectScript);
        Hashtable newParams = new Hashtable();
        newParams.put("TableName", tableName);
        DbConnector con = null;

        try {
            if (this.isCacheMetadata()) {
                con = this.openDbConnection(this.getDriverName(), this.getCacheConnectionString());

                try {
                    columns = this.loadTableData(con, "sys_tablecolumns", tableName);
                } catch (Exception e) {
                }
            }

            // loadTableData returns null without a connection, so an empty list stands in for it.
            if (columns == null) {
                columns = new ArrayList();
            }

            if (columns.size() == 0 && !this.isOffline()) {
                Vector output = this.callService(fullName, newParams, 0, CallType.CALL_TABLE_META);
                columns = ItemFactory.toList(output);
                if (this.isCacheMetadata()) {
                    Iterator it = columns.iterator();

                    while(it.hasNext()) {
                        RSBItem item = (RSBItem)it.next();
                        // The tablename column is what replaceTableData and loadTableData filter
                        // on.
                        item.setAttr("tablename", tableName);
                    }

                    try {
                        this.replaceTableData(con, "sys_tablecolumns", columns, tableName);
                    } catch (Exception e) {
                    }
                }
            }
        } finally {
            this.closeDbConn(con);
        }

        return columns;
    }

    /**
     * Runs sys_disconnect when the folder or repository has it. A failure is logged and swallowed
     * so closing continues; without the script only the success line is logged.
     */
    private void sendDisconnect() throws Exception {
        StringBuffer buffer = new StringBuffer();
        buffer.append("Executed sys_disconnect: ");
        long startTime = System.currentTimeMillis();
        String defaultDisconnectScript = "sys_disconnect.rsd";
        MetadataProvider scriptRepository = this.getScriptRepository();
        if (StringUtils.fileExists(StringUtils.resolvePath(this.getFolder(), defaultDisconnectScript)) || scriptRepository.hasScript(defaultDisconnectScript)) {
            String fullName = StringUtils.resolvePath(this.getFolder(), defaultDisconnectScript);
            Hashtable newParams = new Hashtable();

            try {
                this.callService(fullName, newParams, 0, CallType.CALL_DISCONNECT);
            } catch (Exception e) {
                buffer.append(" Error: " + StringUtils.getExceptionMessage(e));
                this.logMessage(buffer.toString(), 1);
                return;
            }
        }

        long endTime = System.currentTimeMillis();
        buffer.append("Success: (" + (endTime - startTime) + " ms)");
        this.logMessage(buffer.toString(), 1);
    }

    private void closeDbConn(DbConnector con) throws SQLException {
        if (con != null) {
            con.close();
        }

    }

    /**
     * Replaces one table's rows in a shared cache table: deletes rows whose tablename equals
     * tableName2, then inserts the items through createAndInsert. Returns false for a missing
     * connection, no items, an empty table name or any failure. When both identifier-case
     * properties are set, the lower-case conversion runs last here.
     */
    protected boolean replaceTableData(DbConnector con, String tableName, List<RSBItem> items, String tableName2) {
        boolean replaced = false;
        if (con != null && items != null && items.size() != 0) {
            if (tableName == null || tableName.equals("")) {
                return replaced;
            }

            if (this.getBoolProperty("storesuppercaseidentifiers", false)) {
                tableName2 = tableName2.toUpperCase();
            }

            if (this.getBoolProperty("storeslowercaseidentifiers", false)) {
                tableName2 = tableName2.toLowerCase();
            }

            try {
                // remove the rows cached earlier for this table before storing the new ones
                if (CacheDbUtils.tableExists(con, tableName)) {
                    if (tableName2 != null && tableName2.length() > 0) {
                        // Single quotes are doubled, e.g. a'b gives tablename = 'a''b'.
                        tableName2 = "tablename = '" + tableName2.replace("'", "''") + "'";
                    }

                    CacheDbUtils.execute(con, StringUtils.formatMessage("DELETE FROM {0} WHERE ({1})", new String[]{con.escapeString(tableName), tableName2}));
                }

                replaced = this.createAndInsert(con, tableName, items);
            } catch (Exception e) {
                replaced = false;
            }

            return replaced;
        } else {
            return replaced;
        }
    }

    /**
     * Creates the cache table when absent and inserts one row per item. Columns are the attributes
     * of the first item, each a string column of size 2000, and later items supply only those
     * attributes; e.g. a first item with TableName and IsHidden gives INSERT INTO t
     * (TableName,IsHidden) VALUES (?,?). Upper-case identifiers take precedence over lower-case.
     * On failure the table is dropped and false returned.
     */
    private boolean createAndInsert(DbConnector con, String tableName, List<RSBItem> items) throws SQLException {
        if (this.getBoolProperty("storesuppercaseidentifiers", false)) {
            tableName = tableName.toUpperCase();
        } else if (this.getBoolProperty("storeslowercaseidentifiers", false)) {
            tableName = tableName.toLowerCase();
        }

        boolean inserted = false;
        con.prepare();
        if (con != null && items != null && items.size() != 0) {
            if (tableName == null || tableName.equals("")) {
                return inserted;
            }

            try {
                // every attribute of the first item becomes a string column
                String sb = "";
                String dataSb = "";
                String questionSb = "";
                Vector colNames = new Vector();
                String[] attrs = items.get(0).listAttrs();

                for(int i = 0; i < attrs.length; ++i) {
                    String attrName = attrs[i];
                    if (!dataSb.equals("")) {
                        sb = sb + ",";
                        dataSb = dataSb + ",";
                        questionSb = questionSb + ",";
                    }

                    colNames.add(attrName);
                    sb = sb + con.escapeString(attrName) + " " + con.getSqlTypeName("string", 2000);
                    dataSb = dataSb + con.escapeString(attrName);
                    questionSb = questionSb + "?";
                }

                String insertCommand = "INSERT INTO " + con.escapeString(tableName) + " (" + dataSb + ") VALUES (" + questionSb + ")";
                String createTableCommand = "CREATE TABLE " + con.escapeString(tableName) + " (" + sb + ")";

                try {
                    if (!CacheDbUtils.tableExists(con, tableName)) {
                        CacheDbUtils.execute(con, createTableCommand);
                    }

                    Iterator itemIterator = items.iterator();

                    while(itemIterator.hasNext()) {
                        RSBItem item = (RSBItem)itemIterator.next();
                        Vector row = new Vector();

                        for(int i = 0; i < colNames.size(); ++i) {
                            row.add(item.getAttr((String)colNames.get(i)));
                        }

                        // Values are bound as parameters, so no quoting is needed here.
                        CacheDbUtils.executeWithParams(con, insertCommand, row);
                    }
                } catch (Throwable t) {
                    throw t;
                }

                inserted = true;
            } catch (Exception e) {
                if (con != null) {
                    CacheDbUtils.dropTable(con, tableName);
                }
            }

            return inserted;
        } else {
            return inserted;
        }
    }

    /**
     * Reads a cache table back into multi-valued items, filtered on the tablename column when
     * tableName2 is given. Returns null without a connection or table name, and an empty list when
     * the table is missing. A read failure clears the result and drops the table, so the next
     * lookup refills it from the script. Null cells become empty strings.
     */
    private List<RSBItem> loadTableData(DbConnector con, String tableName, String tableName2) {
        List items = new ArrayList();
        if (tableName != null && tableName.length() != 0 && con != null) {
            if (tableName2 == null) {
                tableName2 = "";
            }

            if (this.getBoolProperty("storesuppercaseidentifiers", false)) {
                tableName = tableName.toUpperCase();
                tableName2 = tableName2.toUpperCase();
            } else if (this.getBoolProperty("storeslowercaseidentifiers", false)) {
                tableName = tableName.toLowerCase();
                tableName2 = tableName2.toLowerCase();
            }

            try {
                if (CacheDbUtils.tableExists(con, tableName)) {
                    if (tableName2 != null && tableName2.length() > 0) {
                        tableName2 = con.escapeString("tablename") + "= '" + tableName2.replace("'", "''") + "'";
                    }

                    con.attachResultSet(CacheDbUtils.select(con, tableName, tableName2), false);
                    con.beforeFirst();

                    while(con.next()) {
                        PropertyBag tempItem = new PropertyBag();
                        ItemWrapper wrapper = new ItemWrapper(tempItem);
                        wrapper.setMultiValued(true);
                        RSBItem rsbItem = wrapper;
                        int numCols = con.getColumnCount();

                        for(int i = 0; i < numCols; ++i) {
                            Object colValue = con.getObject(i);
                            if (colValue == null) {
                                colValue = "";
                            }

                            rsbItem.setAttr(con.getColumnName(i), colValue.toString());
                        }

                        items.add(rsbItem);
                    }
                }
            } catch (Exception e) {
                items.clear();

                try {
                    CacheDbUtils.dropTable(con, tableName);
                } catch (Exception dropError) {
                }
            }

            return items;
        } else {
            return null;
        }
    }

    /**
     * Returns null instead of throwing; callers then skip the cache database.
     */
    private DbConnector openDbConnection(String provider, String connectionString) {
        DbConnector con = null;

        try {
            con = CacheDbUtils.connect(provider, connectionString);
        } catch (Exception e) {
            con = null;
        }

        return con;
    }

    /**
     * Logs the outcome at level 3 with the package implementation version, rethrowing
     * initialization failures.
     */
    public void open() throws Exception {
        try {
            this.initialize();
        } catch (Exception e) {
            this.logMessage("Connection failed to open. Version: [" + getVersion() + "].", 3);
            throw e;
        }

        this.logMessage("Connection opened successfully. Version: [" + getVersion() + "].", 3);
    }

    /**
     * Empty when the package has no implementation version or reading it fails.
     */
    private static String getVersion() {
        String version = "";

        try {
            String implementationVersion = RsbSession.class.getPackage().getImplementationVersion();
            if (implementationVersion != null) {
                version = implementationVersion;
            }
        } catch (Throwable t) {
        }

        return version;
    }

    /**
     * Brings the connection up in a fixed order: settings strings and the runtime file first so
     * later steps see their values, then the script session in detectBinFolder, which
     * loadDynamicProperties needs to call sys_connect. Then it checks the cache connection,
     * creates the databases, derives the connection key, optionally connects, reads QueryCache,
     * SchemaCacheDuration, the value modes and MaxConnections, and finally registers the
     * connection.
     */
    public void initialize() throws Exception {
        this.checkLocation();
        this.queryCompiler = new SchemaType2(this);
        this.connectionMonitor = new ConnectionMonitor(this);
        this.loadConnectionSettings();
        this.loadRuntimeSettings();
        this.detectBinFolder();
        this.loadDynamicProperties();
        this.getVerbosity();
        String driverName = this.getDriverName();
        String connectionString = this.getCacheConnectionString();
        // A non-Derby cache driver has no default location, so it needs an explicit
        // cacheconnection.
        if (!driverName.equalsIgnoreCase("org.apache.derby.jdbc.EmbeddedDriver") && StringUtils.isEmpty(connectionString)) {
            throw new Exception("You must provide the cache connection.");
        } else {
            if (!StringUtils.isEmpty(connectionString)) {
                this.cacheDatabase = this.createCacheConnection();
            }

            // the system catalog (asys_* tables) answering system queries, filled by preloadCaches
            this.syncDatabase = new CacheDatabase("org.sqlite.JDBC", "jdbc:sqlite::memory:");
            this.syncDatabase.listener = this;

            // Built after all settings are loaded, so the key covers the effective properties.
            this.connectionKey = this.buildConnectionString(false);
            // the ops that open a connection of their own (GetTableColumns) load it from this string
            this.connectionProperties.put(connectionObjectKey, this.buildConnectionString(true));
            if (!Settings.instance.getString("QueryProcessor").equals("")) {
                this.queryProcessor = QueryProcessorFactory.getInstance().create(this.connectionProperties);
                this.queryProcessor.attach(this);
                this.queryProcessor.owner = this;
                this.queryProcessor.initialize();
            }

            if (Settings.instance.isEnabled("UseConnectionPooling")) {
                this.connectIfAvailable();
            }

            String queryCacheValue = this.getProperty("querycache");
            if (queryCacheValue != null && queryCacheValue.length() > 0) {
                this.queryCacheSize = 0;

                try {
                    this.queryCacheSize = Integer.parseInt(queryCacheValue);
                } catch (Exception e) {
                    throw new Exception("You must provide a numeric value for QueryCache.");
                }

                // 0 or a negative size keeps the query cache off; the shared cache is looked up
                // before one is created for this key.
                if (this.queryCacheSize > 0) {
                    this.queryCache = QueryCache.find(this.connectionKey);
                    if (this.queryCache == null) {
                        this.queryCache = QueryCache.getOrCreate(this.connectionKey);
                    }
                }
            }

            String schemaCacheValue = this.getProperty("schemacacheduration");
            if (schemaCacheValue != null && schemaCacheValue.length() > 0) {
                // Reset to 0 before parsing; e.g. SchemaCacheDuration 600 keeps schema entries for
                // ten minutes, and 0 disables the schema cache.
                this.schemaCacheSeconds = 0;

                try {
                    this.schemaCacheSeconds = Integer.parseInt(schemaCacheValue);
                } catch (Exception e) {
                    throw new Exception("You must provide a numeric value for SchemaCache.");
                }
            }

            if (this.connectionProperties.containsKey("emptyvaluemode")) {
                this.emptyValueMode = ValueMode.parseEmptyMode(this.connectionProperties.get("emptyvaluemode"));
            }

            if (this.connectionProperties.containsKey("nullvaluemode")) {
                this.nullValueMode = ValueMode.parseNullMode(this.connectionProperties.get("nullvaluemode"));
            }

            String maxConnectionsValue = this.connectionProperties.get("maxconnections");
            if (maxConnectionsValue != null && maxConnectionsValue.length() > 0) {
                try {
                    ConnectionRegistry.setMaxConnections(Integer.valueOf(Integer.parseInt(maxConnectionsValue)).intValue());
                } catch (Exception e) {
                    throw new Exception("You must provide an integer value for MaxConnections.");
                }
            }

            // The SQL function registry is set up unless the ParseSql setting is off; it defaults
            // to on.
            if (Settings.instance.getBool("ParseSql", true)) {
                this.setupSqlParser();
            }

            // Registration comes last, so a connection that failed part-way is never registered.
            ConnectionRegistry.getInstance().register(this.instanceId, this);
            this.connected = true;
        }
    }

    /**
     * Maps cachedbtype case-insensitively to a database type; unset gives Generic and an unknown
     * name raises an exception.
     */
    private DatabaseType getCacheDbType() throws Exception {
        String result = this.connectionProperties.get("cachedbtype");
        DatabaseType cacheDbType = DatabaseType.Generic;
        if (result != null && result.length() > 0) {
            if (result.equalsIgnoreCase("MySQL")) {
                return DatabaseType.MySQL;
            } else if (result.equalsIgnoreCase("SQLServer")) {
                return DatabaseType.SQLServer;
            } else if (result.equalsIgnoreCase("Derby")) {
                return DatabaseType.Derby;
            } else if (result.equalsIgnoreCase("Oracle")) {
                return DatabaseType.Oracle;
            } else if (result.equalsIgnoreCase("PostgreSQL")) {
                return DatabaseType.PostgreSQL;
            } else if (result.equalsIgnoreCase("Generic")) {
                return DatabaseType.Generic;
            } else {
                throw new Exception("Unrecognized 'Cache DB Type' value encountered: [" + result + "]. Possible values are: 'MySQL', 'SQLServer', 'Oracle' and 'Generic'.");
            }
        } else {
            return cacheDbType;
        }
    }

    /**
     * Opens a SQLite temp database at tempdblocation, in memory when unset (jdbc:sqlite::memory:),
     * with the same cache options; failures are logged and raised with the cause's message.
     */
    CacheDatabase createTempDb() throws Exception {
        String cacheLocation = this.getProperty("tempdblocation");

        try {
            if (cacheLocation == null || cacheLocation.length() <= 0) {
                cacheLocation = ":memory:";
            }

            this.tempDatabase = new CacheDatabase("org.sqlite.JDBC", "jdbc:sqlite:" + cacheLocation);
            this.tempDatabase.applyOptions(this.buildCacheOptions());
            this.tempDatabase.openConnection();
        } catch (Exception e) {
            String message = "Temp database creation failed. Error: " + StringUtils.getExceptionMessage(e);
            this.logMessage(message, 3);
            throw new Exception(message);
        }

        this.logMessage("Temp database created successfully.", 3);
        return this.tempDatabase;
    }

    /**
     * Registers SCOPE_IDENTITY and one aggregate function per name in
     * Settings.supportedAggregates, and enables extensions when supportenhancedsql is on.
     */
    private void setupSqlParser() throws RSBException {
        this.functionRegistry = new FunctionRegistry(this);
        this.functionRegistry.register("SCOPE_IDENTITY", new ScopeIdentityFunction(this));
        for (String name : Settings.supportedAggregates) {
            this.functionRegistry.register(name, new AggregateFunction(name));
        }
        if (this.isEnhancedSqlSupported()) {
            this.functionRegistry.enableExtensions();
        }

    }

    /**
     * Unregisters in finally, so the registry entry is removed even when releasing fails.
     */
    public void closeSession() throws Exception {
        try {
            this.scriptRepository = null;
            this.releaseResources();
            this.connected = false;
        } finally {
            ConnectionRegistry.getInstance().unregister(this.instanceId);
        }

    }

    /**
     * Only a connected instance runs the disconnect script and releases its resources; the closed
     * message is logged in either case, and only an SQLException is logged as a failure.
     */
    public void closeConnection() throws Exception {
        try {
            if (this.connected) {
                this.sendDisconnect();
                this.closeSession();
            }
        } catch (SQLException e) {
            this.logMessage("Connection failed to close.", 3);
            throw e;
        }

        this.logMessage("Connection closed successfully.", 3);
    }

    /**
     * Clearing the properties means getters afterwards see an unconfigured connection.
     */
    protected void releaseResources() throws Exception {
        this.closeAll();
        if (this.queryProcessor != null) {
            this.queryProcessor.shutdown();
        }

        this.connectionProperties = new Hashtable();
    }

    /**
     * Closes the cursor and the databases, then the session, and nulls the session and session
     * manager. Only a temp database failure is logged and rethrown as SQLException, which stops
     * the remaining steps.
     */
    protected void closeAll() throws SQLException {
        if (this.activeCursor != null) {
            this.activeCursor.close();
            this.activeCursor = null;
        }

        if (this.metaDatabase != null) {
            this.metaDatabase.closeConnection();
        }

        if (this.cacheDatabase != null) {
            this.cacheDatabase.closeConnection();
        }

        if (this.syncDatabase != null) {
            this.syncDatabase.closeConnection();
        }

        if (this.tempDatabase != null) {
            try {
                this.tempDatabase.closeConnection();
            } catch (Exception e) {
                String message = "Temp database failed to close. Error: " + StringUtils.getExceptionMessage(e);
                this.logMessage(message, 3);
                throw new SQLException(message);
            }

            this.logMessage("Temp database closed successfully.", 3);
        }

        if (this.rsbSession != null) {
            this.rsbSession.close();
        }

        this.rsbSession = null;
        this.sessionManager = null;
    }

    public void setCursor(ResultSetBase newCursor) {
        this.activeCursor = newCursor;
    }

    /**
     * Returns the stored rows only when a row source name is set and tableName is empty or equals
     * it ignoring case; otherwise a new empty list.
     */
    public List<RSBItem> getRowsFor(String tableName) {
        return StringUtils.isEmpty(this.rowSourceName) || tableName != null && !tableName.equals("") && !tableName.equalsIgnoreCase(this.rowSourceName) ? new ArrayList() : this.rowSource;
    }

    public List<RSBItem> getRowSource() {
        return this.rowSource;
    }

    public void setRowSource(String tableName, List<RSBItem> rows) {
        this.rowSourceName = tableName;
        this.rowSource = rows;
    }

    /**
     * Also drops the result set built from those rows.
     */
    public void clearRowSource() {
        this.rowSourceName = null;
        this.rowSource = null;
        this.resultSet = null;
    }

    public ResultSet getResultSet() {
        return this.resultSet;
    }

    public void setResultSet(List<RSBItem> rows, List<RSBItem> columns) throws RSBException {
        this.resultSet = new ConfiguredResult(rows, columns, this);
    }

    /**
     * Builds a result set of key columns only: the columns with IsKey true, and per row a new item
     * holding just their values, found by COLUMN_NAME. E.g. columns Id (key) and Name give rows
     * holding only Id; with no key columns both lists stay empty.
     */
    public void setKeyResultSet(List<RSBItem> rows, List<RSBItem> columns) throws RSBException {
        List new_rows = new ArrayList();
        List new_cols = new ArrayList();
        Iterator columnIterator = columns.iterator();

        while(columnIterator.hasNext()) {
            RSBItem col = (RSBItem)columnIterator.next();
            if (RSBUtils.getAsBool(col.getAttr("IsKey"))) {
                new_cols.add(col);
            }
        }

        Iterator rowIterator = rows.iterator();

        while(rowIterator.hasNext()) {
            RSBItem row = (RSBItem)rowIterator.next();
            PropertyBag tempItem = new PropertyBag();
            ItemWrapper wrapper = new ItemWrapper(tempItem);
            wrapper.setMultiValued(true);
            Iterator keyIterator = new_cols.iterator();

            while(keyIterator.hasNext()) {
                RSBItem keyColumn = (RSBItem)keyIterator.next();
                String key = keyColumn.getAttr("COLUMN_NAME");
                wrapper.setAttr(key, row.getAttr(key));
            }

            if (new_cols.size() > 0) {
                new_rows.add(wrapper);
            }
        }

        this.keyResultSet = new ConfiguredResult(new_rows, new_cols, this);
    }

    public ResultSet getKeyResultSet() {
        return this.keyResultSet;
    }

    public void setRowLimit(int num) {
        this.rowLimit = num;
    }

    public int getRowLimit() {
        return this.rowLimit;
    }

    /**
     * Fetches the page recorded in rsb.nextPage by rerunning its script with the stored
     * parameters, which carry rows@next. The last returned item updates the page state through
     * setNextPage, while an empty page clears it; rsb.nextPage then gets the new state, null once
     * paging ends. Without a next page an empty list is returned.
     */
    public List<RSBItem> fetchNextPage(ResultSetBase rsb) throws Exception {
        ArrayList newRows = new ArrayList();
        if (rsb.nextPage == null) {
            return newRows;
        } else {
            this.pageState = rsb.nextPage;
            // The stored query becomes current again, so the query-state mediator sees the
            // statement of that page.
            this.queryState = this.pageState.query;
            StringBuffer logBuffer = new StringBuffer();
            logBuffer.append("Executed query [" + this.queryState.getQuery().getText() + "]. NextToken: [" + this.pageState.nextToken + "]. ");
            long startTime = System.currentTimeMillis();
            Vector output = null;

            try {
                output = this.callService(this.pageState.scriptName, this.pageState.params, 0, CallType.CALL_TABLE_DATA);
                // the last item carries the token of the following page
                if (output.size() > 0) {
                    RSBItem tracker = (RSBItem)output.get(output.size() - 1);
                    this.setNextPage(tracker, this.pageState.params, this.pageState.scriptName, this.pageState.query);
                } else {
                    this.clearRowCursor();
                }

                rsb.nextPage = this.pageState;
            } catch (Exception e) {
                logBuffer.append("Error: " + StringUtils.getExceptionMessage(e));
                this.logMessage(logBuffer.toString(), 1);
                throw e;
            }

            long endTime = System.currentTimeMillis();
            logBuffer.append("Success: (" + (endTime - startTime) + " ms)");
            this.logMessage(logBuffer.toString(), 1);
            return ItemFactory.toList(output);
        }
    }

    /**
     * Needs initialize to have built the query compiler.
     */
    ResultSetBase executeQuery(StringUtil statement, List<OptionEntry> params) throws Exception {
        return this.queryCompiler.execute(statement, params);
    }

    /**
     * Fills the catalog database once: system tables, then every table and view with its columns
     * and every stored procedure with its parameters. It is marked loaded before filling, so a
     * call made meanwhile or after a failure does not start over.
     */
    void preloadCaches() throws Exception {
        if (this.syncDatabase != null && !this.syncDatabase.isLoaded()) {
            this.syncDatabase.markLoaded();
            this.syncDatabase.createSystemTables();
            List<String> tableNames = new ArrayList();
            List tableItems = this.getTables((String)null);

            for(int i = 0; i < tableItems.size(); ++i) {
                String tableName = CacheUtils.getTableName((RSBItem)tableItems.get(i));
                tableNames.add(tableName);
            }

            for(int i = 0; i < tableNames.size(); ++i) {
                List schema = this.getSchema(tableNames.get(i));
                // false registers a table; the view loop below passes true.
                this.syncDatabase.registerTable(tableNames.get(i), false, schema);
            }

            tableNames = new ArrayList();
            List viewItems = this.getViews((String)null);

            for(int i = 0; i < viewItems.size(); ++i) {
                String tableName = CacheUtils.getTableName((RSBItem)viewItems.get(i));
                tableNames.add(tableName);
            }

            for(int i = 0; i < tableNames.size(); ++i) {
                List schema = this.getSchema(tableNames.get(i));
                this.syncDatabase.registerTable(tableNames.get(i), true, schema);
            }

            tableItems = this.getStoredProcedures();

            for(int i = 0; i < tableItems.size(); ++i) {
                String procedureName = ((RSBItem)tableItems.get(i)).getAttr("TableName");
                List columns = this.getProcedureParams(procedureName);
                this.syncDatabase.registerProcedures(procedureName, columns);
            }
        }

    }

    public void setFlatProcedureResults(boolean value) {
        this.flatProcedureResults = value;
    }

    public boolean isFlatProcedureResults() {
        return this.flatProcedureResults;
    }

    /**
     * Builds procedure items for every procedure, or only the one named, ignoring case.
     */
    public List<RSBItem> getProcedureItems(String tableName) throws Exception {
        List items = new ArrayList();
        List spList = this.getStoredProcedureItems(TableType.ST_STORED_PROCEDURE);

        for(int i = 0; i < spList.size(); ++i) {
            RSBItem node = (RSBItem)spList.get(i);
            String name = node.getAttr("TableName");
            if (StringUtils.isEmpty(tableName) || tableName.equalsIgnoreCase(name)) {
                RSBItem proc = CacheUtils.buildProcedureItem(name);
                items.add(proc);
            }
        }

        return items;
    }

    public List<RSBItem> getProcedureParams(String tableName) throws Exception {
        List result = new ArrayList();
        List params = this.getProcedureDefinition(tableName);
        int ordinal = 0;

        for(int i = 0; i < params.size(); ++i) {
            RSBItem node = (RSBItem)params.get(i);
            if (node.getAttr("info:type").toUpperCase().equals("INPUT")) {
                String paramName = node.getAttr("info:name");
                if (paramName == null || !paramName.contains("*")) {
                    if (paramName == null) {
                        paramName = node.getAttr("ParameterName");
                    }

                    String xsType = node.getAttr("xs:type");
                    if (paramName != null) {
                        RSBItem item = ItemFactory.newItem();
                        item.setAttr("Id", "[" + tableName + "][@" + paramName + "]");
                        item.setAttr("ProcedureName", tableName);
                        item.setAttr("ParameterName", "@" + paramName);
                        item.setAttr("DataType", xsType != null && !xsType.equals("") ? xsType : "string");
                        item.setAttr("SystemDataType", xsType != null && !xsType.equals("") ? xsType : "string");
                        item.setAttr("Description", node.getAttr("info:description"));
                        item.setAttr("Direction", "IN");
                        item.setAttr("Ordinal", "" + ordinal++);
                        item.setAttr("Scale", "" + CacheUtils.getDecimalDigits(item));
                        result.add(item);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Without a sys_sps script, a known procedure name is resolved to its .rsb file through
     * getProcedureInfo and any other name is run as a path; with sys_sps, that script runs with sp
     * set to the name.
     */
    public List<RSBItem> getProcedureDefinition(String tableName) throws Exception {
        String defaultProcedureDefinitionScript = "sys_sps.rsd";
        if (!StringUtils.fileExists(StringUtils.resolvePath(this.getFolder(), defaultProcedureDefinitionScript)) && !this.getScriptRepository().hasScript(defaultProcedureDefinitionScript)) {
            List spList = this.getStoredProcedureItems(TableType.ST_STORED_PROCEDURE);
            List spNames = new ArrayList();

            for(int i = 0; i < spList.size(); ++i) {
                RSBItem node = (RSBItem)spList.get(i);
                spNames.add(node.getAttr("TableName").toUpperCase());
            }

            List params = null;
            if (spNames.contains(tableName.toUpperCase())) {
                params = this.getProcedureInfo(tableName, false);
            } else {
                params = this.getProcedureInfoForName(tableName);
            }

            return params;
        } else {
            Hashtable newParams = new Hashtable();
            String fullName = StringUtils.resolvePath(this.getFolder(), defaultProcedureDefinitionScript);
            newParams.put("sp", tableName);
            Vector output = this.callService(fullName, newParams, 0, CallType.CALL_TABLE_DATA);
            return ItemFactory.toList(output);
        }
    }

    /**
     * Returns the properties prefixed _persist_ with the prefix removed, e.g. _persist_token gives
     * token; buildConnectionString leaves these out of the short string.
     */
    public Hashtable getPersistedProperties() {
        Enumeration enumer = this.connectionProperties.keys();
        Hashtable result = new Hashtable();

        while(enumer.hasMoreElements()) {
            String key = (String)enumer.nextElement();
            if (key.startsWith("_persist_")) {
                result.put(key.substring("_persist_".length()), this.connectionProperties.get(key));
            }
        }

        return result;
    }

    /**
     * getProperty lower-cases the name, so this reads querypassthrough.
     */
    public boolean isQueryPassthrough() {
        String value = this.getProperty("QueryPassthrough");
        return this.parseBool(value);
    }

    public boolean isNormalizeQuery() {
        String value = this.getProperty("NormalizeQuery");
        return value != null && value.length() > 0 ? this.parseBool(value) : false;
    }

    public void setQueryPassthrough(boolean value) {
        this.putProperty("QueryPassthrough", "" + value);
    }

    public boolean isAutoCache() {
        String value = this.getProperty("AutoCache");
        return this.parseBool(value);
    }

    public boolean isEnhancedSqlSupported() {
        boolean result = false;

        try {
            result = this.getBoolProperty("supportenhancedsql", false);
        } catch (Exception e) {
        }

        return result;
    }

    public String getPreloadLocation() {
        return this.getProperty("preloaddatalocation");
    }

    public boolean isConnected() {
        return this.connected;
    }

    /**
     * Resolves the log file, base folder, verbosity and size limit on every call and swallows
     * failures, so logging never interrupts the operation being logged.
     */
    public void logMessage(String message, int level) {
        try {
            LogWriter.write(this.instanceId, message, level, this.getLogFile(), this.getBaseFolder(), this.getVerbosity(), this.getMaxLogFileSize());
        } catch (Exception e) {
        }

    }

    /**
     * Builds the cache database from the driver, connection string and cache type, with the
     * options from buildCacheOptions; its events go to this object.
     */
    CacheDatabase createCacheConnection() throws Exception {
        CacheDatabase cache = new CacheDatabase(this.getDriverName(), this.getCacheConnectionString(), this.getCacheDbType());
        cache.applyOptions(this.buildCacheOptions());
        cache.listener = this;
        return cache;
    }

    /**
     * Runs sys_connect when the folder or repository has it, as initialize does under connection
     * pooling; otherwise nothing happens.
     */
    void connectIfAvailable() throws Exception {
        String defaultConnectScript = "sys_connect.rsd";
        if (StringUtils.fileExists(StringUtils.resolvePath(this.getFolder(), defaultConnectScript)) || this.getScriptRepository().hasScript(defaultConnectScript)) {
            this.callService(StringUtils.resolvePath(this.getFolder(), defaultConnectScript), (Hashtable)null, 0, CallType.CALL_CONNECT);
        }

    }

    static {
        // Index i holds the digit for value i, as toHexLiteral expects.
        HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    }
}
