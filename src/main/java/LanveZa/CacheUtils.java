/*
 * Builds and reads the metadata rows that describe tables, columns and procedures, each stored as
 * an RSBItem whose attributes are keyed by the constants declared here. The build methods fill
 * both the JDBC-style uppercase keys and the mixed-case schema keys on each item, so either family
 * of readers below can consume it. Name helpers add or strip the cache, deleted and temp suffixes.
 * A small rule language decides which columns a table keeps. resolveSourceKind picks where column
 * metadata comes from by probing ".rsd" script files and a MetadataProvider in a fixed order.
 * readRows turns a JDBC ResultSet into writable items, always closing the set.
 */
package LanveZa;

import java.io.File;
import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBUtils;

public class CacheUtils {
  public static final String TRIAL_VERSION_LABEL = "N/A-Trial Version";

  /**
   * Suffixes are compared case-insensitively by isCacheName, isDeletedName and isTempName, and
   * toBaseName strips them in the order cache, deleted, temp.
   */
  public static final String CACHE_SUFFIX = "#Cache";

  public static final String DELETED_SUFFIX = "#Deleted";

  public static final String TEMP_SUFFIX = "#Temp";

  /**
   * Same text as the literal "2000" that buildColumnItem uses as its length fallback and for
   * BUFFER_LENGTH and CHAR_OCTET_LENGTH.
   */
  public static final String DEFAULT_LENGTH = "2000";

  /**
   * Numeric limits; the 38 cap and the default scale of 6 reappear as literals in
   * buildColumnItem's precision and scale clamping.
   */
  public static final int MAX_INT_PRECISION = 18;

  public static final int MAX_DECIMAL_PRECISION = 38;

  public static final int DEFAULT_SCALE = 6;

  public static final int MAX_VARCHAR_LENGTH = 255;

  public static final int DEFAULT_COLUMN_LENGTH = 255;

  /**
   * Attribute keys matching the result columns of JDBC DatabaseMetaData.getColumns, plus
   * ISREADONLY, ISKEY and NUMERICPRECISION, which are added here.
   */
  public static final String TABLE_CAT_KEY = "TABLE_CAT";

  public static final String TABLE_SCHEM_KEY = "TABLE_SCHEM";

  public static final String TABLE_NAME_KEY = "TABLE_NAME";

  public static final String COLUMN_NAME_KEY = "COLUMN_NAME";

  public static final String DATA_TYPE_KEY = "DATA_TYPE";

  public static final String TYPE_NAME_KEY = "TYPE_NAME";

  public static final String COLUMN_SIZE_KEY = "COLUMN_SIZE";

  public static final String BUFFER_LENGTH_KEY = "BUFFER_LENGTH";

  public static final String DECIMAL_DIGITS_KEY = "DECIMAL_DIGITS";

  public static final String NUM_PREC_RADIX_KEY = "NUM_PREC_RADIX";

  public static final String NULLABLE_KEY = "NULLABLE";

  public static final String IS_AUTOINCREMENT_KEY = "IS_AUTOINCREMENT";

  public static final String IS_READONLY_KEY = "ISREADONLY";

  public static final String REMARKS_KEY = "REMARKS";

  public static final String COLUMN_DEF_KEY = "COLUMN_DEF";

  public static final String SQL_DATA_TYPE_KEY = "SQL_DATA_TYPE";

  public static final String SQL_DATETIME_SUB_KEY = "SQL_DATETIME_SUB";

  public static final String CHAR_OCTET_LENGTH_KEY = "CHAR_OCTET_LENGTH";

  public static final String ORDINAL_POSITION_KEY = "ORDINAL_POSITION";

  public static final String IS_NULLABLE_KEY = "IS_NULLABLE";

  public static final String IS_KEY_COLUMN_KEY = "ISKEY";

  public static final String SCOPE_CATALOG_KEY = "SCOPE_CATLOG";

  public static final String SCOPE_SCHEMA_KEY = "SCOPE_SCHEMA";

  public static final String SCOPE_TABLE_KEY = "SCOPE_TABLE";

  public static final String SOURCE_DATA_TYPE_KEY = "SOURCE_DATA_TYPE";

  public static final String NUMERIC_PRECISION_KEY = "NUMERICPRECISION";

  /**
   * Mixed-case schema-table keys; several share their text with keys in other groups (for example
   * "Id" and "Properties"), so an item set through one constant is read back through the other.
   */
  public static final String ROW_ID_KEY = "Id";

  public static final String SCHEMA_COLUMN_NAME_KEY = "ColumnName";

  public static final String COLUMN_ORDINAL_KEY = "ColumnOrdinal";

  public static final String ORDINAL_KEY = "Ordinal";

  public static final String SCHEMA_TABLE_NAME_KEY = "TableName";

  public static final String BASE_SERVER_NAME_KEY = "BaseServerName";

  public static final String BASE_SCHEMA_NAME_KEY = "BaseSchemaName";

  public static final String BASE_CATALOG_NAME_KEY = "BaseCatalogName";

  public static final String BASE_TABLE_NAME_KEY = "BaseTableName";

  public static final String BASE_COLUMN_NAME_KEY = "BaseColumnName";

  public static final String IS_DB_GENERATED_KEY = "IsDBGenerated";

  public static final String IS_OWNED_BY_DB_KEY = "IsOwnedByDB";

  public static final String SCHEMA_COLUMN_SIZE_KEY = "ColumnSize";

  public static final String IS_LONG_KEY = "IsLong";

  public static final String SCHEMA_IS_KEY_KEY = "IsKey";

  public static final String IS_ROW_VERSION_KEY = "IsRowVersion";

  public static final String SCHEMA_SYSTEM_DATA_TYPE_KEY = "SystemDataType";

  public static final String SCHEMA_DATA_TYPE_KEY = "DataType";

  public static final String SCHEMA_IS_NULLABLE_KEY = "IsNullable";

  public static final String IS_EXPRESSION_KEY = "IsExpression";

  public static final String IS_HIDDEN_KEY = "IsHidden";

  public static final String IS_READ_ONLY_KEY = "IsReadOnly";

  public static final String DESCRIPTION_KEY = "Description";

  public static final String IS_AUTO_INCREMENT_KEY = "IsAutoIncrement";

  public static final String IS_UNIQUE_KEY = "IsUnique";

  public static final String NON_VERSIONED_PROVIDER_TYPE_KEY = "NonVersionedProviderType";

