package LanveZa;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFeedFormatter;

/** Writes the feed through a registered RSBFeedFormatter (format=name of the formatter). */
class CustomFeedWriter implements JsonSink {
  private final RSBFeedFormatter formatter;

  CustomFeedWriter(RSBFeedFormatter formatter) {
    this.formatter = formatter;
  }

  public void writeHeader(RequestContext request) throws RSBException {
    write(request, formatter.feedStart(new ItemWrapper(request.getInputItem()), new String[0]));
  }

  public void writeItem(RequestContext request, PropertyBag item) throws RSBException {
    write(request, formatter.formatItem(new ItemWrapper(item)));
  }

  public void writeFooter(RequestContext request) throws RSBException {
    write(request, formatter.feedEnd());
  }

  public void writeError(RequestContext request, RSBException error) throws RSBException {
    throw error;
  }

  private void write(RequestContext request, String text) throws RSBException {
    try {
      if (text != null && request.outputStream != null) {
        request.outputStream.write(Base64.toBytes(text));
        request.outputStream.flush();
      }
    } catch (java.io.IOException e) {
      throw new RSBException("rsb:feed", "Unable to write the feed: " + CodedException.messageOf(e));
    }
  }
}
