package LanveZa;

import java.util.Enumeration;
import java.util.Hashtable;

import belvomex.dynamicscrm.RSBBasicItem;
import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

/**
 * The engine as a host uses it: one request whose input, connection item, parameters (@info,
 * @x-http-method...), mediators and collector are set before running a script file.
 */
public class RsbSession {
  private final RequestContext request = new RequestContext();
  private final ConnectorContext context = new ConnectorContext(request);
  private final ItemWrapper input;
  private final ItemWrapper connection;

  public RsbSession(String dataPath, String location) {
    if (location != null && location.length() > 0) {
      request.folderStack.push(location);
    }
    input = new ItemWrapper(request.getInputItem());
    input.setWritable(true);
    connection = new ItemWrapper(request.getOrCreateItem("_connection"));
    connection.setWritable(true);
  }

  public RsbSession(String dataPath, String location, Object runtime) {
    this(dataPath, location);
  }

  public static String getHomeDirectory() {
    return System.getProperty("user.dir");
  }

  public RSBContext getContext() { return context; }
  public RSBItem getInputItem() { return input; }
  public RSBItem getConnectionItem() { return connection; }
  public void setCollector(ItemPusher collector) { request.setPusher(collector); }
  public void setMediators(RSBBasicItem[] mediators) { request.setMediators(mediators); }

  /**
   * Names starting with '@' become request parameters, the others inputs ("name#2" the second value of name; a.col as
   * a_col, as item names have no dot).
   */
  public void setParameters(Hashtable params) throws RSBException {
    for (Enumeration e = params.keys(); e.hasMoreElements();) {
      String name = (String) e.nextElement();
      Object value = params.get(name);
      PropertyBag target = name.startsWith("@") ? request.getParameters() : request.getInputItem();
      if (name.indexOf('#') > 0 && value != null) target.setAttribute(name.toLowerCase(), value.toString());
      else target.setSingleValue(name.startsWith("@") ? name : name.toLowerCase().replace('.', '_'), value == null ? null : value.toString());
    }
  }

  public void runScript(String path) throws RSBException {
    ScriptHandler script = new ScriptHandler(path);
    script.loadFile();
    script.execute(request);
  }

  /** Clears the items, inputs and parameters of the last run. */
  public void reset() {
    request.resetItems();
    request.setMediators(null);
  }

  public void close() {
    reset();
    request.setPusher(null);
  }
}
