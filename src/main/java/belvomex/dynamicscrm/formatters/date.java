/*
 * Declares date as a subclass of now with an empty body, inheriting all of its behaviour
 * unchanged.
 */
package belvomex.dynamicscrm.formatters;

public class date extends now {}
