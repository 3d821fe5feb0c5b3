package LanveZa;

/** Binds a parsed element to its action by the tag's local name (rsb: prefix; the namespace URI may vary). */
public class ElementBinder {
  public static void bind(ScriptElement e) throws TagException {
    if (!"rsb".equalsIgnoreCase(e.prefix)) {
      return;
    }
    String n = e.localName.toLowerCase();
    if (n.equals("script")) e.action = new ScriptNode(e);
    else if (n.equals("print")) e.action = new PrintNode(e);
    else if (n.equals("info")) e.action = new InfoTag(e);
    else if (n.equals("set")) e.action = new SetAttributeAction(e);
    else if (n.equals("call")) e.action = new CallTag(e);
    else if (n.equals("check")) e.action = new CheckTag(e, false);
    else if (n.equals("equals")) e.action = new CheckTag(e, true);
    else if (n.equals("else")) e.action = new ElseTag(e);
    else if (n.equals("push")) e.action = new PushTag(e);
    else if (n.equals("map")) e.action = new MapTag(e);
    else if (n.equals("throw")) e.action = new ThrowTag(e);
    else if (n.equals("include")) e.action = new IncludeTag(e);
    else if (n.equals("connector")) {
      ConnectorMetadata connector = new ConnectorMetadata(e);
      e.action = connector;
      for (int i = 0; i < e.children.size(); i++) connector.addChild((ScriptElement) e.children.get(i));
    }
    else if (n.equals("sign")) e.action = new ParamEntry(e);
    else if (n.equals("continue")) e.action = new ContinueAction(e);
    else throw new TagException("rsb:parse", "Unknown tag rsb:" + e.localName + ".", e);
  }
}
