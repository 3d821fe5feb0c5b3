package LanveZa;

/**
A ConnectionProperty represents a single property definition of the form name[=value].
*/
public class ConnectionProperty
{
  private String name = "";
  private String value = "";
  private boolean flag = false;
	private int index = -1;

/**
Instantiate a new ConnectionProperty with the given equation (name[=value]).
*/
public ConnectionProperty(String def)
{
	//Verify Params
	if(def == null || def.length() == 0 )
		return;

  //Parse definition.
  int x = def.indexOf("=");
  if(x == -1) {
    flag = true;
    name = def.trim();
  } else {
    name = def.substring(0, x).trim();
    if(x < def.length() - 1 )
      value = def.substring(x + 1).trim();
    //Remove quotes
    if(value.startsWith("\"")) {
      int len = value.length();
      if(value.charAt(len - 1) == '"')
        len--;
      value = value.substring(1, len);
    }
  }
	
	//Check for array propertyname[index]=value
	int b1 = name.indexOf( "[" );
	if( b1 !=-1 ){
		int b2 = name.indexOf( "]" , b1 );
		if( b2 < 0 ) b2 = name.length();
		if( b2 != b1){
			index = Integer.parseInt( name.substring( b1+1,b2) );
		}
		name = name.substring(0,b1) + (b2 == name.length() ? "" : 
			name.substring( b2 + 1)  );
	}
}

public int getIndex(){
	return this.index;
}

/**
True if this definition is a flag, false if it's a variable.
*/
public boolean getFlag()
  {
  return flag;
  }

/**
True if the name field matches the given name.
*/
public boolean matchesName(String matchName)
{
    return name.equalsIgnoreCase(matchName);
} // matchesName



/**
Returns the name of this property.
@return the name of this property.
*/
public String getName()
{
	return name;
}

/**
Returns the value of this property as a String.
@return the value of this property as a string.
*/
public String getValue()
  {
  return value;
  }


  public String getRawValue(){
		return this.value;
	}
	/**
	Interprets the value as a boolean and returns true if the value is
	one of 1, yes, true.
	@return true, if value is 1, yes, true.
	@throws CodedException (202) if current value not convertable to boolean
	*/
	public boolean parseBoolean() throws CodedException
	{	boolean b = false;
	String vlo = value.toLowerCase().trim();
		if(vlo.equals("1") || 
			vlo.equals("yes") ||
			vlo.equals("true")){
			b = true;
		}
		else if( vlo.equals("0") || 
	   vlo.equals("no") ||
	   vlo.equals("false") ){
	   b = false;
	  }
	  else{
	   throw new CodedException(202, 
	   "Error parsing boolean value \"" + name + "\": [" + value + "]");
	  }

		return b;
	}

/**
Interprets the value as a integer and returns that value.
@return the current value as a integer.
@throws CodedException if current value not convertable to an integer
*/
public int parseInt() throws CodedException
{
	try {
		String s = value.toLowerCase().trim();
		if(s.startsWith("0x"))
			return (int)StringUtils.parseHexLong(s.substring(2));
		else
			return Integer.parseInt(s);
	}
	catch(Exception e) {
		throw new CodedException(202, 
				"Error parsing integer value \"" + name + "\": [" + value + "]");
	}
}

/**
Interprets the value as a long and returns that value.
@return the current value as a long.
@throws CodedException if current value not convertable to a long
*/
public long parseLong() throws CodedException
{
	try {
		String s = value.toLowerCase().trim();
		if(s.startsWith("0x"))
			return StringUtils.parseHexLong(s.substring(2));
		else
			return Long.parseLong(s);
	}
	catch(Exception e) {
		throw new CodedException(202, "Error parsing long value \"" + name + "\": [" + value + "]");
	}
}


	
}
