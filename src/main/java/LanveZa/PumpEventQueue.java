package LanveZa;

import java.awt.AWTEvent;
import java.awt.EventQueue;

/** The event queue EventPump pushes, so that it can dispatch events itself. */
class PumpEventQueue extends EventQueue {
    @Override
    public void dispatchEvent(AWTEvent event) {
        super.dispatchEvent(event);
    }
}
