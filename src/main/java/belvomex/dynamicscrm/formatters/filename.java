package belvomex.dynamicscrm.formatters;

/**
 * Alias of the getfilename formatter.
 */
public class filename extends getfilename {
}
