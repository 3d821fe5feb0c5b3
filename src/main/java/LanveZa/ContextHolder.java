package LanveZa;

/** Holds the server context of the current thread; null when no server hosts the engine. */
public class ContextHolder {
  private static final ThreadLocal<ServiceContext> CURRENT = new ThreadLocal<ServiceContext>();

  public static ServiceContext current() { return CURRENT.get(); }
  public static void set(ServiceContext ctx) { CURRENT.set(ctx); }
}
