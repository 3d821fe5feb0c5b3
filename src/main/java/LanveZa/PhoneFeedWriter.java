package LanveZa;

import belvomex.dynamicscrm.RSBException;

/** The HTML feed for phones: a narrow page listing each item's title, then its other attributes. */
class PhoneFeedWriter extends HtmlFeedWriter {
  protected String head() {
    return "<meta name=\"viewport\" content=\"width=device-width\"/>";
  }

  protected String open() {
    return "<ul>\n";
  }

  protected String close() {
    return "</ul>\n";
  }

  public void writeItem(RequestContext request, PropertyBag item) throws RSBException {
    buffer.append("<li><b>").append(html(valueOf(item, "rss:title"))).append("</b>");
    java.util.Vector keys = item.matchKeys(null, false);
    for (int i = 0; i < keys.size(); i++) {
      String key = (String) keys.get(i);
      if (!key.equals("rss:title")) {
        buffer.append("<br/>").append(html(key)).append(": ").append(html(valueOf(item, key)));
      }
    }
    buffer.append("</li>\n");
    flush(request);
  }
}
