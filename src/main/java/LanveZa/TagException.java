package LanveZa;

import belvomex.dynamicscrm.RSBException;

/** An error in a script tag, naming the tag. */
public class TagException extends RSBException {
  public final ScriptElement element;

  public TagException(String code, String message, ScriptElement element) {
    super(code, element == null ? message : message + " (" + element.name + ")");
    this.element = element;
  }
}
