package LanveZa;

/** Base of the copyable settings beans; names the component in messages. */
public class ProductComponent implements Cloneable {
  public String getProductName() {
    return getClass().getSimpleName();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
