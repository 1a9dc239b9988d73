package com.valvora.ati.fr2;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.valvora.ati.fr2.data.model.api.quiz.AssessmentDataForAnAttempt;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewActivity;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewOptionsActivity;
import com.valvora.ati.fr2.ui.home.HomeFragment;
import com.valvora.ati.fr2.ui.review.ReviewOptionsActivity;
import com.valvora.ati.fr2.ui.review.videos.VideoPlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FocusedReviewJobsTest extends Fr2TestCase {

	private static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/** Signs the learner in, opens the focused-review list and taps the Fundamentals assessment. */
	private Intent pickFundamentalsAttempt() {
		signIn(LEARNER, LEARNER_PWD);
		FocusedReviewActivity list = Robolectric.buildActivity(FocusedReviewActivity.class).setup().get();
		RecyclerView rv = list.findViewById(R.id.contentAreasList);
		waitFor("content areas", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
		layout(list);
		CheckedTextView row = null;
		for (CheckedTextView v : find(rv, CheckedTextView.class)) {
			if (v.getText().toString().contains("Fundamentals") && row == null) {
				row = v;
			}
		}
		assertNotNull("Fundamentals row", row);
		row.performClick();
		return waitForStart(FocusedReviewOptionsActivity.class);
	}

	private FocusedReviewOptionsActivity openAttempt() {
		FocusedReviewOptionsActivity attempt = Robolectric.buildActivity(FocusedReviewOptionsActivity.class, pickFundamentalsAttempt()).setup().get();
		layout(attempt);
		return attempt;
	}

	private void waitForResults(FocusedReviewOptionsActivity attempt) {
		waitFor("results", () -> {
			TextView name = attempt.findViewById(R.id.assessment_name);
			return name != null && name.getText().length() > 0;
		});
	}

	/**
	 * One shared storage root as on a device (Robolectric keeps public folders and the storage root apart), and
	 * FileProvider's per-process root cache emptied, since every test has its own folders.
	 */
	static void deviceStorage() throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
		java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
	}

	private void grantStorage(android.app.Activity attempt) {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowActivity.PermissionsRequest request = shadowOf(attempt).getLastRequestedPermission();
		attempt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0});
	}

	/** J12: the list groups the learner's assessments by content area; tapping one opens its attempt. */
	@Test
	public void focusedReviewListOpensAttempt() {
		Intent intent = pickFundamentalsAttempt();

		AssessmentDataForAnAttempt data = (AssessmentDataForAnAttempt) intent.getSerializableExtra("ASSESSMENT_DATA_FOR_TEST_ATTEMPT");
		assertEquals(5001, data.getTestAttemptID());
		assertEquals("Attempt 1", intent.getStringExtra("INTENT_EXTRA_ATTEMPT_TITLE"));
	}

	/** J13: the attempt screen is titled with the attempt and has Results, Review and Post Study Quiz tabs. */
	@Test
	public void attemptScreenHasThreeTabs() {
		FocusedReviewOptionsActivity attempt = openAttempt();

		assertEquals("Attempt 1", attempt.getTitle().toString());
		TabLayout tabs = attempt.findViewById(R.id.tabs);
		assertEquals(3, tabs.getTabCount());
		assertEquals("Post Study Quiz", tabs.getTabAt(2).getText().toString());
	}

	/** J14: results come from the server online and from the local cache offline. */
	@Test
	public void resultsShownOnlineAndFromCacheOffline() {
		Intent intent = pickFundamentalsAttempt();
		FocusedReviewOptionsActivity online = Robolectric.buildActivity(FocusedReviewOptionsActivity.class, intent).setup().get();
		layout(online);
		waitForResults(online);
		String name = ((TextView) online.findViewById(R.id.assessment_name)).getText().toString();
		assertTrue(name, name.contains("Fundamentals"));

		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(null);
		FocusedReviewOptionsActivity offline = Robolectric.buildActivity(FocusedReviewOptionsActivity.class, intent).setup().get();
		layout(offline);
		waitForResults(offline);
		assertEquals(name, ((TextView) offline.findViewById(R.id.assessment_name)).getText().toString());
	}

	/** J15: Download writes the attempt's PDF report to Downloads and opens it. */
	@Test
	public void reportPdfDownloaded() throws Exception {
		deviceStorage();
		FocusedReviewOptionsActivity attempt = openAttempt();
		waitForResults(attempt);
		File report = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "5001_Report.pdf");
		report.delete();
		attempt.findViewById(R.id.download).performClick();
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

	/** J16: the score explanation icon downloads the explanation PDF of the attempt. */
	@Test
	public void scoreExplanationDownloaded() throws Exception {
		deviceStorage();
		FocusedReviewOptionsActivity attempt = openAttempt();
		waitForResults(attempt);
		File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "5001_Score_Explanation.pdf");
		pdf.delete();
		attempt.findViewById(R.id.score_explanation).performClick();
		grantStorage(attempt);

		waitFor("explanation file", () -> pdf.length() > 0);
	}
}
