/*
 * Formatter that returns the current date and time as text. It formats with the single optional
 * parameter, or with "G" when none is given.
 */
package belvomex.formatters;

import LanveZa.DateTimeBuilder;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;
import belvomex.dynamicscrm.formatters.function;

public class current_date extends function implements RSBFormatter{
  public current_date(){}
	
  public String info(){
    return "<rsb:info title='CURRENT_DATE()' desc='Returns the current datetime value.'><ns prefix=SqlDate         name=http://www.belvomex.com/formatters/string /><input name='outputformat' desc='The format specifier. Valid specifiers: d(short date pattern), D(long date pattern), f(long date/short time pattern), F(long date/time pattern), g(general short date/time pattern), G(general short date/long time pattern), r or R(RFC1123 pattern), s(sortable date/time pattern), t(short time pattern), T(long time pattern), file(windows file time), MM/dd/yy, etc.' /><output desc='Returns the current system time stamp.' xs:type='datetime'/></rsb:info>";
  }

  @Override
  public String format(String[] parameters) throws RSBException{
    // Zero or one parameter is accepted; more than one raises an error.
    if (parameters.length > 1) throw new RSBException("current_date", "You must set one parameter.");
    // For example, with no parameter the current time is formatted with "G", the general short
    // date and long time pattern described in info.
    return DateTimeBuilder.now().format(parameters != null && parameters.length > 0 ? parameters[0] : "G");
  }
}
