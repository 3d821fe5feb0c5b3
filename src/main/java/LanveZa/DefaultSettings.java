/*
 * BaseSetting subclass whose constructor sets the default size to 10.
 */
package LanveZa;

class DefaultSettings extends BaseSetting {

	public DefaultSettings() {
		setDefaultSize(10);
	}
}
