/*
 * Static conversions from attribute strings to int, long, boolean and date text. Null counts as
 * absent and maps to 0, false or an empty string. Text that cannot be read as an int, long or
 * boolean raises RSBException with code rsb:StrFormat and the offending value in brackets. Date
 * conversion never raises; text it cannot parse comes back unchanged.
 */
package belvomex.dynamicscrm;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class RSBUtils {
    
    /**
     * Input is trimmed before parsing, so " 42 " gives 42, while "4.2" or a value beyond the int
     * range fails to parse and is reported as rsb:StrFormat.
     */
    public static int getAsInt(String value) throws RSBException {
        if (value == null) return 0;
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception ex) {
            throw new RSBException("rsb:StrFormat", "Error parsing integer value [" + value + "]");
        }
    }

    /**
     * Follows the same rules as getAsInt, but within the long range.
     */
    public static long getAsLong(String value) throws RSBException {
        if (value == null) return 0;
        try {
            return Long.parseLong(value.trim());
        } catch (Exception ex) {
            throw new RSBException("rsb:StrFormat", "Error parsing long value [" + value + "]");
        }
    }

    public static boolean getAsBool(String value) throws RSBException {
        if (value == null) return false;
        
        value = value.trim();
        // The digits 1 and 0 must match exactly, while yes, true, no and false match in any case,
        // so "TRUE" gives true and "2" throws.
        if (value.equals("1") || value.toLowerCase().equals("yes") || value.toLowerCase().equals("true")) {
            return true;
        } else if (value.equals("0") || value.toLowerCase().equals("no") || value.toLowerCase().equals("false")) {
            return false;
        } else {
            throw new RSBException("rsb:StrFormat", "Error parsing boolean value [" + value + "]");
        }
    }

    public static String getAsDate(String value) throws RSBException {
        if (value == null) value = "";
        try {
            // A new formatter is created on each call, so no SimpleDateFormat instance is shared
            // between threads; day and month names are read in the default locale.
            DateFormat df = new SimpleDateFormat("EEE, dd MMM hh:mm:ss z");
            // On success the caller gets Date.toString output rather than the original text; a
            // ParseException, including the one raised for the empty string that null input
            // becomes, returns the input as given.
            return df.parse(value).toString();
        } catch (IllegalArgumentException e) {
            return value;
        } catch (ParseException e) {
            return value;
        }
    }

}
