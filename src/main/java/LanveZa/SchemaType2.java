/*
 * Answers SELECT queries against virtual metadata tables (sys_tables, sys_views, sys_tablecolumns,
 * sys_viewcolumns, sys_keycolumns, sys_procedures, sys_procedureparameters, sys_connection_props)
 * for a connection. execute takes the table or procedure name from the query's WHERE clause,
 * either as a literal or as a bound parameter. It then fetches the matching items from the
 * ConnectionContext and wraps them in a result set whose column layout is fixed per metadata
 * table. When no name is given, the column, key and parameter listings walk every table or
 * procedure and concatenate the results.
 */
package LanveZa;

import java.util.ArrayList;
import java.util.List;

import belvomex.dynamicscrm.RSBItem;

public class SchemaType2 {

    /**
     * Supplies the function registry used to evaluate WHERE, and every metadata lookup; it is also
     * handed to each result set.
     */
    private ConnectionContext source;

    
    static final int MODE_NONE = 0;
    static final int MODE_SCHEMA = 1;
    static final int MODE_FULL = 2;
    
    
    /**
     * Fixed column layout for sys_procedureparameters results; the order here is the column order
     * of the returned rows.
     */
    static final ColumnDefinition[] PARAMETER_COLUMNS = { new ColumnDefinition("ProcedureName", 512, 12), new ColumnDefinition("ParameterName", 512, 12),
        new ColumnDefinition("DataType", 32, 12), new ColumnDefinition("SystemDataType", 32, 12), new ColumnDefinition("Description", 512, 12),
        new ColumnDefinition("Direction", 16, 12), new ColumnDefinition("Ordinal", 12, 4), new ColumnDefinition("Scale", 12, 4) };

    public SchemaType2(ConnectionContext source) {

        this.source = source;
        
    }

    /**
     * Rejects anything that is not a SELECT with error 400, then picks the result layout from the
     * queried table name.
     */
    public ResultSetBase execute(StringUtil ds, List<OptionEntry> parms) throws Exception {
        if(ds.getSelect() == null) {
            throw ErrorFactory.create(400, "Only SELECT queries can be executed on metadata tables.");
        }

        SelectParser q = ds.getSelect();
        List mdv = new ArrayList();
        // Only a WHERE that evaluates to Boolean false skips the lookup, so a query such as WHERE
        // 1=0 still returns the right columns with an empty row list.
        if((q.where == null) || 
           (!q.where.evaluate(source.functionRegistry).equals(false))) {

            mdv = fetchMetadata(q, parms);
        }

        List cols = null;
        if (ArrayUtils.equalsIgnoreCase("sys_procedures", q.prefix)) {
          return new RsbResultSet(mdv, CacheUtils.PROCEDURE_COLUMNS, source);
        }
        else if (ArrayUtils.equalsIgnoreCase("sys_procedureparameters", q.prefix)) {
          return new RsbResultSet(mdv, PARAMETER_COLUMNS, source);
        }
        else if (ArrayUtils.equalsIgnoreCase("sys_tables", q.prefix)) {
          return new RsbResultSet(mdv, CacheUtils.TABLES_COLUMNS, source);
        }
        else if (ArrayUtils.equalsIgnoreCase("sys_views", q.prefix)) {
          return new RsbResultSet(mdv, CacheUtils.TABLES_COLUMNS, source);
        }
        else if (ArrayUtils.equalsIgnoreCase("sys_tablecolumns", q.prefix) || ArrayUtils.equalsIgnoreCase("sys_viewcolumns", q.prefix)) {
          return new RsbResultSet(mdv, CacheUtils.COLUMNS_COLUMNS, source);
        }
        else if(ArrayUtils.equalsIgnoreCase("sys_connection_props", q.prefix)) {
          // The rows fetched above are ignored here; fetchMetadata leaves them null for this
          // table, and the schema comes from ConnectionSchemaBuilder instead.
          return (RsbResultSet) ConnectionSchemaBuilder.getConnectionPropertiesSchema();
        }
        else if (ArrayUtils.equalsIgnoreCase("sys_keycolumns", q.prefix)){
          // key columns come without a column list
        }
        else {
            // Any other name is treated as a table: its column list is fetched through a
            // synthesized sys_tablecolumns query, while mdv is the empty list fetchMetadata
            // returns for unknown names. Null parameters are passed because the name is inlined as
            // a literal.
            StringUtil ds1 = StringUtil.parse("Select * from sys_tablecolumns WHERE TableName=" + q.prefix);
            cols = fetchMetadata(ds1.getSelect(),null);
        }
        return new ConfiguredResult(mdv, cols, source);
    }
    
    
    public static List<RSBItem> noSysProcedures() { 
        List<RSBItem> mdv = new ArrayList();
    return null;
  }
    
