package LanveZa;

import java.io.File;
import java.io.FileWriter;

/** AutoIndex: records the columns of each table read into <IndexLocation>/<table>.idx (one name a line, keys marked *). */
class IndexManager {
  private final File folder;

  IndexManager(String indexLocation, String location) throws Exception {
    this.folder = new File(StringUtils.isEmpty(location) ? indexLocation : StringUtils.resolvePath(location, indexLocation));
  }

  void index(String table, TableColumns columns) throws Exception {
    folder.mkdirs();
    FileWriter out = new FileWriter(new File(folder, table + ".idx"));
    try {
      for (ColumnWrapper column : columns.columns) {
        out.write((column.isPrimaryKey() ? "*" : "") + column.getColumnName() + "\n");
      }
    } finally {
      out.close();
    }
  }
}
