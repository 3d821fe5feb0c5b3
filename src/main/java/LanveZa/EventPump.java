package LanveZa;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.MenuComponent;
import java.awt.Toolkit;

/**
 * Pumps AWT events for a PumpSession. All state is static, so every session shares one queue and
 * one mode.
 */
class EventPump
{
    public static EventQueue eventQueue = null;
    public static Thread dispatchThread = null;
    /**
     * Mode 1 dispatches straight from the system queue. Any other value works through a pushed
     * PumpEventQueue.
     */
    public static int eventMode = PumpSession.defaultEventMode();

    // the wake-up event
    private static final AWTEvent wakeupEvent = new WakeupEvent();

    /**
     * The call that sets up the queue dispatches nothing; only later calls dispatch.
     */
    public static void pumpEvents(PumpSession session)
    {
        // Do we need to create our event queue?
        if (eventQueue == null) {
            // Get the system event queue
            EventQueue  systemQueue = null;
            try
            {
                systemQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
            }
            catch (Throwable ex)
            {
                // no AWT available
            }
            // Without AWT the session is disabled and eventQueue stays null.
            if (systemQueue == null) {
                // disable the event pump
                session.setEnabled(false);
                return;
            }

            // shall we use the system event queue in this thread?
            if (eventMode == 1) {
                eventQueue = systemQueue;
            }
            else {
                // if called from the AWT event thread, remember that thread
                if (EventQueue.isDispatchThread())
                    dispatchThread = Thread.currentThread();

                // we push a new event queue only if needed:
                //  - if requested by the client
                //  - if in the AWT event dispatch thread
                //  - if in the thread where we found the AWT event dispatch thread
                if (session.isPushQueue() ||
                        dispatchThread != null || EventQueue.isDispatchThread()) {
                    // After the push, events posted to the system queue land in this queue. If
                    // none of the conditions holds, eventQueue stays null and the next call
                    // repeats the setup.
                    eventQueue = new PumpEventQueue();
                    systemQueue.push(eventQueue);
                }
            }
        }
        else {
            if (eventMode == 1) {
                // At most one event per call. Peeking first keeps getNextEvent from blocking on an
                // empty queue.
                if (eventQueue.peekEvent() != null)
                    try {
                        AWTEvent event = eventQueue.getNextEvent();
                        Object source = event.getSource();
                        if (source instanceof Component)
                            ((Component)source).dispatchEvent(event);
                        else if (source instanceof MenuComponent)
                            ((MenuComponent)source).dispatchEvent(event);
                    } catch (Throwable ex) {
                        // just ignore
                    } finally { 
                        // Counted even when dispatch threw, or when the source was neither a
                        // Component nor a MenuComponent.
                        session.countDispatched();
                    }
            }
            else {
                // Once a dispatch thread has been recorded, a call from any thread pumps here.
                if (dispatchThread != null || EventQueue.isDispatchThread()) {
                    try {
                        // Drains every pending event. An empty queue gets the wake-up event
                        // instead, so a loop blocked waiting for events returns.
                        if (eventQueue.peekEvent() != null)
                            while (eventQueue.peekEvent() != null)
                                ((PumpEventQueue)eventQueue).dispatchEvent(eventQueue.getNextEvent());
                        else
                            // post a "wake up" event, so that a pending event loop
                            //  can exit
                            eventQueue.postEvent(wakeupEvent);                     
                    } catch (Throwable ex) {
                        // just ignore
                    }
                }
            }
        }
        return;
    }
}
