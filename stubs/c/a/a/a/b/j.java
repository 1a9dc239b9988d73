// Stand-in for the outside MVC library (PureMVC-MultiCore-like) the reader was built on, written from its callers: its proxy interface.
package c.a.a.a.b;

/** Proxy. */
public interface j {

	String getProxyName();

	/** onRegister */
	void a();

	/** onRemove */
	void dispose();

	/** multiton key */
	void a(String key);
}