  public static final String ALLOW_DB_NULL_KEY = "AllowDBNull";

  public static final String PROVIDER_TYPE_KEY = "ProviderType";

  public static final String NUMERIC_SCALE_KEY = "NumericScale";

  public static final String SCHEMA_NUMERIC_PRECISION_KEY = "NumericPrecision";

  public static final String PROPERTIES_KEY = "Properties";

  public static final String REFERENCE_KEY = "Reference";

  public static final String IS_FOREIGN_KEY_KEY = "IsForeignKey";

  public static final String REFERENCED_TABLE_NAME_KEY = "ReferencedTableName";

  public static final String REFERENCED_COLUMN_NAME_KEY = "ReferencedColumnName";

  /**
   * Keys for table-list rows; the INFO_ constants repeat the text of the column-metadata keys
   * above, so both names address one attribute.
   */
  public static final String INFO_TABLE_CAT_KEY = "TABLE_CAT";

  public static final String INFO_TABLE_SCHEM_KEY = "TABLE_SCHEM";

  public static final String INFO_TABLE_NAME_KEY = "TABLE_NAME";

  public static final String TABLE_TYPE_KEY = "TABLE_TYPE";

  public static final String INFO_REMARKS_KEY = "REMARKS";

  public static final String TYPE_CAT_KEY = "TYPE_CAT";

  public static final String TYPE_SCHEM_KEY = "TYPE_SCHEM";

  public static final String INFO_TYPE_NAME_KEY = "TYPE_NAME";

  public static final String SELF_REFERENCING_COL_NAME_KEY = "SELF_REFERENCING_COL_NAME";

  public static final String REF_GENERATION_KEY = "REF_GENERATION";

  public static final String INFO_PROPERTIES_KEY = "Properties";

  public static final String TABLE_INFO_ID_KEY = "Id";

  public static final String TABLE_INFO_TABLE_NAME_KEY = "TableName";

  public static final String SCHEMA_NAME_KEY = "SchemaName";

  public static final String CATALOG_NAME_KEY = "CatalogName";

  public static final String TYPE_KEY = "Type";

  public static final String INFO_IS_HIDDEN_KEY = "IsHidden";

  /**
   * Keys for procedure rows and their parameter rows; the Id, CatalogName and SchemaName texts
   * coincide with the table-info keys.
   */
  public static final String PROCEDURE_ID_KEY = "Id";

  public static final String PROCEDURE_NAME_KEY = "ProcedureName";

  public static final String PROCEDURE_CATALOG_NAME_KEY = "CatalogName";

  public static final String PROCEDURE_SCHEMA_NAME_KEY = "SchemaName";

  public static final String PARAM_ID_KEY = "Id";

  public static final String PARAM_PROCEDURE_NAME_KEY = "ProcedureName";

  public static final String PARAMETER_NAME_KEY = "ParameterName";

  public static final String PARAMETER_ORDINAL_KEY = "Ordinal";

  public static final String PARAMETER_DATA_TYPE_KEY = "DataType";

  public static final String PARAMETER_SYSTEM_DATA_TYPE_KEY = "SystemDataType";

  public static final String PARAMETER_DESCRIPTION_KEY = "Description";

  public static final String DIRECTION_KEY = "Direction";

  public static final String SCALE_KEY = "Scale";

  /**
   * Result layout for table listings, one ColumnDefinition per attribute that buildTableItem sets,
   * each given a name, a size and a numeric type code.
   */
  public static ColumnDefinition[] TABLES_COLUMNS = new ColumnDefinition[] { new ColumnDefinition("TABLE_CAT", 255, 12), new ColumnDefinition("TABLE_SCHEM", 255, 12), new ColumnDefinition("TABLE_NAME", 512, 12), new ColumnDefinition("TABLE_TYPE", 255, 12), new ColumnDefinition("REMARKS", 512, 12) };

  /**
   * Layout for column listings in the same order as the JDBC getColumns result, then the
   * ISREADONLY, ISKEY, NumericPrecision and NumericScale extras that buildColumnItem fills.
   */
  public static ColumnDefinition[] COLUMNS_COLUMNS = new ColumnDefinition[] { new ColumnDefinition("TABLE_CAT", 255, 12), new ColumnDefinition("TABLE_SCHEM", 255, 12), new ColumnDefinition("TABLE_NAME", 512, 12), new ColumnDefinition("COLUMN_NAME", 512, 12), new ColumnDefinition("DATA_TYPE", 12, 4), new ColumnDefinition("TYPE_NAME", 32, 12), new ColumnDefinition("COLUMN_SIZE", 12, 4), new ColumnDefinition("BUFFER_LENGTH", 12, 4), new ColumnDefinition("DECIMAL_DIGITS", 5, 4), new ColumnDefinition("NUM_PREC_RADIX", 5, 4), new ColumnDefinition("NULLABLE", 5, 4), new ColumnDefinition("REMARKS", 512, 12), new ColumnDefinition("COLUMN_DEF", 512, 12), new ColumnDefinition("SQL_DATA_TYPE", 12, 4), new ColumnDefinition("SQL_DATETIME_SUB", 12, 4), new ColumnDefinition("CHAR_OCTET_LENGTH", 12, 4), new ColumnDefinition("ORDINAL_POSITION", 12, 4), new ColumnDefinition("IS_NULLABLE", 12, 12), new ColumnDefinition("SCOPE_CATLOG", 255, 12), new ColumnDefinition("SCOPE_SCHEMA", 255, 12), new ColumnDefinition("SCOPE_TABLE", 255, 12), new ColumnDefinition("SOURCE_DATA_TYPE", 5, 4), new ColumnDefinition("IS_AUTOINCREMENT", 255, 12), new ColumnDefinition("ISREADONLY", 3, 16), new ColumnDefinition("ISKEY", 3, 16), new ColumnDefinition("NumericPrecision", 12, 4), new ColumnDefinition("NumericScale", 12, 4) };

  /**
   * Layout for procedure listings; the three reserved columns are declared with size 0.
   */
  public static ColumnDefinition[] PROCEDURE_COLUMNS = new ColumnDefinition[] { new ColumnDefinition("PROCEDURE_CAT", 255, 12), new ColumnDefinition("PROCEDURE_SCHEM", 255, 12), new ColumnDefinition("PROCEDURE_NAME", 512, 12), new ColumnDefinition("reserved1", 0, 12), new ColumnDefinition("reserved2", 0, 12), new ColumnDefinition("reserved3", 0, 12), new ColumnDefinition("REMARKS", 512, 12), new ColumnDefinition("PROCEDURE_TYPE", 32, 5) };

