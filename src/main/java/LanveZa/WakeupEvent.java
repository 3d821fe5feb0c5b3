package LanveZa;

import java.awt.AWTEvent;

/** Empty event EventPump posts so that a waiting event loop returns. */
class WakeupEvent extends AWTEvent {
    WakeupEvent() {
        super(new Object(), AWTEvent.RESERVED_ID_MAX + 1);
    }
}
