package LanveZa;

import java.util.Vector;

import belvomex.dynamicscrm.RSBException;

/** The OData $metadata document (EDMX/CSDL): an EntityType per table item (odata:table, odata:cname#,
 * odata:cdatatype#, odata:iskey#) and the container's entity sets (odata:container). */
class DsMetadataWriter extends DsDefaultWriter {
  private StringBuffer sets = new StringBuffer();
  private String container;

  protected void writeStart(RequestContext request, PropertyBag columns) throws RSBException {
    container = request.getMetaItem().getFirstValue("odata:container", false);
    buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n")
        .append("<edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\">\n")
        .append("<edmx:DataServices m:DataServiceVersion=\"2.0\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">\n")
        .append("<Schema Namespace=\"").append(schema()).append("\" xmlns=\"http://schemas.microsoft.com/ado/2008/09/edm\">\n");
  }

  private String schema() {
    return "Internal" + RsbUtils.xmlEscape(container == null ? "" : container) + "Schema";
  }

  private static String at(Vector values, int i) {
    return values != null && i < values.size() ? (String) values.get(i) : "";
  }

  protected void writeRow(RequestContext request, PropertyBag columns) throws RSBException {
    String table = RsbUtils.xmlEscape(TextFeedWriter.valueOf(columns, "odata:table"));
    Vector names = columns.findValues("odata:cname", false), types = columns.findValues("odata:cdatatype", false),
        keys = columns.findValues("odata:iskey", false);
    buffer.append("<EntityType Name=\"").append(table).append("\"><Key>");
    for (int i = 0; names != null && i < names.size(); i++) {
      if (at(keys, i).equalsIgnoreCase("true")) buffer.append("<PropertyRef Name=\"").append(RsbUtils.xmlEscape(at(names, i))).append("\"/>");
    }
    buffer.append("</Key>");
    for (int i = 0; names != null && i < names.size(); i++) {
      buffer.append("<Property Name=\"").append(RsbUtils.xmlEscape(at(names, i))).append("\" Type=\"").append(typeOf(at(types, i)))
          .append("\" Nullable=\"").append(!at(keys, i).equalsIgnoreCase("true")).append("\"/>");
    }
    buffer.append("</EntityType>\n");
    sets.append("<EntitySet Name=\"").append(table).append("\" EntityType=\"").append(schema()).append('.').append(table).append("\"/>\n");
  }

  protected void writeEnd(RequestContext request) throws RSBException {
    buffer.append("<EntityContainer Name=\"").append(RsbUtils.xmlEscape(container == null ? "" : container))
        .append("\" m:IsDefaultEntityContainer=\"true\">\n").append(sets).append("</EntityContainer>\n")
        .append("</Schema>\n</edmx:DataServices>\n</edmx:Edmx>\n");
    flush(request);
  }
}
