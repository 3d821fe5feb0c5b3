/*
 * Adapts a RequestContext to the RSBContext interface. The host's output, input and meta
 * PropertyBags are wrapped in ItemWrapper objects, and output and meta are marked writable. The
 * call overloads check their arguments, unwrap the items to PropertyBags and pass them to
 * host.execute. pushItem sends the current output item through the host's ItemPusher and then
 * empties it, so each push starts from a blank output. getFeed runs a FeedReader against the host
 * and splits its result into a meta item and the row items.
 */
package LanveZa;

import java.util.Vector;

import belvomex.dynamicscrm.RSBCallback;
import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

public class ConnectorContext implements RSBContext {
  private ItemPusher pusher = null;
  private RequestContext host = null;
  private ItemWrapper inputItem = null;
  private ItemWrapper metaItem = null;
  private ItemWrapper outputItem = null;

  /**
   * Any of the host's three items may be absent, and the matching field then stays null. The
   * methods that dereference that field would then throw NullPointerException.
   */
  public ConnectorContext(RequestContext host) {
    this.host = host;
    PropertyBag rsbItem = host.getOutputItem();

    if (rsbItem != null) {
      outputItem = new ItemWrapper(rsbItem);
      outputItem.setWritable(true);
    }

    rsbItem = host.getInputItem();
    if (rsbItem != null) {
      inputItem = new ItemWrapper(rsbItem);
    }

    rsbItem = host.getMetaItem();
    if (rsbItem != null) {
      metaItem = new ItemWrapper(rsbItem);
      metaItem.setWritable(true);
    }

    pusher = host.getPusher();
  }

  /**
   * Unlike the first constructor, this one needs non-null outputItem and metaItem, because it
   * calls setWritable on both. inputItem and pusher are stored as given.
   */
  public ConnectorContext(RequestContext host, ItemWrapper inputItem,
      ItemWrapper outputItem, ItemWrapper metaItem, ItemPusher pusher) {
    this.host = host;
    this.outputItem = outputItem;
    this.outputItem.setWritable(true);
    this.inputItem = inputItem;
    this.metaItem = metaItem;
    this.metaItem.setWritable(true);

    this.pusher = pusher;
  }

  public void setOutputAttr(String attrPath, String value) throws RSBException {
    outputItem.putAttr(attrPath, value);
  }

  /**
   * Runs the operation with nothing else, so host.execute gets null for input, handler, output and
   * meta.
   */
  public void call(String operationName) throws RSBException {
    if (operationName == null) {
      throw new RSBException("rsb:call",
          "The operation name cannot be null.");
    }

    host.execute(operationName, null, null, null, null);
  }

  public void call(String operationName, RSBItem input) throws RSBException {
    PropertyBag callInput = null;

    if (operationName == null) {
      throw new RSBException("rsb:call",
          "The operation name cannot be null.");
    }

    // A null input becomes an empty item, so the operation always gets a PropertyBag. Only
    // ItemWrapper instances can be unwrapped, and any other RSBItem implementation is rejected.
    if (input == null) {
      input = new ItemWrapper(new PropertyBag());
    }

    if (input instanceof ItemWrapper) {
      callInput = ((ItemWrapper)input).getItem();
    }
    else {
      throw new RSBException("rsb:call",
          "The input item used with the call is not a valid Contoso item.");
    }

    host.execute(operationName, callInput, null, null, null);
  }

  public void call(String operationName, RSBItem input, RSBCallback callback)
      throws RSBException {
    PropertyBag callInput = null;
    PropertyBag callOutput = null;

    if (operationName == null) {
      throw new RSBException("rsb:call",
          "The operation name cannot be null.");
    }

    if (input == null) {
      input = new ItemWrapper(new PropertyBag());
    }

    if (input instanceof ItemWrapper) {
      callInput = ((ItemWrapper)input).getItem();
    }
    else {
      throw new RSBException("rsb:call",
          "The input item used with the call is not a valid Contoso item.");
    }

    // The callback reaches the host only inside a CallbackItemHandler, and output and meta stay
    // null in this overload.
    CallbackItemHandler handler = new CallbackItemHandler(callback);
    host.execute(operationName, callInput, handler, null, null);
  }

