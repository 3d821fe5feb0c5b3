package LanveZa;

import java.util.Vector;

import belvomex.dynamicscrm.RSBException;

/** Base of the plain-text feed writers (html, csv/tsv, console, pass-through): buffered text written to the response. */
abstract class TextFeedWriter implements JsonSink {
  protected StringBuffer buffer = new StringBuffer();
  protected Vector columns;

  /** The item's value of a column, several values joined by ", ". */
  protected static String valueOf(PropertyBag item, String column) {
    Vector values = item.findValues(column, false);
    StringBuffer text = new StringBuffer();
    for (int i = 0; values != null && i < values.size(); i++) {
      text.append(i == 0 ? "" : ", ").append((String) values.elementAt(i));
    }
    return text.toString();
  }

  /** The columns of the feed, taken from its first item. */
  protected boolean firstItem(PropertyBag item) {
    if (columns != null) return false;
    columns = item.matchKeys(null, false);
    return true;
  }

  public void writeHeader(RequestContext request) throws RSBException {
  }

  public void writeFooter(RequestContext request) throws RSBException {
    flush(request);
  }

  protected void flush(RequestContext request) throws RSBException {
    try {
      if (request.outputStream != null) {
        request.outputStream.write(Base64.toBytes(buffer.toString()));
        request.outputStream.flush();
      }
      buffer.setLength(0);
    } catch (Exception e) {
      throw new RSBException("rsb:" + request.state.format + "_response", "Unable to write to the response."
          + "The write failed because of the following error." + CodedException.messageOf(e));
    }
  }
}
