package belvomex.dynamicscrm.formatters;

/**
 * Alias for isgreater.
 */
public class greaterthan extends isgreater {
}
