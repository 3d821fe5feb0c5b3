package LanveZa;

/** The session a connection signs in with: its script session, or an OAuth client id and secret. */
public class SessionManager {
	final RsbSession session;
	final String clientId;
	final String clientSecret;

	SessionManager(RsbSession session) {
		this(session, null, null);
	}

	SessionManager(String clientId, String clientSecret) {
		this(null, clientId, clientSecret);
	}

	private SessionManager(RsbSession session, String clientId, String clientSecret) {
		this.session = session;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}
}
