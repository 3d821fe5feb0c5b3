package belvomex.dynamicscrm.formatters;

/**
 * Alias of the getfilemtime formatter.
 */
public class filemtime extends getfilemtime {
}
