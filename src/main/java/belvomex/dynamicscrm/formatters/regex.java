/*
 * Makes the match formatter available under the name regex, unchanged.
 */
package belvomex.dynamicscrm.formatters;

public class regex extends match {
}
