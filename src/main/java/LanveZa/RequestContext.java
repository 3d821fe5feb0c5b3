package LanveZa;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import belvomex.dynamicscrm.RSBBasicItem;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

/**
 * The state of one script or operation run: named items (_input, global, user items, mediators), request
 * parameters (@info, @x-http-method), the pusher that receives pushed items, services, and the operation loader.
 */
public class RequestContext {
  /** Request options: flags, and text holding tab-separated named options (RsbUtils.appendLine). */
  public static class Options { public boolean copyOnPush, returnItems, returnInfo; public String text; }
  public static class State {
    public boolean async;
    public String format;
    public String rootPath = "";
    public Vector sections = new Vector();
    public Stack contextStack = new Stack();
    public Object cachedResult;
    public boolean declareItemNamespaces = true;
  }
  public static class Scope { public Stack stack = new Stack(); public Object current; }
  public static class Config { public boolean useSecureUrls, useResources; public String resourceRoot; }
  public static class Settings { public String siteUrl = "", dataPath, dataUrl, format; public boolean stripAttributes; public Hashtable operations = new Hashtable(); }
  public static class Output { public java.io.Writer writer; }
  public static class ScriptSettings { public boolean embedded; public String location; }
  public static class Application { public String rootDir = ""; }
  /** A named output section of the response, e.g. _httpheaders. */
  public static class Section extends PropertyBag {
    public void setHeader(String name, String value) { setSingleValue(name, value); }
  }

  public Options options = new Options();
  public State state = new State();
  public Settings settings = new Settings();
  public Scope scope = new Scope();
  public Stack runningScripts = new Stack();
  // the scripts running, innermost on top (ScriptHandler pushes runningScripts, ConnectorContext.getFeed peeks pathStack)
  public Stack pathStack = runningScripts;
  public Stack folderStack = new Stack();
  public OutputStream outputStream;
  public Output output = new Output();
  public LogWriter logger;
  /** The prefix of the running op's info <ns>: its unprefixed outputs reach callers under it (crm:entityset). */
  public String outputPrefix;
  private Hashtable items;
  private Hashtable mediators;
  private Hashtable services;
  private PropertyBag parameters;
  private PropertyBag inputItem, outputItem, metaItem, savedInput;
  private ItemPusher pusher;
  private PluginRegistry registry;
  private FormatterLoader loader;
  private Config config = new Config();
  private ScriptSettings scriptSettings = new ScriptSettings();
  private Application application = new Application();
  private String currentTag;
  private final StringBuffer actionLog = new StringBuffer();

  public RequestContext() {
    items = new Hashtable();
    mediators = new Hashtable();
    services = new Hashtable();
    parameters = new PropertyBag();
    registry = new PluginRegistry();
    loader = new FormatterLoader(null, true, new LogWriter());
    inputItem = new PropertyBag("_input");
    items.put("_input", inputItem);
    outputItem = new PropertyBag();
    metaItem = new PropertyBag();
    folderStack.push(System.getProperty("user.dir"));
    services.put("language.service", new LanguageService(this));
    services.put("file.service", new DefaultFileService(this));
  }

  /** A request for a called operation: shares items, services and loader, with its own input/output. */
  public RequestContext(RequestContext parent, PropertyBag input, ItemPusher pusher, PropertyBag output, PropertyBag meta) {
    items = parent.items;
    mediators = parent.mediators;
    services = parent.services;
    parameters = parent.parameters;
    registry = parent.registry;
    loader = parent.loader;
    config = parent.config;
    scriptSettings = parent.scriptSettings;
    application = parent.application;
    options = parent.options;
    state = parent.state;
    settings = parent.settings;
    scope = parent.scope;
    pathStack = parent.pathStack;
    runningScripts = parent.runningScripts;
    folderStack = parent.folderStack;
    sections = parent.sections;
    outputStream = parent.outputStream;
    this.output = parent.output;
    logger = parent.logger;
    inputItem = input != null ? input : new PropertyBag();
    outputItem = output != null ? output : new PropertyBag();
    metaItem = meta != null ? meta : new PropertyBag();
    this.pusher = pusher;
  }

  /** Runs an operation by name ("rsbListFormatters", "dynamicscrmadoGetTables?a=b") or an embedded script. */
  public void execute(String name, PropertyBag input, ItemPusher pusher, PropertyBag output, PropertyBag meta)
      throws RSBException {
    String[] path = new String[1];
    PropertyBag in = input != null ? input : new PropertyBag();
    RsbUtils.parseQueryString(name, in, path);
    // an op called without a callback hands its items on to the caller's receiver
    RequestContext child = new RequestContext(this, in, pusher != null ? pusher : this.pusher, output, meta);
    MetadataProvider scripts = MetadataProvider.getDefault();
    if (scripts.hasScript(path[0].toUpperCase())) {
      ScriptHandler script = new ScriptHandler(null);
      script.parseScript(path[0], "", scripts.getScript(path[0].toUpperCase()), null, null);
      PropertyBag saved = (PropertyBag) items.get("_input");
      items.put("_input", in);
      try {
        script.execute(child);
      } finally {
        items.put("_input", saved);
      }
      return;
    }
    RSBOperation op = loader.loadOperation(path[0], this);
    Operation usage = new Operation(path[0]);
    usage.setInfo(op.info());
    usage.apply(in);
    Enumeration ns = usage.getNamespaces().keys();
    child.outputPrefix = ns.hasMoreElements() ? (String) ns.nextElement() : null;
    op.exec(new ConnectorContext(child));
  }

