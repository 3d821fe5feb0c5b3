/*
 * Formatter that returns its first parameter unless that parameter is null or empty, in which case
 * it returns the second.
 */
package belvomex.formatters;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;
import belvomex.dynamicscrm.formatters.function;

public class isnull extends function implements RSBFormatter
{

  public isnull()
  {
    super();
  }

  public String info()
  {
    return "<rsb:info title='ISNULL ( check_expression , replacement_value )' desc='Replaces null with the specified replacement value.'><ns prefix=SqlString         name=http://www.belvomex.com/formatters/string /><input name='check_expression' desc='The expression to be checked for null.' required='true' /><input name='replacement_value' desc='The expression to be returned if check_expression is null.' required='true' /><output desc='Returns the value of check_expression if it is not null; otherwise, replacement_value is returned.'/></rsb:info>";
  }

  @Override
  public String format(String[] parameters)
  throws RSBException
  {
    // Exactly two parameters are required, matching the two required inputs in info.
    if (parameters.length != 2)
      throw new RSBException("isnull", "You must set two parameters.");
    // An empty string counts as null here: ("", "x") returns "x", while ("a", "x") returns "a".
    if (parameters[0] != null && parameters[0].length() > 0)
      return parameters[0];
    return parameters[1];
  }

}
