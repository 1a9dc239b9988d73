// Stand-in for the outside MVC library (PureMVC-MultiCore-like) the reader was built on, written from its callers: its proxy base.
package c.a.a.a.c.e;

import c.a.a.a.c.d.Notifier;

/**
 * Proxy base. The constructors run the init hooks at once: (name) calls T, whose default calls
 * init, whose default calls initialize; (name, data) calls b(name, data).
 */
public class a_2 extends Notifier implements c.a.a.a.b.j {

	private String proxyName;
	private Object data;

	protected String name;
	protected String sessionId;

	public a_2() {
	}

	public a_2(String proxyName) {
		this.proxyName = proxyName;
		T(proxyName);
	}

	public a_2(String proxyName, Object data) {
		this.proxyName = proxyName;
		b(proxyName, data);
	}

	protected void T(String proxyName) {
		init(proxyName);
	}

	protected void init(String proxyName) {
		initialize(proxyName);
	}

	protected void initialize(String proxyName) {
	}

	protected void b(String proxyName, Object data) {
		this.data = data;
	}

	@Override
	public String getProxyName() {
		return proxyName;
	}

	@Override
	public void a(String key) {
		a_4 = key;
		setName(key);
		setSessionId(key);
	}

	public void setName(String key) {
		name = key;
	}

	public void setSessionId(String key) {
		sessionId = key;
	}

	@Override
	public void a() {
	}

	@Override
	public void dispose() {
	}
}
