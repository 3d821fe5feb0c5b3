package LanveZa;

/** An item of an OData (EDMX) schema, read from the current element of a document: its kind and Name. */
public class MetadataItem implements Cloneable {
  protected String type = "";
  protected String name = "";

  public MetadataItem() {
  }

  public MetadataItem(String type, XmlDocument doc) throws EncodingException {
    this.type = type;
    this.name = doc.resolveAttribute("Name");
  }

  /** "Namespace.Name" -> "Name". */
  protected String resolveName(String qualifiedName) {
    return qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
