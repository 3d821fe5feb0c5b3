package LanveZa;

/** A parsed attribute name "prefix:name#index" (RsbUtils.parseItemSpec) as PropertyBag looks it up. */
public class ColumnInfo {
  public String name;
  public String prefix;
  public String fullName;
  public String indexText;
  public int index = -1;
  public boolean indexed;
  public boolean wildcard;
  public boolean atPrefix;
  public boolean namespaceQualified;
}
