package belvomex.dynamicscrm.formatters;

/**
 * Alias of the getfilectime formatter.
 */
public class filectime extends getfilectime {
}
