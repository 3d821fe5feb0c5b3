package belvomex.mscrmv2ops;

// One column of an entity as DescribeEntity gathers it before output.
class ColumnInfo {
  String entityLogicalName, readOnly, primaryKey, logicalName, schemaName, type, description, displayName, values;
  String attributeOf = "";
  int precision, scale, size;

  ColumnInfo(String entityLogicalName, String readOnly, String primaryKey, String logicalName, String schemaName, String type,
             String description, String displayName, int precision, int scale, int size, String values) {
    this.entityLogicalName = entityLogicalName;
    this.readOnly = readOnly;
    this.primaryKey = primaryKey;
    this.logicalName = logicalName;
    this.schemaName = schemaName;
    this.type = type;
    this.description = description;
    this.displayName = displayName;
    this.precision = precision;
    this.scale = scale;
    this.size = size;
    this.values = values;
  }
}
