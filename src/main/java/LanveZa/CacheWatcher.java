package LanveZa;

import java.util.Timer;
import java.util.TimerTask;

/** Drops the stale tables of a QueryCache once a second while any table is held. */
class CacheWatcher {
  private final QueryCache cache;
  private Timer timer;

  CacheWatcher(QueryCache cache) {
    this.cache = cache;
  }

  synchronized void schedule() {
    if (timer != null) return;
    timer = new Timer("QueryCacheWatcher", true);
    timer.schedule(new TimerTask() {
      public void run() {
        String[] names = cache.tableNames();
        for (String name : names) {
          TableInfo info = cache.getTable(name);
          if (info != null && info.isStale()) cache.removeQuietly(name);
        }
        if (names.length == 0) CacheWatcher.this.cancel();
      }
    }, 1000, 1000);
  }

  synchronized void cancel() {
    if (timer != null) timer.cancel();
    timer = null;
  }
}
