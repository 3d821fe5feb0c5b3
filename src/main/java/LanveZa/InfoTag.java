package LanveZa;

import java.util.Enumeration;
import java.util.Vector;

import belvomex.dynamicscrm.RSBException;

/** rsb:info: the script's usage; in info mode one item per input, output and attr (info:name, info:type...). */
public class InfoTag implements ValueVisitor {
  private static final String[][] MAP = { { "key", "iskey" }, { "readonly", "isreadonly" },
      { "nullable", "isnullable" }, { "columnsize", "columnsize" }, { "scale", "scale" }, { "required", "required" },
      { "default", "default" }, { "alias", "alias" }, { "reference", "reference" }, { "other", "other" },
      { "values", "values" } };
  private final ScriptElement element;

  public InfoTag(ScriptElement element) {
    this.element = element;
  }

  public Operation getOperation() {
    Operation op = new Operation(element.getAttribute("title"));
    op.setInfo(element.toXml());
    return op;
  }

  public void pushInfo(RequestContext req) throws RSBException {
    Operation op = getOperation();
    ItemPusher pusher = req.getPusher();
    if (pusher == null) {
      return;
    }
    PropertyBag head = new PropertyBag("info");
    head.setSingleValue("info:name", op.title);
    head.setSingleValue("info:description", op.getDescription());
    head.setSingleValue("info:methods", op.methods);
    head.setSingleValue("info:properties", op.properties);
    head.setSingleValue("info:type", "INFO");
    pusher.push(req, head);
    Vector all = new Vector(op.getInputs());
    all.addAll(op.getOutputs());
    for (int i = 0; i < all.size(); i++) {
      ParamInfo p = (ParamInfo) all.get(i);
      PropertyBag item = new PropertyBag("info");
      item.setSingleValue("info:name", p.name);
      item.setSingleValue("info:type", p.kind);
      item.setSingleValue("info:description", p.description);
      item.setSingleValue("info:datatype", p.type == null ? "string" : p.type);
      for (int j = 0; j < MAP.length; j++) {
        if (p.get(MAP[j][0]) != null) {
          item.setSingleValue("info:" + MAP[j][1], p.get(MAP[j][0]));
        }
      }
      pusher.push(req, item);
    }
  }

  public void apply(RequestContext req) { }

  public String describe() { return element.name; }
}
