package LanveZa;

import java.text.SimpleDateFormat;
import java.util.Date;

class DateFormats {
    /** The current local time in a SimpleDateFormat pattern. */
    static String formatNow(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