  /**
   * A copy of an item pushed on this request, with its default prefixes, for the receiver to keep; when an op with an
   * info <ns> runs here, its unprefixed outputs stand under that prefix (crm:name), a default prefix of the copy too.
   */
  public PropertyBag copyOutput(PropertyBag item) throws RSBException {
    PropertyBag copy = PropertyBag.copyItem(item, true);
    copy.setDefaultPrefixes(item.getPrefixes());
    if (outputPrefix != null) {
      copy.setAttributes(new Hashtable());
      for (Enumeration e = item.getAttributes().keys(); e.hasMoreElements();) {
        String key = (String) e.nextElement();
        copy.putValues(key.indexOf(':') < 0 ? outputPrefix + ":" + key : key, new Vector((Vector) item.getAttributes().get(key)));
      }
      copy.addDefaultPrefixes(new String[] { outputPrefix });
    }
    return copy;
  }

  public Object getService(String name) { return services.get(name); }
  public PropertyBag getInputItem() { return inputItem; }
  public PropertyBag getOutputItem() { return outputItem; }
  public PropertyBag getMetaItem() { return metaItem; }
  public ItemPusher getPusher() { return pusher; }
  public void setPusher(ItemPusher pusher) { this.pusher = pusher; }
  public PluginRegistry getClassRegistry() { return registry; }
  public FormatterLoader getFormatterLoader() { return loader; }
  public PropertyBag getParameters() { return parameters; }
  public PropertyBag getRequestBag() { return parameters; }
  public Config getConfig() { return config; }
  public ScriptSettings getScriptSettings() { return scriptSettings; }
  public Application getApplication() { return application; }
  public OutputStream getOutputStream() { return outputStream; }
  public void setOutputStream(OutputStream out) { outputStream = out; }

  public void setInputItem(PropertyBag item) {
    savedInput = inputItem;
    inputItem = item;
  }

  public void resetInputItem() {
    inputItem = savedInput;
  }

  /** Installs the read-through items (_connection, _query...) that the host provides. */
  public void setMediators(RSBBasicItem[] list) {
    mediators.clear();
    for (int i = 0; list != null && i < list.length; i++) {
      if (list[i] != null) {
        mediators.put(list[i].getName().toLowerCase(), list[i]);
      }
    }
  }

  /** The mediator of that name, or null. */
  public RSBBasicItem getMediator(String name) {
    return name == null ? null : (RSBBasicItem) mediators.get(name.trim().toLowerCase());
  }

  /** The named item; created empty if absent. A mediator is read into a fresh item. */
  public PropertyBag getItem(String name) throws RSBException {
    PropertyBag bag = findItem(name);
    if (bag == null) {
      bag = new PropertyBag(name);
      items.put(name.toLowerCase(), bag);
    }
    return bag;
  }

  /** The named item, or null. */
  public PropertyBag findItem(String name) throws RSBException {
    if (name == null) {
      return null;
    }
    String key = name.trim().toLowerCase();
    RSBBasicItem m = (RSBBasicItem) mediators.get(key);
    if (m != null) {
      PropertyBag bag = new PropertyBag(key);
      String[] names = m.listAttrs();
      for (int i = 0; names != null && i < names.length; i++) {
        bag.trySetAttribute(names[i], m.getAttr(names[i]));
      }
      return bag;
    }
    return (PropertyBag) items.get(key);
  }

  public void putItem(String name, PropertyBag bag) { items.put(name.toLowerCase(), bag); }
  public Object getObject(String name) { return services.get(name); }
  private Hashtable sections = new Hashtable();
  public Section getSection(String name) { return (Section) sections.get(name); }
  private PropertyBag currentItem;
  public PropertyBag getCurrentItem() throws RSBException { return currentItem != null ? currentItem : getItem("_input"); }
  public void setCurrentItem(PropertyBag item) { currentItem = item; }

  public void beginAction() { actionLog.setLength(0); }
  public void setScope(Object scope) { this.scope.current = scope; }
  public void setCurrentTag(String tag) { currentTag = tag; }
  public void reset() { actionLog.setLength(0); }
  public void clear() { actionLog.setLength(0); }
  public void append(String text) { actionLog.append(text); }

  /** Clears the input and the parameters and drops the other items but _connection. */
  public void resetItems() {
    PropertyBag in = (PropertyBag) items.get("_input"), conn = (PropertyBag) items.get("_connection");
    items.clear();
    in.setAttributes(new Hashtable());
    items.put("_input", in);
    if (conn != null) {
      items.put("_connection", conn);
    }
    parameters.setAttributes(new Hashtable());
    currentItem = null;
  }

  /** The named item of this request (not a mediator), created empty if absent. */
  public PropertyBag getOrCreateItem(String name) {
    PropertyBag bag = (PropertyBag) items.get(name.toLowerCase());
    if (bag == null) {
      bag = new PropertyBag(name);
      items.put(name.toLowerCase(), bag);
    }
    return bag;
  }

}
