package com.valvora.ati.fr2;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.valvora.ati.fr2.data.model.api.quiz.AssessmentDataForAnAttempt;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewActivity;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewOptionsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import localserver.LocalServer;
import testsupport.HostScreens;
import testsupport.Shown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FocusedReviewJobsTest extends Fr2TestCase {

	private void waitForResults(FocusedReviewOptionsActivity attempt) {
		waitFor("results", () -> {
			TextView name = attempt.findViewById(R.id.assessment_name);
			return name != null && name.getText().length() > 0;
		});
	}

	/** The list groups the learner's assessments by content area; tapping one opens its attempt. */
	@Test
	public void focusedReviewListOpensAttempt() {
		Intent intent = pickFundamentalsAttempt();

		AssessmentDataForAnAttempt data = (AssessmentDataForAnAttempt) intent.getSerializableExtra("ASSESSMENT_DATA_FOR_TEST_ATTEMPT");
		assertEquals(5001, data.getTestAttemptID());
		assertEquals("Attempt 1", intent.getStringExtra("INTENT_EXTRA_ATTEMPT_TITLE"));
	}

	/** An assessment the server sends with no content areas (null) is listed, under Custom Assessments, and opens. */
	@Test
	public void assessmentWithNullContentAreasOpens() {
		// the server's item without its ContentAreas: the list answers "ContentAreas":null
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(server().portal.attempt(5002), "item"), "remove",
				ReflectionHelpers.ClassParameter.from(String.class, "ContentAreas"));
		Intent intent = pickAttempt("Pharmacology");

		assertEquals(5002, ((AssessmentDataForAnAttempt) intent.getSerializableExtra("ASSESSMENT_DATA_FOR_TEST_ATTEMPT")).getTestAttemptID());
	}

	/** Signs the learner in and opens the focused-review list from Home, with its rows. */
	private FocusedReviewActivity openList() {
		Shown.click(signIn(LEARNER, LEARNER_PWD).findViewById(R.id.focus_review_option));
		FocusedReviewActivity list = open(FocusedReviewActivity.class);
		RecyclerView rows = list.findViewById(R.id.contentAreasList);
		waitFor("content areas", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
		layout(list);
		return list;
	}

	/** The list's help button shows its help; a touch outside closes it, and with "do not show again" ticked the button shows it no more. */
	@Test
	public void helpOverlayClosesOnATouchOutside() {
		FocusedReviewActivity list = openList();
		View button = list.findViewById(R.id.help_button);
		View help = list.findViewById(R.id.help_layout);
		Shown.click(button);
		layout(list);
		assertTrue(Shown.isShown(help));
		Shown.click(list.findViewById(R.id.do_not_show_again));
		// a tap beside the help button, far above the help
		int[] at = new int[2];
		button.getLocationInWindow(at);
		HostScreens.drag(list, 5, at[1] + 5, 5, at[1] + 5);
		layout(list);
		assertFalse(Shown.isShown(help));

		Shown.click(button);
		layout(list);
		assertFalse(Shown.isShown(help));
	}

	/** Pulling the list down fetches it again, and the spinner stops once it has come. */
	@Test
	public void pullToRefreshFetchesTheListAgain() {
		FocusedReviewActivity list = openList();
		SwipeRefreshLayout pull = list.findViewById(R.id.swipeContainer);
		long fetches = fetches();
		// a finger pulls the list down and lets go; the spinner's animation plays as the screen draws
		ShadowView.setUseRealViewAnimations(true);
		int[] at = new int[2];
		pull.getLocationInWindow(at);
		HostScreens.drag(list, at[0] + pull.getWidth() / 2, at[1] + 10, at[0] + pull.getWidth() / 2, at[1] + 610);
		waitFor("the list fetched again", () -> {
			ReflectionHelpers.setField(ReflectionHelpers.getField(list.getWindow().getDecorView(), "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
			layout(list);
			return fetches() > fetches && !pull.isRefreshing();
		});
		ShadowView.setUseRealViewAnimations(false);
	}

	private static long fetches() {
		synchronized (LocalServer.log) {
			return LocalServer.log.stream().filter(r -> r.contains("GetLearningLoopItemsImprove")).count();
		}
	}

	/** With the server out of reach the list stops fetching and offers RETRY, which loads it once the server answers again. */
	@Test
	public void unreachableServerOffersRetry() {
		Shown.click(signIn(LEARNER, LEARNER_PWD).findViewById(R.id.focus_review_option));
		LocalServer.unreachable = true;
		FocusedReviewActivity list = open(FocusedReviewActivity.class);
		waitFor("RETRY", () -> {
			layout(list);
			return Shown.isShown(list.findViewById(R.id.snackbar_action));
		});

		LocalServer.unreachable = false;
		Shown.click(list.findViewById(R.id.snackbar_action));
		RecyclerView rows = list.findViewById(R.id.contentAreasList);
		waitFor("content areas", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
	}

	/** The attempt screen is titled with the attempt and has Results, Review and Post Study Quiz tabs. */
	@Test
	public void attemptScreenHasThreeTabs() {
		FocusedReviewOptionsActivity attempt = openAttempt();

		assertEquals("Attempt 1", attempt.getTitle().toString());
		TabLayout tabs = attempt.findViewById(R.id.tabs);
		assertEquals(3, tabs.getTabCount());
		assertEquals("Post Study Quiz", tabs.getTabAt(2).getText().toString());
	}

	/** Results come from the server online and from the local cache offline. */
	@Test
	public void resultsShownOnlineAndFromCacheOffline() {
		FocusedReviewOptionsActivity online = openAttempt();
		waitForResults(online);
		String name = ((TextView) online.findViewById(R.id.assessment_name)).getText().toString();
		assertTrue(name, name.contains("Fundamentals"));

		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(null);
		FocusedReviewOptionsActivity offline = reopenAttempt();
		waitForResults(offline);
		assertEquals(name, ((TextView) offline.findViewById(R.id.assessment_name)).getText().toString());
	}

	/** Download writes the attempt's PDF report to Downloads and opens it. */
	@Test
	public void reportPdfDownloaded() throws Exception {
		FocusedReviewOptionsActivity attempt = openAttempt();
		waitForResults(attempt);
		// the user scrolls the results down to their buttons
		((View) attempt.findViewById(R.id.results_content).getParent()).scrollBy(0, 1000);
		layout(attempt);
		File report = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "5001_Report.pdf");
		report.delete();
		Shown.click(attempt.findViewById(R.id.download));
		grantStorage(attempt);

		waitFor("report file", () -> report.length() > 0);
		Intent[] viewer = new Intent[1];
		waitFor("PDF viewer", () -> {
			Intent i = nextStarted();
			if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) {
				viewer[0] = i;
			}
			return viewer[0] != null;
		});
		assertEquals("application/pdf", viewer[0].getType());
	}

	/** The score explanation icon downloads the explanation PDF of the attempt. */
	@Test
	public void scoreExplanationDownloaded() throws Exception {
		FocusedReviewOptionsActivity attempt = openAttempt();
		waitForResults(attempt);
		// the user scrolls the results down to their buttons
		((View) attempt.findViewById(R.id.results_content).getParent()).scrollBy(0, 1000);
		layout(attempt);
		File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "5001_Score_Explanation.pdf");
		pdf.delete();
		Shown.click(attempt.findViewById(R.id.score_explanation));
		grantStorage(attempt);

		waitFor("explanation file", () -> pdf.length() > 0);
	}

	/** Signs in the student who took the Leadership assessment twice, taps it and picks the attempt in Select Attempt. */
	private FocusedReviewOptionsActivity pickLeadershipAttempt(String label) {
		tapAssessment("student3", "Retake#2024", "Leadership");
		ListView attempts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		waitFor("attempts", () -> attempts.getChildCount() == 2);
		for (int i = 0; i < attempts.getChildCount(); i++) {
			TextView item = (TextView) attempts.getChildAt(i);
			if (item.getText().toString().equals(label) && Shown.isShown(item)) {
				attempts.performItemClick(item, i, attempts.getItemIdAtPosition(i));
			}
		}
		return open(FocusedReviewOptionsActivity.class);
	}

	/** An assessment taken twice offers both attempts; the one picked opens. */
	@Test
	public void attemptPickerOpensChosenAttempt() {
		FocusedReviewOptionsActivity attempt = pickLeadershipAttempt("Attempt 1");

		assertEquals("Attempt 1", attempt.getTitle().toString());
		waitForResults(attempt);
		assertEquals("Test Date\nJan 10\n2024", ((TextView) attempt.findViewById(R.id.test_date)).getText().toString());
	}

	/** An attempt with no post-study quiz says No Quiz Assigned in its results and on its quiz tab. */
	@Test
	public void attemptWithoutQuizSaysNoQuizAssigned() {
		FocusedReviewOptionsActivity attempt = pickLeadershipAttempt("Attempt 2");
		waitFor("No Quiz Assigned in the results", () -> find(attempt.findViewById(R.id.fr_root_layout), TextView.class).stream()
				.anyMatch(t -> t.getText().toString().equals("No Quiz Assigned")));
		layout(attempt);
		// the user scrolls the results down to the focused review
		((View) attempt.findViewById(R.id.results_content).getParent()).scrollBy(0, 1000);
		layout(attempt);
		assertTrue(find(attempt.findViewById(R.id.fr_root_layout), TextView.class).stream()
				.anyMatch(t -> t.getText().toString().equals("No Quiz Assigned") && Shown.isShown(t)));

		Shown.click(((TabLayout) attempt.findViewById(R.id.tabs)).getTabAt(2).view);
		layout(attempt);
		assertTrue(Shown.isShown(attempt.findViewById(R.id.no_quiz_available)));
	}
}
