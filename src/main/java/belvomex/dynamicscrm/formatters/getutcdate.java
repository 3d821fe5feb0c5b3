/*
 * Produces the same value as sysutcdatetime and overrides only the info description shown for the
 * GETUTCDATE name.
 */
package belvomex.dynamicscrm.formatters;

import belvomex.dynamicscrm.RSBFormatter;

/**
 * The GETUTCDATE formatter, an alias for sysutcdatetime.
 */
public class getutcdate
  extends sysutcdatetime implements RSBFormatter {

  @Override
  public String info() {
    // Places the shared SqlDate namespace fragment between the description and the output element,
    // which declares a datetime type.
    return "<rsb:info title='GETUTCDATE()' " +
      "desc='Returns the current time stamp of the database system formatted as a UTC datetime value. This value is equal to SYSUTCDATETIME.'>" +

      function.sqlDateNamespace +

      "<output desc='The current time stamp of the database system formatted as a UTC datetime value.' xs:type='datetime'/>" +
      "</rsb:info>";
  }
}
