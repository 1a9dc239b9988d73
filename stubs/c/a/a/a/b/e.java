// Stand-in for the outside MVC library (PureMVC-MultiCore-like) the reader was built on, written from its callers: its mediator interface.
package c.a.a.a.b;

/** Mediator. */
public interface e {

	String getMediatorName();

	Object getViewComponent();

	/** notification interests */
	String[] c();

	/** handle a notification */
	void a(g notification);

	/** onRegister */
	void a();

	/** onRemove */
	void e();

	/** multiton key */
	void a(String key);
}
