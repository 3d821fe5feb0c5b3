package LanveZa;

import belvomex.dynamicscrm.RSBException;

/** rsb:push [item="name"]: hands the item (the current item by default) to the request's pusher. */
public class PushTag implements ValueVisitor {
  private final ScriptElement element;
  private final ScriptExpression item;

  public PushTag(ScriptElement element) throws TagException {
    this.element = element;
    String i = element.getAttribute("item");
    item = i == null ? null : new ScriptExpression(i, element);
  }

  public void apply(RequestContext req) throws RSBException {
    PropertyBag bag = item == null ? req.getCurrentItem() : req.findItem(item.evaluate(req));
    if (bag == null) {
      throw new TagException("rsb:push", "The item " + item.evaluate(req) + " does not exist.", element);
    }
    if (req.getPusher() != null) {
      req.getPusher().push(req, req.copyOutput(bag));
    }
  }

  public String describe() { return element.name; }
}
