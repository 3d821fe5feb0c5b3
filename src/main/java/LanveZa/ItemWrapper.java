package LanveZa;

import java.util.Vector;

import belvomex.dynamicscrm.RSBBasicItem;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

/**
 * The RSBItem that operations see: a view of a PropertyBag, writable unless made read-only. An item read from a
 * mediator (_connection, _query) reads the attributes the bag lacks through the mediator, which computes them.
 */
public class ItemWrapper implements RSBItem {
  private final PropertyBag bag;
  private final RSBBasicItem mediator;
  private boolean writable = true;
  private boolean multiValued;

  public ItemWrapper(PropertyBag bag) {
    this(bag, null);
  }

  public ItemWrapper(PropertyBag bag, RSBBasicItem mediator) {
    this.bag = bag;
    this.mediator = mediator;
  }

  public PropertyBag getItem() { return bag; }
  public PropertyBag getPropertyBag() { return bag; }
  public PropertyBag getData() { return bag; }
  public boolean isWritable() { return writable; }
  public void setWritable(boolean writable) { this.writable = writable; }
  public void setReadOnly(boolean readOnly) { this.writable = !readOnly; }
  public void setMultiValued(boolean multiValued) { this.multiValued = multiValued; }

  private void checkWritable() throws RSBException {
    if (!writable) {
      throw new RSBException("rsb:item", "The item is read-only.");
    }
  }

  public String getNamespace(String prefix) { return bag.getNamespaceUri(prefix); }

  public void setNamespace(String prefix, String uri) throws RSBException {
    checkWritable();
    bag.addNamespace(prefix, uri);
  }

  public String getAttr(String name) throws RSBException {
    String value = bag.getValue(name, false);
    return value == null && mediator != null ? mediator.getAttr(name) : value;
  }
  /** pos counts from 0, as operations loop over getAttrCount. */
  public String getAttr(String name, int pos) throws RSBException { return bag.getValueAt(name, false, pos + 1); }
  public int getAttrCount(String name) throws RSBException { return bag.countValues(name, false); }
  public String[] listAttrs() { return listAttrs("*:*"); }

  public String[] listAttrs(String mask) {
    Vector keys = bag.matchKeys(mask, false);
    return (String[]) keys.toArray(new String[keys.size()]);
  }

  public void setAttr(String name, String value) throws RSBException {
    checkWritable();
    if (multiValued) {
      bag.addValue(name, value);
    } else {
      bag.setAttribute(name, value);
    }
  }

  public void setAttr(String name, String value, int pos) throws RSBException {
    checkWritable();
    bag.setAttribute(name + "#" + (pos + 1), value);
  }

  /** Adds a value to the attribute, keeping the ones it has. */
  public void putAttr(String name, String value) throws RSBException {
    checkWritable();
    bag.addValue(name, value);
  }

  public void clearAttrs(String mask) throws RSBException {
    checkWritable();
    bag.removeAttribute(mask);
  }

  public void copyFrom(RSBItem from) throws RSBException {
    checkWritable();
    if (from instanceof ItemWrapper) {
      bag.merge(((ItemWrapper) from).getItem(), true);
      return;
    }
    String[] names = from.listAttrs();
    for (int i = 0; i < names.length; i++) {
      for (int j = 0; j < from.getAttrCount(names[i]); j++) {
        bag.addValue(names[i], from.getAttr(names[i], j));
      }
    }
  }
}
