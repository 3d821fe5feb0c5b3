/*
 * Joins SourceBinding and DataConnector into one type, adding no members of its own.
 */
package LanveZa;

public interface ExtendedSource extends SourceBinding, DataConnector {

}
