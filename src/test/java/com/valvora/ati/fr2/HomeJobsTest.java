package com.valvora.ati.fr2;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.valvora.ati.fr2.ui.focus_review.FocusedReviewActivity;
import com.valvora.ati.fr2.ui.home.HomeActivity;
import com.valvora.ati.fr2.ui.login.LoginActivity;
import com.valvora.ati.fr2.ui.review.ReviewOptionsActivity;
import com.valvora.ati.fr2.utils.SharedPrefsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import localserver.LocalServer;
import testsupport.DeviceClock;
import testsupport.Shown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** On the device's clock, which the app's time-of-day reads follow. */
@RunWith(DeviceClock.Runner.class)
public class HomeJobsTest extends Fr2TestCase {

	/** Home greets the user by first name and offers focused review and the e-books. */
	@Test
	public void homeGreetsStudent() {
		HomeActivity home = signIn(STUDENT, STUDENT_PWD);

		assertEquals("Welcome, Ben", ((TextView) home.findViewById(R.id.welcome_message)).getText().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.focus_review_option).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.e_reader_option).getVisibility());
	}

	/** A faculty login has no focused-review card. */
	@Test
	public void facultyHomeHasNoFocusedReview() {
		HomeActivity home = signIn("faculty1", "Teach#2024");

		assertEquals(View.GONE, home.findViewById(R.id.focus_review_option).getVisibility());
	}

	/** A reader token left unused past the session length has ended: a section's Download on the topic's Contents tab gets -1, on which the host signs in again and starts the library again, whose new login the server takes. */
	@Test
	public void endedReaderTokenSignsTheLibraryInAgain() {
		// the server lives on the device's time, as the start has it
		LocalServer.clock = DeviceClock::now;
		ReviewOptionsActivity topic = openTopic();
		View[] download = new View[1];
		waitFor("Download", () -> {
			layout(topic);
			download[0] = find(topic.findViewById(R.id.contents_list), View.class).stream()
					.filter(v -> v.getId() == R.id.download_button && Shown.isShown(v) && v.hasOnClickListeners()).findFirst().orElse(null);
			return download[0] != null;
		});
		advance(31 * 60000L);
		String before = pref("FR_2.0_SESSION_KEY");
		int logins = libraryLogins();
		Shown.click(download[0]);

		waitFor("token ended", () -> "-1: Session expired".equals(ShadowToast.getTextOfLatestToast()));
		waitFor("host re-login", () -> !before.equals(pref("FR_2.0_SESSION_KEY")));
		waitFor("library's new login", () -> libraryLogins() > logins);
	}

	private static int libraryLogins() {
		synchronized (LocalServer.log) {
			return (int) LocalServer.log.stream().filter(r -> r.equals("POST /op/api/authentication")).count();
		}
	}

	/** Every Home start (here, back from the background) logs in again with the saved credentials and keeps the new session key. */
	@Test
	public void homeStartRefreshesSession() {
		signIn(STUDENT, STUDENT_PWD);
		String before = pref("FR_2.0_SESSION_KEY");
		leaveApp();
		returnToApp();

		waitFor("new session key", () -> !before.equals(pref("FR_2.0_SESSION_KEY")));
		assertTrue(server().portal.session(pref("FR_2.0_SESSION_KEY")) != null);
	}

	/** A 401 on a data call refreshes the session silently and repeats the call. */
	@Test
	public void expiredSessionIsRefreshedAndCallRepeated() {
		HomeActivity home = signIn(LEARNER, LEARNER_PWD);
		String before = pref("FR_2.0_SESSION_KEY");
		server().portal.expireSessions();
		Shown.click(home.findViewById(R.id.focus_review_option));
		FocusedReviewActivity list = open(FocusedReviewActivity.class);

		waitFor("list after refresh", () -> {
			RecyclerView rv = list.findViewById(R.id.contentAreasList);
			return rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0;
		});
		assertNotEquals(before, pref("FR_2.0_SESSION_KEY"));
	}

	/** A session refresh the portal refuses for another reason (the account locked meanwhile) stops and says so, with RETRY. */
	@Test
	public void refusedRefreshStopsWithRetry() {
		HomeActivity home = signIn(LEARNER, LEARNER_PWD);
		server().portal.expireSessions();
		server().portal.user(LEARNER).locked = true;
		Shown.click(home.findViewById(R.id.focus_review_option));
		FocusedReviewActivity list = open(FocusedReviewActivity.class);

		waitFor("RETRY", () -> {
			layout(list);
			return Shown.isShown(list.findViewById(R.id.snackbar_action));
		});
		assertTrue(find(list.getWindow().getDecorView(), TextView.class).stream()
				.anyMatch(t -> t.getText().toString().trim().equals("HTTP 409 Account locked") && Shown.isShown(t)));
	}

	/** Logout confirms, tells the server, clears the saved login and returns to a fresh login screen. */
	@Test
	public void logoutClearsLoginAndReturnsToLoginScreen() {
		HomeActivity home = signIn(STUDENT, STUDENT_PWD);
		String key = pref("FR_2.0_SESSION_KEY");
		Shown.click(home.findViewById(R.id.logout_btn));
		layout(home);
		Shown.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));

		Intent[] started = new Intent[1];
		waitFor("login screen", () -> (started[0] = nextStarted()) != null);
		assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started[0].getFlags());
		assertNull(SharedPrefsUtils.getSavedUsernamePref(app));
		assertNull(server().portal.session(key));
	}

	/** Back from the background the app shows the screen left, but after 12 minutes away it starts Home again. */
	@Test
	public void longBackgroundRestartsHome() {
		Shown.click(signIn(LEARNER, LEARNER_PWD).findViewById(R.id.focus_review_option));
		open(FocusedReviewActivity.class);
		leaveApp();
		advance(11 * 60000L);
		returnToApp();
		assertNull(nextStarted());

		leaveApp();
		advance(13 * 60000L);
		returnToApp();
		assertTrue((waitForStart(HomeActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	/** A student without focused review is told so on Home (on the phone the start plays), where the focused-review card is then disabled. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void noFocusedReviewShowsHelpPanel() {
		Shown.click(signIn(STUDENT, STUDENT_PWD).findViewById(R.id.focus_review_option));
		FocusedReviewActivity list = open(FocusedReviewActivity.class);
		waitFor("no assessments", list::isFinishing);
		HomeActivity home = (HomeActivity) closed();

		assertTrue(Shown.isShown(home.findViewById(R.id.help_layout)));
		assertFalse(home.findViewById(R.id.focus_review_option).isClickable());
		Shown.click(home.findViewById(R.id.dismiss_btn));
		assertFalse(home.findViewById(R.id.help_layout).isShown());
	}
}
