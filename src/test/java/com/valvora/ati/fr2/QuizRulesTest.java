package com.valvora.ati.fr2;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.Button;
import android.widget.RadioButton;

import com.valvora.ati.fr2.ui.quiz.QuizEngineActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import testsupport.Shown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class QuizRulesTest extends QuizTestCase {

	/** A wrong single choice stays checked in the rationale view, so the student sees what was picked. */
	@Test
	public void wrongChoiceStaysChecked() {
		QuizEngineActivity quiz = startQuiz("Fundamentals", 6001);
		choose(quiz, RadioButton.class, "Recapping");
		submit(quiz, 6001, 1);
		layout(quiz);

		assertFalse(quizOnServer(6001).answers.get(1).correct);
		RadioButton picked = null;
		for (RadioButton b : find(quiz.findViewById(R.id.answer_options), RadioButton.class)) {
			if (b.getText().toString().contains("Recapping")) {
				picked = b;
			}
		}
		assertTrue(picked.isChecked());
	}

	/** A flagged question is sent as a flag (the next one's flag icon isn't drawn flagged); Finalize offers to review it, and reviewing stops after the last flag. */
	@Test
	public void flaggedQuestionsReviewedBeforeFinishing() {
		QuizEngineActivity quiz = startQuiz("Pharmacology", 6002);
		Shown.click(quiz.findViewById(R.id.quiz_flag));
		next(quiz, 2);
		assertTrue(quizOnServer(6002).answers.get(1).flagged);
		assertNotEquals(new PorterDuffColorFilter(ContextCompat.getColor(quiz, R.color.colorSecondary), PorterDuff.Mode.SRC_IN),
				((android.widget.TextView) quiz.findViewById(R.id.quiz_flag)).getCompoundDrawables()[1].getColorFilter());
		choose(quiz, RadioButton.class, "Protamine");
		submit(quiz, 6002, 2);

		Button finalize = quiz.findViewById(R.id.quiz_submit_button);
		Shown.click(finalize);
		layout(quiz);
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("1 question(s) flagged.", ((android.widget.TextView) prompt.findViewById(R.id.dialog_flagged_items)).getText().toString());
		Shown.click(prompt.getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor("back on question 1", () -> ((android.widget.TextView) quiz.getSupportActionBar().getCustomView().findViewById(R.id.question_number)).getText().toString().contains("1"));

		Shown.click(quiz.findViewById(R.id.quiz_next_question));
		assertEquals("No more flagged questions", ShadowToast.getTextOfLatestToast());
		assertFalse(quiz.findViewById(R.id.quiz_next_question).isEnabled());
	}

	/** Hide folds the quiz's action rows away and Show brings them back. */
	@Test
	public void hiddenActionsShownAgain() {
		QuizEngineActivity quiz = startQuiz("Fundamentals", 6001);
		Shown.click(quiz.findViewById(R.id.quiz_options_expand));
		layout(quiz);
		assertFalse(Shown.isShown(quiz.findViewById(R.id.quiz_next_question)));
		Shown.click(quiz.findViewById(R.id.quiz_options_expand));
		layout(quiz);
		assertTrue(Shown.isShown(quiz.findViewById(R.id.quiz_next_question)));
	}

	/** Any touch restarts the inactivity countdown, so the warning only comes 8 minutes after the last one. */
	@Test
	public void interactionRestartsInactivityCountdown() {
		QuizEngineActivity quiz = startQuiz("Fundamentals", 6001);
		advance(7 * 60000L);
		quiz.onUserInteraction();
		advance(7 * 60000L);

		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.continue_btn) != null);
		assertFalse(quizOnServer(6001).stopped);
	}

	/** When the quiz time runs out the quiz offers only to complete it, and completing scores it on the server. */
	@Test
	public void timeUpEndsQuiz() {
		QuizEngineActivity quiz = startQuiz("Pharmacology", 6002);
		for (int minutes = 0; minutes < 20; minutes += 5) {
			quiz.onUserInteraction();
			advance(5 * 60000L);
		}
		advance(60000L);
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Complete and Score Test", notice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		Shown.click(notice.getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor("quiz completed", () -> quizOnServer(6002).completed);
	}
}