  /**
   * Left null here and filled by initTypeTables from the static initializer, so both arrays are
   * set before any caller can read them.
   */
  public static ColumnDefinition[] TYPE_INFO_COLUMNS = null;

  public static String[] TYPE_INFO_VALUES = null;

  /**
   * Names of the "sys_" scripts; resolveSourceKind and hasDataDefinition look up
   * "sys_tablecolumns.rsd" and "sys_data.rsd" built from these names plus RSD_EXTENSION.
   */
  public static final String SYS_TABLECOLUMNS_NAME = "sys_tablecolumns";

  public static final String SYS_CONNECT_NAME = "sys_connect";

  public static final String SYS_DISCONNECT_NAME = "sys_disconnect";

  public static final String SYS_TABLES_NAME = "sys_tables";

  public static final String SYS_CALL_NAME = "sys_call";

  public static final String SYS_SPS_NAME = "sys_sps";

  public static final String SYS_VIEWS_NAME = "sys_views";

  public static final String SYS_DATA_NAME = "sys_data";

  public static final String SYS_PREFIX = "sys_";

  /**
   * Joined into a string and used by parseRules as the separator set for rule entries.
   */
  public static char[] STATEMENT_DELIMITERS = new char[] { ';' };

  public static final String RSD_EXTENSION = "rsd";

  public static final String DIRECTION_IN = "IN";

  static {
    // Runs once at class load.
    initTypeTables();
  }

  /**
   * Lays out a type-info table of 9 rows (int, double, decimal, bit, bigint, varchar, date,
   * datetime, time) by 18 columns; TYPE_INFO_VALUES is row-major, so row r column c sits at index
   * r * 18 + c, which gives the 162 slots. Example: the varchar row starts at 5 * 18 = 90, and
   * index 92 holds its precision "8000". Adding a type means growing the array by 18 and writing
   * exactly 18 values in column order, or every later row shifts.
   */
  private static void initTypeTables() {
    TYPE_INFO_COLUMNS = new ColumnDefinition[18];
    TYPE_INFO_COLUMNS[0] = new ColumnDefinition("TYPE_NAME", 255, 12);
    TYPE_INFO_COLUMNS[1] = new ColumnDefinition("DATA_TYPE", 5, 4);
    TYPE_INFO_COLUMNS[2] = new ColumnDefinition("PRECISION", 10, 4);
    TYPE_INFO_COLUMNS[3] = new ColumnDefinition("LITERAL_PREFIX", 4, 12);
    TYPE_INFO_COLUMNS[4] = new ColumnDefinition("LITERAL_SUFFIX", 4, 12);
    TYPE_INFO_COLUMNS[5] = new ColumnDefinition("CREATE_PARAMS", 32, 12);
    TYPE_INFO_COLUMNS[6] = new ColumnDefinition("NULLABLE", 5, 4);
    TYPE_INFO_COLUMNS[7] = new ColumnDefinition("CASE_SENSITIVE", 3, 16);
    TYPE_INFO_COLUMNS[8] = new ColumnDefinition("SEARCHABLE", 3, 5);
    TYPE_INFO_COLUMNS[9] = new ColumnDefinition("UNSIGNED_ATTRIBUTE", 3, 16);
    TYPE_INFO_COLUMNS[10] = new ColumnDefinition("FIXED_PREC_SCALE", 3, 16);
    TYPE_INFO_COLUMNS[11] = new ColumnDefinition("AUTO_INCREMENT", 3, 16);
    TYPE_INFO_COLUMNS[12] = new ColumnDefinition("LOCAL_TYPE_NAME", 32, 12);
    TYPE_INFO_COLUMNS[13] = new ColumnDefinition("MINIMUM_SCALE", 5, 4);
    TYPE_INFO_COLUMNS[14] = new ColumnDefinition("MAXIMUM_SCALE", 5, 4);
    TYPE_INFO_COLUMNS[15] = new ColumnDefinition("SQL_DATA_TYPE", 10, 4);
    TYPE_INFO_COLUMNS[16] = new ColumnDefinition("SQL_DATETIME_SUB", 10, 4);
    TYPE_INFO_COLUMNS[17] = new ColumnDefinition("NUM_PREC_RADIX", 10, 4);
    TYPE_INFO_VALUES = new String[162];
    int pos = 0;
    TYPE_INFO_VALUES[pos++] = "int";
    TYPE_INFO_VALUES[pos++] = "4";
    TYPE_INFO_VALUES[pos++] = "10";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "1";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "2";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "int";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "4";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "10";
    TYPE_INFO_VALUES[pos++] = "double";
    TYPE_INFO_VALUES[pos++] = "8";
    TYPE_INFO_VALUES[pos++] = "53";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "1";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "2";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "double";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "8";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "2";
    TYPE_INFO_VALUES[pos++] = "decimal";
    TYPE_INFO_VALUES[pos++] = "3";
    TYPE_INFO_VALUES[pos++] = "38";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "1";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "2";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "decimal";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "38";
    TYPE_INFO_VALUES[pos++] = "3";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "10";
    TYPE_INFO_VALUES[pos++] = "bit";
    TYPE_INFO_VALUES[pos++] = "16";
    TYPE_INFO_VALUES[pos++] = "1";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "1";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "2";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "bit";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "16";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "bigint";
    TYPE_INFO_VALUES[pos++] = "-5";
    TYPE_INFO_VALUES[pos++] = "19";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "1";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "2";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "bigint";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "-5";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "10";
    TYPE_INFO_VALUES[pos++] = "varchar";
    TYPE_INFO_VALUES[pos++] = "12";
    TYPE_INFO_VALUES[pos++] = "8000";
    TYPE_INFO_VALUES[pos++] = "'";
    TYPE_INFO_VALUES[pos++] = "'";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "1";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "3";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "varchar";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "12";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "date";
    TYPE_INFO_VALUES[pos++] = "91";
    TYPE_INFO_VALUES[pos++] = "10";
    TYPE_INFO_VALUES[pos++] = "'";
    TYPE_INFO_VALUES[pos++] = "'";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "1";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "3";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "date";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "91";
    TYPE_INFO_VALUES[pos++] = "1";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "datetime";
    TYPE_INFO_VALUES[pos++] = "93";
    TYPE_INFO_VALUES[pos++] = "27";
    TYPE_INFO_VALUES[pos++] = "'";
    TYPE_INFO_VALUES[pos++] = "'";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "1";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "3";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "datetime";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "7";
    TYPE_INFO_VALUES[pos++] = "93";
    TYPE_INFO_VALUES[pos++] = "3";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "time";
    TYPE_INFO_VALUES[pos++] = "92";
    TYPE_INFO_VALUES[pos++] = "16";
    TYPE_INFO_VALUES[pos++] = "'";
    TYPE_INFO_VALUES[pos++] = "'";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "1";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "3";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = null;
    TYPE_INFO_VALUES[pos++] = "time";
    TYPE_INFO_VALUES[pos++] = "0";
    TYPE_INFO_VALUES[pos++] = "7";
    TYPE_INFO_VALUES[pos++] = "92";
    TYPE_INFO_VALUES[pos++] = "0";
    // The final slot is written without the post-increment because no index follows it; pos ends
    // at 161.
    TYPE_INFO_VALUES[pos] = null;
  }

