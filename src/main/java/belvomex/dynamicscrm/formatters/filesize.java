package belvomex.dynamicscrm.formatters;

/**
 * Alias of the getfilesize formatter.
 */
public class filesize extends getfilesize {
}
