package com.valvora.ati.fr2;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valvora.ati.fr2.ui.focus_review.FocusedReviewOptionsActivity;
import com.valvora.ati.fr2.ui.quiz.QuizEngineActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import localserver.QuizEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuizJobsTest extends Fr2TestCase {

	/** Opens the post-study quiz of the learner's attempt whose assessment name contains the text. */
	protected QuizEngineActivity startQuiz(String assessment) {
		Intent attempt = pickAttempt(assessment);
		Intent intent = new Intent(app, QuizEngineActivity.class)
				.putExtra("ASSESSMENT_DATA_FOR_TEST_ATTEMPT", attempt.getSerializableExtra("ASSESSMENT_DATA_FOR_TEST_ATTEMPT"));
		ActivityController<QuizEngineActivity> controller = Robolectric.buildActivity(QuizEngineActivity.class, intent).setup();
		QuizEngineActivity quiz = controller.get();
		waitFor("first question", () -> {
			TextView q = quiz.findViewById(R.id.question_text);
			return q != null && q.getText().length() > 0;
		});
		return quiz;
	}

	protected static QuizEngine.QuizAttempt quizOnServer(int bookletId) {
		return server().engine.attemptById(bookletId);
	}

	protected static void choose(QuizEngineActivity quiz, Class<? extends View> type, String text) {
		layout(quiz);
		for (View v : find(quiz.findViewById(R.id.answer_options), type)) {
			if (((TextView) v).getText().toString().contains(text)) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no choice " + text);
	}

	protected static void type(QuizEngineActivity quiz, String text) {
		EditText input = find(quiz.findViewById(R.id.lable_text), EditText.class).get(0);
		input.setText(text);
	}

	/** Submits the current answer and waits until the server has it. */
	protected static void submit(QuizEngineActivity quiz, int bookletId, int question) {
		quiz.findViewById(R.id.quiz_submit_button).performClick();
		waitFor("answer " + question, () -> {
			QuizEngine.Answer a = quizOnServer(bookletId).answers.get(question);
			return a != null && a.summary != null && !a.summary.isEmpty();
		});
		waitFor("screen unlocked", () -> quiz.findViewById(R.id.quiz_progress).getVisibility() != View.VISIBLE);
	}

	protected static void next(QuizEngineActivity quiz, int expectedQuestion) {
		quiz.findViewById(R.id.quiz_next_question).performClick();
		waitFor("question " + expectedQuestion, () -> {
			TextView number = quiz.getSupportActionBar().getCustomView().findViewById(R.id.question_number);
			return number.getText().toString().contains(String.valueOf(expectedQuestion));
		});
	}

	/** J24: a question is answered, checked by the server and its rationale shown; Next moves on. */
	@Test
	public void answerQuestionAndMoveOn() {
		QuizEngineActivity quiz = startQuiz("Fundamentals");
		choose(quiz, RadioButton.class, "hand hygiene");
		submit(quiz, 6001, 1);

		assertTrue(quizOnServer(6001).answers.get(1).correct);
		TextView title = quiz.getSupportActionBar().getCustomView().findViewById(R.id.quiz_title);
		assertEquals("Correct", title.getText().toString());
		next(quiz, 2);
	}

	private static void confirm() {
		waitFor("confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** J25: after the last answer Submit turns into Finalize; confirming completes the quiz and shows the score. */
	@Test
	public void finishAndSubmitQuiz() {
		QuizEngineActivity quiz = startQuiz("Pharmacology");
		choose(quiz, RadioButton.class, "INR");
		submit(quiz, 6002, 1);
		next(quiz, 2);
		choose(quiz, RadioButton.class, "Vitamin K");
		submit(quiz, 6002, 2);

		Button finalize = quiz.findViewById(R.id.quiz_submit_button);
		assertEquals("Finalize", finalize.getText().toString());
		finalize.performClick();
		confirm();
		waitFor("results screen", () -> quiz.findViewById(R.id.review_button) != null);
		assertEquals("1 of 2 Correct", ((TextView) quiz.findViewById(R.id.quiz_no_of_questions)).getText().toString());
		assertTrue(quizOnServer(6002).completed);
		assertEquals(Integer.valueOf(1), server().portal.attempt(5002).quizCorrect);
	}

	/** J26: from the results screen Review returns the score to the attempt screen (result 122). */
	@Test
	public void quizResultsReturnScore() {
		QuizEngineActivity quiz = startQuiz("Pharmacology");
		quiz.onQuizCompleted();
		quiz.findViewById(R.id.review_button).performClick();

		assertEquals(122, shadowOf(quiz).getResultCode());
		assertEquals("0 of 2 Correct", ((com.valvora.ati.fr2.data.model.PostStudyQuizData) shadowOf(quiz).getResultIntent().getSerializableExtra("POST_STUDY_QUIZ_DATA")).getNoOfQuestions());
		assertTrue(quiz.isFinishing());
	}

	/** J27: Back on a question asks to end the quiz; YES reports the close to the server and leaves with 126. */
	@Test
	public void leaveQuizEarly() {
		QuizEngineActivity quiz = startQuiz("Fundamentals");
		quiz.onBackPressed();
		confirm();

		waitFor("quiz left", quiz::isFinishing);
		assertEquals(126, shadowOf(quiz).getResultCode());
		assertNotNull(quizOnServer(6001).ended);
	}

	/** J28: two minutes before the 10-minute inactivity limit a warning shows; at the limit the quiz is stopped. */
	@Test
	public void inactivityWarnsThenStopsQuiz() {
		QuizEngineActivity quiz = startQuiz("Fundamentals");
		advance(7 * 60000L);
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.continue_btn) != null);
		advance(90000L);
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(warning.findViewById(R.id.continue_btn));
		assertTrue(warning.isShowing());

		advance(120000L);
		waitFor("quiz stopped", () -> quizOnServer(6001).stopped);
		assertEquals(14, quizOnServer(6001).statusId);
	}
}