  public void call(String operationName, RSBItem input, RSBCallback callback,
      RSBItem output) throws RSBException {
    PropertyBag callInput = null;
    PropertyBag callOutput = null;

    if (operationName == null) {
      throw new RSBException("rsb:call",
          "The operation name cannot be null.");
    }

    if (input == null) {
      input = new ItemWrapper(new PropertyBag());
    }

    // If the output is left null, we just create a blank item for it.
    //
    if (output == null) {
      output = new ItemWrapper(new PropertyBag());
      ((ItemWrapper)output).setWritable(true);
    }

    if (input instanceof ItemWrapper) {
      callInput = ((ItemWrapper)input).getItem();
    }
    else {
      throw new RSBException("rsb:call",
          "The input item used with the call is not a valid Contoso item.");
    }

    if (output instanceof ItemWrapper) {
      ItemWrapper wrapper = (ItemWrapper)output;

      // Only wrappers marked writable can receive output. The null branch above and createItem
      // both mark theirs, and any other wrapper is refused.
      if (wrapper.isWritable()) {
        callOutput = wrapper.getItem();
      }
      else {
        throw new RSBException("rsb:call",
            "Input item cannot be used as an output item for another operation.");
      }
    }
    else {
      throw new RSBException("rsb:call",
          "The input item used with the call is not a valid Contoso item.");
    }

    CallbackItemHandler handler = new CallbackItemHandler(callback);
    host.execute(operationName, callInput, handler, callOutput, null);
  }

  public void call(String operationName, RSBItem input, RSBCallback callback,
      RSBItem output, RSBItem meta) throws RSBException {
    PropertyBag callInput = null;
    PropertyBag callOutput = null;
    PropertyBag callMeta = null;

    // Validate arguments
    //
    if (operationName == null) {
      throw new RSBException("rsb:call",
          "The operation name cannot be null.");
    }

    // If the input is left null, we just create a blank item to fill in.
    //
    if (input == null) {
      input = new ItemWrapper(new PropertyBag());
    }

    // If the output is left null, we just create a blank item for it.
    //
    if (output == null) {
      output = new ItemWrapper(new PropertyBag());
      ((ItemWrapper)output).setWritable(true);
    }

    if (meta == null) {
      meta = new ItemWrapper(new PropertyBag());
      ((ItemWrapper)meta).setWritable(true);
    }

    // If the input is of another type, we need to extract out the PropertyBag.
    //
    if (input instanceof ItemWrapper) {
      callInput = ((ItemWrapper)input).getItem();
    }
    else {
      throw new RSBException("rsb:call",
          "The input item used with the call is not a valid Contoso item.");
    }

    if (output instanceof ItemWrapper) {
      callOutput = ((ItemWrapper)output).getItem();
    }
    else {
      throw new RSBException("rsb:call",
          "The input item used with the call is not a valid Contoso item.");
    }

    if (meta instanceof ItemWrapper) {
      callMeta = ((ItemWrapper)meta).getItem();
    }
    else {
      throw new RSBException("rsb:call",
          "The input item used with the call is not a valid Contoso item.");
    }

    // Both the output and the meta item have to be writable.
    //
    if (!((ItemWrapper)output).isWritable()) {
      throw new RSBException("rsb:call",
          "Input item cannot be used as an output item for another operation.");
    }

    if (!((ItemWrapper)meta).isWritable()) {
      throw new RSBException("rsb:call",
          "Input item cannot be used as an output item for another operation.");
    }

    CallbackItemHandler handler = new CallbackItemHandler(callback);
    host.execute(operationName, callInput, handler, callOutput, callMeta);
  }

  public void clear(String namePattern) throws RSBException {
    outputItem.clearAttrs(namePattern);
  }

  /**
   * New items are writable, so they can serve as output or meta for call.
   */
  public RSBItem createItem() {
    PropertyBag rsbItem = new PropertyBag();
    ItemWrapper wrapper = new ItemWrapper(rsbItem);
    wrapper.setWritable(true);
    return wrapper;
  }

