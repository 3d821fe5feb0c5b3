package LanveZa;

import belvomex.dynamicscrm.RSBException;

/** The OData service document in JSON: {"d":{"EntitySets":[...]}}, the entity sets the data service lists. */
class DsDefaultJsonWriter extends ODataJsonWriter {
  protected void writeStart(RequestContext request, PropertyBag columns) throws RSBException {
    buffer.append("{\r\n\"d\" : {\r\n\"EntitySets\": [");
  }

  protected void writeRow(RequestContext request, PropertyBag columns) throws RSBException {
    buffer.append(rowCount++ > 0 ? ", " : "").append("\"").append(JsonEncoder.escape(TextFeedWriter.valueOf(columns, "rss:title"))).append("\"");
  }

  protected void writeEnd(RequestContext request) throws RSBException {
    buffer.append("]\r\n}\r\n}");
    flush(request);
  }
}
