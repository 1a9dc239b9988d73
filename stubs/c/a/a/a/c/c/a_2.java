// Stand-in for the outside MVC library (PureMVC-MultiCore-like) the reader was built on, written from its callers: its mediator base.
package c.a.a.a.c.c;

import c.a.a.a.b.g;
import c.a.a.a.c.d.Notifier;

/** Mediator base. The constructor runs the hook b(name, viewComponent). */
public class a_2 extends Notifier implements c.a.a.a.b.e {

	private String mediatorName;
	private Object viewComponent;

	public a_2() {
	}

	public a_2(String name, Object viewComponent) {
		b(name, viewComponent);
	}

	public void b(String name, Object viewComponent) {
		this.mediatorName = name;
		this.viewComponent = viewComponent;
	}

	public void b(Object viewComponent) {
		this.viewComponent = viewComponent;
	}

	@Override
	public String getMediatorName() {
		return mediatorName;
	}

	@Override
	public Object getViewComponent() {
		return viewComponent;
	}

	@Override
	public String[] c() {
		return new String[0];
	}

	@Override
	public void a(g notification) {
	}

	@Override
	public void a() {
	}

	public void onRegister() {
		a();
	}

	@Override
	public void e() {
	}
}
