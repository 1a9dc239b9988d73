// Stand-in for the outside MVC library (PureMVC-MultiCore-like) the reader was built on, written from its callers: its notification interface.
package c.a.a.a.b;

/** Notification. */
public interface g {

	String getName();

	Object getBody();

	/** type */
	String a();

	String getType();
}
