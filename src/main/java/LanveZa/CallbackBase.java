package LanveZa;

/** Base of processors driven for an owner: lets other threads run between chunks, stops when interrupted. */
class CallbackBase {
    protected final Object owner;

    CallbackBase(Object owner) {
        this.owner = owner;
    }

    protected void processEvents(int timeout) {
        Thread.yield();
        if (Thread.currentThread().isInterrupted())
            throw new ArchiveException(301, "Processing interrupted.");
    }

    /** Called once all input was processed. */
    protected void endProcessing() {
    }
}
