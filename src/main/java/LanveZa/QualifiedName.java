package LanveZa;

/**
Utility class for manipulating qualified names.
*/
class QualifiedName
{
  String qualifiedName = "";
  String fullName = "";
  String objectName = "";
  String server = "";
  String options = "";
  QualifiedName(String name)
    {
    super();
    parse(name, "", "");
    }
  QualifiedName(String name, String def_server)
    {
    super();
    parse(name, def_server, "");
    }
   QualifiedName(String name, String def_server, String def_options)
    {
    super();
    parse(name, def_server, def_options);
    }
   public void clear()
    {
    this.options = this.server = this.objectName = this.fullName = this.qualifiedName = "";
    }
   public void parse(String name, String def_server, String def_options)
    {
    clear();
    int x = name.indexOf("/");
    if(x >= 0) {
      this.options = name.substring(x + 1);
      this.objectName = name.substring(0, x);
    } else {
      this.options = def_options;
      this.objectName = name;
    }
    //////////
    //Split up data source and server name.
    x = this.objectName.indexOf("@");
    if(x >= 0) {
      this.server = this.objectName.substring(x + 1);
      this.objectName = this.objectName.substring(0, x);
    } else {
      this.server = def_server;
    }
    if(this.objectName.length() == 0)
      this.qualifiedName = this.server;
    else if(this.server.length() == 0)
      this.qualifiedName = this.objectName;
    else
      this.qualifiedName = this.objectName + "@" + this.server;
    if(this.options.length() == 0)
      this.fullName = this.qualifiedName;
    else
      this.fullName = this.qualifiedName + "/" + this.options;
    }
  /**
  Compares two qualified names case-insensitively, without their options.
  */
  @Override
public boolean equals(Object o)
  {
  if(o instanceof QualifiedName)
    return this.qualifiedName.equalsIgnoreCase(((QualifiedName)o).qualifiedName);
  else if(o instanceof String)
    return this.qualifiedName.equalsIgnoreCase((String)o);
  else
    return false;
  }
  @Override
public int hashCode()
  {
  int h = 0;
  for(int i = 0; i < this.qualifiedName.length(); i++)
    h = 31 * h + Character.toLowerCase(Character.toUpperCase(this.qualifiedName.charAt(i)));
  return h;
  }
}
