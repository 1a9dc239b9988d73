// Stand-in for the outside MVC library (PureMVC-MultiCore-like) the reader was built on, written from its callers: its command interface.
package c.a.a.a.b;

/** Command. */
public interface a_2 {

	/** execute */
	void b(g notification);

	/** multiton key */
	void a(String key);
}
