/*
 * Stand-in for the assessment engine: entry keys, quiz sessions, quiz data from the question bank
 * (stubs/localserver/seed/quizbank.json), answers scored against it, status/time updates, stop and
 * completion (writing the score back to the portal's attempt).
 */
package localserver;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import localserver.LocalServer.Req;
import localserver.LocalServer.Res;

public final class QuizEngine {

	/** One post-study quiz attempt. */
	public static final class QuizAttempt {
		public final int testAttemptId;
		public final Portal.Attempt parent;
		public int statusId;

		QuizAttempt(int testAttemptId, Portal.Attempt parent) {
			this.testAttemptId = testAttemptId;
			this.parent = parent;
		}
	}

	private final State state;
	final Map<String, QuizAttempt> entries = new LinkedHashMap<>();
	final Map<Integer, QuizAttempt> attempts = new LinkedHashMap<>();

	QuizEngine(State state, JsonObject bank) {
		this.state = state;
	}

	synchronized String newEntry(Portal.Attempt parent, String authorizationId) {
		String key = state.portal.token();
		QuizAttempt q = new QuizAttempt(parent.quizBookletId(), parent);
		entries.put(key, q);
		attempts.put(q.testAttemptId, q);
		return key;
	}

	synchronized QuizAttempt attemptById(int id) {
		return attempts.get(id);
	}

	synchronized Res handle(Req req, String op) {
		return null;
	}
}
