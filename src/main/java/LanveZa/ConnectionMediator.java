package LanveZa;

import belvomex.dynamicscrm.RSBBasicItem;

/** The "_connection" item the scripts and ops read: the connection's properties, and "_hashcode" naming the connection. */
class ConnectionMediator implements RSBBasicItem {
	private final ConnectionContext connection;

	ConnectionMediator(ConnectionContext connection) {
		this.connection = connection;
	}

	public String getAttr(String name) {
		return "_hashcode".equals(name) ? this.connection.instanceId : this.connection.getProperty(name);
	}

	public String setAttr(String name, String value) {
		this.connection.setProperty(name, value);
		return value;
	}

	public String[] listAttrs() {
		return this.connection.connectionProperties.keySet().toArray(new String[0]);
	}

	public String getName() {
		return "_connection";
	}
}
