package LanveZa;

/** A caller of EventPump.pumpEvents: whether pumping stays on, whether it wants its own event queue pushed. */
class PumpSession {
    boolean enabled = true;
    boolean pushQueue = false;
    int dispatched = 0;

    /** The event mode EventPump starts with: 0 = own queue when needed, 1 = the system queue. */
    static int defaultEventMode() {
        return 0;
    }

    void setEnabled(boolean on) {
        enabled = on;
    }

    boolean isPushQueue() {
        return pushQueue;
    }

    void countDispatched() {
        dispatched++;
    }
}
