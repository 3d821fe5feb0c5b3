package LanveZa;

import java.util.Hashtable;
import java.util.Vector;

import belvomex.dynamicscrm.RSBException;

/**
 * Base of the OData feed writers: entity set and key from the request's odata: parameters (odata:title,
 * odata:key, odata:select, odata:path), column types from the running operation's outputs. The feed starts
 * at the first item; an error replaces what is not written yet.
 */
abstract class DataServiceWriter implements JsonSink {
  protected static final String stringType = "Edm.String", textType = "Edm.Text", dateType = "Edm.DateTime",
      numberType = "Edm.Decimal", booleanType = "Edm.Boolean";
  protected StringBuffer buffer = new StringBuffer();
  protected PropertyBag settings;
  protected String baseUrl = "", resourcePath = "";
  protected Hashtable columnTypes = new Hashtable(), selectedColumns = new Hashtable();
  protected StringBuffer currentKey = new StringBuffer();
  protected int rowCount, pendingCount;
  private boolean started, failed;

  public void begin(RequestContext request) throws RSBException {
    settings = request.getParameters();
    baseUrl = request.settings.siteUrl == null ? "" : request.settings.siteUrl;
    String table = settings.getFirstValue("odata:title", true);
    resourcePath = table == null ? "" : table;
    Operation op = null;
    if (request.scope.stack.size() > 0 && request.scope.stack.peek() instanceof ScriptNode) {
      op = ((ScriptNode) request.scope.stack.peek()).getOperation();
    } else if (settings.getFirstValue("_opname", false) != null) {
      op = (Operation) request.settings.operations.get(settings.getFirstValue("_opname", false));
    }
    for (int i = 0; op != null && i < op.getOutputs().size(); i++) {
      ParamInfo p = (ParamInfo) op.getOutputs().get(i);
      if (p.name != null && p.name.indexOf('*') < 0) {
        columnTypes.put(p.name, typeOf(p.type));
      }
    }
    String select = settings.getFirstValue("odata:select", true);
    Vector names = select == null ? new Vector() : RsbUtils.splitTokens(select, ",");
    for (int i = 0; i < names.size(); i++) {
      selectedColumns.put(names.get(i), "");
    }
  }

  static String typeOf(String xsType) {
    String t = xsType == null ? "" : xsType.toLowerCase();
    t = t.substring(t.indexOf(':') + 1);
    if (t.equals("boolean") || t.equals("bool")) return booleanType;
    if (t.startsWith("date") || t.equals("time")) return dateType;
    if (t.matches("int|integer|long|short|byte|double|float|decimal|number|money")) return numberType;
    return t.equals("text") ? textType : stringType;
  }

  protected abstract void writeStart(RequestContext request, PropertyBag columns) throws RSBException;

  protected abstract void writeRow(RequestContext request, PropertyBag columns) throws RSBException;

  protected abstract void writeEnd(RequestContext request) throws RSBException;

  protected abstract void writeFault(RequestContext request, RSBException ex);

  public void writeHeader(RequestContext request) throws RSBException {
    begin(request);
  }

  public void writeItem(RequestContext request, PropertyBag item) throws RSBException {
    if (!started) {
      started = true;
      writeStart(request, item);
    }
    writeRow(request, item);
  }

  public void writeFooter(RequestContext request) throws RSBException {
    if (failed) {
      return;
    }
    if (!started) {
      started = true;
      writeStart(request, null);
    }
    writeEnd(request);
  }

  public void writeError(RequestContext request, RSBException error) throws RSBException {
    failed = true;
    buffer.setLength(0);
    writeFault(request, error);
    flush(request);
  }

  /** The entity key of the row, "('v')" or "(k1='v1',k2=2)", from the odata:key columns. */
  protected void prepare(PropertyBag columns) throws RSBException {
    currentKey.setLength(0);
    Vector keys = settings.findValues("odata:key", true);
    for (int i = 0; keys != null && i < keys.size(); i++) {
      String name = (String) keys.get(i), value = columns.getValue(name);
      value = getColumnType(name).equals(numberType) ? value : "'" + (value == null ? "" : value.replace("'", "''")) + "'";
      currentKey.append(i == 0 ? "(" : ",").append(keys.size() > 1 ? name + "=" : "").append(value);
    }
    if (currentKey.length() > 0) {
      currentKey.append(')');
    }
  }

  /** Records the key of the last written entity as odata:lastkey (server paging continues after it). */
  protected void notifyItem(RequestContext request, String key) {
    settings.setSingleValue("odata:lastkey", key);
  }

  protected boolean isIncluded(String column) {
    return selectedColumns.size() == 0 || selectedColumns.containsKey(column);
  }

  protected String getColumnType(String column) {
    String type = (String) columnTypes.get(column);
    return type == null ? stringType : type;
  }

  protected String getPropertyName(String column) {
    return column.substring(column.indexOf(':') + 1);
  }

  protected void flush(RequestContext request) throws RSBException {
    try {
      if (request.output.writer != null) {
        request.output.writer.write(buffer.toString());
        request.output.writer.flush();
      } else if (request.outputStream != null) {
        request.outputStream.write(Base64.toBytes(buffer.toString()));
        request.outputStream.flush();
      }
      buffer.setLength(0);
    } catch (java.io.IOException e) {
      throw new RSBException("rsb:odata_response", "Unable to write the OData response: " + CodedException.messageOf(e));
    }
  }
}
