/*
 * Declares callbacks for a metadata listing run: lifecycle signals (start, progress, count,
 * finish), messages, warnings and errors, and row-level data that describes tables, columns, blobs
 * and options by catalog, schema, table and column.
 */
package LanveZa;

public interface MetadataCallback {

  public void onEvent(String paramString1, int paramInt, String paramString2);

  public void onMessage(int paramInt, String paramString);

  public void onWarning(int paramInt, String paramString);

  public void onStart();

  public void onProgress(int paramInt, String paramString);

  public void onError(int paramInt, String paramString);

  /**
   * Carries a column's full description, with type, scale and length passed as strings; onRowSet
   * below carries only the column's position and name.
   */
  public void onRowFull(String catalogName, String schemaName, String tableName, String tableType, int columnIndex, String columnName, String columnType, String scale, String length, String description);

  public void onRowSet(String catalogName, String schemaName, String tableName, int columnIndex, String columnName);

  public void onFlags(String catalogName, String schemaName, boolean[] values);

  public void onFlagsLong(String catalogName, String schemaName, String tableName, String columnName, boolean[] values);

  public void onFinish();
  
  public void onCount(int count);
  
  public void onColumn(int columnIndex, String tableName, String columnName, String columnType, String description, String[] data, String formatString, long count, boolean[] flags);

  public void onBlob(int columnIndex, String tableName, String columnName, long count, int flags, byte[] data, boolean[] data0);

  public void onOption(int count, String isNullable, String sqlDataTypeName, boolean flags);

}
