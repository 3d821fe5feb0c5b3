package LanveZa;

import belvomex.dynamicscrm.RSBException;

/** Writes the feed as plain text: one "name: value" line per item attribute, a blank line after each item. */
class ConsoleWriter extends TextFeedWriter {
  public void writeItem(RequestContext request, PropertyBag item) throws RSBException {
    java.util.Vector keys = item.matchKeys(null, false);
    for (int i = 0; i < keys.size(); i++) {
      buffer.append(keys.get(i)).append(": ").append(valueOf(item, (String) keys.get(i))).append("\n");
    }
    buffer.append("\n");
    flush(request);
  }

  public void writeError(RequestContext request, RSBException error) throws RSBException {
    buffer.append("Error ").append(error.getCode()).append(": ").append(error.getMessage()).append("\n");
    flush(request);
  }
}
