package LanveZa;

import java.util.Vector;

/** A tag action that owns child components and a script language they inherit. */
public abstract class ScriptComponent {
  public Vector children = new Vector();
  public String language;
}
