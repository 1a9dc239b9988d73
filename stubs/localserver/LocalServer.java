/*
 * Stand-in for the app's backends (student portal, assessment engine, focused-review content
 * service, reader API, content/download server, uploads and statement stores): a small HTTP server
 * on 127.0.0.1 doing the work from its own state, seeded from stubs/localserver/seed/.
 */
package localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

public final class LocalServer {

	/** Path prefixes of the services (the app's base URLs are the server address plus these). */
	static final String PORTAL = "/StudentPortal.svc/";
	static final String ENGINE = "/assessments/api/";
	static final String OPS = "/ops/api/1.0/";
	static final String TEMPLATES = "/alt/public/templates/";
	static final String READER = "/op/api";
	static final String CONTENT = "/content/";
	static final String SINKS = "/sinks/";

	static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	private static String baseUrl;
	private static String secureBaseUrl;
	private static Listener server;
	private static Listener secureServer;
	private static State state;

	/** The clock the services read for the time users live through (sessions, time spent, quizzes, loans); the start's is the device's. */
	public static volatile LongSupplier clock = System::currentTimeMillis;

	/** Every request seen, "METHOD path", for the log of unknown calls and for the tests. */
	public static final List<String> log = new ArrayList<>();

	private LocalServer() {
	}

	static long now() {
		return clock.getAsLong();
	}

	/** Starts the server once per JVM and sets the "fr2.server" property; returns the base URL. */
	public static synchronized String start() {
		if (baseUrl != null) {
			return baseUrl;
		}
		try {
			server = new Listener(false);
			server.start(0, true);
			baseUrl = "http://127.0.0.1:" + server.getListeningPort();
			secureServer = new Listener(true);
			secureServer.makeSecure(Tls.serverContext().getServerSocketFactory(), null);
			secureServer.start(0, true);
			secureBaseUrl = "https://127.0.0.1:" + secureServer.getListeningPort();
			state = new State(baseUrl, secureBaseUrl, seedDir());
			System.setProperty("fr2.server", baseUrl);
			return baseUrl;
		} catch (IOException e) {
			throw new IllegalStateException("local server did not start", e);
		}
	}

	/** Back to the seed data (each test starts from it); returns the base URL. */
	public static synchronized String reset() {
		start();
		synchronized (LocalServer.class) {
			state = new State(baseUrl, secureBaseUrl, seedDir());
			unreachable = false;
			synchronized (log) {
				log.clear();
			}
		}
		return baseUrl;
	}

	/** The running server's state (users, sessions, attempts, books…). */
	public static State state() {
		start();
		return state;
	}

	public static String secureBaseUrl() {
		start();
		return secureBaseUrl;
	}

	/** Seed data folder: stubs/localserver/seed under the working directory, or "fr2.server.seed". */
	static File seedDir() {
		String dir = System.getProperty("fr2.server.seed");
		return new File(dir != null ? dir : "stubs/localserver/seed");
	}

	/** The device without a network (the start's "offline"): requests are dropped unanswered, as no network would carry them. */
	public static volatile boolean unreachable;

	/**
	 * One listener (plain or TLS) on 127.0.0.1. NanoHTTPD writes the status line from the response's
	 * own reason phrase, as the portal's (e.g. "409 Account locked") that the app shows.
	 */
	private static final class Listener extends NanoHTTPD {
		private final boolean secure;

		Listener(boolean secure) {
			super("127.0.0.1", 0);
			this.secure = secure;
		}

		@Override
		public Response serve(IHTTPSession session) {
			if (unreachable) {
				// the connection closes with no answer
				throw new IllegalStateException("unreachable");
			}
			try {
				return respond(handle(new Req(session, secure)));
			} catch (IOException e) {
				return respond(Res.text(400, "unreadable request: " + e));
			}
		}

		/** Bodies go out as written (the reader's clients don't all ask for or undo gzip). */
		@Override
		protected boolean useGzipWhenAccepted(Response r) {
			return false;
		}

		private static Response respond(Res res) {
			Response.Status known = Response.Status.lookup(res.status);
			String reason = res.reason != null ? res.reason
					: known != null ? known.getDescription().substring(known.getDescription().indexOf(' ') + 1) : "";
			Response.IStatus status = new Response.IStatus() {
				@Override
				public String getDescription() {
					return res.status + " " + reason;
				}

				@Override
				public int getRequestStatus() {
					return res.status;
				}
			};
			Response r = newFixedLengthResponse(status, res.type, new ByteArrayInputStream(res.body), res.body.length);
			for (Map.Entry<String, String> h : res.headers.entrySet()) {
				r.addHeader(h.getKey(), h.getValue());
			}
			return r;
		}
	}

