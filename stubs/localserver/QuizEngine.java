/*
 * Stand-in for the assessment engine: entry keys, quiz sessions, quiz data from the question bank
 * (stubs/localserver/seed/quizbank.json), answers scored against it, status/time updates, stop and
 * completion (writing the score back to the portal's attempt).
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localserver.LocalServer.Req;
import localserver.LocalServer.Res;

public final class QuizEngine {

	/** The answer given to one question. */
	public static final class Answer {
		public String summary;
		public boolean correct;
		public boolean flagged;
	}

	/** One post-study quiz attempt. */
	public static final class QuizAttempt {
		public final int testAttemptId;
		public final Portal.Attempt parent;
		final JsonObject quiz;
		public final String authorizationId;
		public int statusId = 30;
		public int timeLeft;
		public int pauseTimeLeft;
		public final int userSessionDetailId;
		public long started;
		public long modified;
		public Long ended;
		public boolean stopped;
		public boolean completed;
		public final Map<Integer, Answer> answers = new LinkedHashMap<>();

		QuizAttempt(int testAttemptId, Portal.Attempt parent, JsonObject quiz, String authorizationId, int userSessionDetailId) {
			this.testAttemptId = testAttemptId;
			this.parent = parent;
			this.quiz = quiz;
			this.authorizationId = authorizationId;
			this.userSessionDetailId = userSessionDetailId;
			reset();
		}

		void reset() {
			answers.clear();
			timeLeft = quiz.get("TimeLimit").getAsInt();
			pauseTimeLeft = quiz.get("PauseTimeLimit").getAsInt();
			started = LocalServer.now();
			modified = started;
			ended = null;
			stopped = false;
			completed = false;
			statusId = 30;
		}

		JsonArray questions() {
			return quiz.getAsJsonArray("questions");
		}

		int answered() {
			int n = 0;
			for (Answer a : answers.values()) {
				if (a.summary != null && !a.summary.isEmpty()) {
					n++;
				}
			}
			return n;
		}

		double percentComplete() {
			return questions().size() == 0 ? 0 : 100.0 * answered() / questions().size();
		}
	}

	private final State state;
	final Map<Integer, JsonObject> bank = new LinkedHashMap<>();
	final Map<String, QuizAttempt> entries = new LinkedHashMap<>();
	final Map<String, QuizAttempt> sessions = new LinkedHashMap<>();
	final Map<Integer, QuizAttempt> attempts = new LinkedHashMap<>();

	QuizEngine(State state, JsonObject seed) {
		this.state = state;
		for (JsonElement e : seed.getAsJsonArray("quizzes")) {
			bank.put(e.getAsJsonObject().get("AssessmentID").getAsInt(), e.getAsJsonObject());
		}
	}

	/** A single-use entry key for the parent attempt's post-study quiz (a finished quiz starts over). */
	synchronized String newEntry(Portal.Attempt parent, String authorizationId) {
		QuizAttempt q = attempts.get(parent.quizBookletId());
		if (q == null) {
			JsonObject quiz = bank.get(parent.psq().get("AssessmentID").getAsInt());
			q = new QuizAttempt(parent.quizBookletId(), parent, quiz, authorizationId, state.portal.newId());
			attempts.put(q.testAttemptId, q);
		} else if (q.completed) {
			q.reset();
		}
		String key = state.portal.token();
		entries.put(key, q);
		return key;
	}

	public synchronized QuizAttempt attemptById(int id) {
		return attempts.get(id);
	}

	synchronized Res handle(Req req, String op) {
		if (op.startsWith("GetWatermarkImages/")) {
			QuizAttempt q = attempts.get(parseInt(op.substring("GetWatermarkImages/".length())));
			JsonArray images = new JsonArray();
			if (q != null) {
				for (int i = 0; i < 3; i++) {
					images.add(q.testAttemptId + "_" + i + ".png");
				}
			}
			return Res.json(images);
		}
		JsonObject body = req.json();
		if ("SetUpSession".equals(op)) {
			QuizAttempt q = entries.remove(str(body, "SessionKey"));
			if (q == null) {
				return Res.json(401, LocalServer.error(401, "Unknown or used entry key"));
			}
			String key = state.portal.token();
			sessions.put(key, q);
			JsonObject r = new JsonObject();
			r.addProperty("SessionKey", key);
			r.addProperty("TestAttemptID", q.testAttemptId);
			r.addProperty("SectionID", q.quiz.get("SectionID").getAsInt());
			r.addProperty("ScrambleID", 0);
			r.addProperty("IsAnswerKey", false);
			r.addProperty("IsDemo", false);
			r.addProperty("IsScoringEnabled", true);
			r.addProperty("IsSecured", false);
			return Res.json(r);
		}
		String key = str(body, "SessionKey");
		if (key == null) {
			key = str(body, "sessionKey");
		}
		if (key == null) {
			key = str(body, "sessionID");
		}
		QuizAttempt q = key == null ? null : sessions.get(key);
		if (q == null) {
			return Res.json(401, LocalServer.error(401, "Unknown quiz session"));
		}
		switch (op) {
			case "GetQuizData":
				q.stopped = false;
				return Res.json(quizData(q));
			case "SubmitAnswer":
				return submit(q, body);
			case "UpdateStatus":
				if (body.has("timeLeft")) {
					q.timeLeft = body.get("timeLeft").getAsInt();
				}
				if (body.has("pauseTimeLeft")) {
					q.pauseTimeLeft = body.get("pauseTimeLeft").getAsInt();
				}
				q.modified = LocalServer.now();
				if (body.has("fromClose") && body.get("fromClose").getAsBoolean()) {
					q.ended = q.modified;
				}
				return Res.json(sessionDetail(q));
			case "StopQuiz":
				q.stopped = true;
				q.statusId = body.has("statusID") ? body.get("statusID").getAsInt() : 14;
				q.modified = LocalServer.now();
				JsonObject r = new JsonObject();
				r.addProperty("StopQuizResult", true);
				return Res.json(r);
			case "CompleteQuiz":
				return complete(q);
			default:
				return null;
		}
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	static String base64(String html) {
		return Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8));
	}

	static String plain(String html) {
		return html.replaceAll("<[^>]*>", "").trim();
	}

	private JsonObject sessionDetail(QuizAttempt q) {
		JsonObject d = new JsonObject();
		d.addProperty("UserSessionDetailID", q.userSessionDetailId);
		d.addProperty("UserID", q.parent.user.id);
		d.addProperty("ResourceTypeID", 2);
		d.addProperty("ResourceInstanceID", q.quiz.get("AssessmentID").getAsInt());
		d.addProperty("StartTime", Portal.wcfDate(q.started));
		d.addProperty("EndTime", q.ended == null ? null : Portal.wcfDate(q.ended));
		d.addProperty("BookmarkID", 0);
		d.addProperty("IsCompleted", q.completed);
		d.addProperty("DateModified", Portal.wcfDate(q.modified));
		d.addProperty("TestAttemptID", q.testAttemptId);
		d.addProperty("AssessmentBatchID", q.parent.psq().get("BatchID").getAsInt());
		d.addProperty("PercentComplete", q.percentComplete());
		return d;
	}

	private JsonObject quizData(QuizAttempt q) {
		int assessmentId = q.quiz.get("AssessmentID").getAsInt();
		JsonArray questions = new JsonArray();
		int number = 0;
		int current = 0;
		for (JsonElement e : q.questions()) {
			JsonObject src = e.getAsJsonObject();
			number++;
			Answer a = q.answers.get(number);
			boolean answered = a != null && a.summary != null && !a.summary.isEmpty();
			if (current == 0 && !answered) {
				current = number;
			}
			JsonObject qo = new JsonObject();
			qo.addProperty("QuestionID", src.get("QuestionID").getAsInt());
			qo.addProperty("QuestionNumber", number);
			qo.addProperty("QuestionTypeID", src.get("QuestionTypeID").getAsInt());
			qo.addProperty("SubTestID", q.quiz.get("SectionID").getAsInt());
			qo.addProperty("Text", base64(src.get("Text").getAsString()));
			qo.addProperty("Unit", str(src, "Unit"));
			qo.addProperty("Rationale", src.get("Rationale").getAsString());
			qo.addProperty("HasBeenAnswered", answered);
			qo.addProperty("IsFlaggedForReview", a != null && a.flagged);
			JsonObject aa = new JsonObject();
			aa.addProperty("TestAttemptID", q.testAttemptId);
			aa.addProperty("QuestionID", src.get("QuestionID").getAsInt());
			aa.addProperty("Answer", answered ? a.summary : null);
			aa.addProperty("IsCorrect", answered && a.correct);
			aa.addProperty("IsFlaggedForReview", a != null && a.flagged);
			qo.add("AssessmentAnswer", aa);
			JsonArray choices = new JsonArray();
			for (JsonElement c : src.getAsJsonArray("Choices")) {
				JsonObject co = c.getAsJsonObject();
				JsonObject ch = new JsonObject();
				ch.addProperty("ChoiceID", co.get("ChoiceID").getAsInt());
				ch.addProperty("Text", base64(co.get("Text").getAsString()));
				ch.addProperty("IsCorrect", co.get("IsCorrect").getAsBoolean());
				ch.addProperty("Rationale", co.get("Rationale").getAsString());
				choices.add(ch);
			}
			qo.add("Choices", choices);
			questions.add(qo);
		}
		JsonObject section = new JsonObject();
		section.addProperty("ID", q.quiz.get("SectionID").getAsInt());
		section.addProperty("AssessmentID", assessmentId);
		section.addProperty("TimeLimit", q.quiz.get("TimeLimit").getAsInt());
		section.addProperty("PauseTimeLimit", q.quiz.get("PauseTimeLimit").getAsInt());
		section.addProperty("QuestionCount", questions.size());
		section.addProperty("SectionName", q.quiz.get("Name").getAsString());
		section.add("AssessmentQuestions", questions);
		JsonArray sections = new JsonArray();
		sections.add(section);
		JsonObject details = new JsonObject();
		details.addProperty("ID", assessmentId);
		details.addProperty("Name", q.quiz.get("Name").getAsString());
		details.addProperty("TestTypeID", 5);
		details.addProperty("IsForwardOnly", false);
		details.addProperty("ShowCalc", true);
		details.addProperty("IsScoringEnabled", true);
		details.addProperty("IsAssessmentStopped", q.stopped);
		details.add("TestSections", sections);
		JsonObject tad = new JsonObject();
		tad.addProperty("TestAttemptID", q.testAttemptId);
		tad.addProperty("AssessmentID", assessmentId);
		tad.addProperty("AssessmentBatchID", q.parent.psq().get("BatchID").getAsInt());
		tad.addProperty("InstitutionID", q.parent.user.seed.get("InstitutionID").getAsInt());
		tad.addProperty("TestTypeID", 5);
		tad.addProperty("UserID", q.parent.user.id);
		tad.addProperty("StatusID", q.statusId);
		tad.addProperty("DateCreated", Portal.wcfDate(q.started));
		tad.addProperty("DateModified", Portal.wcfDate(q.modified));
		tad.addProperty("StartTime", Portal.wcfDate(q.started));
		tad.addProperty("TimeLimit", q.quiz.get("TimeLimit").getAsInt());
		tad.addProperty("TimeLeft", q.timeLeft);
		tad.addProperty("PauseTimeLeft", q.pauseTimeLeft);
		tad.addProperty("TotalQuestions", questions.size());
		tad.addProperty("Total", questions.size());
		tad.addProperty("Answered", q.answered());
		tad.addProperty("PercentComplete", q.percentComplete());
		JsonObject r = new JsonObject();
		r.add("AssessmentDetails", details);
		r.add("TestAttemptDetail", tad);
		r.add("UserSessionStatusDetail", sessionDetail(q));
		r.addProperty("UserID", q.parent.user.id);
		r.addProperty("TestAttemptID", q.testAttemptId);
		r.addProperty("CurrentSectionID", q.quiz.get("SectionID").getAsInt());
		r.addProperty("CurrentQuestionNumber", current == 0 ? 1 : current);
		r.addProperty("TimeLimit", q.quiz.get("TimeLimit").getAsInt());
		r.addProperty("TimeLeft", q.timeLeft);
		r.addProperty("PauseTimeLeft", q.pauseTimeLeft);
		r.addProperty("ShowRationales", true);
		r.addProperty("ShowCalc", true);
		r.addProperty("IsForwardOnly", false);
		r.addProperty("IsScoringEnabled", true);
		return r;
	}

	private static final Pattern CHOICE = Pattern.compile("\\d+");

	// the answer is scored against the bank
	private Res submit(QuizAttempt q, JsonObject body) {
		if (q.completed) {
			return Res.json(409, LocalServer.error(409, "Quiz already completed"));
		}
		int number = body.get("QuestionNumber").getAsInt();
		if (number < 1 || number > q.questions().size()) {
			return Res.json(404, LocalServer.error(404, "No such question"));
		}
		JsonObject src = q.questions().get(number - 1).getAsJsonObject();
		int type = src.get("QuestionTypeID").getAsInt();
		JsonObject given = body.getAsJsonObject("Answers");
		String answer = given == null ? null : str(given, "Answer");
		int givenType = given == null || !given.has("QuestionTypeID") ? 0 : given.get("QuestionTypeID").getAsInt();
		boolean flagged = body.has("isFlagged") && body.get("isFlagged").getAsBoolean();
		if (body.has("TimeLimit")) {
			q.timeLeft = body.get("TimeLimit").getAsInt();
		}
		if (body.has("PauseTimeLimit")) {
			q.pauseTimeLeft = body.get("PauseTimeLimit").getAsInt();
		}
		q.modified = LocalServer.now();
		Answer a = q.answers.get(number);
		if (a == null) {
			a = new Answer();
			q.answers.put(number, a);
		}
		a.flagged = flagged;
		boolean flagOnly = givenType == 0 || answer == null || answer.trim().isEmpty() || ("0".equals(answer) && type != 5);
		JsonArray details = new JsonArray();
		if (!flagOnly) {
			boolean correct;
			if (type == 3) {
				Set<Integer> picked = new TreeSet<>();
				Matcher m = CHOICE.matcher(answer);
				while (m.find()) {
					picked.add(Integer.parseInt(m.group()));
				}
				Set<Integer> right = new TreeSet<>();
				for (JsonElement c : src.getAsJsonArray("Choices")) {
					if (c.getAsJsonObject().get("IsCorrect").getAsBoolean()) {
						right.add(c.getAsJsonObject().get("ChoiceID").getAsInt());
					}
				}
				correct = picked.equals(right);
				a.summary = "{\"QuestionTypeID\":3,\"Answer\":" + answer.trim() + "}";
			} else if (type == 5 || type == 10) {
				String key = src.get("CorrectAnswer").getAsString();
				if (type == 5) {
					try {
						correct = Math.abs(Double.parseDouble(answer.trim()) - Double.parseDouble(key)) < 1e-9;
					} catch (NumberFormatException e) {
						correct = false;
					}
				} else {
					correct = answer.trim().equalsIgnoreCase(key);
				}
				a.summary = summary(answer.trim(), type);
				JsonObject d = new JsonObject();
				d.addProperty("ChoiceID", src.get("QuestionID").getAsInt());
				d.addProperty("IsCorrect", true);
				d.addProperty("Text", key);
				d.addProperty("Rationale", src.get("Rationale").getAsString());
				details.add(d);
			} else {
				correct = false;
				for (JsonElement c : src.getAsJsonArray("Choices")) {
					JsonObject co = c.getAsJsonObject();
					if (co.get("ChoiceID").getAsString().equals(answer.trim())) {
						correct = co.get("IsCorrect").getAsBoolean();
					}
				}
				a.summary = summary(answer.trim(), type);
			}
			a.correct = correct;
			for (JsonElement c : src.getAsJsonArray("Choices")) {
				JsonObject co = c.getAsJsonObject();
				JsonObject d = new JsonObject();
				d.addProperty("ChoiceID", co.get("ChoiceID").getAsInt());
				d.addProperty("IsCorrect", co.get("IsCorrect").getAsBoolean());
				d.addProperty("Text", plain(co.get("Text").getAsString()));
				d.addProperty("Rationale", co.get("Rationale").getAsString());
				details.add(d);
			}
		} else if (a.summary == null) {
			a.summary = "";
		}
		boolean answered = !flagOnly;
		JsonObject s = new JsonObject();
		s.addProperty("UserID", q.parent.user.id);
		s.addProperty("BookletID", q.testAttemptId);
		s.addProperty("SectionID", q.quiz.get("SectionID").getAsInt());
		s.addProperty("QuestionNumber", number);
		s.addProperty("ScoredCorrect", answered && a.correct);
		s.addProperty("Correctness", answered && a.correct ? 1 : 0);
		s.addProperty("Answer", answered ? a.summary : "");
		JsonObject r = new JsonObject();
		r.add("Summary", s);
		r.add("Details", details);
		r.addProperty("AssessmentStatus", q.statusId);
		r.addProperty("IsAssessmentStopped", q.stopped);
		r.add("UserSessionStatusDetail", sessionDetail(q));
		return Res.json(r);
	}

	private static String summary(String answer, int type) {
		JsonObject o = new JsonObject();
		o.addProperty("Answer", answer);
		o.addProperty("QuestionTypeID", type);
		return o.toString();
	}

	// score = questions answered right; written back to the parent attempt
	private Res complete(QuizAttempt q) {
		if (q.completed) {
			return Res.json(new JsonPrimitive(false));
		}
		q.completed = true;
		q.statusId = 31;
		q.modified = LocalServer.now();
		q.ended = q.modified;
		int correct = 0;
		synchronized (state.portal) {
			q.parent.quizOutcomes.clear();
			int number = 0;
			for (JsonElement e : q.questions()) {
				number++;
				Answer a = q.answers.get(number);
				boolean right = a != null && a.summary != null && !a.summary.isEmpty() && a.correct;
				if (right) {
					correct++;
				}
				q.parent.quizOutcomes.add(new int[] {e.getAsJsonObject().get("ContentAreaID").getAsInt(), right ? 1 : 0});
			}
			q.parent.quizCorrect = correct;
			q.parent.quizTotal = q.questions().size();
		}
		return Res.json(new JsonPrimitive(true));
	}
}
