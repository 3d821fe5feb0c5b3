package LanveZa;

import belvomex.dynamicscrm.RSBException;

/** The OData service document (AtomPub): one collection per entity set the data service lists (item rss:title). */
class DsDefaultWriter extends DataServiceWriter {
  protected void writeStart(RequestContext request, PropertyBag columns) throws RSBException {
    buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n<service xml:base=\"")
        .append(RsbUtils.xmlEscape(baseUrl)).append("\" xmlns:atom=\"http://www.w3.org/2005/Atom\"")
        .append(" xmlns:app=\"http://www.w3.org/2007/app\" xmlns=\"http://www.w3.org/2007/app\">\n")
        .append("<workspace><atom:title>Default</atom:title>\n");
  }

  protected void writeRow(RequestContext request, PropertyBag columns) throws RSBException {
    String name = RsbUtils.xmlEscape(TextFeedWriter.valueOf(columns, "rss:title"));
    buffer.append("<collection href=\"").append(name).append("\"><atom:title>").append(name).append("</atom:title></collection>\n");
    flush(request);
  }

  protected void writeEnd(RequestContext request) throws RSBException {
    buffer.append("</workspace>\n</service>\n");
    flush(request);
  }

  protected void writeFault(RequestContext request, RSBException ex) {
    buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n")
        .append("<error xmlns=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"><code>")
        .append(RsbUtils.xmlEscape(ex.getCode())).append("</code><message xml:lang=\"en-US\">")
        .append(RsbUtils.xmlEscape("" + ex.getMessage())).append("</message></error>\n");
  }
}
