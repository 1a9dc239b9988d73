/*
 * Stand-in for the statement stores: quiz submissions and xAPI statements are stored, not forwarded.
 */
package localserver;

import localserver.LocalServer.Req;
import localserver.LocalServer.Res;

public final class Sinks {

	private final State state;

	Sinks(State state) {
		this.state = state;
	}

	synchronized Res handle(Req req, String path) {
		return null;
	}
}
