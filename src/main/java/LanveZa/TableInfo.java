package LanveZa;

/** A table held by the QueryCache: when it was loaded and for how many seconds (QueryCache=N) it stays valid. */
class TableInfo {
  private final long loaded = System.currentTimeMillis();
  private final int seconds;

  TableInfo(int seconds) {
    this.seconds = seconds;
  }

  boolean isOutdated(int seconds) {
    return System.currentTimeMillis() - this.loaded >= seconds * 1000L;
  }

  boolean isStale() {
    return isOutdated(this.seconds);
  }
}
