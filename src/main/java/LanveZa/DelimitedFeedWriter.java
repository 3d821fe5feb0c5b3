package LanveZa;

import belvomex.dynamicscrm.RSBException;

/** Writes the items as CSV (RFC 4180 quoting) or TSV, by the request format; a header line of the first item's columns. */
class DelimitedFeedWriter extends TextFeedWriter {
  private String delimiter;

  public void writeHeader(RequestContext request) throws RSBException {
    delimiter = "tsv".equals(request.state.format) ? "\t" : ",";
  }

  private String field(String value) {
    if (delimiter.equals("\t")) return value.replaceAll("[\t\r\n]", " ");
    if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) return value;
    return "\"" + value.replace("\"", "\"\"") + "\"";
  }

  private void line(String[] values) {
    for (int i = 0; i < values.length; i++) buffer.append(i == 0 ? "" : delimiter).append(field(values[i]));
    buffer.append("\r\n");
  }

  public void writeItem(RequestContext request, PropertyBag item) throws RSBException {
    if (firstItem(item)) line((String[]) columns.toArray(new String[0]));
    String[] values = new String[columns.size()];
    for (int i = 0; i < values.length; i++) values[i] = valueOf(item, (String) columns.get(i));
    line(values);
    flush(request);
  }

  public void writeError(RequestContext request, RSBException error) throws RSBException {
    line(new String[] {"Error", error.getCode(), "" + error.getMessage()});
    flush(request);
  }
}