	private static Res handle(Req req) {
		Res res;
		try {
			synchronized (log) {
				log.add(req.method + " " + req.path);
			}
			synchronized (LocalServer.class) {
				res = route(req);
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = Res.text(500, "server error: " + e);
		}
		if (res == null) {
			System.err.println("localserver: no handler for " + req.method + " " + req.path);
			res = Res.json(404, error(404, "not found: " + req.path));
		}
		if ("HEAD".equals(req.method)) {
			res.body = new byte[0];
		}
		return res;
	}

	private static Res route(Req req) throws Exception {
		String p = req.path;
		if (p.startsWith(PORTAL)) {
			return state.portal.handle(req, p.substring(PORTAL.length()));
		}
		if (p.startsWith(ENGINE)) {
			return state.engine.handle(req, p.substring(ENGINE.length()));
		}
		if (p.startsWith(OPS)) {
			return state.portal.remediations(req, p.substring(OPS.length()));
		}
		if (p.startsWith(TEMPLATES)) {
			return state.portal.template(req, p.substring(TEMPLATES.length()));
		}
		if (p.startsWith(READER)) {
			return state.reader.handle(req, p.substring(READER.length()));
		}
		if (p.startsWith(CONTENT)) {
			return state.content.handle(req, p.substring(CONTENT.length()));
		}
		if (p.startsWith(SINKS)) {
			return state.sinks.handle(req, p.substring(SINKS.length()));
		}
		return null;
	}

	static JsonObject error(Object code, String message) {
		JsonObject o = new JsonObject();
		if (code instanceof Number) {
			o.addProperty("error", (Number) code);
		} else {
			o.addProperty("error", String.valueOf(code));
		}
		o.addProperty("message", message);
		return o;
	}

	/** One request: method, path (decoded) with duplicate slashes collapsed, query, headers (lower case), body. */
	public static final class Req {
		final String method;
		final String path;
		/** The URL as the client wrote it (for signatures): scheme, host, port and path. */
		final String url;
		final Map<String, String> query;
		final Map<String, String> headers = new LinkedHashMap<>();
		final byte[] body;

		Req(NanoHTTPD.IHTTPSession session, boolean secure) throws IOException {
			method = session.getMethod().name();
			path = session.getUri().replaceAll("/{2,}", "/");
			headers.putAll(session.getHeaders());
			url = (secure ? "https://" : "http://") + header("Host") + session.getUri();
			// (the session's query string can be a previous request's on a kept-alive connection)
			query = new LinkedHashMap<>();
			for (Map.Entry<String, List<String>> q : session.getParameters().entrySet()) {
				query.put(q.getKey(), q.getValue().get(0));
			}
			body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length").trim()) : 0];
			new DataInputStream(session.getInputStream()).readFully(body);
		}

		String header(String name) {
			return headers.get(name.toLowerCase());
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		/** The body as JSON (the reader's parsers cut from the first brace; this accepts any JSON). */
		JsonElement jsonElement() {
			String t = text().trim();
			return t.isEmpty() ? new JsonObject() : JsonParser.parseString(t);
		}

		JsonObject json() {
			JsonElement e = jsonElement();
			return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
		}

		Map<String, String> form() {
			return parseForm(text());
		}

		/** Query value, case-insensitive name (the portal's WCF services ignore case). */
		String q(String name) {
			for (Map.Entry<String, String> e : query.entrySet()) {
				if (e.getKey().equalsIgnoreCase(name)) {
					return e.getValue();
				}
			}
			return null;
		}
	}

	/** One response. */
	public static final class Res {
		int status;
		/** The status line's reason phrase, when the service gives its own. */
		String reason;
		String type;
		byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Res(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Res json(int status, Object o) {
			String s = o instanceof JsonElement ? GSON.toJson((JsonElement) o) : GSON.toJson(o);
			return new Res(status, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}

		static Res json(Object o) {
			return json(200, o);
		}

		static Res text(int status, String s) {
			return new Res(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}

		static Res bytes(String type, byte[] b) {
			return new Res(200, type, b);
		}

		Res reason(String phrase) {
			reason = phrase;
			return this;
		}

		Res header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}

	static Map<String, String> parseForm(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) {
			return m;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			m.put(decode(k), decode(v));
		}
		return m;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
