package LanveZa;

/** Checks the licence for a connection before it is opened. */
public interface KeyChecker {
	void DoKeyCheck(ConnectionContext connection) throws Exception;
}
