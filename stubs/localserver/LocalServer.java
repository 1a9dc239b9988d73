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
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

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
	private static HttpServer server;
	private static HttpsServer secureServer;
	private static State state;

	/** Every request seen, "METHOD path", for the log of unknown calls and for the tests. */
	static final List<String> log = new ArrayList<>();

	private LocalServer() {
	}

	/** Starts the server once per JVM and sets the "fr2.server" property; returns the base URL. */
	public static synchronized String start() {
		if (baseUrl != null) {
			return baseUrl;
		}
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", LocalServer::handle);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "localserver");
				t.setDaemon(true);
				return t;
			}));
			server.start();
			baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
			secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			secureServer.setHttpsConfigurator(new HttpsConfigurator(Tls.serverContext()));
			secureServer.createContext("/", LocalServer::handle);
			secureServer.setExecutor(server.getExecutor());
			secureServer.start();
			secureBaseUrl = "https://127.0.0.1:" + secureServer.getAddress().getPort();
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

	private static void handle(HttpExchange ex) throws IOException {
		if (unreachable) {
			ex.close();
			return;
		}
		Req req = new Req(ex);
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
		for (Map.Entry<String, String> h : res.headers.entrySet()) {
			ex.getResponseHeaders().set(h.getKey(), h.getValue());
		}
		ex.getResponseHeaders().set("Content-Type", res.type);
		if ("HEAD".equals(req.method)) {
			ex.sendResponseHeaders(res.status, -1);
		} else {
			ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(res.body);
			}
		}
		ex.close();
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

	/** One request: method, path with duplicate slashes collapsed, query, headers, body. */
	public static final class Req {
		final String method;
		final String path;
		/** The URL as the client wrote it (for signatures): scheme, host, port and raw path. */
		final String url;
		final Map<String, String> query;
		final Map<String, String> headers = new LinkedHashMap<>();
		final byte[] body;

		Req(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod().toUpperCase();
			path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
			url = (ex instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://")
					+ ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getRawPath();
			query = parseForm(ex.getRequestURI().getRawQuery());
			for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
				headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
			}
			body = readAll(ex.getRequestBody());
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
