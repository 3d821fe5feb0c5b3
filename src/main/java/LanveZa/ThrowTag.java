package LanveZa;

import belvomex.dynamicscrm.RSBException;

/** rsb:throw code desc: ends the script with that error. */
public class ThrowTag implements ValueVisitor {
  private final ScriptElement element;
  private final ScriptExpression code, desc;

  public ThrowTag(ScriptElement element) throws TagException {
    this.element = element;
    String c = element.getAttribute("code"), d = element.getAttribute("desc");
    code = c == null ? null : new ScriptExpression(c, element);
    desc = d == null ? null : new ScriptExpression(d, element);
  }

  public void apply(RequestContext req) throws RSBException {
    throw new RSBException(code == null ? "rsb:throw" : code.evaluate(req), desc == null ? "" : desc.evaluate(req));
  }

  public String describe() { return element.name; }
}
