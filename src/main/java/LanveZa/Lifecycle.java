/*
 * Provides empty lifecycle hooks for subclasses to override; only finish has behaviour of its own.
 */
package LanveZa;

class Lifecycle {

  private HeaderUtils parent = null;

  public Lifecycle(HeaderUtils parent) {
    this.parent = parent;
  }

  protected void init() {
  }

  protected void prepare() throws ArchiveException{
  }

  public void begin() throws ArchiveException {
  }

  public void commit() throws ArchiveException {
  }

  public void rollback() throws ArchiveException {
  }
  
  public void flush() {
  }

  public void close() {
  }

  /**
   * Calls flush before close, so an overriding flush always runs ahead of an overriding close.
   */
  public void finish() {
    flush();
    close();
  }

  public void onEvent(String src, String msg) {
  }

  public void onMessage(String src, String msg) {
  }

}
