/*
 * Stand-in for the reader's API service: login, bookshelf, book details, sync, groups, last read,
 * plans, logout, and the licence calls it always refuses.
 */
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import localserver.LocalServer.Req;
import localserver.LocalServer.Res;

public final class ReaderApi {

	private final State state;
	final Map<String, JsonObject> books = new LinkedHashMap<>();

	ReaderApi(State state, JsonObject seed) {
		this.state = state;
		for (JsonElement e : seed.getAsJsonArray("books")) {
			books.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
		}
	}

	JsonObject book(String id) {
		return books.get(id);
	}

	synchronized Res handle(Req req, String path) {
		return null;
	}
}
