/*
 * Exposes random under the name rand and inherits all of its behaviour.
 */
package belvomex.dynamicscrm.formatters;

public class rand extends random {

}
