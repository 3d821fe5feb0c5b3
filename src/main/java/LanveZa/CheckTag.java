package LanveZa;

import belvomex.dynamicscrm.RSBException;

/**
 * rsb:check attr="item.attr" (runs its children when the attribute has a value) and rsb:equals attr value
 * [case=ignore] (when the value equals); otherwise the rsb:else children run.
 */
public class CheckTag implements ValueVisitor {
  private final ScriptElement element;
  private final ScriptExpression attr, value;
  private final boolean equals, ignoreCase;

  public CheckTag(ScriptElement element, boolean equals) throws TagException {
    this.element = element;
    this.equals = equals;
    String a = element.getAttribute("attr"), v = element.getAttribute("value");
    if (a == null || (equals && v == null)) {
      throw new TagException(element.name, "The 'attr'" + (equals ? " and 'value' parameters" : " parameter") + " must be specified.", element);
    }
    attr = new ScriptExpression(a, element);
    value = v == null ? null : new ScriptExpression(v, element);
    ignoreCase = "ignore".equalsIgnoreCase(element.getAttribute("case"));
  }

  public void apply(RequestContext req) throws RSBException {
    String actual = ScriptExpression.lookup(req, attr.evaluate(req));
    boolean ok;
    if (!equals) {
      ok = actual != null && actual.length() > 0;
    } else {
      String expected = value.evaluate(req);
      ok = actual != null && (ignoreCase ? actual.equalsIgnoreCase(expected) : actual.equals(expected));
    }
    for (int i = 0; i < element.children.size(); i++) {
      ValueVisitor v = ((ScriptElement) element.children.get(i)).action;
      if (v != null && (v instanceof ElseTag) != ok) {
        if (v instanceof ElseTag) {
          ((ElseTag) v).run(req);
        } else {
          v.apply(req);
        }
      }
    }
  }

  public String describe() { return element.name; }
}
