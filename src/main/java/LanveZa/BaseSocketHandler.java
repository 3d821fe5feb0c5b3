package LanveZa;

/** Shared state of socket handlers: the lock they wait on and the error a failed step leaves behind. */
class BaseSocketHandler {
    protected Object lock;
    protected EncodingException pendingError = null;

    BaseSocketHandler(Object lock) {
        this.lock = lock;
    }

    void fail(Exception e) {
        pendingError = e instanceof EncodingException ? (EncodingException) e
            : new EncodingException(CodedException.SYSTEM_ERROR_CODE, CodedException.describe(e));
    }

    /** Lets other threads working under the lock run for a moment; call while holding the lock. */
    void poll() {
        try {
            lock.wait(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
