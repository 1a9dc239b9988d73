// Stand-in for the outside MVC library (PureMVC-MultiCore-like) the reader was built on, written from its callers: its facade (synchronous delivery to the command and the mediators interested in a name, one observer per command name).
package c.a.a.a.c.b;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Facade, one per multiton key (kept in e). Holds the command, mediator and proxy registries and
 * delivers each notification synchronously, on the sender's thread, to the command registered for
 * its name and to the mediators that list the name in c().
 */
public class a_2 {

	/** Facades by key. */
	public static final Map<String, a_2> e = Collections.synchronizedMap(new HashMap<String, a_2>());

	/** Marks the command's place in a name's observer list. */
	private static final Object COMMAND = new Object();

	private final String multitonKey;
	private final Map<String, c.a.a.a.b.a_2> commands = new HashMap<String, c.a.a.a.b.a_2>();
	private final Map<String, c.a.a.a.b.e> mediators = new HashMap<String, c.a.a.a.b.e>();
	private final Map<String, c.a.a.a.b.j> proxies = new HashMap<String, c.a.a.a.b.j>();
	private final Map<String, List<Object>> observers = new HashMap<String, List<Object>>();

	protected a_2(String key) {
		multitonKey = key;
		e.put(key, this);
		a();
	}

	/** Init hook: the registries are ready. */
	protected void a() {
	}

	/** Removes the core of key: the facade and everything registered in it. */
	public static void m(String key) {
		a_2 facade = e.remove(key);
		if (facade != null) {
			synchronized (facade) {
				facade.commands.clear();
				facade.mediators.clear();
				facade.proxies.clear();
				facade.observers.clear();
			}
		}
	}

	// commands

	/** registerCommand: one observer per name, however often it is registered. */
	public void a(String name, c.a.a.a.b.a_2 command) {
		synchronized (this) {
			if (commands.put(name, command) == null) {
				observersOf(name).add(COMMAND);
			}
		}
	}

	public void registerCommand(String name, c.a.a.a.b.a_2 command) {
		a(name, command);
	}

	public void addMediator(String name, c.a.a.a.b.a_2 command) {
		a(name, command);
	}

	/** hasCommand */
	public synchronized boolean b(String name) {
		return commands.containsKey(name);
	}

	/** removeCommand */
	public synchronized void f(String name) {
		if (commands.remove(name) != null) {
			List<Object> list = observers.get(name);
			list.remove(COMMAND);
			if (list.isEmpty()) {
				observers.remove(name);
			}
		}
	}

	public void removeCommand(String name) {
		f(name);
	}

	// mediators

	/** registerMediator; a name already registered is ignored. */
	public void a(c.a.a.a.b.e mediator) {
		String name = mediator.getMediatorName();
		synchronized (this) {
			if (mediators.containsKey(name)) {
				return;
			}
			mediator.a(multitonKey);
			mediators.put(name, mediator);
			String[] interests = mediator.c();
			if (interests != null) {
				for (String interest : interests) {
					List<Object> list = observersOf(interest);
					if (!list.contains(mediator)) {
						list.add(mediator);
					}
				}
			}
		}
		mediator.a();
	}

	/** hasMediator */
	public synchronized boolean c(String name) {
		return mediators.containsKey(name);
	}

	/** retrieveMediator */
	public synchronized c.a.a.a.b.e i(String name) {
		return mediators.get(name);
	}

	public c.a.a.a.b.e retrieveMediator(String name) {
		return i(name);
	}

	public c.a.a.a.b.e getMediator(String name) {
		return i(name);
	}

	/** removeMediator: drops its observers, then calls its e(). */
	public c.a.a.a.b.e g(String name) {
		c.a.a.a.b.e mediator;
		synchronized (this) {
			mediator = mediators.remove(name);
			if (mediator == null) {
				return null;
			}
			for (java.util.Iterator<List<Object>> it = observers.values().iterator(); it.hasNext();) {
				List<Object> list = it.next();
				list.remove(mediator);
				if (list.isEmpty()) {
					it.remove();
				}
			}
		}
		mediator.e();
		return mediator;
	}

	public c.a.a.a.b.e removeMediator(String name) {
		return g(name);
	}

	// proxies

	/** registerProxy: replaces a proxy of the same name, then calls its a(). */
	public void a(c.a.a.a.b.j proxy) {
		proxy.a(multitonKey);
		synchronized (this) {
			proxies.put(proxy.getProxyName(), proxy);
		}
		proxy.a();
	}

	/** hasProxy */
	public synchronized boolean d(String name) {
		return proxies.containsKey(name);
	}

	/** retrieveProxy */
	public synchronized c.a.a.a.b.j j(String name) {
		return proxies.get(name);
	}

	public c.a.a.a.b.j retrieveProxy(String name) {
		return j(name);
	}

	public c.a.a.a.b.j getProxy(String name) {
		return j(name);
	}

	/** removeProxy: calls its dispose(). */
	public c.a.a.a.b.j h(String name) {
		c.a.a.a.b.j proxy;
		synchronized (this) {
			proxy = proxies.remove(name);
		}
		if (proxy != null) {
			proxy.dispose();
		}
		return proxy;
	}

	public c.a.a.a.b.j removeProxy(String name) {
		return h(name);
	}

	// notifications

	public void k(String name) {
		a(name, null, null);
	}

	public void a(String name, Object body) {
		a(name, body, null);
	}

	/** Sends a notification: runs the command for its name and calls the interested mediators. */
	public void a(String name, Object body, String type) {
		Note note = new Note(name, body, type);
		List<Object> targets;
		synchronized (this) {
			List<Object> list = observers.get(name);
			if (list == null) {
				return;
			}
			targets = new ArrayList<Object>(list);
		}
		for (Object target : targets) {
			if (target == COMMAND) {
				c.a.a.a.b.a_2 command;
				synchronized (this) {
					command = commands.get(name);
				}
				if (command != null) {
					command.a(multitonKey);
					command.b(note);
				}
			} else {
				c.a.a.a.b.e mediator = (c.a.a.a.b.e) target;
				boolean registered;
				synchronized (this) {
					registered = mediators.get(mediator.getMediatorName()) == mediator;
				}
				// one removed by an earlier handler of this notification is not called
				if (registered) {
					mediator.a(note);
				}
			}
		}
	}

	public void sendNotification(String name) {
		k(name);
	}

	public void sendNotification(String name, Object body) {
		a(name, body, null);
	}

	public void sendNotification(String name, Object body, String type) {
		a(name, body, type);
	}

	/** Sends name with body (callers use it right after registering the command for name). */
	public void registerObserver(String name, Object body) {
		a(name, body, null);
	}

	public void registerListener(String name, Object body) {
		a(name, body, null);
	}

	public void addListener(String name, Object body) {
		a(name, body, null);
	}

	public void addMediator(String name, Object body) {
		a(name, body, null);
	}

	private List<Object> observersOf(String name) {
		List<Object> list = observers.get(name);
		if (list == null) {
			list = new ArrayList<Object>();
			observers.put(name, list);
		}
		return list;
	}

	private static final class Note implements c.a.a.a.b.g {
		private final String name;
		private final Object body;
		private final String type;

		Note(String name, Object body, String type) {
			this.name = name;
			this.body = body;
			this.type = type;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public Object getBody() {
			return body;
		}

		@Override
		public String a() {
			return type;
		}

		@Override
		public String getType() {
			return type;
		}
	}
}
