// Stand-in for the outside MVC library (PureMVC-MultiCore-like) the reader was built on, written from its callers: its notifier, what its command, mediator and proxy bases share.
package c.a.a.a.c.d;

/** Notifier: what the command, mediator and proxy bases share. Sends go to the facade of the key a_4. */
public class Notifier {

	protected String a_4;

	public void a(String key) {
		a_4 = key;
	}

	/** The facade registered under a_4 (the app's AppFacade), or null before registration. */
	public c.a.a.a.c.b.a_2 R0() {
		return a_4 == null ? null : c.a.a.a.c.b.a_2.e.get(a_4);
	}

	public c.a.a.a.c.b.a_2 getFacade() {
		return R0();
	}

	public void S(String name) {
		a(name, null, null);
	}

	public void a(String name, Object body) {
		a(name, body, null);
	}

	public void a(String name, Object body, String type) {
		c.a.a.a.c.b.a_2 facade = R0();
		if (facade != null) {
			facade.a(name, body, type);
		}
	}

	public void sendNotification(String name) {
		S(name);
	}

	public void sendNotification(String name, Object body, String type) {
		a(name, body, type);
	}
}