    public static List<RSBItem> noSysTables() { 
        List<RSBItem> mdv = new  ArrayList() ;
    return null;
  }
    
    public static List<RSBItem> noSysViews() { 
    List<RSBItem> mdv = new ArrayList();
    return null;
  }
    
    public static List<RSBItem> noSysColumns() { 
    List<RSBItem> mdv = new ArrayList();
    return null;
  }

    /**
     * Procedure tables filter on ProcedureName; the others filter on TableName, falling back to
     * TABLE_NAME when that is absent or empty. For example, WHERE TABLE_NAME='Account' gives a
     * null TableName, then 'Account'. A null name reaches the lookups unchanged.
     */
    private List<RSBItem> fetchMetadata(SelectParser q, List<OptionEntry> parms) throws Exception {
        List<RSBItem> mdv = null;
        String name = null;
        boolean bProcedure = false;
        if ((ArrayUtils.equalsIgnoreCase(q.prefix,"sys_procedures")) || (ArrayUtils.equalsIgnoreCase(q.prefix,"sys_procedureparameters")))
            bProcedure = true;
        if (bProcedure) {
            name = resolveNameParam(q, "ProcedureName", parms);
        } else {
            name = resolveNameParam(q, "TableName", parms);
            if((name == null) || (name.length() <= 0)) {
                name = resolveNameParam(q, "TABLE_NAME", parms);
            }
        }
        if (ArrayUtils.equalsIgnoreCase("sys_procedures", q.prefix)) {
             mdv = source.getProcedureItems(name);
          }
        else if (ArrayUtils.equalsIgnoreCase("sys_procedureparameters", q.prefix)) {
          mdv = listProcedureParameters(name);
        }
        else if (ArrayUtils.equalsIgnoreCase("sys_tables", q.prefix)) {
          mdv = source.getTables(name);
        }
        else if (ArrayUtils.equalsIgnoreCase("sys_views", q.prefix)) {
          mdv = source.getViews(name);
        }
        else if (ArrayUtils.equalsIgnoreCase("sys_tablecolumns", q.prefix)) {
          mdv = listTableColumns(name);
        }
        else if(ArrayUtils.equalsIgnoreCase("sys_viewcolumns", q.prefix)) {
          mdv = listViewColumns(name);
        }
        else if(ArrayUtils.equalsIgnoreCase("sys_keycolumns", q.prefix)) {
          mdv = listKeyColumns(name);
        }
        else if(ArrayUtils.equalsIgnoreCase("sys_connection_props", q.prefix)) {
          // connection properties are not read here
        }
        else {
          // Unknown table names yield an empty list, never null.
          mdv = new ArrayList();
        }
        return mdv;
    }
        
    
        
    
    /**
     * Returns null when WHERE holds no constant for the given column. A parameter reference is
     * resolved by its text against parms and converted to text, and a missing parameter raises
     * error 400.
     */
    private String resolveNameParam(SelectParser query, String name, List<OptionEntry> parms) throws Exception {
        String ret = null;
        GroupByItem cv = ExpressionUtils.findConstant(query.where, name);
        if(cv == null) {
            return null;
        } else if(cv.isParameter()) {
            OptionEntry qp = ExpressionUtils.findByName(parms, cv.text);
            if(qp == null) {
                throw ErrorFactory.create(400, "Parameter " + cv.text + " was not found in the parameter collection.");
            }
            ret = StringUtils.toText(qp.value);
        } else {
            ret = cv.text;
        }
        
        return ret;

    }
    
    enum SchemaType {ADO_NET_SCHEMA, SYS_SCRIPT_SCHEMA;
    

