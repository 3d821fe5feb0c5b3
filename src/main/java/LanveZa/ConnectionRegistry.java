package LanveZa;

import java.util.Hashtable;

/** The open connections by instance id, up to MaxConnections (0 = no limit). */
class ConnectionRegistry {
	private static final ConnectionRegistry instance = new ConnectionRegistry();
	private static int maxConnections = 0;
	private final Hashtable<String, ConnectionContext> connections = new Hashtable<String, ConnectionContext>();

	static ConnectionRegistry getInstance() {
		return instance;
	}

	static void setMaxConnections(int max) {
		maxConnections = max;
	}

	synchronized void register(String id, ConnectionContext connection) throws Exception {
		if (maxConnections > 0 && this.connections.size() >= maxConnections && !this.connections.containsKey(id)) {
			throw new Exception("The maximum number of connections (" + maxConnections + ") has been reached.");
		}
		this.connections.put(id, connection);
	}

	void unregister(String id) {
		this.connections.remove(id);
	}

	ConnectionContext getConnection(String id) {
		return id == null ? null : this.connections.get(id);
	}
}
