package com.valvora.ati.fr2;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.valvora.ati.fr2.ui.focus_review.FocusedReviewActivity;
import com.valvora.ati.fr2.ui.home.HomeActivity;
import com.valvora.ati.fr2.ui.home.HomeFragment;
import com.valvora.ati.fr2.ui.login.LoginActivity;
import com.valvora.ati.fr2.utils.SharedPrefsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import testsupport.Shown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HomeJobsTest extends Fr2TestCase {

	/** J8: Home greets the user by first name and offers focused review and the e-books. */
	@Test
	public void homeGreetsStudent() {
		signIn(STUDENT, STUDENT_PWD);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		assertEquals("Welcome, Ben", ((TextView) home.findViewById(R.id.welcome_message)).getText().toString());
		assertEquals(View.VISIBLE, home.findViewById(R.id.focus_review_option).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.e_reader_option).getVisibility());
	}

	/** J8: a faculty login has no focused-review card. */
	@Test
	public void facultyHomeHasNoFocusedReview() {
		signIn("faculty1", "Teach#2024");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

		assertEquals(View.GONE, home.findViewById(R.id.focus_review_option).getVisibility());
	}

	/** J11: the e-book card starts the reader library with the user's data and opens its bookshelf. */
	@Test
	public void eBookCardOpensBookshelf() {
		String before = signIn(LEARNER, LEARNER_PWD).getSessionKey();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitFor("session refresh", () -> !before.equals(pref("FR_2.0_SESSION_KEY")));
		Shown.click(home.findViewById(R.id.e_reader_option));

		waitForStart(com.tordenex.bookshelf.BookshelfActivity.class);
		assertTrue(com.tordenex.main.OPReader.isInitialized());
	}

	/** J9: every Home start logs in again with the saved credentials and keeps the new session key. */
	@Test
	public void homeStartRefreshesSession() {
		String before = signIn(STUDENT, STUDENT_PWD).getSessionKey();
		Robolectric.buildActivity(HomeActivity.class).setup();

		waitFor("new session key", () -> !before.equals(pref("FR_2.0_SESSION_KEY")));
		assertTrue(server().portal.session(pref("FR_2.0_SESSION_KEY")) != null);
	}

	/** J9: a 401 on a data call refreshes the session silently and repeats the call. */
	@Test
	public void expiredSessionIsRefreshedAndCallRepeated() {
		String before = signIn(LEARNER, LEARNER_PWD).getSessionKey();
		server().portal.expireSessions();
		FocusedReviewActivity list = Robolectric.buildActivity(FocusedReviewActivity.class).setup().get();

		waitFor("list after refresh", () -> {
			RecyclerView rv = list.findViewById(R.id.contentAreasList);
			return rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0;
		});
		assertNotEquals(before, pref("FR_2.0_SESSION_KEY"));
	}

	/** J10: logout confirms, tells the server, clears the saved login and returns to a fresh login screen. */
	@Test
	public void logoutClearsLoginAndReturnsToLoginScreen() {
		signIn(STUDENT, STUDENT_PWD);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		waitFor("session refresh", () -> server().portal.session(pref("FR_2.0_SESSION_KEY")) != null);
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

	/** J29: the app going to the background and back is tracked; after 12 minutes away Home is started again. */
	@Test
	public void longBackgroundRestartsHome() throws Exception {
		signIn(STUDENT, STUDENT_PWD);
		HomeFragment watch = new HomeFragment();
		watch.onMoveToBackground();
		assertFalse(HomeFragment.isAppInForeground);
		java.lang.reflect.Field timeOut = HomeFragment.class.getDeclaredField("timeOut");
		timeOut.setAccessible(true);
		timeOut.set(watch, new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - 13 * 60000L)));

		watch.onMoveToForeground();
		assertTrue(HomeFragment.isAppInForeground);
		Intent restart = nextStarted();
		assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		watch.onMoveToBackground();
		watch.onMoveToForeground();
		assertNull(nextStarted());
	}
}