  /**
   * Fills every key of a table-list row; the catalog and schema are fixed strings, and the table
   * name is written under TABLE_NAME, TableName and REMARKS.
   */
  public static RSBItem buildTableItem(String tableName, TableType tableType, String properties)
      throws RSBException {
    RSBItem item = ItemFactory.newItem();
    item.setAttr("TABLE_CAT", "BelvoMex");
    item.setAttr("TABLE_SCHEM", "DynamicsCRM");
    item.setAttr("TABLE_NAME", tableName);
    item.setAttr("TableName", tableName);
    // Only ST_TABLE and ST_VIEW are tested; any other value, null included, lands in the final
    // branch and is reported as STORED_PROCEDURE.
    if (tableType == TableType.ST_TABLE) {
      item.setAttr("TABLE_TYPE", "TABLE");
    } else if (tableType == TableType.ST_VIEW) {
      item.setAttr("TABLE_TYPE", "VIEW");
    } else {
      item.setAttr("TABLE_TYPE", "STORED_PROCEDURE");
    }
    item.setAttr("REMARKS", tableName);
    item.setAttr("TYPE_CAT", null);
    item.setAttr("TYPE_SCHEM", null);
    item.setAttr("TYPE_NAME", null);
    item.setAttr("SELF_REFERENCING_COL_NAME", null);
    item.setAttr("REF_GENERATION", null);
    item.setAttr("Properties", properties);
    return item;
  }

  /**
   * The one raw name becomes Id, ProcedureName and PROCEDURE_NAME, with catalog and schema set in
   * both the mixed-case and the PROCEDURE_ key forms, so the row answers readers of either form.
   */
  public static RSBItem buildProcedureItem(String raw) throws RSBException {
    RSBItem item = ItemFactory.newItem();
    item.setAttr("Id", raw);
    item.setAttr("ProcedureName", raw);
    item.setAttr("CatalogName", "BelvoMex");
    item.setAttr("SchemaName", "DynamicsCRM");
    item.setAttr("PROCEDURE_CAT", "BelvoMex");
    item.setAttr("PROCEDURE_SCHEM", "DynamicsCRM");
    item.setAttr("PROCEDURE_NAME", raw);
    return item;
  }

  /**
   * Shorthand with length "2000", nullability derived from pk and ro, an empty description, empty
   * properties, default scale and no DB-generated or DB-owned flags.
   */
  public static RSBItem buildColumnItem(String tableName, String columnName, int ordinal, String dataType, boolean pk, boolean ro)
      throws RSBException {
    return buildColumnItem(tableName, columnName, "2000", ordinal, dataType, pk, ro, null, "", "", "", false, null);
  }

  /**
   * As the shorter overload, but the description goes into REMARKS.
   */
  public static RSBItem buildColumnItem(String tableName, String columnName, int ordinal, String dataType, boolean pk, boolean ro, String description)
      throws RSBException {
    return buildColumnItem(tableName, columnName, "2000", ordinal, dataType, pk, ro, null, description, "", "", false, null);
  }

  /**
   * Forwards everything and fixes isdbgen to false with no IsOwnedByDB value.
   */
  public static RSBItem buildColumnItem(String tableName, String columnName, String length, int ordinal, String dataType, boolean pk, boolean ro, String nulLabel, String description, String properties, String overfullstring)
      throws RSBException {
    return buildColumnItem(tableName, columnName, length, ordinal, dataType, pk, ro, nulLabel, description, properties, overfullstring, false, null);
  }

