package com.valvora.ati.fr2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.FRApp;
import com.valvora.ati.fr2.utils.SharedPrefsUtils;

import android.Manifest;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.valvora.ati.fr2.ui.focus_review.FocusedReviewActivity;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewOptionsActivity;
import com.valvora.ati.fr2.ui.home.HomeActivity;
import com.valvora.ati.fr2.ui.login.LoginActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;
import testsupport.AppTestRunner;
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
	/** The screens the test has opened, the one shown first. */
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

	@Before
	public void setUpApp() {
		TestEnv.setUp();
		app = FRApp.getApp();
		SharedPrefsUtils.getAppSharedPrefs(app).edit().clear().commit();
		app.getSharedPreferences("VIDEO_TUTORIAL_PREFS", Context.MODE_PRIVATE).edit().putBoolean("HAS_SEEN_VIDEO_TUTORIAL", true).commit();
		AppConstants.SELECTED_ENV = AppConstants.PROD_ENV;
		AppConstants.initializeBaseURLs();
	}

	/** Runs the main looper (and lets worker threads answer) until the condition holds. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The login screen after its splash, with its form shown. */
	protected LoginActivity showLoginForm() {
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		screens.push(login);
		advance(1600);
		layout(login.get());
		return login.get();
	}

	/** Signs in on the login screen (I AGREE to terms when asked) and opens Home, once it has refreshed the session. */
	protected HomeActivity signIn(String username, String password) {
		LoginActivity login = showLoginForm();
		((EditText) login.findViewById(R.id.emailEditText)).setText(username);
		((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
		Shown.click(login.findViewById(R.id.loginButton));
		Intent[] home = new Intent[1];
		waitFor("Home", () -> {
			Dialog terms = ShadowDialog.getLatestDialog();
			if (terms instanceof AlertDialog && terms.isShowing() && "I AGREE".contentEquals(((AlertDialog) terms).getButton(AlertDialog.BUTTON_POSITIVE).getText())) {
				Shown.click(((AlertDialog) terms).getButton(AlertDialog.BUTTON_POSITIVE));
			}
			Intent i = nextStarted();
			if (i != null && i.getComponent().getClassName().equals(HomeActivity.class.getName())) {
				home[0] = i;
			}
			return home[0] != null;
		});
		String key = pref("FR_2.0_SESSION_KEY");
		HomeActivity shown = open(HomeActivity.class, home[0]);
		waitFor("session refresh", () -> !key.equals(pref("FR_2.0_SESSION_KEY")));
		return shown;
	}

	/** Opens the screen of that class the app started, as the system does: the one shown pauses, the new one comes up, the covered one stops. */
	protected <T extends Activity> T open(Class<T> cls) {
		return open(cls, waitForStart(cls));
	}

	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> next = Robolectric.buildActivity(cls, intent);
		ActivityController<? extends Activity> covered = screens.peek();
		if (covered != null) {
			covered.pause();
		}
		next.setup();
		if (covered != null) {
			covered.stop();
		}
		screens.push(next);
		layout(next.get());
		return next.get();
	}

	/** The screen shown has finished: the one below it shows again with its result, as the system hands it over. */
	protected Activity closed() {
		ActivityController<? extends Activity> done = screens.pop();
		done.pause();
		while (screens.peek().get().isFinishing()) {
			screens.pop().destroy();
		}
		ActivityController<? extends Activity> below = screens.peek();
		below.restart();
		shadowOf(below.get()).receiveResult(done.get().getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
		below.resume();
		done.stop().destroy();
		layout(below.get());
		return below.get();
	}

	/** The device's Home button: the screen shown is left and the app goes to the background. */
	protected void leaveApp() {
		screens.peek().userLeaving().pause().stop();
	}

	/** The app's icon tapped: the screen left shows again. */
	protected void returnToApp() {
		screens.peek().restart().resume();
		layout(screens.peek().get());
	}

	protected String pref(String key) {
		return (String) SharedPrefsUtils.getSavedDataFromPref(app, key, AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
	}

	/** The next started activity of that class, waiting for it (others started before it are skipped). */
	protected Intent waitForStart(Class<?> cls) {
		Intent[] found = new Intent[1];
		waitFor(cls.getSimpleName(), () -> {
			Intent i = nextStarted();
			if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				found[0] = i;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The screen's window lays it out at the phone's size and draws its frames, as the start does, so pagers and lists scroll and show their rows. */
	protected static void layout(android.app.Activity activity) {
		View decor = activity.getWindow().getDecorView();
		for (int frame = 0; frame < 2; frame++) {
			advance(500);
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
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

	/** Back from the Fundamentals attempt to the focused-review list, and its row tapped again. */
	protected FocusedReviewOptionsActivity reopenAttempt() {
		back();
		tapRow((FocusedReviewActivity) closed(), "Fundamentals");
		return open(FocusedReviewOptionsActivity.class);
	}

	/** The device's Back key, through the shown screen's window. */
	protected void back() {
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			screens.peek().get().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
		}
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
