/*
 * Stand-in for the reader's API service: login (HMAC-signed single sign-on with the portal session,
 * or user name and RSA-encrypted password), sign-up (a new account of the organisation), bookshelf with subscriptions and memberships, book
 * details, sync of annotations/bookmarks, groups and invites, last read, plans, uploads, logout,
 * access codes (each gives one subscription, once) and the library's loans (borrowed on its web page,
 * returned from the app).
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import localserver.LocalServer.Req;
import localserver.LocalServer.Res;

public final class ReaderApi {

	/** A book-scoped sharing group. */
	public static final class Group {
		public final String id;
		public final String bookId;
		public String title;
		public String groupType;
		public final List<String> owners = new ArrayList<>();
		public final List<String> subscribers = new ArrayList<>();
		/** Invited e-mail → rejected. */
		public final Map<String, Boolean> invited = new LinkedHashMap<>();
		public final String groupCode;
		public String lastModifiedTime;

		Group(String id, String bookId, String title, String groupType, String groupCode) {
			this.id = id;
			this.bookId = bookId;
			this.title = title;
			this.groupType = groupType;
			this.groupCode = groupCode;
			lastModifiedTime = String.valueOf(LocalServer.now());
		}

		boolean member(String uid) {
			return subscribers.contains(uid) || owners.contains(uid);
		}
	}

	private static final int MAX_DEVICES = 3;
	private static final String DATE = "EEE MMM dd yyyy HH:mm:ss";
	/** The one organisation's code, which the reader's properties give. */
	private static final String ORGANIZATION = "EXAMPLE";

	private final State state;
	private final String signingKey;
	private final PrivateKey loginKey;
	public final Map<String, JsonObject> books = new LinkedHashMap<>();
	final Map<String, Books.Built> built = new LinkedHashMap<>();
	public final List<JsonObject> entitlements = new ArrayList<>();
	final List<JsonObject> memberships = new ArrayList<>();
	final Map<String, List<String>> plans = new LinkedHashMap<>();
	/** Access codes by code: book, subscription to give, activation window, code expiry; "usedBy" once redeemed. */
	public final Map<String, JsonObject> accessCodes = new LinkedHashMap<>();
	public final Map<String, Group> groups = new LinkedHashMap<>();
	/** Book id → annotation id → annotation (with "_time" server clock and "deleted" tombstones). */
	public final Map<String, Map<String, JsonObject>> annotations = new LinkedHashMap<>();
	/** "user|book" → bookmarks, last read location, settings. */
	public final Map<String, Map<String, JsonObject>> bookmarks = new LinkedHashMap<>();
	public final Map<String, JsonObject> lastRead = new LinkedHashMap<>();
	final Map<String, JsonObject> settings = new LinkedHashMap<>();
	/** Access token → reader user id. */
	final Map<String, String> tokens = new LinkedHashMap<>();
	/** Access token → when it was last used; unused for the portal's sessionMinutes it has ended. */
	final Map<String, Long> tokenUsed = new LinkedHashMap<>();
	final Map<String, Set<String>> devices = new LinkedHashMap<>();
	/** Invite id → "groupId|email". */
	final Map<String, String> invites = new LinkedHashMap<>();
	/** Uploaded attachment URLs: "annotationId|fileId" (fileId "" for recordings) → URL. */
	final Map<String, String> attachments = new LinkedHashMap<>();
	/** The library's books that members may borrow, and for how many days. */
	final List<String> lendable = new ArrayList<>();
	private final int loanDays;
	/** Recorded mails, for the record. */
	public final List<String> outbox = new ArrayList<>();
	private long clock = 1000;
	private int nextId = 0;

	ReaderApi(State state, JsonObject seed) {
		this.state = state;
		signingKey = seed.get("signingKey").getAsString();
		loginKey = loadKey(new File(state.seedDir, "reader-login-key.pem"));
		for (JsonElement e : seed.getAsJsonArray("books")) {
			JsonObject b = e.getAsJsonObject();
			String id = b.get("id").getAsString();
			books.put(id, b);
			try {
				built.put(id, Books.build(b, opcrUrl(id)));
			} catch (Exception ex) {
				throw new IllegalStateException("book " + id + " could not be built", ex);
			}
		}
		for (JsonElement e : seed.getAsJsonArray("entitlements")) {
			entitlements.add(e.getAsJsonObject());
		}
		for (JsonElement e : seed.getAsJsonArray("memberships")) {
			memberships.add(e.getAsJsonObject());
		}
		for (JsonElement e : seed.getAsJsonArray("plans")) {
			List<String> ids = new ArrayList<>();
			for (JsonElement b : e.getAsJsonObject().getAsJsonArray("books")) {
				ids.add(b.getAsString());
			}
			plans.put(e.getAsJsonObject().get("planId").getAsString(), ids);
		}
		for (JsonElement e : seed.getAsJsonObject("library").getAsJsonArray("books")) {
			lendable.add(e.getAsString());
		}
		loanDays = seed.getAsJsonObject("library").get("loanDays").getAsInt();
		for (JsonElement e : seed.getAsJsonArray("accessCodes")) {
			accessCodes.put(e.getAsJsonObject().get("code").getAsString().toUpperCase(), e.getAsJsonObject().deepCopy());
		}
		for (JsonElement e : seed.getAsJsonArray("groups")) {
			JsonObject g = e.getAsJsonObject();
			Group group = new Group(g.get("id").getAsString(), g.get("bookId").getAsString(), g.get("title").getAsString(),
					g.get("groupType").getAsString(), g.get("groupCode").getAsString());
			for (JsonElement o : g.getAsJsonArray("owners")) {
				group.owners.add(o.getAsString());
			}
			for (JsonElement s : g.getAsJsonArray("subscribers")) {
				group.subscribers.add(s.getAsString());
			}
			for (JsonElement i : g.getAsJsonArray("invited")) {
				group.invited.put(i.getAsString().toLowerCase(), false);
				invites.put("INV-" + (++nextId), group.id + "|" + i.getAsString().toLowerCase());
			}
			groups.put(group.id, group);
		}
		for (JsonElement e : seed.getAsJsonArray("annotations")) {
			JsonObject a = e.getAsJsonObject().deepCopy();
			String book = a.remove("bookId").getAsString();
			// the time in the form the app parses: "Tue Dec 15 2026 07:00:00 GMT+01:00"
			a.addProperty("lastModifiedTime", java.time.format.DateTimeFormatter.ofPattern("EEE MMM dd yyyy HH:mm:ss 'GMT'xxx", java.util.Locale.US).format(java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(LocalServer.now()), java.time.ZoneId.systemDefault())));
			a.addProperty("_time", clock);
			annotations.computeIfAbsent(book, k -> new LinkedHashMap<>()).put(a.get("id").getAsString(), a);
		}
		for (JsonElement e : seed.getAsJsonArray("bookmarks")) {
			JsonObject bm = e.getAsJsonObject().deepCopy();
			String owner = bm.remove("userId").getAsString();
			bookmarks.computeIfAbsent(key(owner, bm.remove("bookId").getAsString()), k -> new LinkedHashMap<>()).put(bm.get("id").getAsString(), bm);
		}
	}

	private static PrivateKey loadKey(File pem) {
		try {
			StringBuilder b64 = new StringBuilder();
			for (String line : new String(Files.readAllBytes(pem.toPath()), StandardCharsets.US_ASCII).split("\n")) {
				if (!line.startsWith("#") && !line.startsWith("-----")) {
					b64.append(line.trim());
				}
			}
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64.toString())));
		} catch (Exception e) {
			throw new IllegalStateException("reader login key missing: " + pem, e);
		}
	}

	JsonObject book(String id) {
		return books.get(id);
	}

	Books.Built built(String id) {
		return built.get(id);
	}

	String opcrUrl(String id) {
		return state.content.booksUrl(id) + "opcr";
	}

	private String userName(String uid) {
		Portal.User u = state.portal.userById(parseInt(uid));
		return u == null ? uid : u.fullName();
	}

	private String email(String uid) {
		Portal.User u = state.portal.userById(parseInt(uid));
		return u == null ? "" : u.email.toLowerCase();
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	private static JsonObject ok() {
		JsonObject o = new JsonObject();
		o.addProperty("status", true);
		o.addProperty(app.util.Constants.successValue, true);
		return o;
	}

	private static Res err(int code, String message) {
		return Res.json(LocalServer.error(code, message));
	}

	Res handle(Req req, String path) throws Exception {
		List<String> s = new ArrayList<>();
		for (String p : path.split("/")) {
			if (!p.isEmpty()) {
				s.add(LocalServer.decode(p));
			}
		}
		String version = req.header("app-version");
		if (version != null && !version.startsWith("2.")) {
			return err(999, "This version of the app is no longer supported. Please update.");
		}
		if (s.size() == 1 && "authentication".equals(s.get(0))) {
			return ssoLogin(req);
		}
		if (s.size() >= 2 && "user".equals(s.get(0))) {
			switch (s.get(1)) {
				case "login":
					return passwordLogin(req);
				case "register":
					return register(req.json());
				case "password":
					return password(req, s.size() > 2 ? s.get(2) : "");
				default:
					break;
			}
		}
		if (s.size() >= 3 && "subscription".equals(s.get(0)) && "return_to_library".equals(s.get(2))) {
			return returnLoan(tokenUser(req.header("accessToken")), req.json());
		}
		if (s.size() < 3 || !"user".equals(s.get(0))) {
			return null;
		}
		String uid = s.get(1);
		String token = req.header("accessToken");
		if (!uid.equals(tokenUser(token))) {
			return err(-1, "Access token expired");
		}
		List<String> r = s.subList(2, s.size());
		String m = req.method;
		if (r.size() == 1 && "bookshelf".equals(r.get(0))) {
			return bookshelf(uid, req);
		}
		if (r.size() == 1 && "logout".equals(r.get(0))) {
			// the session is kept and ends unused for sessionMinutes: the app's fingerprint sign-in resumes the stored session
			return Res.json(ok());
		}
		if (r.size() == 2 && "plan".equals(r.get(0))) {
			return plan(uid, r.get(1));
		}
		if (r.size() == 2 && "book".equals(r.get(0)) && "access".equals(r.get(1))) {
			return redeem(uid, req.json());
		}
		if (r.size() == 2 && "group".equals(r.get(0))) {
			return group(uid, r.get(1), req);
		}
		if (r.size() == 2 && "invite".equals(r.get(0))) {
			return invite(uid, r.get(1));
		}
		if (r.size() >= 3 && "book".equals(r.get(0))) {
			String bookId = r.get(1);
			if (books.get(bookId) == null) {
				return err(58, "Book not found");
			}
			String op = r.get(2);
			if (r.size() == 3) {
				switch (op) {
					case "details":
						return details(uid, bookId, req);
					case "sync":
						return sync(uid, bookId, req.json());
					case "groups":
						return bookGroups(uid, bookId, req.q("groups"));
					case "invites":
						return pendingInvites(uid, bookId);
					case "group":
						return createGroup(uid, bookId, req.json());
					case "lastread": {
						JsonElement location = req.jsonElement();
						if (!location.isJsonObject()) {
							return err(6, "A last-read location is a JSON object");
						}
						lastRead.put(uid + "|" + bookId, location.getAsJsonObject());
						return Res.json(ok());
					}
					case "upload":
						return upload(uid, bookId, req);
					default:
						return null;
				}
			}
			if ("group".equals(op) && r.size() >= 5) {
				return bookGroup(uid, bookId, r.get(3), r.subList(4, r.size()), req);
			}
		}
		return null;
	}

	private Res ssoLogin(Req req) throws Exception {
		Map<String, String> f = req.form();
		TreeMap<String, String> signed = new TreeMap<>(f);
		signed.remove("signature");
		String expected = sign(req.url, signed);
		if (!expected.equals(f.get("signature"))) {
			return err(1, "Login failed: bad signature");
		}
		Portal.Session session = state.portal.session(f.get("sessionKey"));
		if (session == null || !String.valueOf(session.user.id).equals(f.get("userId"))) {
			return err(147, "Invalid third-party session");
		}
		return loggedIn(session.user, req.header("deviceId"));
	}

	private Res loggedIn(Portal.User u, String deviceId) {
		String uid = String.valueOf(u.id);
		if (deviceId != null) {
			Set<String> known = devices.computeIfAbsent(uid, k -> new LinkedHashSet<>());
			if (!known.contains(deviceId) && known.size() >= MAX_DEVICES) {
				return err(2, "The maximum number of devices is already registered.");
			}
			known.add(deviceId);
		}
		String token = state.portal.token();
		tokens.put(token, uid);
		tokenUsed.put(token, LocalServer.now());
		JsonObject o = new JsonObject();
		o.addProperty("userId", uid);
		o.addProperty("accessToken", token);
		o.addProperty("name", u.fullName());
		o.addProperty("userName", u.username);
		o.addProperty("email", u.email);
		o.addProperty("role", u.role == 2 ? "student" : "teacher");
		o.addProperty("imageUrl", state.baseUrl + LocalServer.CONTENT + "users/" + uid + ".png");
		o.addProperty("organizationCode", ORGANIZATION);
		o.addProperty("orgId", u.seed.get("InstitutionID").getAsInt());
		o.addProperty("userReference", u.username);
		o.addProperty("deviceId", deviceId == null ? "" : deviceId);
		o.addProperty("loggedIn", true);
		return Res.json(o);
	}

	/** The reader user of a live access token, or null (unknown or unused for sessionMinutes); a call with it keeps it alive. */
	private String tokenUser(String token) {
		Long used = token == null ? null : tokenUsed.get(token);
		if (used == null || LocalServer.now() - used >= state.portal.sessionMillis) {
			return null;
		}
		tokenUsed.put(token, LocalServer.now());
		return tokens.get(token);
	}

	/** The app's request signature: HMAC-SHA1 over POST&url&sorted k=v pairs, encoded as UserProxy does. */
	private String sign(String url, TreeMap<String, String> params) throws Exception {
		StringBuilder sb = new StringBuilder(enc("POST")).append('&').append(enc(url)).append('&');
		int i = 0;
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append(enc(e.getKey().trim())).append("%3D").append(enc(String.valueOf(e.getValue()).trim()));
			if (++i < params.size()) {
				sb.append("%26");
			}
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(signingKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8)));
	}

	private static String enc(String v) throws Exception {
		return java.net.URLEncoder.encode(v, "UTF-8").replace("+", "%2B").replace("*", "%2A").replace("%7E", "~").replace("/", "%2F");
	}

	// user name and password (RSA-encrypted with the app's public key asset)
	private Res passwordLogin(Req req) {
		JsonObject b = req.json();
		Portal.User u = state.portal.user(b.has("userName") ? b.get("userName").getAsString() : null);
		String password = b.has("password") ? b.get("password").getAsString() : "";
		String clear = decrypt(password);
		if (u == null || !u.password.equals(clear != null ? clear : password)) {
			return err(0, "Invalid username or password");
		}
		if (u.locked) {
			return err(51, "Account locked");
		}
		String device = b.has("deviceId") ? b.get("deviceId").getAsString() : null;
		return loggedIn(u, device);
	}

	private String decrypt(String b64) {
		for (String alg : new String[] {"RSA/ECB/PKCS1Padding", "RSA/ECB/OAEPWithSHA-1AndMGF1Padding"}) {
			try {
				Cipher c = Cipher.getInstance(alg);
				c.init(Cipher.DECRYPT_MODE, loginKey);
				return new String(c.doFinal(Base64.getDecoder().decode(b64)), StandardCharsets.UTF_8);
			} catch (Exception e) {
				// not this padding (or not encrypted)
			}
		}
		return null;
	}

	// sign-up: a new account of the organisation (a taken user name or e-mail gets 35), then a student
	private Res register(JsonObject b) {
		String name = b.has("userName") ? b.get("userName").getAsString().trim() : "";
		String password = b.has("password") ? b.get("password").getAsString() : "";
		if (!b.has("orgCode") || !ORGANIZATION.equalsIgnoreCase(b.get("orgCode").getAsString())) {
			return err(36, "Organization code is invalid");
		}
		if (name.isEmpty() || password.isEmpty()) {
			return err(1, "A user name and a password are needed");
		}
		for (Portal.User u : state.portal.users.values()) {
			if (u.username.equalsIgnoreCase(name) || u.email.equalsIgnoreCase(name)) {
				return err(35, "Username already exists");
			}
		}
		String full = b.has("name") ? b.get("name").getAsString().trim() : name;
		Portal.User any = state.portal.users.values().iterator().next();
		JsonObject seed = new JsonObject();
		seed.addProperty("Username", name);
		seed.addProperty("Password", password);
		seed.addProperty("UserID", state.portal.newId());
		seed.addProperty("FirstName", b.has("firstName") ? b.get("firstName").getAsString() : full.split(" ")[0]);
		seed.addProperty("LastName", b.has("lastName") ? b.get("lastName").getAsString() : full.substring(full.split(" ")[0].length()).trim());
		seed.addProperty("EMail", name);
		seed.addProperty("RoleID", 2);
		seed.add("InstitutionID", any.seed.get("InstitutionID"));
		seed.add("InstitutionName", any.seed.get("InstitutionName"));
		seed.addProperty("TermsText", "");
		seed.addProperty("Locked", false);
		Portal.User u = new Portal.User(seed);
		state.portal.users.put(name.toLowerCase(), u);
		JsonObject o = ok();
		o.addProperty("userId", String.valueOf(u.id));
		return Res.json(o);
	}

	// password recovery / reset: the code is recorded, not mailed
	private Res password(Req req, String op) {
		JsonObject b = req.json();
		if ("recover".equals(op)) {
			String name = b.has("userName") ? b.get("userName").getAsString() : b.has("email") ? b.get("email").getAsString() : "";
			Portal.User u = state.portal.user(name);
			if (u == null) {
				for (Portal.User x : state.portal.users.values()) {
					if (x.email.equalsIgnoreCase(name)) {
						u = x;
					}
				}
			}
			if (u == null) {
				return err(23, "User name does not exist");
			}
			String code = state.portal.token().substring(0, 6);
			outbox.add(u.email + "|recoveryCode|" + code + "|" + u.username);
			return Res.json(ok());
		}
		if ("reset".equals(op)) {
			String code = b.has("recoveryCode") ? b.get("recoveryCode").getAsString() : "";
			for (String mail : outbox) {
				String[] p = mail.split("\\|");
				if (p.length == 4 && p[2].equals(code)) {
					Portal.User u = state.portal.user(p[3]);
					String np = b.has("password") ? b.get("password").getAsString() : b.has("newPassword") ? b.get("newPassword").getAsString() : null;
					if (u == null || np == null) {
						break;
					}
					String clear = decrypt(np);
					u.password = clear != null ? clear : np;
					outbox.remove(mail);
					return Res.json(ok());
				}
			}
			return err(31, "Recovery code is invalid");
		}
		return null;
	}

	private List<JsonObject> subscriptions(String uid, String bookId) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject e : entitlements) {
			if (e.get("userId").getAsString().equals(uid) && e.get("bookId").getAsString().equals(bookId)) {
				list.add(e);
			}
		}
		return list;
	}

	private boolean entitled(String uid, String bookId) {
		for (JsonObject e : subscriptions(uid, bookId)) {
			if ("active".equals(e.get("status").getAsString())) {
				return true;
			}
		}
		return false;
	}

	private JsonObject groupJson(Group g, String uid) {
		JsonObject o = new JsonObject();
		o.addProperty("id", g.id);
		o.addProperty("title", g.title);
		o.addProperty("groupType", g.groupType);
		JsonArray owners = new JsonArray();
		for (String id : g.owners) {
			owners.add(person(id));
		}
		o.add("owners", owners);
		o.addProperty("totalSubscribers", g.subscribers.size());
		o.addProperty("groupCode", g.groupCode);
		o.addProperty("lastModifiedTime", g.lastModifiedTime);
		o.addProperty("hasStatusPending", !g.member(uid) && Boolean.FALSE.equals(g.invited.get(email(uid))));
		return o;
	}

	private JsonObject person(String id) {
		JsonObject p = new JsonObject();
		p.addProperty("id", id);
		p.addProperty("name", userName(id));
		p.addProperty("email", email(id));
		return p;
	}

	private JsonArray memberGroups(String uid, String bookId) {
		privateGroup(uid, bookId);
		JsonArray a = new JsonArray();
		for (Group g : groups.values()) {
			if (g.bookId.equals(bookId) && g.member(uid)) {
				a.add(groupJson(g, uid));
			}
		}
		return a;
	}

	/** The user's own group of the book (type "private"), where their annotations go; made when first asked for. */
	private void privateGroup(String uid, String bookId) {
		String id = "P-" + uid + "-" + bookId;
		if (!groups.containsKey(id)) {
			Group g = new Group(id, bookId, "My notes", "private", "");
			g.owners.add(uid);
			groups.put(id, g);
		}
	}

	private int pendingCount(String uid, String bookId) {
		int n = 0;
		for (Group g : groups.values()) {
			if (g.bookId.equals(bookId) && !g.member(uid) && Boolean.FALSE.equals(g.invited.get(email(uid)))) {
				n++;
			}
		}
		return n;
	}

	private JsonObject bookJson(String uid, String bookId) {
		JsonObject seed = books.get(bookId);
		Books.Built b = built.get(bookId);
		String root = state.content.booksUrl(bookId);
		JsonObject o = new JsonObject();
		o.addProperty("id", bookId);
		o.addProperty("resourceLinkId", bookId);
		o.addProperty("isbn", seed.get("isbn").getAsString());
		o.addProperty("title", seed.get("title").getAsString());
		o.addProperty("author", seed.get("author").getAsString());
		o.addProperty("publisher", seed.get("publisher").getAsString());
		o.addProperty("copyright", seed.get("copyright").getAsString());
		o.addProperty("description", seed.get("description").getAsString());
		o.addProperty("testPlanYear", seed.has("testPlanYear") ? seed.get("testPlanYear").getAsString() : "");
		o.addProperty("cover", root + "cover.png");
		o.addProperty("src_url", root + "web/");
		o.addProperty("package_doc_path", Books.PACKAGE_DIR + "content.opf");
		o.addProperty("download_url", root + seed.get("isbn").getAsString() + ".epub");
		o.addProperty("encryptionKey", b.encryptionKey);
		o.addProperty("isSearchDBEncrypted", false);
		o.addProperty("opcr_url", opcrUrl(bookId));
		o.addProperty("version", seed.get("version").getAsString());
		// 3: revoked by the publisher
		o.addProperty("bookStatus", seed.has("bookStatus") ? seed.get("bookStatus").getAsInt() : 1);
		o.addProperty("revokeMessage", "");
		o.addProperty("glossaryDefined", seed.has("glossary") && seed.get("glossary").getAsBoolean());
		o.addProperty(app.util.Constants.pagesKey, seed.getAsJsonArray("chapters").size());
		JsonArray subs = new JsonArray();
		String expiry = null;
		for (JsonObject e : subscriptions(uid, bookId)) {
			JsonObject sub = new JsonObject();
			for (String k : new String[] {"id", "type", "status", "expiry", "startDate", "accessLevel", "isSample"}) {
				sub.add(k, e.get(k));
			}
			subs.add(sub);
			if (expiry == null) {
				expiry = e.get("expiry").getAsString();
			}
		}
		o.addProperty("expiry", expiry == null ? "" : expiry);
		o.add("subscriptions", subs);
		JsonArray gs = memberGroups(uid, bookId);
		o.add("groups", gs);
		o.addProperty("totalGroups", gs.size());
		o.addProperty("pendingInvites", pendingCount(uid, bookId));
		JsonObject last = lastRead.get(uid + "|" + bookId);
		if (last != null) {
			o.add("lastReadLocation", last);
		}
		return o;
	}

	private Res bookshelf(String uid, Req req) {
		JsonArray list = new JsonArray();
		Set<String> ids = new LinkedHashSet<>();
		for (JsonObject e : entitlements) {
			if (e.get("userId").getAsString().equals(uid)) {
				ids.add(e.get("bookId").getAsString());
			}
		}
		for (String id : ids) {
			list.add(bookJson(uid, id));
		}
		JsonArray ms = new JsonArray();
		for (JsonObject mo : memberships) {
			if (mo.get("userId").getAsString().equals(uid)) {
				JsonObject c = mo.deepCopy();
				if (!c.has(app.util.Constants.maxBorrowsKey)) {
					c.addProperty(app.util.Constants.maxBorrowsKey, 0);
				}
				ms.add(c);
			}
		}
		JsonObject o = new JsonObject();
		o.add("membership", ms);
		o.add("books", list);
		return Res.json(o);
	}

	private Res details(String uid, String bookId, Req req) {
		boolean ignore = "true".equalsIgnoreCase(req.header("ignoreSubscriptionCheck"));
		if (!ignore && !entitled(uid, bookId)) {
			return err(28, "No active subscription for this book");
		}
		if (!ignore && subscriptions(uid, bookId).isEmpty()) {
			return err(58, "Subscription not found");
		}
		JsonObject o = bookJson(uid, bookId);
		o.add("resourceLinkMap", books.get(bookId).get("resourceLinkMap"));
		return Res.json(o);
	}

	private String key(String uid, String bookId) {
		return uid + "|" + bookId;
	}

	/** Annotations of this book the user may see: own ones and those shared to a group of theirs. */
	private boolean visible(JsonObject a, String uid, String bookId) {
		if (uid.equals(a.get("owner").getAsString())) {
			return true;
		}
		if (!a.has("groups") || !a.get("groups").isJsonArray()) {
			return false;
		}
		for (JsonElement g : a.getAsJsonArray("groups")) {
			Group group = groups.get(g.getAsString());
			if (group != null && group.bookId.equals(bookId) && group.member(uid)) {
				return true;
			}
		}
		return false;
	}

	private Res sync(String uid, String bookId, JsonObject body) {
		long since = 0;
		try {
			since = Long.parseLong(body.has("lastSyncTime") ? body.get("lastSyncTime").getAsString() : "0");
		} catch (NumberFormatException e) {
			since = 0;
		}
		Map<String, JsonObject> store = annotations.computeIfAbsent(bookId, k -> new LinkedHashMap<>());
		Map<String, JsonObject> marks = bookmarks.computeIfAbsent(key(uid, bookId), k -> new LinkedHashMap<>());
		boolean changed = false;
		if (body.has("annotations")) {
			for (JsonElement e : body.getAsJsonArray("annotations")) {
				JsonObject a = e.getAsJsonObject().deepCopy();
				String id = a.get("id").getAsString();
				JsonObject old = store.get(id);
				if (old != null && !uid.equals(old.get("owner").getAsString())) {
					continue;
				}
				a.addProperty("owner", uid);
				a.remove("isDirty");
				a.addProperty("_time", ++clock);
				applyAttachments(a);
				store.put(id, a);
				changed = true;
			}
		}
		List<String> deleted = new ArrayList<>();
		if (body.has("deletedAnnotations")) {
			for (JsonElement e : body.getAsJsonArray("deletedAnnotations")) {
				JsonObject old = store.get(e.getAsString());
				if (old != null && uid.equals(old.get("owner").getAsString())) {
					old.addProperty("deleted", true);
					old.addProperty("_time", ++clock);
					changed = true;
				}
				deleted.add(e.getAsString());
			}
		}
		if (body.has("bookmarks")) {
			for (JsonElement e : body.getAsJsonArray("bookmarks")) {
				JsonObject bm = e.getAsJsonObject().deepCopy();
				bm.addProperty("isDirty", false);
				if (bm.has("isDeleted") && bm.get("isDeleted").getAsBoolean()) {
					marks.remove(bm.get("id").getAsString());
				} else {
					marks.put(bm.get("id").getAsString(), bm);
				}
				changed = true;
			}
		}
		if (body.has("deletedBookmarks")) {
			for (JsonElement e : body.getAsJsonArray("deletedBookmarks")) {
				marks.remove(e.getAsString());
				changed = true;
			}
		}
		if (body.has("settings") && body.get("settings").isJsonObject()) {
			settings.put(key(uid, bookId), body.getAsJsonObject("settings"));
		}
		if (changed) {
			clock++;
		}
		JsonObject o = new JsonObject();
		o.addProperty("lastSyncTime", String.valueOf(clock));
		JsonArray filter = body.has("syncFilter") && body.get("syncFilter").isJsonArray() ? body.getAsJsonArray("syncFilter") : new JsonArray();
		if (filter.size() == 0) {
			o.addProperty(app.util.Constants.successValue, true);
			return Res.json(o);
		}
		JsonArray out = new JsonArray();
		JsonArray gone = new JsonArray();
		Set<String> existing = new LinkedHashSet<>();
		if (body.has("existingAnnotations")) {
			for (JsonElement e : body.getAsJsonArray("existingAnnotations")) {
				existing.add(e.getAsString());
			}
		}
		for (JsonObject a : store.values()) {
			String id = a.get("id").getAsString();
			boolean vis = visible(a, uid, bookId);
			boolean isDeleted = a.has("deleted") && a.get("deleted").getAsBoolean();
			if (vis && !isDeleted && a.get("_time").getAsLong() > since) {
				JsonObject c = a.deepCopy();
				c.remove("_time");
				out.add(c);
			} else if ((isDeleted || !vis) && (existing.contains(id) || a.get("_time").getAsLong() > since) && !deleted.contains(id)) {
				gone.add(id);
			}
		}
		for (String id : existing) {
			if (!store.containsKey(id) && !deleted.contains(id)) {
				gone.add(id);
			}
		}
		o.add("annotations", out);
		o.add("deletedAnnotations", gone);
		JsonArray bms = new JsonArray();
		for (JsonObject bm : marks.values()) {
			bms.add(bm);
		}
		o.add("bookmarks", bms);
		JsonObject st = settings.get(key(uid, bookId));
		if (st != null) {
			o.add("settings", st);
		}
		return Res.json(o);
	}

	/** Puts the download URLs of uploaded recordings/files into the annotation. */
	private void applyAttachments(JsonObject a) {
		String id = a.get("id").getAsString();
		String audio = attachments.get(id + "|");
		if (audio != null) {
			a.addProperty("downloadUrl", audio);
		}
		if (a.has("files") && a.get("files").isJsonArray()) {
			for (JsonElement f : a.getAsJsonArray("files")) {
				JsonObject fo = f.getAsJsonObject();
				String url = fo.has("id") ? attachments.get(id + "|" + fo.get("id").getAsString()) : null;
				if (url != null) {
					fo.addProperty("downloadUrl", url);
				}
			}
		}
	}

	// multipart upload of a recording or attached file
	private Res upload(String uid, String bookId, Req req) {
		Map<String, byte[]> parts = new LinkedHashMap<>();
		Map<String, String> names = new LinkedHashMap<>();
		Multipart.parse(req.header("Content-Type"), req.body, parts, names);
		String annotationId = parts.containsKey("annotationId") ? new String(parts.get("annotationId"), StandardCharsets.UTF_8).trim() : null;
		byte[] file = parts.get("filename");
		if (annotationId == null || file == null) {
			JsonObject o = LocalServer.error(1, "annotationId and filename are required");
			return Res.json(o);
		}
		String fileId = parts.containsKey("fileId") ? new String(parts.get("fileId"), StandardCharsets.UTF_8).trim() : "";
		String name = names.get("filename");
		name = name == null ? "upload" : name.substring(name.lastIndexOf('/') + 1);
		String path = bookId + "/" + annotationId + "/" + (fileId.isEmpty() ? "audio" : fileId) + "/" + name;
		state.content.uploads.put(path, file);
		String url = state.content.uploadUrl(path);
		attachments.put(annotationId + "|" + fileId, url);
		JsonObject stored = annotations.computeIfAbsent(bookId, k -> new LinkedHashMap<>()).get(annotationId);
		if (stored != null && uid.equals(stored.get("owner").getAsString())) {
			applyAttachments(stored);
			stored.addProperty("_time", ++clock);
		}
		JsonObject o = new JsonObject();
		o.addProperty("error", 0);
		o.addProperty("downloadUrl", url);
		return Res.json(o);
	}

	private Res bookGroups(String uid, String bookId, String csv) {
		JsonObject o = new JsonObject();
		JsonArray member = memberGroups(uid, bookId);
		if (csv != null && !csv.isEmpty()) {
			// the sync asks with the groups it has: only the ones new to it come back, which it adds to its own
			List<String> known = Arrays.asList(csv.split(","));
			for (int i = member.size() - 1; i >= 0; i--) {
				if (known.contains(member.get(i).getAsJsonObject().get("id").getAsString())) {
					member.remove(i);
				}
			}
		}
		o.add("subscribedGroups", member);
		JsonArray gone = new JsonArray();
		if (csv != null) {
			for (String id : csv.split(",")) {
				Group g = groups.get(id.trim());
				if (!id.trim().isEmpty() && (g == null || !g.member(uid))) {
					gone.add(id.trim());
				}
			}
		}
		o.add("unsubscribedGroups", gone);
		return Res.json(o);
	}

	private Res pendingInvites(String uid, String bookId) {
		JsonArray a = new JsonArray();
		for (Group g : groups.values()) {
			if (g.bookId.equals(bookId) && !g.member(uid) && Boolean.FALSE.equals(g.invited.get(email(uid)))) {
				a.add(groupJson(g, uid));
			}
		}
		return Res.json(a);
	}

	private Res createGroup(String uid, String bookId, JsonObject body) {
		if (!entitled(uid, bookId)) {
			return err(28, "No active subscription for this book");
		}
		String title = body.has("title") ? body.get("title").getAsString().trim() : "";
		if (title.isEmpty()) {
			return err(9, "A group needs a title");
		}
		String code;
		do {
			code = state.portal.token().substring(0, 6).toUpperCase();
		} while (byCode(bookId, code) != null);
		Group g = new Group("G-" + state.portal.newId(), bookId, title, "user", code);
		g.owners.add(uid);
		g.subscribers.add(uid);
		if (body.has("lastModifiedTime")) {
			g.lastModifiedTime = body.get("lastModifiedTime").getAsString();
		}
		groups.put(g.id, g);
		return Res.json(groupJson(g, uid));
	}

	private Group byCode(String bookId, String code) {
		for (Group g : groups.values()) {
			if (g.bookId.equals(bookId) && !g.groupCode.isEmpty() && g.groupCode.equalsIgnoreCase(code)) {
				return g;
			}
		}
		return null;
	}

	private Res bookGroup(String uid, String bookId, String idOrCode, List<String> op, Req req) {
		String action = String.join("/", op);
		if ("join".equals(action)) {
			Group g = byCode(bookId, idOrCode);
			if (g == null) {
				return err(9, "Invalid group code");
			}
			if (g.member(uid)) {
				return err(55, "Already joined this group");
			}
			if (!entitled(uid, bookId)) {
				return err(28, "No active subscription for this book");
			}
			g.subscribers.add(uid);
			g.invited.remove(email(uid));
			return Res.json(groupJson(g, uid));
		}
		Group g = groups.get(idOrCode);
		if (g == null || !g.bookId.equals(bookId)) {
			return err(9, "Invalid group id");
		}
		switch (action) {
			case "exit":
				if (!g.member(uid)) {
					return err(56, "Not a member of this group");
				}
				g.subscribers.remove(uid);
				g.owners.remove(uid);
				return Res.json(ok());
			case "invite": {
				if (!g.member(uid)) {
					return err(56, "Not a member of this group");
				}
				JsonObject body = req.json();
				if (!body.has("userEmails")) {
					return err(53, "No e-mail addresses");
				}
				for (JsonElement e : body.getAsJsonArray("userEmails")) {
					String mail = e.getAsString().trim().toLowerCase();
					if (!mail.isEmpty()) {
						// an address already invited (a resend) keeps its state and is mailed again
						g.invited.putIfAbsent(mail, false);
						String inviteId = "INV-" + (++nextId);
						invites.put(inviteId, g.id + "|" + mail);
						outbox.add(mail + "|invite|" + inviteId + "|" + g.title);
					}
				}
				return Res.json(ok());
			}
			case "invite/accept": {
				String mail = email(uid);
				if (!g.invited.containsKey(mail)) {
					return err(53, "Invalid invite");
				}
				boolean accept = req.json().has("accept") && req.json().get("accept").getAsBoolean();
				if (accept) {
					g.invited.remove(mail);
					g.subscribers.add(uid);
					return Res.json(groupJson(g, uid));
				}
				g.invited.put(mail, true);
				return Res.json(ok());
			}
			default:
				return null;
		}
	}

	private Res group(String uid, String gid, Req req) {
		Group g = groups.get(gid);
		if (g == null) {
			return err(9, "Invalid group id");
		}
		switch (req.method) {
			case "GET": {
				if (!g.member(uid)) {
					return err(56, "Not a member of this group");
				}
				JsonObject o = new JsonObject();
				o.addProperty("title", g.title);
				JsonArray owners = new JsonArray();
				for (String id : g.owners) {
					owners.add(person(id));
				}
				// the owners are listed once, under owners; subscribers are the other members
				JsonArray subs = new JsonArray();
				for (String id : g.subscribers) {
					if (!g.owners.contains(id)) {
						subs.add(person(id));
					}
				}
				JsonArray inv = new JsonArray();
				for (Map.Entry<String, Boolean> e : g.invited.entrySet()) {
					JsonObject p = new JsonObject();
					p.addProperty("id", e.getKey());
					p.addProperty("name", e.getKey());
					p.addProperty("email", e.getKey());
					p.addProperty("rejected", e.getValue());
					inv.add(p);
				}
				o.add("owners", owners);
				o.add("invitedMembers", inv);
				o.add("subscribers", subs);
				return Res.json(o);
			}
			case "PUT": {
				if (!g.owners.contains(uid)) {
					return err(62, "Only an owner can edit the group");
				}
				JsonObject b = req.json();
				if (b.has("title")) {
					g.title = b.get("title").getAsString();
				}
				if (b.has("owners")) {
					List<String> owners = new ArrayList<>();
					for (JsonElement e : b.getAsJsonArray("owners")) {
						if (g.member(e.getAsString())) {
							owners.add(e.getAsString());
						}
					}
					if (!owners.isEmpty()) {
						g.owners.clear();
						g.owners.addAll(owners);
					}
				}
				if (b.has("deletedUsers")) {
					for (JsonElement e : b.getAsJsonArray("deletedUsers")) {
						g.subscribers.remove(e.getAsString());
						g.owners.remove(e.getAsString());
					}
				}
				if (b.has("deletedInvites")) {
					for (JsonElement e : b.getAsJsonArray("deletedInvites")) {
						g.invited.remove(e.getAsString().toLowerCase());
					}
				}
				if (b.has("lastModifiedTime")) {
					g.lastModifiedTime = b.get("lastModifiedTime").getAsString();
				}
				return Res.json(ok());
			}
			case "DELETE":
				if (!g.owners.contains(uid)) {
					return err(62, "Only an owner can delete the group");
				}
				groups.remove(gid);
				return Res.json(ok());
			default:
				return null;
		}
	}

	private Res invite(String uid, String inviteId) {
		String v = invites.get(inviteId);
		Group g = v == null ? null : groups.get(v.substring(0, v.indexOf('|')));
		if (g == null || !v.substring(v.indexOf('|') + 1).equals(email(uid))) {
			return err(53, "Invalid invite");
		}
		JsonObject o = new JsonObject();
		o.addProperty("bookId", g.bookId);
		o.addProperty("groupId", g.id);
		o.addProperty("hasSubscription", entitled(uid, g.bookId));
		return Res.json(o);
	}

	/**
	 * The library's web page: a member (user name and password) borrows a book while under the
	 * membership's limit; the loan is a "library" subscription until the loan period ends.
	 */
	String borrow(String username, String password, String bookId) {
		Portal.User u = state.portal.user(username);
		if (u == null || !u.password.equals(password)) {
			return "Unknown user name or password.";
		}
		String uid = String.valueOf(u.id);
		JsonObject member = null;
		for (JsonObject m : memberships) {
			if (m.get("userId").getAsString().equals(uid) && "library".equals(m.get("type").getAsString()) && "active".equals(m.get("status").getAsString())) {
				member = m;
			}
		}
		if (member == null) {
			return "You have no active library membership.";
		}
		if (!lendable.contains(bookId)) {
			return "This book cannot be borrowed.";
		}
		int loans = 0;
		for (JsonObject e : entitlements) {
			if (e.get("userId").getAsString().equals(uid) && "library".equals(e.get("type").getAsString()) && "active".equals(e.get("status").getAsString())) {
				loans++;
				if (e.get("bookId").getAsString().equals(bookId)) {
					return "You have already borrowed " + books.get(bookId).get("title").getAsString() + ".";
				}
			}
		}
		if (loans >= member.get(app.util.Constants.maxBorrowsKey).getAsInt()) {
			return "You have reached your limit of " + loans + " books.";
		}
		// an ended loan of the book gives way to the new one
		entitlements.removeIf(e -> e.get("userId").getAsString().equals(uid) && e.get("bookId").getAsString().equals(bookId)
				&& "library".equals(e.get("type").getAsString()));
		long now = LocalServer.now();
		SimpleDateFormat f = new SimpleDateFormat(DATE, Locale.US);
		JsonObject loan = new JsonObject();
		loan.addProperty("userId", uid);
		loan.addProperty("bookId", bookId);
		loan.addProperty("id", "LOAN-" + uid + "-" + bookId + "-" + now);
		loan.addProperty("type", "library");
		loan.addProperty("status", "active");
		loan.addProperty("expiry", f.format(new Date(now + loanDays * 86400000L)));
		loan.addProperty("startDate", f.format(new Date(now)));
		loan.addProperty("accessLevel", "full");
		loan.addProperty("isSample", false);
		entitlements.add(loan);
		return "You have borrowed " + books.get(bookId).get("title").getAsString() + " until " + loan.get("expiry").getAsString() + ".";
	}

	// return to library: an active loan of the caller ends
	private Res returnLoan(String uid, JsonObject body) {
		String id = body.has("subscriptionId") ? body.get("subscriptionId").getAsString() : "";
		for (JsonObject e : entitlements) {
			if (e.get("id").getAsString().equals(id) && e.get("userId").getAsString().equals(uid)
					&& "library".equals(e.get("type").getAsString()) && "active".equals(e.get("status").getAsString())) {
				entitlements.remove(e);
				return Res.json(ok());
			}
		}
		return err(58, "No active loan with this subscription.");
	}

	// access code: a valid one gives its book's subscription to the user, once
	private Res redeem(String uid, JsonObject body) {
		String code = body.has("code") ? body.get("code").getAsString().trim().toUpperCase() : "";
		JsonObject c = accessCodes.get(code);
		if (c == null || c.has("usedBy")) {
			return err(33, "The access code is not valid.");
		}
		String bookId = c.get("bookId").getAsString();
		if (body.has("bookId") && !body.get("bookId").getAsString().equals(bookId)) {
			return err(34, "The access code is not for this book.");
		}
		long now = LocalServer.now();
		if (now < date(c, "activeFrom")) {
			return err(40, "The access code cannot be activated yet.");
		}
		if (now > date(c, "activateBy")) {
			return err(39, "The activation deadline of the access code has passed.");
		}
		if (now > date(c, "expires")) {
			return err(19, "The access code has expired.");
		}
		c.addProperty("usedBy", uid);
		JsonObject sub = new JsonObject();
		sub.addProperty("userId", uid);
		sub.addProperty("bookId", bookId);
		sub.addProperty("id", "SUB-" + uid + "-" + code);
		sub.addProperty("type", c.get("type").getAsString());
		sub.addProperty("status", "active");
		sub.add("expiry", c.get("subscriptionExpiry"));
		sub.addProperty("startDate", new SimpleDateFormat(DATE, Locale.US).format(new Date(now)));
		sub.addProperty("accessLevel", "full");
		sub.addProperty("isSample", false);
		entitlements.add(sub);
		JsonObject o = ok();
		o.addProperty("bookId", bookId);
		return Res.json(o);
	}

	/** The reader's date text (EEE MMM dd yyyy HH:mm:ss) of that key as epoch milliseconds. */
	private static long date(JsonObject o, String key) {
		try {
			return new SimpleDateFormat(DATE, Locale.US).parse(o.get(key).getAsString()).getTime();
		} catch (ParseException e) {
			throw new IllegalStateException("seed date " + key + ": " + o.get(key), e);
		}
	}

	// plan: the plan's books the user is entitled to
	private Res plan(String uid, String planId) {
		List<String> ids = plans.get(planId);
		if (ids == null) {
			return err(6, "Unknown plan");
		}
		JsonArray a = new JsonArray();
		for (String id : ids) {
			if (!subscriptions(uid, id).isEmpty()) {
				a.add(id);
			}
		}
		JsonObject o = new JsonObject();
		o.add("listOfBooks", a);
		return Res.json(o);
	}
}
