package belvomex.dynamicscrm.formatters;

/**
 * Alias of the lfind formatter.
 */
public class find extends lfind {
}
