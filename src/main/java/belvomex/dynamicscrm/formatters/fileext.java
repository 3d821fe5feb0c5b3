package belvomex.dynamicscrm.formatters;

/**
 * Alias of the getfileext formatter.
 */
public class fileext extends getfileext {
}
