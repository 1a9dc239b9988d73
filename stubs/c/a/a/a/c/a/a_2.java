// Stand-in for the outside MVC library (PureMVC-MultiCore-like) the reader was built on, written from its callers: its command base.
package c.a.a.a.c.a;

import c.a.a.a.b.g;
import c.a.a.a.c.d.Notifier;

/** Command base. */
public class a_2 extends Notifier implements c.a.a.a.b.a_2 {

	protected String key;

	public a_2() {
	}

	@Override
	public void a(String k) {
		a_4 = k;
		setKey(k);
	}

	public void setKey(String k) {
		key = k;
	}

	@Override
	public void b(g notification) {
		execute(notification);
	}

	public void execute(g notification) {
	}
}
