/*
 * Stand-in for the student portal service (login, terms, forgotten credentials, learning-loop items,
 * results and PDFs, study materials, remediation/open-page time tracking, quiz status sync) and the
 * focused-review content service (remediations, template PDFs, video pages, the tutorial video).
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import localserver.LocalServer.Req;
import localserver.LocalServer.Res;

public final class Portal {

	public static final class User {
		public final String username;
		public String password;
		public final String email;
		public final int id;
		public int role;
		public boolean locked;
		public boolean termsAccepted;
		final JsonObject seed;

		User(JsonObject s) {
			seed = s;
			username = s.get("Username").getAsString();
			password = s.get("Password").getAsString();
			email = s.get("EMail").getAsString();
			id = s.get("UserID").getAsInt();
			role = s.get("RoleID").getAsInt();
			locked = s.get("Locked").getAsBoolean();
		}

		public String fullName() {
			return seed.get("FirstName").getAsString() + " " + seed.get("LastName").getAsString();
		}
	}

	public static final class Session {
		public final String key;
		public final User user;
		public long expiresAt;
		public boolean revoked;

		Session(String key, User user, long expiresAt) {
			this.key = key;
			this.user = user;
			this.expiresAt = expiresAt;
		}

		boolean valid() {
			return !revoked && LocalServer.now() < expiresAt;
		}
	}

	/** One test attempt of a learning-loop item, with its content areas and post-study quiz. */
	public static final class Attempt {
		public final int bookletId;
		public final User user;
		final JsonObject item;
		final JsonObject seed;
		public final long testDate;
		/** Seconds of focused review, accumulated by the open-page heartbeats. */
		public long focusedReviewSeconds;
		final Map<Integer, Long> lastAccessed = new LinkedHashMap<>();
		/** Post-study quiz score, written by the quiz engine on completion (null until then). */
		public Integer quizCorrect;
		public Integer quizTotal;
		/** Per quiz question: content area id and whether it was answered right (filled on completion). */
		final List<int[]> quizOutcomes = new ArrayList<>();

		Attempt(User user, JsonObject item, JsonObject seed) {
			this.user = user;
			this.item = item;
			this.seed = seed;
			bookletId = seed.get("BookletID").getAsInt();
			testDate = Instant.parse(seed.get("TestDate").getAsString()).toEpochMilli();
			focusedReviewSeconds = seed.get("FocusedReviewTimeSpent").getAsLong();
		}

		JsonObject psq() {
			return seed.getAsJsonObject("postStudyQuiz");
		}

		public int quizBookletId() {
			return psq().get("BookletID").getAsInt();
		}

		JsonArray contentAreas() {
			return seed.getAsJsonArray("contentAreas");
		}

		JsonObject contentArea(int id) {
			for (JsonElement e : contentAreas()) {
				if (e.getAsJsonObject().get("ContentAreaID").getAsInt() == id) {
					return e.getAsJsonObject();
				}
			}
			return null;
		}

		int correct() {
			int n = 0;
			for (JsonElement e : contentAreas()) {
				n += e.getAsJsonObject().get("Correct").getAsInt();
			}
			return n;
		}

		int total() {
			int n = 0;
			for (JsonElement e : contentAreas()) {
				n += e.getAsJsonObject().get("Total").getAsInt();
			}
			return n;
		}

		double percentage() {
			return total() == 0 ? 0 : Math.round(1000.0 * correct() / total()) / 10.0;
		}
	}

	/** Remediation time tracking of one content area and its open-page unit. */
	public static final class Remediation {
		public final int tutorialAttemptId;
		public final int userSessionDetailId;
		public final Attempt attempt;
		public final int contentAreaId;
		public long learningUnitAttemptId;
		public long lastBeat;
		public int heartbeats;
		public int syncs;

		Remediation(int tutorialAttemptId, int userSessionDetailId, Attempt attempt, int contentAreaId) {
			this.tutorialAttemptId = tutorialAttemptId;
			this.userSessionDetailId = userSessionDetailId;
			this.attempt = attempt;
			this.contentAreaId = contentAreaId;
		}
	}

	private final State state;
	final long sessionMillis;
	private final String openPageHashKey;
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Session> sessions = new LinkedHashMap<>();
	final Map<Integer, Attempt> attempts = new LinkedHashMap<>();
	final List<JsonObject> items = new ArrayList<>();
	final List<Remediation> remediations = new ArrayList<>();
	final Map<String, String> remediationIds = new LinkedHashMap<>();
	final Map<String, JsonObject> videos = new LinkedHashMap<>();
	/** Forgotten-credential mails, recorded instead of sent: "to|subject|body". */
	public final List<String> outbox = new ArrayList<>();
	/** Quiz status reports from the app, in order. */
	public final List<JsonObject> quizStatusReports = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private int nextId = 70000;

	Portal(State state, JsonObject seed) {
		this.state = state;
		sessionMillis = seed.get("sessionMinutes").getAsLong() * 60000L;
		openPageHashKey = seed.get("openPageHashKey").getAsString();
		for (JsonElement e : seed.getAsJsonArray("users")) {
			User u = new User(e.getAsJsonObject());
			users.put(u.username.toLowerCase(), u);
		}
		for (JsonElement e : seed.getAsJsonArray("items")) {
			JsonObject item = e.getAsJsonObject();
			items.add(item);
			User u = userById(item.get("UserID").getAsInt());
			for (JsonElement a : item.getAsJsonArray("attempts")) {
				Attempt at = new Attempt(u, item, a.getAsJsonObject());
				attempts.put(at.bookletId, at);
			}
		}
		for (JsonElement e : seed.getAsJsonArray("videos")) {
			videos.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
		}
	}

	public User user(String username) {
		return username == null ? null : users.get(username.toLowerCase());
	}

	public User userById(int id) {
		for (User u : users.values()) {
			if (u.id == id) {
				return u;
			}
		}
		return null;
	}

	public Attempt attempt(int bookletId) {
		return attempts.get(bookletId);
	}

	/** The valid session for a key, or null (unknown, logged out or unused for sessionMinutes); a call with it keeps it alive. */
	public synchronized Session session(String key) {
		Session s = key == null ? null : sessions.get(key);
		if (s == null || !s.valid()) {
			return null;
		}
		s.expiresAt = LocalServer.now() + sessionMillis;
		return s;
	}

	/** Ends every session at once, as the portal's session timeout would. */
	public synchronized void expireSessions() {
		for (Session s : sessions.values()) {
			s.expiresAt = 0;
		}
	}

	synchronized int newId() {
		return ++nextId;
	}

	String token() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	static String wcfDate(long ms) {
		return "/Date(" + ms + "-0000)/";
	}

	synchronized Res handle(Req req, String op) throws Exception {
		switch (op) {
			case "Authenticate":
				return authenticate(req, false);
			case "AuthenticateFaculty":
				return authenticate(req, true);
			case "ForgotUsername":
				return forgotUsername(req);
			case "ForgotPassword":
				return forgotPassword(req);
			default:
				break;
		}
		JsonObject body = "GET".equals(req.method) ? new JsonObject() : req.json();
		String key = req.q("SessionKey");
		if (key == null && body.has("SessionKey")) {
			key = body.get("SessionKey").getAsString();
		}
		if ("LogOut".equals(op)) {
			Session s = sessions.get(key);
			boolean ok = s != null && !s.revoked;
			if (s != null) {
				s.revoked = true;
			}
			return result("LogOutResult", new JsonPrimitive(ok));
		}
		Session s = session(key);
		if (s == null) {
			return Res.json(401, LocalServer.error(401, "Session expired or unknown"));
		}
		switch (op) {
			case "AcceptedTermsOfUse":
				s.user.termsAccepted = true;
				return result("AcceptedTermsOfUseResult", new JsonPrimitive(true));
			case "GetLearningLoopItemsImprove":
				return learningLoop(s);
			case "GetAssessmentResults":
				return results(s, intQ(req, "TestAttemptID"));
			case "GetPDFReport":
				return pdfReport(s, intQ(req, "BookletID"));
			case "GetPDFPage":
				return pdfPage(s, intQ(req, "PDFViewerID"));
			case "GetStudyMaterials":
				return studyMaterials(s, intQ(req, "TestAttemptID"));
			case "SyncRemediationSession":
				return syncRemediation(s, body);
			case "SyncOpenPage":
				return syncOpenPage(s, body);
			case "OpenPageHeartbeat":
				return heartbeat(s, body);
			case "AssessmentActivity":
				return assessmentActivity(s, body);
			case "SyncTestAttempt":
			case "CreateUserSessionDetail":
			case "SyncTestStatus":
				return quizStatus(s, op, body);
			default:
				return null;
		}
	}

	private static int intQ(Req req, String name) {
		String v = req.q(name);
		try {
			return v == null ? -1 : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static Res result(String key, JsonElement value) {
		JsonObject o = new JsonObject();
		o.add(key, value);
		return Res.json(o);
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private Res authenticate(Req req, boolean faculty) {
		JsonObject body = req.json();
		User u = user(str(body, "Username"));
		if (u == null || !u.password.equals(str(body, "Password"))) {
			return Res.json(404, LocalServer.error(404, "Invalid username or password"));
		}
		if (u.locked) {
			// the app shows the status line's reason phrase
			return Res.json(409, LocalServer.error(409, "Account locked")).reason("Account locked");
		}
		if (faculty && u.role == 2) {
			return Res.json(403, LocalServer.error(403, "Not a faculty account"));
		}
		Session s = new Session(token(), u, LocalServer.now() + sessionMillis);
		sessions.put(s.key, s);
		JsonObject r = new JsonObject();
		for (String k : new String[] {"FirstName", "LastName", "EMail", "InstitutionName", "Username"}) {
			r.add(k, u.seed.get(k));
		}
		r.addProperty("UserID", u.id);
		r.addProperty("RoleID", u.role);
		r.addProperty("InstitutionID", u.seed.get("InstitutionID").getAsInt());
		r.addProperty("SessionKey", s.key);
		r.addProperty("TermsText", u.seed.get("TermsText").getAsString());
		r.addProperty("ShowTerms", !u.termsAccepted && !u.seed.get("TermsText").getAsString().isEmpty());
		r.addProperty("UserLastLogin", wcfDate(LocalServer.now()));
		return result("AuthenticateResult", r);
	}

	private Res forgotUsername(Req req) {
		String email = str(req.json(), "Email");
		for (User u : users.values()) {
			if (u.email.equalsIgnoreCase(email == null ? "" : email.trim())) {
				outbox.add(u.email + "|Your username|Your username is " + u.username);
				return result("ForgotUsernameResult", new JsonPrimitive(true));
			}
		}
		return Res.json(404, LocalServer.error(404, "No account with this e-mail"));
	}

	private Res forgotPassword(Req req) {
		User u = user(str(req.json(), "Username"));
		if (u == null) {
			return Res.json(404, LocalServer.error(404, "Unknown username"));
		}
		String code = token().substring(0, 8);
		outbox.add(u.email + "|Reset your password|Reset code " + code + " for " + u.username);
		return result("ForgotPasswordResult", new JsonPrimitive(true));
	}

	private Res learningLoop(Session s) {
		JsonArray list = new JsonArray();
		for (JsonObject item : items) {
			if (item.get("UserID").getAsInt() != s.user.id) {
				continue;
			}
			JsonArray results = new JsonArray();
			for (JsonElement e : item.getAsJsonArray("attempts")) {
				Attempt a = attempts.get(e.getAsJsonObject().get("BookletID").getAsInt());
				JsonObject fr = new JsonObject();
				fr.addProperty("Version", 2);
				fr.addProperty("Name", "Focused Review");
				fr.addProperty("TimeSpent", (int) a.focusedReviewSeconds);
				// an attempt may have no post-study quiz assigned
				if (a.psq() != null) {
					JsonObject psq = new JsonObject();
					psq.addProperty("AssessmentID", a.psq().get("AssessmentID").getAsInt());
					psq.addProperty("BatchID", a.psq().get("BatchID").getAsInt());
					psq.addProperty("BookletID", a.quizBookletId());
					psq.addProperty("ParentTestAttemptID", a.bookletId);
					psq.addProperty("AssessmentName", a.psq().get("AssessmentName").getAsString());
					psq.addProperty("QuizCorrectAnswers", a.quizCorrect);
					psq.addProperty("QuizTotalQuestions", a.quizTotal);
					QuizEngine.QuizAttempt quiz = state.engine.attemptById(a.quizBookletId());
					psq.addProperty("StatusID", quiz == null ? 0 : quiz.statusId);
					fr.addProperty("QuizName", a.psq().get("AssessmentName").getAsString());
					fr.add("PostStudyQuiz", psq);
				}
				JsonObject r = new JsonObject();
				r.addProperty("BookletID", a.bookletId);
				r.addProperty("CompletionDate", wcfDate(a.testDate));
				r.addProperty("Score", a.percentage());
				r.addProperty("HasQuiz", a.psq() != null);
				r.addProperty("WithFocusedReview", true);
				r.addProperty("ResultsAvailable", true);
				r.addProperty("UseAdjustmentTable", a.seed.get("UseAdjustmentTable").getAsBoolean());
				r.addProperty("FocusedReviewTimeSpent", a.focusedReviewSeconds);
				r.add("FocusedReview", fr);
				results.add(r);
			}
			if (results.size() == 0) {
				continue;
			}
			JsonObject data = new JsonObject();
			data.addProperty("AssessmentID", item.get("AssessmentID").getAsInt());
			data.addProperty("BatchID", item.get("BatchID").getAsInt());
			data.addProperty("AssessmentName", item.get("AssessmentName").getAsString());
			data.addProperty("TestTypeID", item.get("TestTypeID").getAsInt());
			data.add("Results", results);
			data.addProperty("ResultsCount", results.size());
			JsonObject li = new JsonObject();
			li.addProperty("AssessmentPoolId", item.get("AssessmentPoolId").getAsInt());
			li.addProperty("AssessmentPoolName", item.get("AssessmentPoolName").getAsString());
			li.addProperty("AuthorizationID", item.get("AuthorizationID").getAsString());
			li.add("ContentAreas", item.get("ContentAreas"));
			li.addProperty("Name", item.get("AssessmentName").getAsString());
			li.addProperty("TestTypeID", item.get("TestTypeID").getAsInt());
			li.add("IsActive", item.get("IsActive"));
			li.add("IsExpired", item.get("IsExpired"));
			li.add("AssessmentData", data);
			list.add(li);
		}
		JsonObject group = new JsonObject();
		group.addProperty("Name", "Learning Loop");
		group.add("LearningLoopListItems", list);
		JsonArray groups = new JsonArray();
		groups.add(group);
		return result("GetLearningLoopItemsImproveResult", groups);
	}

	private Attempt ownAttempt(Session s, int bookletId) {
		Attempt a = attempts.get(bookletId);
		return a != null && a.user == s.user ? a : null;
	}

	private Res results(Session s, int bookletId) {
		Attempt a = ownAttempt(s, bookletId);
		JsonObject r = new JsonObject();
		if (a == null) {
			r.add("ResultSummary", JsonNull.INSTANCE);
			r.add("SectionScoreSummary", new JsonArray());
			return result("GetAssessmentResultsResult", r);
		}
		JsonObject sum = new JsonObject();
		sum.addProperty("BookletID", a.bookletId);
		sum.addProperty("AssessmentID", a.item.get("AssessmentID").getAsInt());
		sum.addProperty("AssessmentBatchID", a.item.get("BatchID").getAsInt());
		sum.addProperty("AssessmentName", a.item.get("AssessmentName").getAsString());
		sum.addProperty("AssessmentPoolName", a.item.get("AssessmentPoolName").getAsString());
		sum.addProperty("IndividualName", s.user.fullName());
		sum.addProperty("InstitutionID", s.user.seed.get("InstitutionID").getAsInt());
		sum.addProperty("InstitutionName", s.user.seed.get("InstitutionName").getAsString());
		sum.addProperty("ReportTemplateExplID", a.seed.get("ReportTemplateExplID").getAsInt());
		sum.addProperty("PercentageScore", a.percentage());
		sum.addProperty("IndividualScore", a.correct());
		sum.addProperty("MinutesSpent", a.seed.get("SecondsSpent").getAsInt());
		sum.addProperty("NumberOfPoints", a.total());
		sum.addProperty("TestDate", wcfDate(a.testDate));
		sum.addProperty("UseAdjustmentTable", a.seed.get("UseAdjustmentTable").getAsBoolean());
		sum.addProperty("QuizCorrectAnswers", a.quizCorrect);
		sum.addProperty("QuizTotalQuestions", a.quizTotal);
		sum.addProperty("IsQuizCompleted", a.quizTotal != null);
		sum.addProperty("HasQuiz", a.psq() != null);
		sum.addProperty("WithFocusedReview", true);
		sum.addProperty("IsResultsAvailable", true);
		sum.addProperty("FocusedReviewTimeSpent", (int) a.focusedReviewSeconds);
		sum.addProperty("TestTypeID", a.item.get("TestTypeID").getAsInt());
		JsonArray sections = new JsonArray();
		int order = 0;
		for (JsonElement e : a.contentAreas()) {
			JsonObject ca = e.getAsJsonObject();
			JsonObject sec = new JsonObject();
			int c = ca.get("Correct").getAsInt();
			int t = ca.get("Total").getAsInt();
			sec.addProperty("SectionID", ca.get("ContentAreaID").getAsInt());
			sec.addProperty("Name", ca.get("ContentAreaName").getAsString());
			sec.addProperty("TestAttemptID", a.bookletId);
			sec.addProperty("UserID", s.user.id);
			sec.addProperty("Correct", c);
			sec.addProperty("Total", t);
			sec.addProperty("Percentage", t == 0 ? 0 : Math.round(1000.0 * c / t) / 10.0);
			sec.addProperty("Order", ++order);
			sec.addProperty("Level", 1);
			sec.addProperty("DisplayScores", true);
			sections.add(sec);
		}
		r.add("ResultSummary", sum);
		r.add("SectionScoreSummary", sections);
		return result("GetAssessmentResultsResult", r);
	}

	private static JsonArray byteArray(byte[] b) {
		JsonArray arr = new JsonArray();
		for (byte x : b) {
			arr.add(x);
		}
		return arr;
	}

	private Res pdfReport(Session s, int bookletId) {
		Attempt a = ownAttempt(s, bookletId);
		if (a == null) {
			return Res.json(404, LocalServer.error(404, "No such test attempt"));
		}
		List<String> lines = new ArrayList<>();
		lines.add("Individual Performance Profile");
		lines.add(a.item.get("AssessmentName").getAsString());
		lines.add("Student: " + s.user.fullName() + " (" + s.user.username + ")");
		lines.add("Test date: " + Instant.ofEpochMilli(a.testDate));
		lines.add("Score: " + a.correct() + " of " + a.total() + " (" + a.percentage() + "%)");
		for (JsonElement e : a.contentAreas()) {
			JsonObject ca = e.getAsJsonObject();
			lines.add(ca.get("ContentAreaName").getAsString() + ": " + ca.get("Correct").getAsInt() + "/" + ca.get("Total").getAsInt());
		}
		if (a.quizTotal != null) {
			lines.add("Post study quiz: " + a.quizCorrect + "/" + a.quizTotal);
		}
		lines.add("Focused review time: " + a.focusedReviewSeconds + " s");
		return result("GetPDFReportResult", byteArray(Pdf.make(lines)));
	}

	private Res pdfPage(Session s, int explId) {
		for (Attempt a : attempts.values()) {
			if (a.user == s.user && a.seed.get("ReportTemplateExplID").getAsInt() == explId) {
				List<String> lines = new ArrayList<>();
				lines.add("Score Explanation");
				lines.add(a.item.get("AssessmentName").getAsString());
				lines.add("Your score is the share of the " + a.total() + " scored items you answered correctly.");
				lines.add("You answered " + a.correct() + " correctly: " + a.percentage() + "%.");
				if (a.seed.get("UseAdjustmentTable").getAsBoolean()) {
					lines.add("An adjustment table converts this score to the proficiency scale.");
				}
				JsonObject page = new JsonObject();
				page.add("PdfData", byteArray(Pdf.make(lines)));
				return result("GetPDFPageResult", page);
			}
		}
		return Res.json(404, LocalServer.error(404, "No such score explanation"));
	}

	private Res studyMaterials(Session s, int bookletId) {
		Attempt a = ownAttempt(s, bookletId);
		JsonArray rows = new JsonArray();
		if (a == null) {
			return result("GetStudyMaterialsResult", rows);
		}
		for (JsonElement e : a.contentAreas()) {
			JsonObject ca = e.getAsJsonObject();
			int id = ca.get("ContentAreaID").getAsInt();
			rows.add(row(a, ca, a.bookletId, 1, ca.get("Correct").getAsInt(), ca.get("Total").getAsInt()));
			int qc = 0;
			int qt = 0;
			for (int[] o : a.quizOutcomes) {
				if (o[0] == id) {
					qt++;
					qc += o[1];
				}
			}
			if (qt > 0) {
				rows.add(row(a, ca, a.quizBookletId(), 2, qc, qt));
			}
		}
		return result("GetStudyMaterialsResult", rows);
	}

	private JsonObject row(Attempt a, JsonObject ca, int testAttemptId, int resourceType, int correct, int total) {
		int id = ca.get("ContentAreaID").getAsInt();
		JsonObject r = new JsonObject();
		r.addProperty("TestAttemptID", testAttemptId);
		r.addProperty("ContentAreaID", id);
		r.addProperty("ContentAreaName", ca.get("ContentAreaName").getAsString());
		r.addProperty("AssessmentName", resourceType == 1 ? a.item.get("AssessmentName").getAsString()
				: a.psq().get("AssessmentName").getAsString());
		Long last = a.lastAccessed.get(id);
		r.addProperty("LastAccessed", wcfDate(last != null ? last : a.testDate));
		// part of the row's key in the app's store: the row's own date, the same on every fetch
		r.addProperty("TimeStamp", wcfDate(a.testDate));
		r.addProperty("Correct", correct);
		r.addProperty("Total", total);
		r.addProperty("ResourceID", a.item.get("AssessmentID").getAsInt());
		r.addProperty("ResourceTypeID", resourceType);
		r.add("FocusedReviewData", ca.get("FocusedReviewData"));
		return r;
	}

	private Res syncRemediation(Session s, JsonObject body) {
		long now = LocalServer.now();
		if (body.has("TutorialAttemptID")) {
			int tid = body.get("TutorialAttemptID").getAsInt();
			for (Remediation r : remediations) {
				if (r.tutorialAttemptId == tid && r.attempt.user == s.user) {
					r.syncs++;
					r.attempt.lastAccessed.put(r.contentAreaId, now);
					return result("SyncRemediationSessionResult", remediationIds(r));
				}
			}
			return Res.json(404, LocalServer.error(404, "Unknown tutorial attempt"));
		}
		Attempt a = ownAttempt(s, body.get("TestAttemptID").getAsInt());
		int ca = body.get("ContentAreaID").getAsInt();
		if (a == null || a.contentArea(ca) == null) {
			return Res.json(404, LocalServer.error(404, "Unknown test attempt or content area"));
		}
		Remediation r = new Remediation(newId(), newId(), a, ca);
		remediations.add(r);
		a.lastAccessed.put(ca, now);
		return result("SyncRemediationSessionResult", remediationIds(r));
	}

	private static JsonObject remediationIds(Remediation r) {
		JsonObject o = new JsonObject();
		o.addProperty("TutorialAttemptID", r.tutorialAttemptId);
		o.addProperty("UserSessionDetailID", r.userSessionDetailId);
		return o;
	}

	// the open page of the user's latest remediation of the item with this authorisation
	private Res syncOpenPage(Session s, JsonObject body) {
		String auth = str(body, "AuthorizationID");
		for (int i = remediations.size() - 1; i >= 0; i--) {
			Remediation r = remediations.get(i);
			if (r.attempt.user == s.user && r.attempt.item.get("AuthorizationID").getAsString().equals(auth)) {
				if (r.learningUnitAttemptId == 0) {
					r.learningUnitAttemptId = newId();
				}
				r.lastBeat = LocalServer.now();
				return result("SyncOpenPageResult", new JsonPrimitive(r.learningUnitAttemptId));
			}
		}
		return Res.json(404, LocalServer.error(404, "No remediation session for this authorization"));
	}

	// time since the previous beat (at most a minute) is added to the attempt's focused review
	private Res heartbeat(Session s, JsonObject body) {
		long id = body.get("LearningUnitAttemptID").getAsLong();
		for (Remediation r : remediations) {
			if (r.learningUnitAttemptId == id && r.attempt.user == s.user) {
				long now = LocalServer.now();
				long secs = Math.min(60, Math.max(0, (now - r.lastBeat) / 1000));
				r.lastBeat = now;
				r.heartbeats++;
				r.attempt.focusedReviewSeconds += secs;
				return result("OpenPageHeartbeatResult", new JsonPrimitive(true));
			}
		}
		return result("OpenPageHeartbeatResult", new JsonPrimitive(false));
	}

	// an entry key for the post-study quiz of the parent attempt
	private Res assessmentActivity(Session s, JsonObject body) {
		Attempt a = ownAttempt(s, body.get("ParentTestAttemptID").getAsInt());
		if (a == null || !str(body, "AssessmentID").equals(a.psq().get("AssessmentID").getAsString())
				|| !str(body, "AssessmentBatchID").equals(a.psq().get("BatchID").getAsString())) {
			return Res.json(404, LocalServer.error(404, "No such post study quiz"));
		}
		String entryKey = state.engine.newEntry(a, str(body, "AuthorizationID"));
		return result("AssessmentActivityResult", new JsonPrimitive(
				state.baseUrl + LocalServer.ENGINE + "Launch?EntryKey=" + entryKey + "&ApplicationID=8"));
	}

	private Res quizStatus(Session s, String op, JsonObject body) {
		QuizEngine.QuizAttempt q = state.engine.attemptById(body.has("TestAttemptID") ? body.get("TestAttemptID").getAsInt() : -1);
		boolean ok = q != null && q.parent.user == s.user;
		if (ok) {
			JsonObject report = body.deepCopy();
			report.addProperty("_op", op);
			quizStatusReports.add(report);
			if ("SyncTestAttempt".equals(op) && body.has("StatusID")) {
				q.statusId = body.get("StatusID").getAsInt();
			}
		}
		return result(op + "Result", new JsonPrimitive(ok));
	}

	// remediation sections of a content area, kept where the reader's catalogue has the book
	synchronized Res remediations(Req req, String op) throws Exception {
		if (!"remediations".equals(op) || !"POST".equals(req.method)) {
			return null;
		}
		Map<String, String> f = req.form();
		String contextId = f.get("contextId");
		String userId = f.get("userId");
		TreeMap<String, String> signed = new TreeMap<>();
		signed.put("contextId", contextId);
		signed.put("userId", userId);
		String expected = openPageSignature(req.url, signed);
		String sig = f.get("signature");
		if (sig == null || !expected.equals(sig.trim())) {
			return Res.json(401, status("failed", "Invalid signature"));
		}
		User u = userId == null ? null : userById(Integer.parseInt(userId.trim()));
		JsonObject data = LocalServer.GSON.fromJson(f.get("remediationSections"), JsonObject.class);
		if (u == null || data == null || !data.has("contents")) {
			return Res.json(status("failed", "No remediation data"));
		}
		JsonArray contents = new JsonArray();
		for (JsonElement e : data.getAsJsonArray("contents")) {
			JsonObject c = e.getAsJsonObject().deepCopy();
			JsonArray sections = new JsonArray();
			if (c.has("sections") && c.get("sections").isJsonArray()) {
				for (JsonElement se : c.getAsJsonArray("sections")) {
					String isbn = str(se.getAsJsonObject(), "isbn");
					if (isbn != null && state.reader.book(isbn) != null) {
						sections.add(se);
					}
				}
			}
			if (sections.size() == 0) {
				continue;
			}
			c.add("sections", sections);
			if (!c.has("activeLearningTemplates") || c.get("activeLearningTemplates").isJsonNull()) {
				c.add("activeLearningTemplates", new JsonArray());
			}
			if (!c.has("majorContentAreaLabel") || c.get("majorContentAreaLabel").isJsonNull()) {
				c.addProperty("majorContentAreaLabel", "");
			}
			contents.add(c);
		}
		if (contents.size() == 0) {
			return Res.json(status("failed", "No sections in the catalogue"));
		}
		data.add("contents", contents);
		String remediationId = remediationIds.get(userId + ":" + contextId);
		if (remediationId == null) {
			remediationId = "REM-" + newId();
			remediationIds.put(userId + ":" + contextId, remediationId);
		}
		JsonObject r = status("success", null);
		r.addProperty("remediationId", remediationId);
		r.add("data", data);
		return Res.json(r);
	}

	private static JsonObject status(String status, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("status", status);
		if (message != null) {
			o.addProperty("message", message);
		}
		return o;
	}

	/** The same base string and HMAC-SHA1 as the app's open-page signature. */
	private String openPageSignature(String url, TreeMap<String, String> params) throws Exception {
		StringBuilder sb = new StringBuilder(uriEncode("POST")).append('&').append(uriEncode(url)).append('&');
		int i = 0;
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append(uriEncode(e.getKey().trim())).append("%3D").append(uriEncode(String.valueOf(e.getValue()).trim()));
			if (++i < params.size()) {
				sb.append("%26");
			}
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(openPageHashKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8)));
	}

	/** android.net.Uri.encode(s, "@#=*+-_.,!?()~'%"): letters, digits and those marks stay. */
	private static String uriEncode(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "_-!.~'()*@#=+,?%".indexOf(c) >= 0) {
				sb.append(c);
			} else {
				sb.append('%').append(String.format("%02X", b & 0xff));
			}
		}
		return sb.toString();
	}

	// the printable form of an active-learning template named in the seed; also the tutorial video
	synchronized Res template(Req req, String name) throws IOException {
		String decoded = LocalServer.decode(name);
		if ("video_tutorial.mp4".equals(decoded)) {
			return Res.bytes("video/mp4", Files.readAllBytes(new File(state.seedDir, decoded).toPath()));
		}
		if (!decoded.endsWith("_form.pdf")) {
			return null;
		}
		String title = decoded.substring(0, decoded.length() - "_form.pdf".length()).replace('_', ' ');
		for (Attempt a : attempts.values()) {
			for (JsonElement e : a.contentAreas()) {
				JsonObject frd = e.getAsJsonObject().getAsJsonObject("FocusedReviewData");
				for (JsonElement t : frd.getAsJsonArray("activeLearningTemplates")) {
					if (t.getAsJsonObject().get("title").getAsString().equalsIgnoreCase(title)) {
						List<String> lines = new ArrayList<>();
						lines.add("Active Learning Template: " + title);
						lines.add("Student name: ____________________");
						lines.add("Topic: ____________________");
						lines.add("Related content: ____________________");
						lines.add("Review modules: ____________________");
						return Res.bytes("application/pdf", Pdf.make(lines));
					}
				}
			}
		}
		return Res.text(404, "no such template: " + title);
	}

	/** The page of an outcome video (served on the TLS listener). */
	synchronized Res videoPage(String id) {
		JsonObject v = videos.get(id);
		if (v == null) {
			return Res.text(404, "no such video");
		}
		String html = "<!DOCTYPE html><html><head><title>" + v.get("title").getAsString() + "</title></head><body>"
				+ "<h1>" + v.get("title").getAsString() + "</h1>"
				+ "<video width=\"640\" height=\"360\" controls src=\"" + state.secureBaseUrl + LocalServer.CONTENT + "videos/" + enc(id) + ".mp4\"></video>"
				+ "<p>" + v.get("description").getAsString() + "</p></body></html>";
		return new Res(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}
}
