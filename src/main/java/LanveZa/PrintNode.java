package LanveZa;

import java.io.IOException;

import belvomex.dynamicscrm.RSBException;

/** Literal text of a script, written to the request's output stream. */
public class PrintNode implements ValueVisitor {
  private final ScriptElement element;

  public PrintNode(ScriptElement element) {
    this.element = element;
  }

  public void append(String text) { element.content.append(text); }

  public void apply(RequestContext req) throws RSBException {
    try {
      if (req.getOutputStream() != null) {
        req.getOutputStream().write(element.getContent().getBytes("UTF-8"));
      }
    } catch (IOException ex) {
      throw new RSBException("rsb:print", ex.getMessage());
    }
  }

  public String describe() { return element.getContent(); }
}
