package com.valvora.ati.fr2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.valvora.ati.fr2.data.model.api.login.AuthenticateResponse;
import com.valvora.ati.fr2.data.model.api.login.AuthenticateResult;
import com.valvora.ati.fr2.helpers.Resource;
import com.valvora.ati.fr2.helpers.URLHelper;
import com.valvora.ati.fr2.repository.LoginRepository;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.FRApp;
import com.valvora.ati.fr2.utils.SharedPrefsUtils;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valvora.ati.fr2.ui.focus_review.FocusedReviewActivity;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewOptionsActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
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

	/** Logs in through the app's repository and saves what LoginActivity saves after a login. */
	protected AuthenticateResult signIn(String username, String password) {
		LiveData<Resource<AuthenticateResponse>> data = new LoginRepository().authenticateUser(URLHelper.getLoginURL(URLHelper.USER_ROLE.STUDENT), username, password);
		data.observeForever(r -> { });
		waitFor("login", () -> data.getValue() != null && data.getValue().status != Resource.Status.LOADING);
		AuthenticateResult result = data.getValue().data.getAuthenticateResult();
		SharedPrefsUtils.saveInSharedPrefs(app, "FR_2.0_TERMS_ACCEPTED", true);
		SharedPrefsUtils.saveInSharedPrefs(app, "FR_2.0_USERNAME_KEY", username);
		SharedPrefsUtils.saveInSharedPrefs(app, "FR_2.0_PASSWORD_KEY", password);
		SharedPrefsUtils.saveInSharedPrefs(app, "FR_2.0_FACULTY_LOGIN_KEY", result.getRoleID() != 2);
		SharedPrefsUtils.saveInSharedPrefs(app, "FR_2.0_SESSION_KEY", result.getSessionKey());
		SharedPrefsUtils.saveInSharedPrefs(app, "FR_2.0_FIRST_NAME_KEY", result.getFirstName());
		SharedPrefsUtils.saveInSharedPrefs(app, "FR_2.0_LAST_NAME_KEY", result.getLastName());
		SharedPrefsUtils.saveInSharedPrefs(app, "FR_2.0_EMAIL_KEY", result.getEMail());
		SharedPrefsUtils.saveInSharedPrefs(app, "FR_2.0_ROLE_ID_KEY", String.valueOf(result.getRoleID()));
		SharedPrefsUtils.saveInSharedPrefs(app, "FR_2.0_ORGID_KEY", String.valueOf(result.getInstitutionID()));
		SharedPrefsUtils.saveInSharedPrefs(app, "FR_2.0_USERID_KEY", String.valueOf(result.getUserID()));
		return result;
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

	/** Signs the learner in, opens the focused-review list and taps the assessment whose name contains the text. */
	protected Intent pickAttempt(String assessment) {
		signIn(LEARNER, LEARNER_PWD);
		FocusedReviewActivity list = Robolectric.buildActivity(FocusedReviewActivity.class).setup().get();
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
		return waitForStart(FocusedReviewOptionsActivity.class);
	}

	protected FocusedReviewOptionsActivity openAttempt() {
		FocusedReviewOptionsActivity attempt = Robolectric.buildActivity(FocusedReviewOptionsActivity.class, pickFundamentalsAttempt()).setup().get();
		layout(attempt);
		return attempt;
	}

	protected void grantStorage(android.app.Activity attempt) {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowActivity.PermissionsRequest request = shadowOf(attempt).getLastRequestedPermission();
		attempt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0});
	}

}
