package LanveZa;

/** Watches the sign-in token the ops keep on the connection ("_expiredtime" and the token values beside it). */
class ConnectionMonitor {
	private static final String[] TOKEN_KEYS = { "_expiredtime", "_securitydata", "_assertionid", "_crmticket", "_proofToken" };
	private final ConnectionContext connection;

	ConnectionMonitor(ConnectionContext connection) {
		this.connection = connection;
	}

	/** True once the token's expiry time (UTC, "yyyy-MM-dd'T'HH:mm:ssZ") has passed. */
	boolean isTokenExpired() throws Exception {
		String expires = this.connection.getProperty("_expiredtime");
		String now = DateTimeBuilder.create().format("yyyy-MM-dd'T'HH:mm:ss") + "Z";
		return !StringUtils.isEmpty(expires) && now.compareTo(expires) > 0;
	}

	/** Drops the expired token so the next operation signs in again. */
	void refreshToken() {
		for (String key : TOKEN_KEYS) {
			this.connection.connectionProperties.remove(key.toLowerCase());
		}
	}
}
