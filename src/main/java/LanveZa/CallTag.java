package LanveZa;

import belvomex.dynamicscrm.RSBException;

/**
 * rsb:call op="name" in="item1,item2" output|out|item="name": runs the operation with the merged input items (the
 * current item, _input at the top of a script, when in is left out);
 * for each item it pushes, the item is stored under the output name and the children run (rsb:continue ends
 * one iteration).
 */
public class CallTag implements ValueVisitor, ItemPusher {
  private final ScriptElement element;
  private final ScriptExpression op, in;
  private final String out;

  public CallTag(ScriptElement element) throws TagException {
    this.element = element;
    String o = element.getAttribute("op");
    if (o == null) {
      throw new TagException("rsb:call", "The 'op' parameter must be specified.", element);
    }
    op = new ScriptExpression(o, element);
    String i = element.getAttribute("in");
    in = i == null ? null : new ScriptExpression(i, element);
    String name = element.getAttribute("output");
    name = name != null ? name : element.getAttribute("out");
    name = name != null ? name : element.getAttribute("item");
    out = name != null ? name : "_out1";
  }

  public void apply(RequestContext req) throws RSBException {
    PropertyBag input = new PropertyBag();
    if (in != null) {
      String[] names = in.evaluate(req).split(",");
      for (int i = 0; i < names.length; i++) {
        PropertyBag bag = req.findItem(names[i].trim());
        if (bag != null) {
          input.merge(bag, false);
        }
      }
    } else {
      input.merge(req.getCurrentItem(), false);
    }
    PropertyBag saved = req.findItem(out), current = req.getCurrentItem();
    try {
      req.execute(op.evaluate(req), input, new Iteration(req), null, null);
    } finally {
      req.putItem(out, saved != null ? saved : new PropertyBag(out));
      req.setCurrentItem(current);
    }
  }

  public void push(RequestContext req, PropertyBag item) throws RSBException { }

  private class Iteration implements ItemPusher {
    private final RequestContext scriptReq;

    Iteration(RequestContext scriptReq) {
      this.scriptReq = scriptReq;
    }

    public void push(RequestContext req, PropertyBag item) throws RSBException {
      PropertyBag copy = req.copyOutput(item);
      copy.setName(out);
      scriptReq.putItem(out, copy);
      scriptReq.setCurrentItem(copy);
      try {
        element.applyChildren(scriptReq);
      } catch (ContinueException ex) {
        // next item
      }
    }
  }

  public String describe() { return element.name; }
}
