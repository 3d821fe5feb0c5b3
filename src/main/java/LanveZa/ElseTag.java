package LanveZa;

import belvomex.dynamicscrm.RSBException;

/** rsb:else: the children its rsb:check/rsb:equals parent runs when the test fails. */
public class ElseTag implements ValueVisitor {
  private final ScriptElement element;

  public ElseTag(ScriptElement element) throws TagException {
    this.element = element;
    String pn = element.parent == null ? "" : element.parent.localName;
    if (!pn.equals("check") && !pn.equals("equals")) {
      throw new TagException("rsb:else", "rsb:else must be inside rsb:check or rsb:equals.", element);
    }
  }

  public void run(RequestContext req) throws RSBException { element.applyChildren(req); }

  public void apply(RequestContext req) { }

  public String describe() { return element.name; }
}
