package LanveZa;

import java.util.Vector;

import belvomex.dynamicscrm.RSBException;

/** Reads the feed of an operation or script: getItems() holds the meta item, then each pushed item. */
public class FeedReader implements ItemPusher {
  public static final int MODE_DEFAULT = 0;
  public int mode = MODE_DEFAULT;
  public boolean hasInputItem;
  private final String path;
  private Vector items;

  public FeedReader(RequestContext req, String basePath, String path) {
    this.path = path;
  }

  public void read(RequestContext req) throws RSBException {
    PropertyBag meta = new PropertyBag();
    items = new Vector();
    items.add(meta);
    req.execute(path, hasInputItem ? req.getInputItem() : null, this, null, meta);
  }

  public void push(RequestContext req, PropertyBag item) throws RSBException {
    items.add(PropertyBag.copyItem(item, true));
  }

  public Vector getItems() { return items; }
}
