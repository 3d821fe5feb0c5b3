package LanveZa;

/** One column of a CRM entity as the ADO ops describe it (sys_tablecolumns row). */
public class EntityColumn {
  public String columnName, internalName, originalName, systemDataType, dataSourceType, description, values;
  public String isKey, isReadOnly, scale, columnSize;
}
