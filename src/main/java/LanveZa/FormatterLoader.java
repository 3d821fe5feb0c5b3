/*
 * Finds and instantiates named operations and formatters through the request's class registry.
 * Each public load method passes a kind constant to resolveExtension, which tries several name
 * forms in a fixed order and returns a new instance or null. The load methods turn null into an
 * RSBException and cast the result to the requested type. The logger is set only by the
 * three-argument constructor and is used on class lookup and instantiation failures.
 */
package LanveZa;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFeedFormatter;
import belvomex.dynamicscrm.RSBFormatter;
import belvomex.dynamicscrm.RSBItemFormatter;
import belvomex.dynamicscrm.RSBOperation;

public class FormatterLoader {

  private static final String OPERATION_PREFIX = "belvomex." + "DynamicsCRM".toLowerCase();
  public static final String FORMATTER_PREFIX = "belvomex.formatters.";
  public static final String ITEM_FORMATTER_PREFIX = "belvomex.itemformatters.";
  public static final String FEED_FORMATTER_PREFIX = "belvomex.feedformatters.";
  public static final int OPERATION_KIND = 1;
  public static final int FORMATTER_KIND = 2;
  public static final int ITEM_FORMATTER_KIND = 3;
  public static final int FEED_FORMATTER_KIND = 4;
  private LogWriter logger;

  /**
   * Reflective no-argument construction, so a registered class needs an accessible no-arg
   * constructor.
   */
  public static Object newInstance(Class c)
      throws InstantiationException, IllegalAccessException {
    return c.newInstance();
  }

  public FormatterLoader() { }

  public FormatterLoader(String rsbHomeDir, boolean
      _initialized, LogWriter logger) {
    this.logger = logger;
  }

  /**
   * Returns null rather than throwing when the class is missing, after logging the failure.
   */
  Class loadClass(String clsName) {
    try {
      return Class.forName(clsName, true,
          this.getClass().getClassLoader());
    } catch (ClassNotFoundException ex) {
      logger.error("Error while looking up extension class", ex);
      return null;
    }
  }

  public RSBFeedFormatter loadFeedFormatter(String name,
      RequestContext qr)
      throws RSBException {
    Object result = resolveExtension(name, FEED_FORMATTER_KIND, qr);
    if (result == null) {
      throw new RSBException("rsb:load_formatter",
          "The formatter '" + name + "' could not be found.");
    }
    return (RSBFeedFormatter) result;
  }

  public RSBFormatter loadFormatter(String name, RequestContext qr)
      throws RSBException {
    Object result = resolveExtension(name, FORMATTER_KIND, qr);
    if (result == null) {
      throw new RSBException("rsb:load_formatter",
          "The formatter '" + name + "' could not be found.");
    }

    return (RSBFormatter) result;
  }

  public RSBItemFormatter loadItemFormatter(String name, RequestContext qr)
      throws RSBException {
    Object result = resolveExtension(name, ITEM_FORMATTER_KIND, qr);
    if (result == null) {
      throw new RSBException("rsb:load_formatter",
          "The formatter '" + name + "' could not be found.");
    }

    return (RSBItemFormatter) result;
  }

  public RSBOperation loadOperation(String name, RequestContext qr)
      throws RSBException {
    Object result = resolveExtension(name, OPERATION_KIND, qr);
    if (result == null) {
      throw new RSBException("rsb:load_operation",
          "The operation '" + name + "' could not be found.");
    }

    return (RSBOperation) result;
  }

  /**
   * The first non-null registry match wins, and later name forms are not tried.
   */
  Object resolveExtension(String name, int kind, RequestContext qr)
      throws RSBException {
    PluginRegistry cp = qr.getClassRegistry();
    // validName falls back to the raw name when toOpsForm gives null, and it is used only for
    // operation-style kinds.
    String validName = RsbUtils.toOpsForm(name);
    if (validName == null) {
      validName = name;
    }

    ClassRef cr = null;
    if (cr == null && (kind == FORMATTER_KIND
        || kind == ITEM_FORMATTER_KIND || kind == FEED_FORMATTER_KIND)) {
      String prefix = "";
      if (kind == FORMATTER_KIND) {
        prefix = FORMATTER_PREFIX;
      } else if (kind == ITEM_FORMATTER_KIND) {
        prefix = ITEM_FORMATTER_PREFIX;
      } else if (kind == FEED_FORMATTER_KIND) {
        prefix = FEED_FORMATTER_PREFIX;
      }

      // For name "Json" and FORMATTER_KIND the lookups are "belvomex.dynamicscrm.formatters.json",
      // "belvomex.formatters.json", "belvomex.formatters.Json", then "Json". Item and feed
      // formatters skip the first form.
      if (kind == FORMATTER_KIND) {
        cr = cp.lookup(OPERATION_PREFIX + ".formatters." + name.toLowerCase(), kind);
      }

      if (cr == null) {
        cr = cp.lookup(prefix + name.toLowerCase(), kind);
      }

      if (cr == null) {
        // exact match failed
        cr = cp.lookup(prefix + name, kind);
      }

      if (cr == null) {
        // case-sensitive match failed
        cr = cp.lookup(name, kind);
      }
    } else {
      // Operations try the module prefix, then "belvomex.", then the bare converted name.
      if (kind == OPERATION_KIND) {
        cr = cp.lookup(OPERATION_PREFIX + "." + validName, kind);
      }

      if (cr == null) {
        cr = cp.lookup("belvomex." + validName, kind);
      }

      if (cr == null) {
        cr = cp.lookup(validName, kind);
      }
    }

    // A match with neither a type nor both source and entry falls through to null, so callers
    // report it as not found.
    if (cr != null) {
      try {
        if (cr.type != null) {
          return newInstance(cr.type);
        } else if (cr.source != null && cr.entry != null) {
          return new ClassInstance(cr.source, cr.entry);
        }
      } catch (Exception ex) {
        // Any instantiation failure, including for formatters, is rethrown with the
        // "rsb:load_operation" code.
        this.logger.error("Error while instantiating operation/formatter object", ex);
        throw new RSBException("rsb:load_operation", "Unable to instantiate class " + name + ". " + ex.getMessage());
      }
    }

    return null;
  }

}
