/*
 * Computes the last day of a month from a start date and an optional month offset, as a function
 * taking all inputs in one argument array. format checks the argument count, parses the date and
 * then the offset, moves to the month after the target month and steps back one day from its first
 * day. The result is returned as yyyy-MM-dd.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.DateTimeBuilder;
import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class eomonth extends function implements RSBFormatter {
    public eomonth() {
    }

    public String info() {
        return "<rsb:info title='EOMONTH(start_date [, month_to_add ])' desc='Returns the last day of the month that contains the specified date with an optional offset.'>" + "<ns prefix=SqlDate         name=http://www.belvomex.com/formatters/string />" + "<input name='start_date' desc='The datetime expression specifying the date for which to return the last day of the month.' req=true />" + "<input name='month_to_add' desc='The optional integer expression specifying the number of months to add to start_date.' />" + "<output desc='The date of the last day of the month.' xs:type='date'/>" + "</rsb:info>";
    }

    @Override
    public String format(String[] args) throws RSBException {
        // Only one or two arguments are accepted; any other count fails before parsing begins.
        if (args.length < 1) {
            throw new RSBException(StringUtils.getClassName(this), "You must set at least one parameter.");
        } else if (args.length > 2) {
            throw new RSBException(StringUtils.getClassName(this), "You can set at most two parameters.");
        } else {
            String startDateText = args[0];
            // An empty offset text leaves months at zero, so a missing second argument selects the
            // start date's own month.
            String monthText = "";
            if (args.length > 1) {
                monthText = args[1];
            }

            int months = 0;
            // A null or empty start date falls to the else branch below and fails with the same
            // message as an unparsable one.
            if (startDateText != null && startDateText.length() > 0) {
                DateTimeBuilder start;
                try {
                    start = DateTimeBuilder.parse(startDateText);
                } catch (Exception e) {
                    throw new RSBException(StringUtils.getClassName(this), "start_date is not a valid date.");
                }

                try {
                    if (monthText != null && monthText.length() > 0) {
                        months = Integer.parseInt(monthText);
                    }
                } catch (Exception e) {
                    throw new RSBException(StringUtils.getClassName(this), "month_to_add must be an integer value.");
                }

                // First day of the following month, minus one day
                start.addMonths(months + 1);
                // For example, a January date with offset 1 gets 2 months added and lands in
                // March; day 1 of March minus one day is the last day of February. An offset of -1
                // adds zero months and gives the end of the month before the start date.
                DateTimeBuilder end = new DateTimeBuilder(start.getYear(), start.getMonth(), 1);
                end.addDays(-1);
                // Only the date part is returned, because end is built from year, month and day 1,
                // so any time of day in the input is dropped.
                return end.format("yyyy-MM-dd");
            } else {
                throw new RSBException(StringUtils.getClassName(this), "start_date is not a valid date.");
            }
        }
    }
}
