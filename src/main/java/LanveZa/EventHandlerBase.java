package LanveZa;

/** Base of event handlers: keeps the object whose events they handle. */
abstract class EventHandlerBase {
    protected Object owner;

    EventHandlerBase(Object owner) {
        this.owner = owner;
    }
}
