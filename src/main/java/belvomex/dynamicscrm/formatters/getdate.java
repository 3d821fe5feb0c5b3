/*
 * Gives the GETDATE formatter its value from current_timestamp and replaces only the info
 * metadata.
 */
package belvomex.dynamicscrm.formatters;

import belvomex.dynamicscrm.RSBFormatter;

/**
 * The GETDATE formatter.
 */
public class getdate
  extends current_timestamp implements RSBFormatter {
  @Override
  public String info() {
    // Reuses the shared SqlDate namespace fragment so this entry is listed with the other SQL date
    // formatters.
    return "<rsb:info title='GETDATE()' " +
      "desc='Returns the current time stamp of the database system as a datetime value. This value is equal to CURRENT_TIMESTAMP and SYSDATETIME.'>"+

      function.sqlDateNamespace +

      "<output desc='Returns current time stamp of the database system.' xs:type='datetime'/>" +
      "</rsb:info>";
  }

}
