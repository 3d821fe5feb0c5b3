package LanveZa;

/** The hosting server's context for the current thread (absent when the engine runs inside the driver). */
public interface ServiceContext {
  String expandPath(String path);
  ServerInfo getServerInfo();
  javax.servlet.http.HttpServletResponse getResponse();
}
