package LanveZa;

/** Wait/notify on a shared lock object. */
class SyncUtil {
    public static void signal(Object lock) {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public static void await(Object lock, long millis) {
        synchronized (lock) {
            try {
                lock.wait(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
