/*
 * Drives the quiz screen through the test base's helpers. startQuiz goes from the learner's
 * attempt to the third tab, presses Begin and waits until both the first question is shown and the
 * server holds the attempt for the booklet id. The other helpers act on that open activity, then
 * poll until the screen or the server's attempt shows the result.
 */
package com.valvora.ati.fr2;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewOptionsActivity;
import com.valvora.ati.fr2.ui.quiz.QuizEngineActivity;

import org.robolectric.shadows.ShadowDialog;

import localserver.QuizEngine;
import testsupport.Shown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The quiz screen opened as the Post Study Quiz tab opens it, and the steps a student takes in it. */
public abstract class QuizTestCase extends Fr2TestCase {

	/** Opens the learner's attempt whose assessment name contains the text and begins its quiz on the Post Study Quiz tab. */
	protected QuizEngineActivity startQuiz(String assessment, int quizBookletId) {
		FocusedReviewOptionsActivity attempt = openAttempt(assessment);
		// Tabs are zero-based, so index 2 is the third tab.
		Shown.click(((TabLayout) attempt.findViewById(R.id.tabs)).getTabAt(2).view);
		waitFor("Begin", () -> {
			// Lays out on each poll so the button's visibility reflects the current view tree.
			layout(attempt);
			return Shown.isShown(attempt.findViewById(R.id.launch_quiz_btn));
		});
		Shown.click(attempt.findViewById(R.id.launch_quiz_btn));
		QuizEngineActivity quiz = open(QuizEngineActivity.class);
		waitFor("first question of quiz " + quizBookletId, () -> {
			TextView q = quiz.findViewById(R.id.question_text);
			// Also waiting for the server's attempt means later quizOnServer calls in a test don't
			// return null.
			return q != null && q.getText().length() > 0 && quizOnServer(quizBookletId) != null;
		});
		return quiz;
	}

	protected static QuizEngine.QuizAttempt quizOnServer(int bookletId) {
		return server().engine.attemptById(bookletId);
	}

	protected static void choose(QuizEngineActivity quiz, Class<? extends View> type, String text) {
		// Lays out first so the options list holds the current rows; the first row whose text
		// contains the given text is clicked, and no match fails the test.
		layout(quiz);
		for (View v : find(quiz.findViewById(R.id.answer_options), type)) {
			if (((TextView) v).getText().toString().contains(text)) {
				Shown.click(v);
				return;
			}
		}
		throw new AssertionError("no choice " + text);
	}

	protected static void type(QuizEngineActivity quiz, String text) {
		EditText input = find(quiz.findViewById(R.id.lable_text), EditText.class).get(0);
		input.setText(text);
	}

	/** Submits the current answer and waits until the server has it and the screen shows the verdict. */
	protected static void submit(QuizEngineActivity quiz, int bookletId, int question) {
		Shown.click(quiz.findViewById(R.id.quiz_submit_button));
		// Answers are keyed by question number; a non-empty summary marks the server's verdict as
		// recorded.
		waitFor("answer " + question, () -> {
			QuizEngine.Answer a = quizOnServer(bookletId).answers.get(question);
			return a != null && a.summary != null && !a.summary.isEmpty();
		});
		// The second wait makes sure the screen, not only the server, has taken the verdict.
		waitFor("answer checked", () -> {
			String verdict = ((TextView) quiz.getSupportActionBar().getCustomView().findViewById(R.id.quiz_title)).getText().toString();
			return verdict.equals("Correct") || verdict.equals("Incorrect");
		});
	}

	protected static void next(QuizEngineActivity quiz, int expectedQuestion) {
		Shown.click(quiz.findViewById(R.id.quiz_next_question));
		waitFor("question " + expectedQuestion, () -> {
			TextView number = quiz.getSupportActionBar().getCustomView().findViewById(R.id.question_number);
			// Matching "2 of" as a prefix keeps question 2 from matching "12 of 20".
			return number.getText().toString().startsWith(expectedQuestion + " of");
		});
	}

	protected static void confirm() {
		// Waits for a showing AlertDialog before pressing its positive button.
		waitFor("confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		Shown.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
	}

}
