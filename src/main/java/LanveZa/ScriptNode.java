package LanveZa;

import java.util.Vector;

import belvomex.dynamicscrm.RSBException;

/**
 * rsb:script: the root of a script, or a block that runs only for the request methods in its method
 * attribute (GET, POST, MERGE, DELETE; from the @x-http-method parameter, GET by default). With the @info
 * parameter the root only pushes its rsb:info.
 */
public class ScriptNode implements ValueVisitor {
  private final ScriptElement element;
  private final String method;

  public ScriptNode(ScriptElement element) {
    this.element = element;
    this.method = element.getAttribute("method");
  }

  public void apply(RequestContext req) throws RSBException {
    if (req.getParameters().getValue("@info") != null) {
      InfoTag info = findInfo(element);
      if (info != null) {
        info.pushInfo(req);
      }
      return;
    }
    execute(req);
  }

  public void execute(RequestContext req) throws RSBException {
    if (method != null) {
      String m = req.getParameters().getValue("@x-http-method");
      m = m == null ? "GET" : m;
      boolean match = false;
      String[] list = method.split(",");
      for (int i = 0; i < list.length; i++) {
        match |= list[i].trim().equalsIgnoreCase(m);
      }
      if (!match) {
        return;
      }
    }
    element.applyChildren(req);
  }

  private static InfoTag findInfo(ScriptElement e) {
    if (e.action instanceof InfoTag) {
      return (InfoTag) e.action;
    }
    Vector c = e.getChildren();
    for (int i = 0; i < c.size(); i++) {
      InfoTag found = findInfo((ScriptElement) c.get(i));
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** The usage information of the script's rsb:info, or null. */
  public Operation getOperation() throws RSBException {
    InfoTag info = findInfo(element);
    return info == null ? null : info.getOperation();
  }

  /** The rsb:sign element of the script, or null. */
  public ParamEntry getSignature() {
    for (int i = 0; i < element.children.size(); i++) {
      ScriptElement c = (ScriptElement) element.children.get(i);
      if (c.action instanceof ParamEntry) {
        return (ParamEntry) c.action;
      }
    }
    return null;
  }

  /** The script as normalised XML without its signature: what a hash-semantic signature covers. */
  public String getSemanticText() {
    return element.toXml();
  }

  public String describe() { return element.name; }
}