  /**
   * Works out size, precision, scale and nullability, then writes one column-metadata row; ordinal
   * is zero-based and comes out as a one-based ORDINAL_POSITION. Numeric types get clamped
   * precision and scale, and all others get the raw column size.
   */
  public static RSBItem buildColumnItem(String tableName, String columnName, String length, int ordinal, String dataType, boolean pk, boolean ro, String nulLabel, String description, String properties, String overfullstring, boolean isdbgen, String dbowned)
      throws RSBException {
    // Built writable directly rather than through ItemFactory, because every attribute is set
    // right after.
    ItemWrapper wrapper = new ItemWrapper(new PropertyBag());
    wrapper.setWritable(true);
    RSBItem item = wrapper;
    // A null or empty length falls back to "2000", so columnSize below is 2000 in that case.
    String sLength = length != null && length.length() > 0 ? length : "2000";
    int columnSize = ExpressionUtils.toInt(sLength);
    // Precision is clamped to 1..38: length "10" gives 10, length "2000" gives 38, and length "0"
    // gives 1.
    int maxlength = Math.max(1, Math.min(columnSize, 38));
    int remlength = 6;
    // overfullstring, when present, overrides the default scale of 6, and the scale is then capped
    // at the precision; length "4" with no overfullstring gives precision 4 and scale min(4, 6) =
    // 4.
    if (overfullstring != null && overfullstring.length() > 0) {
      remlength = ExpressionUtils.toInt(overfullstring);
    }
    remlength = Math.min(maxlength, remlength);
    // Only string-typed key columns are shortened; a positive MaxPrimaryKeyColumnSize wins,
    // otherwise 255 is used, so a key with length "2000" and a setting of 0 reports 2000 -> 255.
    if (pk && ArrayUtils.equalsIgnoreCase("string", dataType)) {
      int unlength = Settings.instance.getInt("MaxPrimaryKeyColumnSize");
      if (unlength > 0) {
        columnSize = Math.min(unlength, columnSize);
      } else {
        columnSize = Math.min(255, columnSize);
      }
    }
    // Explicit nulLabel text decides nullability; otherwise only a writable key column is
    // non-nullable, so pk=true and ro=false give 0 while a read-only key gives 1.
    int nullVal = 1;
    if (nulLabel != null) {
      nullVal = RSBUtils.getAsBool(nulLabel) ? 1 : 0;
    } else {
      nullVal = pk && !ro ? 0 : 1;
    }
    int nullable = nullVal;
    // nullVal is reused to hold the JDBC type code; nullability has already been saved in
    // nullable, so this reuse must stay after that line.
    nullVal = CacheUtils.toJdbcType(dataType);
    int unbound = nullVal;
    item.setAttr("TABLE_CAT", "BelvoMex");
    item.setAttr("TABLE_SCHEM", "DynamicsCRM");
    item.setAttr("TABLE_NAME", tableName);
    item.setAttr("TableName", tableName);
    item.setAttr("COLUMN_NAME", columnName);
    item.setAttr("ColumnName", columnName);
    item.setAttr("DATA_TYPE", String.valueOf(unbound));
    item.setAttr("TYPE_NAME", dataType);
    item.setAttr("DataType", dataType);
    item.setAttr("BUFFER_LENGTH", "2000");
    item.setAttr("NUM_PREC_RADIX", "10");
    item.setAttr("NULLABLE", String.valueOf(nullable));
    item.setAttr("REMARKS", description);
    item.setAttr("COLUMN_DEF", null);
    item.setAttr("SQL_DATA_TYPE", "0");
    item.setAttr("SQL_DATETIME_SUB", "0");
    item.setAttr("CHAR_OCTET_LENGTH", "2000");
    item.setAttr("ORDINAL_POSITION", String.valueOf(ordinal + 1));
    // IS_NULLABLE is the text form of the NULLABLE number, so the two always agree.
    item.setAttr("IS_NULLABLE", nullable == 1 ? "YES" : "NO");
    item.setAttr("SCOPE_CATLOG", null);
    item.setAttr("SCOPE_SCHEMA", null);
    item.setAttr("SCOPE_TABLE", null);
    item.setAttr("SOURCE_DATA_TYPE", null);
    item.setAttr("IS_AUTOINCREMENT", "NO");
    item.setAttr("Properties", properties);
    // Codes 3, 4, 8 and -5 are the numeric types toJdbcType returns for decimal, int, double and
    // bigint; they report the clamped precision and scale instead of the column size.
    switch (unbound) {
      case 3:
      case 4:
      case 8:
      case -5:
        item.setAttr("COLUMN_SIZE", "" + maxlength);
        item.setAttr("NumericPrecision", "" + maxlength);
        item.setAttr("DECIMAL_DIGITS", "" + remlength);
        item.setAttr("NumericScale", "" + remlength);
        break;
      // Non-numeric columns, including "string" mapped to 12, report the possibly shortened
      // columnSize and the fixed text "255" for precision and scale.
      default:
        item.setAttr("COLUMN_SIZE", "" + columnSize);
        item.setAttr("NumericPrecision", "255");
        item.setAttr("DECIMAL_DIGITS", "255");
        item.setAttr("NumericScale", "255");
        break;
    }
    // IsKey and IsReadOnly go through StringUtils.booleanToString, while IsDBGenerated is the
    // plain Java text "true" or "false".
    item.setAttr("IsKey", StringUtils.booleanToString(pk));
    item.setAttr("IsReadOnly", StringUtils.booleanToString(ro));
    item.setAttr("IsDBGenerated", "" + isdbgen);
    // IsOwnedByDB is written only when given; isOwnedByDb then falls back to key-and-read-only for
    // rows without it.
    if (dbowned != null) {
      item.setAttr("IsOwnedByDB", dbowned);
    }
    return item;
  }

  /**
   * Case-insensitive suffix test: "Account#CACHE" counts as a cache name; raw must be non-null.
   */
  public static boolean isCacheName(String raw) {
    return raw.toLowerCase().endsWith("#Cache".toLowerCase());
  }

  public static boolean isTempName(String raw) {
    return raw.toLowerCase().endsWith("#Temp".toLowerCase());
  }

  public static boolean isDeletedName(String raw) {
    return raw.toLowerCase().endsWith("#Deleted".toLowerCase());
  }

  /**
   * Idempotent: a name already ending in the suffix, in any case, is returned unchanged, so the
   * suffix is never doubled.
   */
  public static String toCacheName(String raw) {
    if (isCacheName(raw)) {
      return raw;
    }
    return raw + "#Cache";
  }

  public static String toDeletedName(String raw) {
    if (isDeletedName(raw)) {
      return raw;
    }
    return raw + "#Deleted";
  }

  /**
   * The first matching suffix is stripped: "Account#Cache" -> "Account". Only names with none of
   * the three suffixes reach the delimiter step.
   */
  public static String toBaseName(String raw) {
    if (isCacheName(raw)) {
      return raw.substring(0, raw.length() - "#Cache".length());
    }
    if (isDeletedName(raw)) {
      return raw.substring(0, raw.length() - "#Deleted".length());
    }
    if (isTempName(raw)) {
      return raw.substring(0, raw.length() - "#Temp".length());
    }
    // With TableNameDelimiter "_", "Account_2024" cuts at the first occurrence -> "Account"; an
    // empty delimiter or no occurrence returns the name unchanged.
    String unbound = Settings.instance.getString("TableNameDelimiter");
    if (!unbound.equals("")) {
      int pos = raw.indexOf(unbound);
      if (pos > -1) {
        return raw.substring(0, pos);
      }
    }
    return raw;
  }

  /**
   * Parses the whole rule text and keeps the rules whose table equals tablePath, ignoring case, or
   * is "*"; order from parseRules is preserved, which matchesRules relies on.
   */
  public static List<ColumnRule> filterRules(String rawRules, String tablePath) {
    List<ColumnRule> rules = parseRules(rawRules);
    List<ColumnRule> matchedRules = new ArrayList();
    for (ColumnRule rule : rules) {
      if (ArrayUtils.equalsIgnoreCase(tablePath, rule.table) || rule.table.equals("*")) {
        matchedRules.add(rule);
      }
    }
    return matchedRules;
  }

