package LanveZa;

/** A namespace declaration "prefix=uri" or "xmlns:prefix=\"uri\"", with its xmlns form. */
public class NamespaceInfo {
  public String prefix;
  public String uri;
  public String declaration;

  public NamespaceInfo() { }

  public NamespaceInfo(String decl) {
    parse(decl);
  }

  public void parse(String decl) {
    prefix = uri = declaration = null;
    if (decl == null) {
      return;
    }
    String s = decl.trim();
    if (s.startsWith("xmlns:")) {
      s = s.substring(6);
    }
    int eq = s.indexOf('=');
    if (eq <= 0) {
      return;
    }
    String p = s.substring(0, eq).trim(), u = s.substring(eq + 1).trim();
    if (u.length() > 1 && (u.charAt(0) == '"' || u.charAt(0) == '\'') && u.charAt(u.length() - 1) == u.charAt(0)) {
      u = u.substring(1, u.length() - 1);
    }
    if (p.length() > 0 && u.length() > 0) {
      addNamespace(p, u);
    }
  }

  public void addNamespace(String p, String u) {
    prefix = p;
    uri = u;
    declaration = "xmlns:" + p + "=\"" + u + "\"";
  }
}
