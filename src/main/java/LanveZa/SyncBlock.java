package LanveZa;

import java.util.ArrayList;
import java.util.List;

/** One updg:sync block of an updategram: the statements of its before/after pairs. */
public class SyncBlock {
  private final List<StringUtil> statements = new ArrayList<StringUtil>();

  void add(StringUtil statement) {
    statements.add(statement);
  }

  public int getCount() {
    return statements.size();
  }

  public StringUtil getStatement(int i) {
    return statements.get(i);
  }
}
