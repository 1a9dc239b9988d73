package app.util;

/**
 * Holds the reader session: the access token and whether it is sent with requests.
 */
public class SessionState {

	private static SessionState instance;
	private boolean active;
	private String sessionId = "";

	public static synchronized SessionState getInstance() {
		if (instance == null) {
			instance = new SessionState();
		}
		return instance;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
