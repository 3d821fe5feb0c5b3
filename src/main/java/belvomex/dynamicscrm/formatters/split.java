/*
 * Exposes the behaviour of lsplit under the name split.
 */
package belvomex.dynamicscrm.formatters;

public class split extends lsplit {

}
