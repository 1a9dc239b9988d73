/*
 * Stand-in for the statement stores: quiz submissions (submitTestAttempts) and xAPI statements are
 * stored here, not forwarded; the report page lists the statements.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import localserver.LocalServer.Req;
import localserver.LocalServer.Res;

/**
 * Serves one GET route and three POST routes. xapi/report renders each stored statement's verb id,
 * or the whole statement when it has none. Quiz attempt submissions go to testAttempts as strings.
 * Statements posted to quizxapi, or to xapi/statements after a fixed Basic credential check, go to
 * statements. Any other request gives null.
 */
public final class Sinks {

	private static final String XAPI_USER = "reader";
	private static final String XAPI_PASSWORD = "statements";

	private final State state;
	/** Stored quiz test attempts: "user|book|attempt JSON". */
	public final List<String> testAttempts = new ArrayList<>();
	public final List<JsonElement> statements = new ArrayList<>();

	Sinks(State state) {
		this.state = state;
	}

	Res handle(Req req, String path) {
		if ("GET".equals(req.method) && "xapi/report".equals(path)) {
			StringBuilder page = new StringBuilder("<p>").append(statements.size()).append(" statements</p><ul>");
			for (JsonElement e : statements) {
				JsonObject verb = e.isJsonObject() && e.getAsJsonObject().has("verb") && e.getAsJsonObject().get("verb").isJsonObject()
						? e.getAsJsonObject().getAsJsonObject("verb") : null;
				page.append("<li>").append(verb != null && verb.has("id") ? verb.get("id").getAsString() : e.toString()).append("</li>");
			}
			return Content.html("Learning report", page.append("</ul>").toString());
		}
		if (!"POST".equals(req.method)) {
			return null;
		}
		// quiz/user/{uid}/book/{book}/submitTestAttempts/
		String[] s = path.split("/");
		if (s.length >= 6 && "quiz".equals(s[0]) && "submitTestAttempts".equals(s[5])) {
			JsonObject body = req.json();
			JsonObject o = new JsonObject();
			if (!body.has("jsonData")) {
				o.addProperty("submitTestAttemptsResult", false);
				return Res.json(o);
			}
			testAttempts.add(s[2] + "|" + s[4] + "|" + body.get("jsonData").getAsString());
			o.addProperty("submitTestAttemptsResult", true);
			return Res.json(o);
		}
		// the learning-record store (Basic auth) and the quiz statement path
		if ("xapi/statements".equals(path)) {
			String auth = req.header("Authorization");
			String expected = "Basic " + Base64.getEncoder().encodeToString((XAPI_USER + ":" + XAPI_PASSWORD).getBytes(StandardCharsets.UTF_8));
			if (!expected.equals(auth)) {
				return Res.json(401, LocalServer.error(401, "Unauthorized"));
			}
			return Res.json(store(req.jsonElement()));
		}
		if ("quizxapi".equals(path)) {
			JsonObject o = new JsonObject();
			o.add("ids", store(req.jsonElement()));
			return Res.json(o);
		}
		return null;
	}

	private JsonArray store(JsonElement body) {
		JsonArray ids = new JsonArray();
		List<JsonElement> list = new ArrayList<>();
		if (body.isJsonArray()) {
			for (JsonElement e : body.getAsJsonArray()) {
				list.add(e);
			}
		} else {
			list.add(body);
		}
		for (JsonElement e : list) {
			if (e.isJsonObject() && !e.getAsJsonObject().has("id")) {
				e.getAsJsonObject().addProperty("id", UUID.randomUUID().toString());
			}
			statements.add(e);
			ids.add(e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : "");
		}
		return ids;
	}
}
