package LanveZa;

import java.util.Vector;

import belvomex.dynamicscrm.RSBContext;

/**
 * Used to perform asynchronous calls
 */
class EventQueueWorker implements Runnable {
  private BindingManager driver;
  private Vector queue = null;
  private String logSinkId = null;
  public boolean stopped = false;

  /**
   * Creates a new worker that is bound to a specific driver and operates
   * with a caller-specified queue of events.
   *
   * @param driver      specifies which binding manager the worker is bound to.
   * @param queue       specifies the queue from which events are read.
   * @param logSinkName specifies the name of the logging sink.
   */
  public EventQueueWorker(BindingManager driver, Vector queue, String logSinkName) {
    this.driver = driver;
    this.queue = queue;
    this.logSinkId = logSinkName;
  }

  /**
   * The worker ends when stopped is set, or after 20 consecutive polls find the queue empty. Any
   * dequeued event resets that count.
   */
  public void run() {
    int emptyCount = 0;
    while (!stopped && emptyCount < 20) {
      QueuedEvent e = null;
      // Until the runtime exists, it sleeps 500 ms and retries without counting an empty poll. An
      // interrupted sleep ends the worker.
      if (driver.getRuntime() == null) {
        try {
          Thread.sleep(500);
          continue;
        } catch (Exception ex) {
          break;
        }
      }

      // The head is taken under the queue's monitor so that producers and other workers never
      // remove the same element.
      synchronized (queue) {
        if (queue.size() > 0) {
          e = (QueuedEvent) queue.get(0);
          queue.removeElementAt(0);
          emptyCount = 0;
        } else {
          emptyCount++;
          SyncUtil.await(queue, 100);
        }
        SyncUtil.signal(queue);
      }

      if (e == null) continue;

      try {
        FeedDispatcher eqDisp = new FeedDispatcher(null);
        eqDisp.setCollectItems(true);

        RSBContext ctx = driver.createContext(eqDisp, null, null);
        ((ConnectorContext) ctx).getHost().state.async = true;

        ItemWrapper requestItem = new ItemWrapper(e.input);
        driver.setInput(ctx, requestItem);

        ctx.call(e.operation);

        Vector validItems = eqDisp.getItems();

        // pass the collected items to the callback, if one is set.
        if (e.callback != null) {
          // A callback gets the collected items on success and null on failure, so it must accept
          // null.
          e.callback.onResult(validItems);
        }
      } catch (Exception ex) {
        if (e.callback != null) {
          e.callback.onResult(null);
        }

        // A failed "log" event is not reported again, so a failing log sink cannot feed itself
        // endlessly. e.kind must not be null.
        if (!e.kind.toLowerCase().equals("log")
            && logSinkId != null && !logSinkId.equals("")) {
          RsbItem ev = new RsbItem();
          ev.setSingleValue("message", "Exception caused when trying to execute the event "
              + e.operation + ".\n" + CodedException.messageOf(ex));
          ev.setSingleValue("type", "error");

          String tsn = LogWriter.timestamp();
          ev.setSingleValue("timestamp", tsn);

          // The error entry goes back onto the same queue as a "log" event for the configured
          // sink.
          QueuedEvent cm = new QueuedEvent(logSinkId, "log", ev, null);
          synchronized (queue) {
            queue.add(cm);
            SyncUtil.signal(queue);
          }
        }
      }
    }
  }
}
