package LanveZa;

import java.util.Iterator;

/** Drops the shared schema caches older than the given seconds. */
class CachePurger {
  static void purge(int seconds) {
    synchronized (ConnectionContext.schemaCaches) {
      Iterator<SchemaCache> it = ConnectionContext.schemaCaches.values().iterator();
      while (it.hasNext()) {
        if (it.next().isExpired(seconds)) it.remove();
      }
    }
  }
}
