package LanveZa;

/** Receives the cache database's log messages (ConnectionContext writes them to its log). */
public interface MessageListener {
	void logMessage(String message, int level);
}
