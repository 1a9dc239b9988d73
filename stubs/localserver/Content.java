/*
 * Stand-in for the content/download server: book packages, search databases, covers, enrichment
 * assets, uploaded files and the outcome-video pages.
 */
package localserver;

import localserver.LocalServer.Req;
import localserver.LocalServer.Res;

public final class Content {

	private final State state;

	Content(State state) {
		this.state = state;
	}

	synchronized Res handle(Req req, String path) {
		if (path.startsWith("videos/")) {
			return state.portal.videoPage(path.substring("videos/".length()));
		}
		return null;
	}
}
