/*
 * Makes the match formatter available under the name regexmatch, unchanged.
 */
package belvomex.dynamicscrm.formatters;

public class regexmatch extends match {}
