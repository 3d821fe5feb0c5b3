/*
 * Subclass of FieldDefinition whose constructor fixes its configuration and sets searchMode to 3.
 */
package LanveZa;

class FieldDefinition2 extends FieldDefinition {
    /**
	 * Constructor
	 */
	public FieldDefinition2() {
		configure(26, 1, false);
		searchMode = 3;
	}
}