          /**
           * values() already returns a new array on each call; the clone adds a second copy.
           */
          public static SchemaType[] copyValues() {
              return values().clone();
          }
        
        /**
         * Enum.valueOf needs the exact constant name; an unknown name throws
         * IllegalArgumentException.
         */
        public static SchemaType parseSchemaType(String str) {
            return Enum.valueOf(SchemaType.class, str);
        }
    }
    
    
    /**
     * An empty base name means "all tables": each table's TableName is fed back into this method,
     * and the results are concatenated. The recursion ends only when those names give a non-empty
     * base name.
     */
    private List<RSBItem> listTableColumns(String table) throws Exception { 
    String tempTable = (table != null) ? table : "";
    String baseName = CacheUtils.toBaseName(tempTable);
    SchemaType schemaType;
    if ((baseName == null) || (baseName.equals(""))) {
      // Passes the raw name, turned into an empty string when null, as the table filter.
      List<RSBItem> catalogs =  source.getTables(tempTable);
      List<RSBItem> allCols = new ArrayList();
      for(int i=0; i<catalogs.size();i++){
        String catalogName = catalogs.get(i).getAttr("TableName");
        List<RSBItem> cols = listTableColumns(catalogName);
        appendAll(cols, allCols);
      }
      return allCols;
    } else {
      schemaType = SchemaType.ADO_NET_SCHEMA;
    }
    return source.getColumnSchema(baseName,schemaType);
  }

    private List<RSBItem> listViewColumns(String view) throws Exception { 
    
    String tempTable = (view == null) ? "" : view;
    
    String baseName = CacheUtils.toBaseName(tempTable);
    SchemaType schemaType;
    if(StringUtils.isEmpty(baseName)) {
      // Unlike the table branch, this passes the original argument, which may still be null here.
      List<RSBItem> catalogs =  source.getViews(view);
      List<RSBItem> allCols = new ArrayList();
      for(int i=0; i<catalogs.size();i++){
        String catalogName = catalogs.get(i).getAttr("TableName");
        List<RSBItem> cols = listViewColumns(catalogName);
        appendAll(cols, allCols);
      }
      return allCols;
    }
    else {
      schemaType = SchemaType.ADO_NET_SCHEMA;
    }
    return source.getColumnSchema(baseName,schemaType);
  }
    
    /**
     * Same all-tables walk as listTableColumns, but it collects key items rather than column
     * schemas.
     */
    private List<RSBItem> listKeyColumns(String table) throws Exception { 
      String tempTable = (table != null) ? table : "";
      String baseName = CacheUtils.toBaseName(tempTable);
      SchemaType schemaType;
      if ((baseName == null) || (baseName.equals(""))) {
        List<RSBItem> catalogs =  source.getTables(tempTable);
        List<RSBItem> allCols = new ArrayList();
        for(int i=0; i<catalogs.size();i++){
          String catalogName = catalogs.get(i).getAttr("TableName");
          List<RSBItem> cols = listKeyColumns(catalogName);
          appendAll(cols, allCols);
        }
        return allCols;
      } else {
        schemaType = SchemaType.ADO_NET_SCHEMA;
      }
      return source.getKeyItems(baseName,schemaType);
    }
    
    
    /**
     * A null or empty name lists every procedure and fetches each one's parameters directly by
     * ProcedureName, with no recursion.
     */
    private List<RSBItem> listProcedureParameters(String procedure) throws Exception { 
      if ((procedure == null) || (procedure.equals(""))) {
        List<RSBItem> catalogs =  source.getProcedureItems(procedure);
        List<RSBItem> allCols = new ArrayList();
        for(int i=0; i<catalogs.size();i++){
          String catalogName = catalogs.get(i).getAttr("ProcedureName");
          List<RSBItem> cols = source.getProcedureParams(catalogName);
          appendAll(cols, allCols);
        }
        return allCols;
      } else {
          return source.getProcedureParams(procedure);
      }
    }
    
    /**
     * Appends in source order; the items themselves are shared, not copied.
     */
    private void appendAll(List<RSBItem> src, List<RSBItem> dest) {
      for(int i = 0; i < src.size(); i++) {
        RSBItem ele = src.get(i);
        dest.add(ele);
      }
  }

    
}
