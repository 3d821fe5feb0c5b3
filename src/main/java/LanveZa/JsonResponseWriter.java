/*
 * Streams records to the response as a single JSON object whose "items" array holds one object per
 * record. writeHeader reads the request options and opens the object, writeItem and writeError
 * append objects, and writeFooter closes the array, so the output is valid JSON only when that
 * order is kept. All of them build text in the shared buffer, which flushOutput writes out and
 * empties. The "addparen" option wraps the whole output in parentheses, and "ex_non_rss" drops
 * fields whose prefix is "rss".
 */
package LanveZa;

import java.util.Vector;

import belvomex.dynamicscrm.RSBException;

public class JsonResponseWriter implements
        JsonSink

{
  public static final String JSON_CONTENT_TYPE = "application/json;charset=utf-8";

  /**
   * Set by writeHeader when the options contain "ex_non_rss"; nothing here sets it back to false.
   */
  private boolean nonRssMode = false;

  /**
   * Empty before the first item, so no leading comma is written; writeItem then sets it to ",\n",
   * while writeError uses it without changing it.
   */
  private String separator = "";

  protected StringBuffer buffer = new StringBuffer();

  private void writeItemFields(PropertyBag record) {
    Vector matchKeys = record.matchKeys(null, false);
    if (matchKeys.size() > 0);
    boolean firstField = true;
    for (int iName = 0; iName < matchKeys.size();
        iName++) {
      String rowBuffer = "";
      String key = (String) matchKeys.
          elementAt(iName);
      ColumnInfo parseItemName = RsbUtils.
          parseItemName(key);
      // Keys that parseItemName cannot read are skipped, and a readable key is left out only when
      // non-RSS mode is on and its prefix is "rss".
      if (parseItemName != null) {
        if (parseItemName.prefix ==
            null ||
            !parseItemName.prefix.equals("rss")
            ||
            !nonRssMode) {
          Vector values = record.findValues(
              key, true);
          String valueStr;
          // One value becomes a JSON string; any other count, zero included, becomes an array, so
          // values a and b give ["a","b"] and no values give [].
          if (values.size() == 1) {
            valueStr = "\"" +
                escapeJson( (String) values.
                           elementAt(0)) +
                "\"";
          }
          else {
            valueStr = "[";
            for (int valNum = 0; valNum <
                values.size(); valNum++) {
              if (valNum != 0)valueStr +=
                  ",";
              valueStr += "\"";
              valueStr +=
                  escapeJson( (String) values.
                             elementAt(valNum));
              valueStr += "\"";
            }
            valueStr += "]";
          }

          // The comma goes before each written field except the first, so skipped keys never leave
          // an extra comma.
          if (!firstField) {
            buffer.append(",");
          }
          buffer.append("\"" + escapeJson(key) +
                        "\":" +
                        valueStr);
          firstField = false;
        }
      }
    }
  }

  public void writeItem(RequestContext request,
                          PropertyBag record) throws
      belvomex.dynamicscrm.RSBException {
    buffer.append(separator + "{");
    writeItemFields(record);
    buffer.append("}");
    separator = ",\n";
    flushOutput(request);
  }

  public void writeFooter(RequestContext request) throws
      belvomex.dynamicscrm.RSBException {
    if (RsbUtils.containsText("addparen",
                             request.options)) {
      buffer.append("]})");

    }
    else {
      buffer.append("]}");
    }
    flushOutput(request);
  }

  protected void flushOutput(RequestContext request) throws
      belvomex.dynamicscrm.RSBException {
    try {
      // post the response to the client
      byte[] bytes = Base64.toBytes(buffer.
                                      toString());
      if (request.outputStream != null) {
        request.outputStream.write(bytes);
        request.outputStream.flush();
      }
      // The buffer is emptied even when the request has no output stream, so that text is never
      // sent later.
      buffer.setLength(0);
    }
    catch (Exception ex) {
      throw new RSBException("rsb:json_repsonse",
                             "Unable to write JSON to the response." +
                             "The write failed because of the following error."
                             +
                             CodedException.
                             messageOf(ex));
    }

  }

  /**
   * Writes an object holding "rsb:ecode" and "rsb:emessage" inside the items array and flushes it
   * at once.
   */
  public void writeError(RequestContext request,
                         RSBException ex) throws
      belvomex.dynamicscrm.RSBException {
    buffer.append(separator + "{");
    buffer.append("\"" + escapeJson("rsb:ecode") +
                  "\":" +
                  "\"" + escapeJson(ex.getCode()) +
                  "\",");
    buffer.append("\"" + escapeJson("rsb:emessage") +
                  "\":" +
                  "\"" +
                  escapeJson(ex.getMessage()) +
                  "\"");
    buffer.append("}");
    flushOutput(request);
  }

  protected String escapeJson(String text) {
    String output = "";
    // Null or empty text gives an empty string; otherwise quotes, backslashes, slashes, newline,
    // return, tab, backspace and form feed are escaped, so a/b"c becomes a\/b\"c.
    if (text == null || text.length() == 0);
    else {
      for (int i = 0; i < text.length(); i++) {
        char apos = text.charAt(i);
        if (apos == '\"')output += "\\\"";
        else if (apos == '\n')output += "\\n";
        else if (apos == '\r')output += "\\r";
        else if (apos == '\t')output += "\\t";
        else if (apos == '\b')output += "\\b";
        else if (apos == '\f')output += "\\f";
        else if (apos == '/')output += "\\/";
        else if (apos == '\\')output += "\\\\";
        else {
          output += apos;
        }
      }
    }

    return output;
  }

  public void writeHeader(RequestContext request) throws
      belvomex.dynamicscrm.RSBException {
    if (RsbUtils.containsText("ex_non_rss",
                             request.options))nonRssMode = true;
    String fileName = "belvomex.json";
    String title = request.getParameters().
        getValue("rss:title");
    // A title of Report gives the attachment name Report.json; with no title the default name
    // stays.
    if (title != null)fileName = title + ".json";

    if (request.getSection("_httpheaders") != null)
      request.getSection("_httpheaders").setAttribute(
          "Content-Disposition",
          "attachment; filename=" + fileName);

    if (RsbUtils.containsText("addparen",
                             request.options)) {
      // writeHeader does not flush, so this opening text goes out with the first item or error.
      buffer.append("({" + "\"items\":[");
    }
    else {
      buffer.append("{" + "\"items\":[");
    }

  }

}