  public RSBItem combineItems(RSBItem[] items) throws RSBException {
    PropertyBag root = new PropertyBag();
    ItemWrapper wrapper = null;

    if (items != null) {
      // Collect the non-null items.
      //
      Vector buf = new Vector<RSBItem>();
      RSBItem entry = null;

      for (int i = 0; i < items.length; i++) {
        entry = items[i];
        if (entry != null) {
          buf.add(entry);
        }
      }
    }

    // The returned item is writable, like those from createItem.
    wrapper = new ItemWrapper(root);
    wrapper.setWritable(true);

    return wrapper;
  }

  public RequestContext getHost() {
    return host;
  }

  /**
   * Reads the feed at path relative to the path on top of host.pathStack. A given item is cast to
   * ItemWrapper and installed as the host's input item only for this read, and the finally block
   * resets it even if reading throws.
   */
  public RSBItem[] getFeed(String path, RSBItem item) throws RSBException {
    RSBItem[] items = new RSBItem[0];
    Vector vector = null;
    FeedReader reader = new FeedReader(host,
        (String)host.pathStack.peek(), path);

    reader.mode = FeedReader.MODE_DEFAULT;
    try {
      if (item != null) {
        reader.hasInputItem = true;
        host.setInputItem(((ItemWrapper)item).getItem());
      }
      else {
        reader.hasInputItem = false;
      }

      reader.read(host);
      vector = reader.getItems();

      // Element 0 of the reader's result fills metaItem and the rest become the returned items: a
      // vector of 4 bags gives a meta item plus 3 items. With a null result or one element, the
      // result stays an empty array and metaItem is left untouched.
      if (vector != null) {
        if (vector.size() > 1) {
          metaItem.copyFrom(new ItemWrapper((PropertyBag)vector.get(0)));
          items = new RSBItem[vector.size() - 1];

          for (int i = 1; i < vector.size(); i++) {
            items[i-1] = new ItemWrapper((PropertyBag)vector.elementAt(i));
          }
        }
      }
    }
    finally {
      if (item != null) {
        host.resetInputItem();
      }
    }
    return items;
  }

  public String getInput(String inputName) throws RSBException {
    return inputItem.getAttr(inputName);
  }

  public String getInput(String inputName, int pos)
      throws RSBException {
    return inputItem.getAttr(inputName, pos);
  }

  public int getInputCount(String inputName) throws RSBException {
    return inputItem.getAttrCount(inputName);
  }

  public RSBItem getInputItem() {
    return inputItem;
  }

  public RSBItem getMetaItem() {
    return metaItem;
  }

  public RSBItem getOutputItem() {
    return outputItem;
  }

  /**
   * A null definition returns null before it reaches RsbUtils.resolvePath.
   */
  public String mapPath(String definition) throws RSBException {
    if (definition == null) {
      return null;
    }

    return RsbUtils.resolvePath(host, definition);
  }

  public void pushItem() throws RSBException {
    try {
      PropertyBag rsbItem = outputItem.getItem();

      // When the options ask for it, push a copy of the output item.
      //
      if (host.options.copyOnPush) {
        // The copy is built from the item's name, prefixes, attributes and child nodes and is
        // pushed in place of the output item.
        PropertyBag copy = new PropertyBag(rsbItem.name);
        copy.setDefaultPrefixes(rsbItem.getPrefixes());
        copy.setAttributes(rsbItem.getAttributes());
        copy.setChildNodes(rsbItem.getChildNodes());
        rsbItem = copy;
      }

      // The finally block clears the output item even when push throws, so a failed row's values
      // are not carried into the next push.
      pusher.push(host, rsbItem);
    }
    finally {
      // Clear the output item after every push.
      //
      clear("*");
    }
  }

  public void pushItem(String title, String description)
      throws RSBException {
    // Title and description travel with this push and are then cleared with everything else by
    // pushItem.
    outputItem.setAttr("rss:title", title);
    outputItem.setAttr("rss:description", description);
    pushItem();
  }

  public void setOutput(String outputName, String value) throws RSBException {
    outputItem.setAttr(outputName, value);
  }

  public void setOutput(String columnName, String value, int pos)
      throws RSBException {
    outputItem.setAttr(columnName, value, pos);
  }

  /**
   * Service lookup is left entirely to the host.
   */
  public Object getService(String name) {
    return host.getService(name);
  }

}
