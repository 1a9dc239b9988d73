package com.valvora.ati.fr2;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valvora.ati.fr2.ui.home.HomeActivity;
import com.valvora.ati.fr2.ui.home.VideoTutorialActivity;
import com.valvora.ati.fr2.ui.login.CredsRetrievalActivity;
import com.valvora.ati.fr2.ui.login.FingerprintAuthenticationDialogFragment;
import com.valvora.ati.fr2.ui.login.PasswordRetrievalSuccessActivity;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.FRApp;
import com.valvora.ati.fr2.utils.SharedPrefsUtils;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.valvora.ati.fr2.ui.login.LoginActivity;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;

import localserver.LocalServer;
import testsupport.HostScreens;
import testsupport.Shown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginJobsTest extends Fr2TestCase {

	/** A typed username and password log in and open Home; the login is saved. */
	@Test
	public void manualLoginOpensHome() {
		LoginActivity activity = showLoginForm();
		((EditText) activity.findViewById(R.id.emailEditText)).setText(STUDENT);
		((EditText) activity.findViewById(R.id.passwordEditText)).setText(STUDENT_PWD);
		Button login = activity.findViewById(R.id.loginButton);
		assertTrue(login.isEnabled());
		Shown.click(login);

		waitForStart(HomeActivity.class);
		assertEquals(STUDENT, pref("FR_2.0_USERNAME_KEY"));
		assertEquals("1002", pref("FR_2.0_USERID_KEY"));
	}

	private void typeAndLogin(LoginActivity activity, String username, String password) {
		((EditText) activity.findViewById(R.id.emailEditText)).setText(username);
		((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
		Shown.click(activity.findViewById(R.id.loginButton));
	}

	/** On a fresh login the user lets a verified fingerprint remember the credentials, then Home opens. */
	private void signInWithFingerprint() {
		FingerprintManager fingerprints = app.getSystemService(FingerprintManager.class);
		ShadowFingerprintManager sensor = Shadow.extract(fingerprints);
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
		ShadowKeyguardManager keyguard = Shadow.extract(app.getSystemService(KeyguardManager.class));
		keyguard.setIsKeyguardSecure(true);
		LoginActivity activity = showLoginForm();
		typeAndLogin(activity, STUDENT, STUDENT_PWD);
		waitFor("fingerprint dialog", () -> activity.getFragmentManager().findFragmentByTag("FINGERPRINT_DIALOG_FRAGMENT") instanceof FingerprintAuthenticationDialogFragment);

		sensor.authenticationSucceeds();
		HostScreens.show(HomeActivity.class, waitForStart(HomeActivity.class));
	}

	/** The user signs in letting the fingerprint remember the login and leaves the app by Back on Home. */
	private void fingerprintSignInThenLeave() {
		signInWithFingerprint();
		back();
		HostScreens.screens.pop().pause().stop().destroy();
	}

	/** The login the fingerprint remembered signs in silently behind the splash at the next launch and opens Home without the form. */
	@Test
	public void savedCredentialsLogInAtStart() {
		fingerprintSignInThenLeave();
		// the app's icon launches the login screen again
		LoginActivity activity = HostScreens.showLoginForm(null);

		waitForStart(HomeActivity.class);
		assertNull(activity.findViewById(R.id.loginButton));
		assertNotNull(pref("FR_2.0_SESSION_KEY"));
	}

	/** Offline at launch with saved credentials the splash gives way to No network's RETRY, which opens Home once online. */
	@Test
	public void offlineLaunchRetriesOnceOnline() {
		fingerprintSignInThenLeave();
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		LocalServer.unreachable = true;
		LoginActivity activity = HostScreens.showLoginForm(null);
		Dialog splash = ShadowDialog.getLatestDialog();
		waitFor("RETRY", () -> Shown.isShown(activity.findViewById(R.id.snackbar_action)));
		assertFalse("the splash covers RETRY", splash.isShowing());

		shadowOf(cm).setActiveNetworkInfo(network);
		LocalServer.unreachable = false;
		Shown.click(activity.findViewById(R.id.snackbar_action));
		waitForStart(HomeActivity.class);
	}

	/** A saved login the portal now refuses as locked gives way to the login form. */
	@Test
	public void lockedSavedLoginShowsTheForm() {
		fingerprintSignInThenLeave();
		server().portal.user(STUDENT).locked = true;
		LoginActivity activity = HostScreens.showLoginForm(null);
		waitFor("login form", () -> activity.findViewById(R.id.loginButton) != null);
	}

	/** A locked account is refused with the portal's reason. */
	@Test
	public void lockedAccountShowsThePortalsReason() {
		LoginActivity activity = showLoginForm();
		typeAndLogin(activity, "locked1", "Locked#2024");
		waitFor("snackbar", () -> find(activity.getWindow().getDecorView(), TextView.class).stream()
				.anyMatch(t -> t.getText().toString().trim().equals("HTTP 409 Account locked")));
	}

	/** Terms of use are shown once after login; I AGREE tells the server and goes on to Home. */
	@Test
	public void termsOfUseAcceptedGoOnToHome() {
		typeAndLogin(showLoginForm(), "student1", "Study#2024");
		waitFor("terms dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		Shown.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));

		waitForStart(HomeActivity.class);
		assertTrue(server().portal.user("student1").termsAccepted);
		assertEquals(Boolean.TRUE, SharedPrefsUtils.getSavedDataFromPref(app, "FR_2.0_TERMS_ACCEPTED", AppConstants.APP_SHARED_PREF_DATA_TYPE.BOOLEAN));
	}

	/** Seven quick taps on the logo reveal the environment switch; picking STAGE selects it. */
	@Test
	public void logoTapsRevealEnvironmentSwitch() {
		LoginActivity activity = showLoginForm();
		Spinner spinner = activity.findViewById(R.id.envSpinner);
		assertEquals(View.GONE, spinner.getVisibility());
		for (int i = 0; i < 7; i++) {
			Shown.click(activity.findViewById(R.id.appLogo));
			advance(300);
		}
		assertEquals(View.VISIBLE, spinner.getVisibility());

		HostScreens.pick(spinner, "STAGE");
		assertEquals(AppConstants.STAGE_ENV, AppConstants.SELECTED_ENV);
		assertEquals("Stag", FRApp.getEnvironment());
	}

	/** The login screen's forgot-credentials link, then the option picked: the recovery screen opens. */
	private CredsRetrievalActivity forgot(int option) {
		LoginActivity activity = showLoginForm();
		Shown.click(activity.findViewById(R.id.forgotCredentials));
		layout(activity);
		Shown.click(activity.findViewById(option));
		return open(CredsRetrievalActivity.class);
	}

	/** Forgot password from the login screen sends the reset mail and shows the success screen. */
	@Test
	public void forgotPasswordSendsResetMail() {
		CredsRetrievalActivity creds = forgot(R.id.forgot_password);
		int mails = server().portal.outbox.size();
		((EditText) creds.findViewById(R.id.forgotUsernameEditText)).setText(STUDENT);
		Shown.click(creds.findViewById(R.id.forgotSubmitButton));

		waitForStart(PasswordRetrievalSuccessActivity.class);
		assertEquals(mails + 1, server().portal.outbox.size());
		assertTrue(server().portal.outbox.get(mails).startsWith("ben.okafor@example.edu|"));
	}

	/** Forgot username checks the e-mail address, then asks the server to mail the username. */
	@Test
	public void forgotUsernameMailsTheUsername() {
		CredsRetrievalActivity creds = forgot(R.id.forgot_username);
		EditText email = creds.findViewById(R.id.forgotEmailEditText);
		email.setText("not-an-email");
		Shown.click(creds.findViewById(R.id.forgotSubmitButton));
		assertNotNull(email.getError());

		email.setText("ben.okafor@example.edu");
		Shown.click(creds.findViewById(R.id.forgotSubmitButton));
		TextView message = creds.findViewById(R.id.forgotMessage);
		waitFor("answer", () -> message.getText().length() > 0);
		assertEquals("Check your email for your username.", message.getText().toString());
		assertTrue(server().portal.outbox.get(server().portal.outbox.size() - 1).contains("Your username is student2"));
	}

	/** The first login screen offers the video tutorial once; WATCH VIDEO opens it, and it closes when the video has played to its end. */
	@Test
	public void videoTutorialPromptOpensTutorial() {
		LoginActivity login = HostScreens.showLoginForm("WATCH VIDEO");

		VideoTutorialActivity tutorial = open(VideoTutorialActivity.class);
		assertTrue(app.getSharedPreferences("VIDEO_TUTORIAL_PREFS", Context.MODE_PRIVATE).getBoolean("HAS_SEEN_VIDEO_TUTORIAL", false));
		assertTrue(Shown.isShown(tutorial.findViewById(R.id.tutorialVideoView)));
		assertFalse(tutorial.isFinishing());
		// the tutorial's video is 2 s long
		advance(1500);
		assertTrue(tutorial.isFinishing());
		assertEquals(login, closed());
	}
}
