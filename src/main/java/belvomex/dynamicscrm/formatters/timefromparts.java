/*
 * Builds a time string from five integer arguments: hour, minute, seconds, fraction digits and a
 * precision that sets how many fraction digits to keep. format parses all five arguments first,
 * then checks the ranges, then joins the parts with colons and appends the fitted fraction after a
 * dot. Any bad input ends the call with an RSBException carrying the class name.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class timefromparts extends function implements RSBFormatter {
  public String info() {
    return "<rsb:info title='TIMEFROMPARTS(hour, minute, seconds, fractions, precision)' desc='Returns the time value for the specified hour, minute, and second.'>" +
      "<ns prefix=SqlDate         name=http://www.vendor.example/formatters/string />" +
      "<input name='hour' desc='The integer expression specifying the hour.' req='true'/>" +
      "<input name='minute' desc='The integer expression specifying the minute.' req='true'/>" +
      "<input name='seconds' desc='The integer expression specifying the seconds.' req='true'/>" +
      "<input name='fractions' desc='The integer expression specifying the fractions of the second.' req='true'/>" +
      "<input name='precision ' desc='The integer expression specifying the precision of the fraction.' req='true'/>" + 
      "<output desc='The datetime value for the specified time and with the specified precision.' xs:type='datetime'/>" +
      "</rsb:info>";
  }

  /**
   * Exactly five arguments are required. Parsing all five comes before any range check, so an
   * unparseable precision is reported even when the hour is out of range.
   */
  @Override
  public String format(String[] args) throws RSBException {
    if (args.length != 5) {
      throw new RSBException(StringUtils.getClassName(this), "You must set five parameters.");
    }
    int hour, minute, seconds, fractions, precision;
    try {
    	// Integer.parseInt throws on null, empty or non-numeric text, and each catch replaces that
    	// with a message naming the field.
    	hour = Integer.parseInt(args[0]);
    } catch (Exception e) {
      throw new RSBException(StringUtils.getClassName(this), "Hour is not a valid value.");
    }
    try {
    	minute = Integer.parseInt(args[1]);
    } catch (Exception e) {
      throw new RSBException(StringUtils.getClassName(this), "Minute is not a valid value.");
    }
    try {
    	seconds = Integer.parseInt(args[2]);
    } catch (Exception e) {
      throw new RSBException(StringUtils.getClassName(this), "Seconds is not a valid value.");
    }
    try {
    	fractions = Integer.parseInt(args[3]);
    } catch (Exception e) {
      throw new RSBException(StringUtils.getClassName(this), "Fractions is not a valid value.");
    }
    try {
    	precision = Integer.parseInt(args[4]);
    } catch (Exception e) {
      throw new RSBException(StringUtils.getClassName(this), "Precision is not a valid value.");
    }
    if (hour < 0 || hour > 23) {
    	throw new RSBException(StringUtils.getClassName(this), "Value of hour does not fall into the valid range.");
    }
    if (minute < 0 || minute > 59) {
    	throw new RSBException(StringUtils.getClassName(this), "Value of minute does not fall into the valid range.");
    }
    if (seconds < 0 || seconds > 59) {
    	throw new RSBException(StringUtils.getClassName(this), "Value of seconds does not fall into the valid range.");
    }
    if (precision < 0 || precision > 7) {
    	throw new RSBException(StringUtils.getClassName(this), "Value of precision does not fall into the valid range.");
    }
    // The parts are not zero-padded, so hour 9, minute 5 and seconds 3 give "9:5:3".
    String s = hour + ":" + minute + ":" + seconds, x = "" + fractions;
    // pad the fraction digits with zeros or cut them to the requested precision
    if (precision > x.length()) {
    	// Pads on the left with zeros: fractions 5 with precision 3 gives "005", so the result is
    	// "9:5:3.005".
    	for (int dif = precision - x.length(); dif > 0; dif--) {
			x = "0" + x;
		}
    } else if (precision <= 0) { 
    	// Only precision 0 reaches this branch, because negatives were rejected and a larger
    	// precision took the branch above. The empty fraction leaves out the dot.
    	x = "";
    } else x = x.substring(0, precision);
    if (x.length() > 0) {
    	s += "." + x;
    }
    return s;
  }
}
