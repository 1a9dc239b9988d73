package com.valvora.ati.fr2;

import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;


import com.google.android.material.tabs.TabLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewOptionsActivity;
import com.valvora.ati.fr2.ui.home.HomeActivity;
import com.valvora.ati.fr2.ui.login.LoginActivity;
import com.valvora.ati.fr2.ui.quiz.QuizEngineActivity;
import com.valvora.ati.fr2.ui.review.ReviewOptionsActivity;

import org.junit.Test;

import testsupport.Shown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RulesTest extends Fr2TestCase {

	/** Login fields: 1–2 characters show an error, empty clears it, and only two fields of 3+ enable login (also by the IME Go key). */
	@Test
	public void loginFieldRules() {
		LoginActivity activity = showLoginForm();
		TextInputLayout userLayout = activity.findViewById(R.id.emailTextInput);
		EditText user = activity.findViewById(R.id.emailEditText);
		EditText password = activity.findViewById(R.id.passwordEditText);
		View login = activity.findViewById(R.id.loginButton);

		user.setText("ab");
		assertEquals(activity.getString(R.string.input_error), userLayout.getError().toString());
		user.setText("");
		assertTrue(TextUtils.isEmpty(userLayout.getError()));
		user.setText(STUDENT);
		password.setText("ab");
		assertFalse(login.isEnabled());
		password.onEditorAction(EditorInfo.IME_ACTION_GO);
		assertNull(nextStarted());

		password.setText(STUDENT_PWD);
		assertTrue(login.isEnabled());
		password.onEditorAction(EditorInfo.IME_ACTION_GO);
		waitForStart(HomeActivity.class);
	}

	/** A faculty session is refreshed through the faculty login; a refusal (403) is shown and not retried. */
	@Test
	public void refusedRefreshIsShownNotRetried() {
		HomeActivity home = signIn("faculty1", "Teach#2024");
		String key = pref("FR_2.0_SESSION_KEY");
		// while the app is away the server takes the account's faculty role
		leaveApp();
		server().portal.user("faculty1").role = 2;
		returnToApp();

		waitFor("refusal message", () -> find(home.getWindow().getDecorView(), TextView.class).stream()
				.anyMatch(t -> t.getText().toString().startsWith("HTTP 403")));
		advance(2000);
		assertEquals(key, pref("FR_2.0_SESSION_KEY"));
	}

	/** The quiz screen refreshes an expired session itself and then loads the quiz. */
	@Test
	public void quizDownloadRefreshesExpiredSession() {
		FocusedReviewOptionsActivity attempt = openAttempt();
		Shown.click(((TabLayout) attempt.findViewById(R.id.tabs)).getTabAt(2).view);
		waitFor("Begin", () -> {
			layout(attempt);
			return Shown.isShown(attempt.findViewById(R.id.launch_quiz_btn));
		});
		String before = pref("FR_2.0_SESSION_KEY");
		server().portal.expireSessions();
		Shown.click(attempt.findViewById(R.id.launch_quiz_btn));
		QuizEngineActivity quiz = open(QuizEngineActivity.class);

		waitFor("first question", () -> {
			TextView q = quiz.findViewById(R.id.question_text);
			return q != null && q.getText().length() > 0;
		});
		assertNotNull(pref("FR_2.0_SESSION_KEY"));
		assertFalse(before.equals(pref("FR_2.0_SESSION_KEY")));
	}

	/** The shown bar telling a fetch was refused (401), or null. */
	private static TextView refusedBar(android.app.Activity screen) {
		return find(screen.getWindow().getDecorView(), TextView.class).stream()
				.filter(t -> t.getId() == R.id.snackbar_text && Shown.isShown(t) && t.getText().toString().startsWith("HTTP 401")).findFirst().orElse(null);
	}

	/** Back from a review topic after the session expired: RETRY on the 401 bar signs in again and reloads, and no 401 bar is left. */
	@Test
	public void retryAfterExpiredSessionLeavesNoRefusedBar() throws Exception {
		FocusedReviewOptionsActivity attempt = openAttempt();
		Shown.click(reviewList(attempt).getChildAt(0));
		open(ReviewOptionsActivity.class);
		server().portal.expireSessions();
		back();
		closed();
		waitFor("401 bar", () -> {
			layout(attempt);
			return refusedBar(attempt) != null;
		});
		// the screen's other fetch made with the expired key answers too (its bar takes the place of the first)
		settle();
		layout(attempt);
		String expired = pref("FR_2.0_SESSION_KEY");
		Shown.click(((View) refusedBar(attempt).getParent()).findViewById(R.id.snackbar_action));

		waitFor("session refreshed", () -> !expired.equals(pref("FR_2.0_SESSION_KEY")));
		// the reloaded data is saved and shown
		settle();
		layout(attempt);
		assertNull(refusedBar(attempt));
	}

	/** Two seconds in which the server's answers reach the screen. */
	private static void settle() throws InterruptedException {
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			advance(50);
		}
	}
}
