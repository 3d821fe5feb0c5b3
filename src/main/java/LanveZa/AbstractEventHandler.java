/*
 * Base for event handlers: subclasses implement handleEvent, and constructor arguments pass
 * unchanged to EventHandlerBase.
 */
package LanveZa;

abstract class AbstractEventHandler extends EventHandlerBase {

	public AbstractEventHandler(Object args) {
		super(args);
	}

	public abstract void handleEvent(String streamName, String namespace, String[] names);
}
