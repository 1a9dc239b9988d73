package com.valvora.ati.fr2;

import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewOptionsActivity;
import com.valvora.ati.fr2.ui.quiz.QuizEngineActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import localserver.Portal;
import testsupport.Shown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuizJobsTest extends QuizTestCase {

	/** A question is answered, checked by the server and its rationale shown; Next moves on. */
	@Test
	public void answerQuestionAndMoveOn() {
		QuizEngineActivity quiz = startQuiz("Fundamentals", 6001);
		choose(quiz, RadioButton.class, "hand hygiene");
		submit(quiz, 6001, 1);

		assertTrue(quizOnServer(6001).answers.get(1).correct);
		TextView title = quiz.getSupportActionBar().getCustomView().findViewById(R.id.quiz_title);
		assertEquals("Correct", title.getText().toString());
		next(quiz, 2);
	}

	/** Answers the Pharmacology quiz's two questions (the first right), Finalize (Submit's label after the last answer) and YES. */
	private QuizEngineActivity finishPharmacologyQuiz() {
		QuizEngineActivity quiz = startQuiz("Pharmacology", 6002);
		choose(quiz, RadioButton.class, "INR");
		submit(quiz, 6002, 1);
		next(quiz, 2);
		choose(quiz, RadioButton.class, "Vitamin K");
		submit(quiz, 6002, 2);
		Button finalize = quiz.findViewById(R.id.quiz_submit_button);
		assertEquals("Finalize", finalize.getText().toString());
		Shown.click(finalize);
		confirm();
		waitFor("results screen", () -> quiz.findViewById(R.id.review_button) != null);
		return quiz;
	}

	/** The answered last question (text input), left with Previous and shown again with Next, still offers Finalize. */
	@Test
	public void revisitedLastQuestionStillOffersFinalize() {
		QuizEngineActivity quiz = startQuiz("Fundamentals", 6001);
		for (int question = 2; question <= 4; question++) {
			Shown.click(quiz.findViewById(R.id.quiz_flag));
			next(quiz, question);
		}
		type(quiz, "drug");
		submit(quiz, 6001, 4);
		Shown.click(quiz.findViewById(R.id.quiz_previous_question));
		// question 3 shown again with its flag, as it was left
		waitFor("question 3 flagged", () -> ((TextView) quiz.getSupportActionBar().getCustomView().findViewById(R.id.question_number)).getText().toString().startsWith("3 of")
				&& ((CheckedTextView) quiz.findViewById(R.id.quiz_flag)).isChecked());
		next(quiz, 4);

		Button finalize = quiz.findViewById(R.id.quiz_submit_button);
		assertEquals("Finalize", finalize.getText().toString());
		assertTrue(finalize.isEnabled());
	}

	/** All four answered right, each question type packed as the engine expects (a choice id, a choice list, a number, a word); Finalize and YES complete the quiz, and the results screen counts what the server scored. */
	@Test
	public void resultCountMatchesServerScore() {
		QuizEngineActivity quiz = startQuiz("Fundamentals", 6001);
		choose(quiz, RadioButton.class, "hand hygiene");
		submit(quiz, 6001, 1);
		next(quiz, 2);
		choose(quiz, CheckBox.class, "Gown");
		choose(quiz, CheckBox.class, "Gloves");
		submit(quiz, 6001, 2);
		next(quiz, 3);
		type(quiz, "2");
		submit(quiz, 6001, 3);
		next(quiz, 4);
		type(quiz, "drug");
		submit(quiz, 6001, 4);
		Shown.click(quiz.findViewById(R.id.quiz_submit_button));
		confirm();

		waitFor("results screen", () -> quiz.findViewById(R.id.review_button) != null);
		assertTrue(quizOnServer(6001).completed);
		Portal.Attempt scored = quizOnServer(6001).parent;
		assertEquals("{\"QuestionTypeID\":3,\"Answer\":[{\"ChoiceID\" : 10000021},{\"ChoiceID\" : 10000022}]}", quizOnServer(6001).answers.get(2).summary);
		assertEquals(Integer.valueOf(4), scored.quizCorrect);
		assertEquals(scored.quizCorrect + " of " + scored.quizTotal + " Correct", ((TextView) quiz.findViewById(R.id.quiz_no_of_questions)).getText().toString());
	}

	/** The flagged multiple-response question, answered last in flagged review, lets Finalize end the quiz. */
	@Test
	public void multipleResponseAnsweredLastInReviewFinalizes() {
		QuizEngineActivity quiz = startQuiz("Fundamentals", 6001);
		choose(quiz, RadioButton.class, "hand hygiene");
		submit(quiz, 6001, 1);
		next(quiz, 2);
		Shown.click(quiz.findViewById(R.id.quiz_flag));
		next(quiz, 3);
		type(quiz, "2");
		submit(quiz, 6001, 3);
		next(quiz, 4);
		type(quiz, "drug");
		submit(quiz, 6001, 4);
		Shown.click(quiz.findViewById(R.id.quiz_submit_button));
		layout(quiz);
		Shown.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor("back on question 2", () -> ((TextView) quiz.getSupportActionBar().getCustomView().findViewById(R.id.question_number)).getText().toString().startsWith("2 of"));
		Shown.click(quiz.findViewById(R.id.quiz_flag));
		choose(quiz, CheckBox.class, "Gown");
		choose(quiz, CheckBox.class, "Gloves");
		submit(quiz, 6001, 2);
		Shown.click(quiz.findViewById(R.id.quiz_submit_button));
		confirm();

		waitFor("results screen", () -> quiz.findViewById(R.id.review_button) != null);
		assertTrue(quizOnServer(6001).completed);
	}

	/** Back on a question asks to end the quiz; YES reports the close to the server and leaves with 126. */
	@Test
	public void leaveQuizEarly() {
		QuizEngineActivity quiz = startQuiz("Fundamentals", 6001);
		quiz.onBackPressed();
		confirm();

		waitFor("quiz left", quiz::isFinishing);
		assertEquals(126, shadowOf(quiz).getResultCode());
		assertNotNull(quizOnServer(6001).ended);
	}

	/** Two minutes before the 10-minute inactivity limit a warning shows; at the limit the quiz is stopped. */
	@Test
	public void inactivityWarnsThenStopsQuiz() {
		QuizEngineActivity quiz = startQuiz("Fundamentals", 6001);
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

	/** At the inactivity limit the stopped quiz is left without a question, reporting its time spent (126). */
	@Test
	public void sessionTimeoutLeavesQuiz() {
		QuizEngineActivity quiz = startQuiz("Fundamentals", 6001);
		advance(10 * 60000L + 1000L);

		waitFor("quiz left", quiz::isFinishing);
		assertEquals(126, shadowOf(quiz).getResultCode());
	}

	/** Review on the quiz's results hands the score back through the attempt screen to the list, which reopens the attempt on its Review tab; the Post Study Quiz tab shows the score and its percent. */
	@Test
	public void returnedScoreReopensAttemptOnReviewTab() {
		QuizEngineActivity quiz = finishPharmacologyQuiz();
		layout(quiz);
		Shown.click(quiz.findViewById(R.id.review_button));
		assertTrue(closed().isFinishing());
		closed();

		FocusedReviewOptionsActivity reopened = open(FocusedReviewOptionsActivity.class);
		assertEquals(1, ((ViewPager) reopened.findViewById(R.id.container)).getCurrentItem());
		Shown.click(((TabLayout) reopened.findViewById(R.id.tabs)).getTabAt(2).view);
		layout(reopened);
		assertEquals("1 of 2 Correct", ((TextView) reopened.findViewById(R.id.quiz_no_of_questions)).getText().toString());
		assertTrue(find(reopened.findViewById(R.id.quiz_details), TextView.class).stream()
				.anyMatch(t -> t.getText().toString().equals("50.00 %") && Shown.isShown(t)));
	}
}
