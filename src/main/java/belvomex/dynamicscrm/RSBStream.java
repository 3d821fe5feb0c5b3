/*
 * Declares no members, so any class can implement it as a marker.
 */
package belvomex.dynamicscrm;

public interface RSBStream {

}
