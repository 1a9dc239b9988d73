package com.valvora.ati.fr2;

import android.app.Activity;
import android.content.Intent;

import com.valvora.ati.fr2.utils.FRApp;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;


import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.valvora.ati.fr2.ui.focus_review.FocusedReviewActivity;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewOptionsActivity;
import com.valvora.ati.fr2.ui.home.HomeActivity;
import com.valvora.ati.fr2.ui.login.LoginActivity;
import com.valvora.ati.fr2.ui.review.ReviewOptionsActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import org.junit.runner.RunWith;

import java.util.function.BooleanSupplier;

import localserver.LocalServer;
import testsupport.AppTestRunner;
import testsupport.HostScreens;
import testsupport.Shown;
import testsupport.TestEnv;

import static org.robolectric.Shadows.shadowOf;

/** The app as FRApp/Dagger join it, against the local server; shared waits and a signed-in start. */
@RunWith(AppTestRunner.class)
public abstract class Fr2TestCase {

	protected static final String STUDENT = "student2";
	protected static final String STUDENT_PWD = "Review#2024";
	/** The student with focused-review attempts. */
	protected static final String LEARNER = "student1";
	protected static final String LEARNER_PWD = "Study#2024";

	protected FRApp app;

	@Before
	public void setUpApp() {
		TestEnv.setUp();
		app = FRApp.getApp();
	}

	@After
	public void closeScreens() {
		HostScreens.closeAll();
		// a test that put the server on the device's time gives it back the real one
		LocalServer.clock = System::currentTimeMillis;
	}

	protected static void waitFor(String what, BooleanSupplier condition) {
		HostScreens.waitFor(what, condition);
	}

	protected static void advance(long millis) {
		HostScreens.advance(millis);
	}

	protected LoginActivity showLoginForm() {
		return HostScreens.showLoginForm("CANCEL");
	}

	protected HomeActivity signIn(String username, String password) {
		return HostScreens.signIn(username, password);
	}

	protected <T extends Activity> T open(Class<T> cls) {
		T shown = HostScreens.show(cls, waitForStart(cls)).get();
		layout(shown);
		return shown;
	}

	protected Activity closed() {
		return HostScreens.closed();
	}

	protected void leaveApp() {
		HostScreens.leaveApp();
	}

	protected void returnToApp() {
		HostScreens.returnToApp();
	}

	protected String pref(String key) {
		return HostScreens.pref(key);
	}

	protected Intent waitForStart(Class<?> cls) {
		return HostScreens.waitForStart(cls);
	}

	protected static void layout(android.app.Activity activity) {
		HostScreens.layout(activity);
	}

	protected Intent nextStarted() {
		return HostScreens.nextStarted();
	}

	protected static localserver.State server() {
		return LocalServer.state();
	}

	protected static <T extends View> List<T> find(View root, Class<T> type) {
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
	protected Intent pickFundamentalsAttempt() {
		return pickAttempt("Fundamentals");
	}

	/** Signs the user in, opens the focused-review list from Home and taps the assessment whose name contains the text. */
	protected FocusedReviewActivity tapAssessment(String username, String password, String assessment) {
		Shown.click(signIn(username, password).findViewById(R.id.focus_review_option));
		FocusedReviewActivity list = open(FocusedReviewActivity.class);
		tapRow(list, assessment);
		return list;
	}

	/** Taps the row of the focused-review list whose name contains the text, swiping the list up to it. */
	private void tapRow(FocusedReviewActivity list, String assessment) {
		RecyclerView rv = list.findViewById(R.id.contentAreasList);
		waitFor("content areas", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
		CheckedTextView row = null;
		for (int swipe = 0; swipe < 3 && row == null; swipe++) {
			// a row below the fold: the user swipes the list up
			rv.scrollBy(0, swipe * rv.getHeight() / 2);
			layout(list);
			for (CheckedTextView v : find(rv, CheckedTextView.class)) {
				if (v.getText().toString().contains(assessment) && Shown.isShown(v) && row == null) {
					row = v;
				}
			}
		}
		assertNotNull(assessment + " row", row);
		Shown.click(row);
	}

	/** Signs the learner in, opens the focused-review list and taps the assessment whose name contains the text. */
	protected Intent pickAttempt(String assessment) {
		tapAssessment(LEARNER, LEARNER_PWD, assessment);
		return waitForStart(FocusedReviewOptionsActivity.class);
	}

	protected FocusedReviewOptionsActivity openAttempt(String assessment) {
		tapAssessment(LEARNER, LEARNER_PWD, assessment);
		return open(FocusedReviewOptionsActivity.class);
	}

	protected FocusedReviewOptionsActivity openAttempt() {
		return openAttempt("Fundamentals");
	}

	/** Opens the Safety and Infection Control topic from its row on the Fundamentals attempt's Review tab. */
	protected ReviewOptionsActivity openTopic() {
		RecyclerView list = reviewList(openAttempt());
		for (TextView title : find(list, TextView.class)) {
			if (title.getText().toString().equals("Safety and Infection Control")) {
				Shown.click(list.findContainingItemView(title));
			}
		}
		return open(ReviewOptionsActivity.class);
	}

	/** Back from the Fundamentals attempt to the focused-review list, and its row tapped again. */
	protected FocusedReviewOptionsActivity reopenAttempt() {
		back();
		tapRow((FocusedReviewActivity) closed(), "Fundamentals");
		return open(FocusedReviewOptionsActivity.class);
	}

	protected void back() {
		HostScreens.back();
	}

	protected void grantStorage(android.app.Activity attempt) {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowActivity.PermissionsRequest request = shadowOf(attempt).getLastRequestedPermission();
		attempt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0});
	}

	/** The attempt screen's Review tab, opened, with its rows. */
	protected static RecyclerView reviewList(FocusedReviewOptionsActivity attempt) {
		Shown.click(((TabLayout) attempt.findViewById(R.id.tabs)).getTabAt(1).view);
		RecyclerView[] list = new RecyclerView[1];
		waitFor("review rows", () -> {
			layout(attempt);
			list[0] = attempt.findViewById(R.id.assessment_review_content_list);
			return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() == 2;
		});
		layout(attempt);
		return list[0];
	}
}
