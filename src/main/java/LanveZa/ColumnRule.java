package LanveZa;

// One entry of a column rule list: table=column (ADD), table=-column (REMOVE), table=* or * (STAR).
public class ColumnRule {
  public String table;
  public String column;
  public RuleAction action;
}