  // Rules are ';'-separated entries of the form table=column,-column,...; an entry starting with '*' matches everything.
  public static List<ColumnRule> parseRules(String raw) {
    // Empty or null rule text yields an empty list, which makes matchesRules return false for
    // every row.
    List<ColumnRule> rules = new ArrayList();
    if (StringUtils.isEmpty(raw)) {
      return rules;
    }
    // Entries are split on STATEMENT_DELIMITERS and trimmed; each entry other than a lone "*" must
    // contain "=", because statement[1] is read without a length check.
    String[] statements = StringUtils.splitTrimmed(raw, true, new String(STATEMENT_DELIMITERS));
    for (String sta : statements) {
      String[] statement = sta.split("=");
      // A bare "*" entry adds one all-STAR rule and returns at once: rules from earlier entries
      // are kept and any entries after it are never parsed.
      if (statement[0].equals("*")) {
        ColumnRule rule = new ColumnRule();
        rule.column = "*";
        rule.action = RuleAction.STAR;
        rule.table = "*";
        rules.add(rule);
        return rules;
      }
      // "Account=Name,-Email" yields an ADD rule for Name and a REMOVE rule for Email, both with
      // table "Account"; a "*" item yields a STAR rule for that table.
      String[] tables = StringUtils.splitTrimmed(statement[1], ",");
      for (String tab : tables) {
        RuleAction action;
        if (tab.equals("*")) {
          action = RuleAction.STAR;
        } else if (tab.contains("-")) {
          action = RuleAction.REMOVE;
        } else {
          action = RuleAction.ADD;
        }
        ColumnRule rule = new ColumnRule();
        // Every '-' is removed from the column, not only a leading one, so "-First-Name" becomes
        // REMOVE "FirstName".
        rule.column = tab.indexOf('-') > -1 ? tab.replace("-", "") : tab;
        rule.action = action;
        rule.table = statement[0];
        rules.add(rule);
      }
    }
    return rules;
  }

  /**
   * Linear, case-insensitive search on COLUMN_NAME; the first match wins and null means none was
   * found.
   */
  public static RSBItem findColumnItem(List<RSBItem> columns, String key)
      throws RSBException {
    for (RSBItem column : columns) {
      if (ArrayUtils.equalsIgnoreCase(key, column.getAttr("COLUMN_NAME"))) {
        return column;
      }
    }
    return null;
  }

  /**
   * A read-only column set counts as unique without checking. Otherwise source names are collected
   * as Hashtable keys, so duplicates collapse, and the distinct count must equal the number of
   * default columns; columns A, A, B against three defaults gives 2 != 3 -> false.
   */
  public static boolean hasUniqueKeys(TableColumns cols)
      throws Exception {
    Hashtable<String, Integer> uniqueNames = new Hashtable();
    if (cols.readOnly) {
      return true;
    }
    for (ColumnWrapper col : cols.columns) {
      uniqueNames.put(col.getSourceName(), Integer.valueOf(0));
    }
    return uniqueNames.size() == cols.getDefaultColumns().size();
  }

  /**
   * Only the column name is tested, case-insensitively, against "Id"; tables plays no part in the
   * result.
   */
  public static boolean isIdColumn(Vector tables, String column) {
    return column.equalsIgnoreCase("Id");
  }

