package LanveZa;

/** A tag action told about each child element once the children are bound. */
public interface ChildElementHandler {
  void addChild(ScriptElement child) throws TagException;
}
