package LanveZa;

import belvomex.dynamicscrm.RSBException;

/** Writes the feed as an HTML page with a table of the items, one column per item attribute. */
public class HtmlFeedWriter extends TextFeedWriter {
  protected static String html(String text) {
    return RsbUtils.xmlEscape(text == null ? "" : text);
  }

  public void writeHeader(RequestContext request) throws RSBException {
    String title = request.getInputItem().getFirstValue("rss:title", false);
    buffer.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"/>").append(head());
    buffer.append("<title>").append(html(title)).append("</title></head><body>\n").append(open());
  }

  protected String head() {
    return "";
  }

  protected String open() {
    return "<table>\n";
  }

  protected String close() {
    return "</table>\n";
  }

  public void writeItem(RequestContext request, PropertyBag item) throws RSBException {
    if (firstItem(item)) {
      buffer.append("<tr>");
      for (int i = 0; i < columns.size(); i++) buffer.append("<th>").append(html((String) columns.get(i))).append("</th>");
      buffer.append("</tr>\n");
    }
    buffer.append("<tr>");
    for (int i = 0; i < columns.size(); i++) buffer.append("<td>").append(html(valueOf(item, (String) columns.get(i)))).append("</td>");
    buffer.append("</tr>\n");
    flush(request);
  }

  public void writeFooter(RequestContext request) throws RSBException {
    buffer.append(close()).append("</body></html>\n");
    flush(request);
  }

  public void writeError(RequestContext request, RSBException error) throws RSBException {
    buffer.append(close()).append("<p class=\"error\">Error ").append(html(error.getCode())).append(": ")
        .append(html(error.getMessage())).append("</p>\n").append(open());
    flush(request);
  }
}