  /**
   * Returns true when a "*" column exists, but a "*" mixed with any other column fails with a 400
   * error instead of returning.
   */
  public static boolean hasStarColumn(SelectParser select)
      throws Exception {
    for (QueryExpr col : select.columns) {
      if (col.name.equals("*")) {
        if (select.columns.size() > 1) {
          throw ErrorFactory.create(400, "'*' must be the only column in the query when used.");
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Case-insensitive membership test on QueryExpr names.
   */
  private static boolean containsColumn(String key, List<QueryExpr> input) {
    for (QueryExpr col : input) {
      if (ArrayUtils.equalsIgnoreCase(col.name, key)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Column rows are derived from the attribute names of the first data row only; attributes that
   * appear only in later rows get no column.
   */
  public static List<RSBItem> buildColumnsFromItems(List<RSBItem> data, SelectBuilder select)
      throws RSBException {
    List<RSBItem> columns = new ArrayList();
    // No rows means no columns: the result is an empty list, not null.
    if (data.size() < 1) {
      return columns;
    }
    String[] names = ((RSBItem) data.get(0)).listAttrs();
    int ordinal = 0;
    for (String name : names) {
      // Each inferred column is typed "string", not a key, read-only, and named for select.prefix;
      // ordinal counts from 0, so positions start at 1.
      columns.add(buildColumnItem(select.prefix, name, ordinal++, "string", false, true));
    }
    return columns;
  }

  /**
   * Checks run in a fixed order and the first hit decides: a deleted-table name, then a
   * table-specific script, then the sys_tablecolumns script, then a sys_data definition, with
   * FROM_SCRIPTINFO as the final fallback.
   */
  public static SourceKind resolveSourceKind(String selPath, MetadataProvider procedures, String tableName)
      throws Exception {
    // A "#Deleted" table name returns FROM_DATA before any file or provider lookup.
    if (tableName != null && tableName.length() > 0 && isDeletedName(tableName)) {
      return SourceKind.FROM_DATA;
    }
    String resColName = "sys_tablecolumns" + "." + "rsd";
    String resColPath = StringUtils.resolvePath(selPath, resColName);
    if (tableName != null && tableName.length() > 0) {
      String resTabName = tableName + "." + "rsd";
      String rTabPath = "";
      // A failure to resolve the per-table path is swallowed; rTabPath stays empty and the length
      // check below skips the file test, so the provider lookup still runs.
      try {
        rTabPath = StringUtils.resolvePath(selPath, resTabName);
      } catch (Exception exception) {
      }
      // "Account.rsd" found on disk under selPath, or supplied by the provider, gives the table
      // its own script metadata.
      if (rTabPath.length() > 0 && new File(rTabPath).exists()) {
        return SourceKind.FROM_SCRIPTINFO;
      }
      if (procedures.hasScript(resTabName)) {
        return SourceKind.FROM_SCRIPTINFO;
      }
    }
    // With a search path, a sys_tablecolumns.rsd file on disk yields FROM_COLUMNS directly;
    // otherwise the provider script, then sys_data, are tried.
    if (!StringUtils.isEmpty(selPath)) {
      if (!(new File(resColPath)).exists()) {
        if (procedures.hasScript(resColName)) {
          return SourceKind.FROM_COLUMNS;
        }
        if (hasDataDefinition(selPath, procedures)) {
          return SourceKind.FROM_DATA;
        }
        return SourceKind.FROM_SCRIPTINFO;
      }
      return SourceKind.FROM_COLUMNS;
    }
    // Without a search path no files are probed, and the provider decides in the same order:
    // columns script, then data definition, then script info.
    if (procedures.hasScript(resColName)) {
      return SourceKind.FROM_COLUMNS;
    }
    if (hasDataDefinition(selPath, procedures)) {
      return SourceKind.FROM_DATA;
    }
    return SourceKind.FROM_SCRIPTINFO;
  }

  /**
   * Reports whether a sys_data.rsd exists, on disk under a non-empty selPath first and otherwise
   * from the provider.
   */
  public static boolean hasDataDefinition(String selPath, MetadataProvider procedures)
      throws Exception {
    String resDataName = "sys_data" + "." + "rsd";
    String sDataPath = StringUtils.resolvePath(selPath, resDataName);
    if (!StringUtils.isEmpty(selPath)) {
      if ((new File(sDataPath)).exists()) {
        return true;
      }
    }
    return procedures.hasScript(resDataName);
  }

  static String getTableName(RSBItem item)
      throws RSBException {
    return item.getAttr("TableName");
  }

  static String getId(RSBItem item)
      throws RSBException {
    return item.getAttr("Id");
  }

  /**
   * Rows built here carry both COLUMN_NAME and ColumnName; rows from other sources may carry only
   * the mixed-case key, so it is the fallback.
   */
  static String getColumnName(RSBItem item)
      throws RSBException {
    String name = item.getAttr("COLUMN_NAME");
    if (name == null) {
      name = item.getAttr("ColumnName");
    }
    return name;
  }

  /**
   * Reads the mixed-case "Ordinal" key, not ORDINAL_POSITION, so rows from buildColumnItem have no
   * value here.
   */
  static int getOrdinal(RSBItem item)
      throws RSBException {
    return StringUtils.parseInteger(item.getAttr("Ordinal"));
  }

  /**
   * The attribute is converted to a boolean and then back to text so that parseBooleanOr gets a
   * canonical form; a missing or unparseable value counts as false.
   */
  static boolean isNullable(RSBItem item)
      throws RSBException {
    return StringUtils.parseBooleanOr(StringUtils.toText(ExpressionUtils.convert(item.getAttr("IsNullable"), boolean.class, "")), false);
  }

  static int getColumnSize(RSBItem item)
      throws RSBException {
    return StringUtils.parseInteger(item.getAttr("ColumnSize"));
  }

  static String getSystemDataType(RSBItem item)
      throws RSBException {
    return item.getAttr("SystemDataType");
  }

  /**
   * Turns the SystemDataType text into a Class via ExpressionUtils.convert and returns it as a
   * Type.
   */
  static Type getSystemType(RSBItem item)
      throws RSBException {
    return (Type) ExpressionUtils.convert(item.getAttr("SystemDataType"), Class.class, "");
  }

  static boolean isDbGenerated(RSBItem item)
      throws RSBException {
    return StringUtils.parseBooleanOr(StringUtils.toText(ExpressionUtils.convert(item.getAttr("IsDBGenerated"), boolean.class, "")), false);
  }

  static boolean isKey(RSBItem item)
      throws RSBException {
    return StringUtils.parseBooleanOr(item.getAttr("ISKEY"), false);
  }

  /**
   * An explicit IsOwnedByDB value wins; without one a column counts as DB-owned only when it is
   * both a key and read-only.
   */
  static boolean isOwnedByDb(RSBItem item)
      throws RSBException {
    if (item.getAttr("IsOwnedByDB") == null) {
      return isKey(item) && isReadOnly(item);
    }
    return StringUtils.parseBooleanOr(item.getAttr("IsOwnedByDB"), false);
  }

  static String getBaseServerName(RSBItem item)
      throws RSBException {
    return item.getAttr("BaseServerName");
  }

  static String getBaseSchemaName(RSBItem item)
      throws RSBException {
    return item.getAttr("BaseSchemaName");
  }

  static String getBaseCatalogName(RSBItem item)
      throws RSBException {
    return item.getAttr("BaseCatalogName");
  }

  static String getBaseTableName(RSBItem item)
      throws RSBException {
    return item.getAttr("BaseTableName");
  }

  static String getBaseColumnName(RSBItem item)
      throws RSBException {
    return item.getAttr("BaseColumnName");
  }

  static String getDescription(RSBItem item)
      throws RSBException {
    return item.getAttr("Description");
  }

  static boolean isExpression(RSBItem item)
      throws RSBException {
    return StringUtils.parseBooleanOr(StringUtils.toText(ExpressionUtils.convert(item.getAttr("IsExpression"), boolean.class, "")), false);
  }

  static boolean isReadOnly(RSBItem item)
      throws RSBException {
    return StringUtils.parseBooleanOr(StringUtils.toText(ExpressionUtils.convert(item.getAttr("IsReadOnly"), boolean.class, "")), false);
  }

  static boolean isUnique(RSBItem item)
      throws RSBException {
    return StringUtils.parseBooleanOr(StringUtils.toText(ExpressionUtils.convert(item.getAttr("IsUnique"), boolean.class, "")), false);
  }

  /**
   * Row name comes from the "info:name" attribute. A REMOVE rule for that name returns false at
   * once, whatever rule matched before it; a name match or any STAR rule marks the row as kept.
   * With rules [*, -Email], "Email" -> false and "Name" -> true.
   */
  public static boolean matchesRules(List<ColumnRule> rules, RSBItem row)
      throws RSBException {
    String table = row.getAttr("info:name");
    boolean match = false;
    for (ColumnRule rule : rules) {
      if (ArrayUtils.equalsIgnoreCase(rule.column, table) && rule.action == RuleAction.REMOVE) {
        return false;
      }
      if (ArrayUtils.equalsIgnoreCase(rule.column, table) || rule.action == RuleAction.STAR) {
        match = true;
      }
    }
    return match;
  }

  /**
   * Names are matched ignoring case, and "int" and "integer" both map to 4; typeName must be
   * non-null.
   */
  public static int toJdbcType(String typeName) {
    if (typeName.equalsIgnoreCase("int") || typeName.equalsIgnoreCase("integer")) {
      return 4;
    }
    if (typeName.equalsIgnoreCase("double")) {
      return 8;
    }
    if (typeName.equalsIgnoreCase("decimal")) {
      return 3;
    }
    if (typeName.equalsIgnoreCase("bigint")) {
      return -5;
    }
    if (typeName.equalsIgnoreCase("boolean")) {
      return 16;
    }
    if (typeName.equalsIgnoreCase("date")) {
      return 91;
    }
    if (typeName.equalsIgnoreCase("datetime")) {
      return 93;
    }
    if (typeName.equalsIgnoreCase("time")) {
      return 92;
    }
    // Any name not listed, "string" among them, is treated as VARCHAR (12).
    return 12;
  }

  /**
   * Maps a JDBC type code to the Java class name of its values; unlisted codes give
   * "java.lang.Object".
   */
  static String toJavaClassName(int dataType) {
    switch (dataType) {
      case 16:
      case -7:
        return "java.lang.Boolean";
      case -6:
      case 4:
      case 5:
        return "java.lang.Integer";
      case -5:
        return "java.math.BigInteger";
      case 91:
        return "java.sql.Date";
      case 92:
        return "java.sql.Time";
      case 93:
        return "java.sql.Timestamp";
      case 2:
      case 3:
        return "java.math.BigDecimal";
      case 7:
        return "java.lang.Float";
      case 6:
      case 8:
        return "java.lang.Double";
      case -4:
      case -3:
      case -2:
      case -1:
        return "java.lang.String";
      case 1:
      case 12:
        return "java.lang.String";
    }
    return "java.lang.Object";
  }

  /**
   * Maps a type code to its SQL name; 16 and -7 both give "BIT", 6 and 7 both give "FLOAT", and
   * unlisted codes give "UNKNOWN".
   */
  static String toSqlTypeName(int dataType)
      throws SQLException {
    switch (dataType) {
      case -7:
      case 16:
        return "BIT";
      case -6:
        return "TINYINT";
      case -5:
        return "BIGINT";
      case -4:
      case 12:
        return "VARCHAR";
      case 91:
        return "DATE";
      case 92:
        return "TIME";
      case 93:
        return "TIMESTAMP";
      case 3:
        return "DECIMAL";
      case 7:
      case 6:
        return "FLOAT";
      case 8:
        return "DOUBLE";
      case 4:
        return "INTEGER";
      case 5:
        return "SMALLINT";
      case 0:
        return "NULL";
      case 1:
        return "CHAR";
      default:
        return "UNKNOWN";
    }
  }

  /**
   * Scale is fixed at 6 (the DEFAULT_SCALE value) for decimal and double and 0 otherwise;
   * SystemDataType must be present, since equals is called on it.
   */
  static int getDecimalDigits(RSBItem column)
      throws RSBException {
    // The comparison is case-sensitive, so "Decimal" gets 0 digits.
    if (getSystemDataType(column).equals("decimal") || getSystemDataType(column).equals("double")) {
      return 6;
    }
    return 0;
  }

  /**
   * Produces new items in the same order as rows; both the source rows and the items from
   * ItemFactory must be ItemWrapper instances, or the casts throw ClassCastException.
   */
  static List<RSBItem> copyItems(Collection<RSBItem> rows) {
    List<RSBItem> copy = new ArrayList();
    for (RSBItem row : rows) {
      RSBItem newRow = ItemFactory.newItem();
      // The attribute table of each source row is handed to the new row's data through
      // setAttributes.
      Hashtable attrs = ((ItemWrapper) row).getData().getAttributes();
      ((ItemWrapper) newRow).getData().setAttributes(attrs);
      copy.add(newRow);
    }
    return copy;
  }

  /**
   * Reads every remaining row of the set into a new writable item; the set is closed in the
   * finally block on success and on failure, and an error from close is ignored.
   */
  public static List<RSBItem> readRows(ResultSet resSet)
      throws Exception {
    List<RSBItem> rows = null;
    try {
      rows = new ArrayList();
      while (resSet.next()) {
        ItemWrapper wrapper = new ItemWrapper(new PropertyBag());
        wrapper.setWritable(true);
        RSBItem row = wrapper;
        // JDBC column indexes start at 1, hence i + 1; the metadata is fetched again for each
        // column of each row.
        for (int i = 0; i < resSet.getMetaData().getColumnCount(); i++) {
          String colName = resSet.getMetaData().getColumnName(i + 1);
          Object val = resSet.getObject(i + 1);
          // SQL NULL is stored as an empty string, so callers cannot tell NULL from an empty
          // value.
          if (val == null) {
            val = "";
          }
          // Column names pass through toSafeXmlName before becoming attribute keys, so keys may
          // differ from the raw column labels.
          row.setAttr(StringUtils.toSafeXmlName(colName), StringUtils.toText(val));
        }
        rows.add(row);
      }
      return rows;
    } finally {
      try {
        resSet.close();
      } catch (Exception exception) {
      }
    }
  }

  /**
   * Passes when the key names a known column or is allowed by an output column, and throws
   * otherwise; a null or empty key passes at once.
   */
  public static void checkColumnsExist(String key, List<RSBItem> columns, List<RSBItem> output)
      throws Exception {
    if (key == null || key.length() <= 0) {
      return;
    }
    // Qualifiers are dropped first, so "Account.Name" is checked as "Name".
    key = getBareName(key);
    for (RSBItem col : columns) {
      if (ArrayUtils.equalsIgnoreCase(key, getColumnName(col))) {
        return;
      }
    }
    // Output columns also allow wildcards: "*" accepts any key, and "Addr*" accepts "Address1"
    // because the lowercase key starts with "addr".
    for (RSBItem col : output) {
      String colName = getColumnName(col);
      if (colName == null) {
        continue;
      }
      if ("*".equals(colName)) {
        return;
      }
      if (colName.endsWith("*")) {
        String prefix = colName.toLowerCase().substring(0, colName.length() - 1);
        if (key.toLowerCase().startsWith(prefix)) {
          return;
        }
      }
      if (ArrayUtils.equalsIgnoreCase(key, colName)) {
        return;
      }
    }
    // Reached only when neither the known columns nor the output columns allow the key.
    throw new Exception("Unrecognized column [" + key + "], please check your query.");
  }

  /**
   * '#' is tested before '.', so "a.b#c" -> "a.b" while "a.b" -> "b"; colName must be non-null.
   */
  private static String getBareName(String colName) {
    int index = colName.lastIndexOf("#");
    if (index > -1) {
      return colName.substring(0, index);
    }
    index = colName.lastIndexOf(".");
    if (index > -1) {
      return colName.substring(index + 1);
    }
    return colName;
  }
}
