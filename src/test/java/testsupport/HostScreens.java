package testsupport;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.ui.home.HomeActivity;
import com.valvora.ati.fr2.ui.login.LoginActivity;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.FRApp;
import com.valvora.ati.fr2.utils.SharedPrefsUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's screens as a user goes through them, each shown as the system shows it (the screen covered pauses
 * and stops): the login screen, Home after signing in, and the e-books its tile opens.
 */
public final class HostScreens {

	private HostScreens() {
	}

	/** The screens opened, the one shown first. */
	public static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

	/** Runs the main looper (and lets worker threads answer) until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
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

	public static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The launcher's login screen after its splash, with its form shown (a first launch's tutorial prompt left with its button). */
	public static LoginActivity showLoginForm(String prompt) {
		screens.clear();
		AppConstants.initializeBaseURLs();
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		screens.push(login);
		advance(1600);
		layout(login.get());
		Dialog shown = ShadowDialog.getLatestDialog();
		if (prompt != null && shown instanceof AlertDialog && shown.isShowing()) {
			Shown.click(((AlertDialog) shown).getButton(prompt.equals("CANCEL") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE));
			layout(login.get());
		}
		return login.get();
	}

	/** Signs in on the login screen (I AGREE to terms when asked; a login saved before signs in behind the splash) and opens Home, once it has refreshed the session. */
	public static HomeActivity signIn(String username, String password) {
		LoginActivity login = showLoginForm("CANCEL");
		if (login.findViewById(R.id.emailEditText) != null) {
			((EditText) login.findViewById(R.id.emailEditText)).setText(username);
			((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
			Shown.click(login.findViewById(R.id.loginButton));
		}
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
		HomeActivity shown = show(HomeActivity.class, home[0]).get();
		layout(shown);
		waitFor("session refresh", () -> !key.equals(pref("FR_2.0_SESSION_KEY")));
		return shown;
	}

	/** Signs in and presses Home's eBooks tile; the shelf the library then starts. */
	public static Intent eBooks(String username, String password) {
		Shown.click(signIn(username, password).findViewById(R.id.e_reader_option));
		return waitForStart(com.tordenex.bookshelf.BookshelfActivity.class);
	}

	/** Presses the spinner and, in the list it drops down, the row showing that entry, as a finger does. */
	public static void pick(Spinner spinner, String entry) {
		Shown.click(spinner);
		advance(100);
		ListView rows = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			if (Shown.isShown(row) && entry.contentEquals(((TextView) row).getText())) {
				int position = rows.getPositionForView(row);
				rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
				advance(100);
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	/** Back to Home, the screens above it closed, and its Logout confirmed: the login screen starts. */
	public static void logOut() {
		while (!(screens.peek().get() instanceof HomeActivity)) {
			screens.pop().pause().stop().destroy();
		}
		returnToApp();
		Shown.click(screens.peek().get().findViewById(R.id.logout_btn));
		layout(screens.peek().get());
		Shown.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		waitForStart(LoginActivity.class);
	}

	/** Opens the started screen, as the system does: the one shown pauses, the new one comes up, the covered one stops. */
	public static <T extends Activity> ActivityController<T> show(Class<T> cls, Intent intent) {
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
		return next;
	}

	/** The screen shown has finished: the one below it shows again with its result, as the system hands it over. */
	public static Activity closed() {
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

	/** The test's process ends: each screen still open is stopped and destroyed, so no timer of its screens outlives the test. */
	public static void closeAll() {
		while (!screens.isEmpty()) {
			ActivityController<? extends Activity> screen = screens.pop();
			Lifecycle.State state = ((LifecycleOwner) screen.get()).getLifecycle().getCurrentState();
			if (state.isAtLeast(Lifecycle.State.RESUMED)) {
				screen.pause();
			}
			if (state.isAtLeast(Lifecycle.State.STARTED)) {
				screen.stop();
			}
			if (state.isAtLeast(Lifecycle.State.CREATED)) {
				screen.destroy();
			}
		}
	}

	/** The device's Home button: the screen shown is left and the app goes to the background. */
	public static void leaveApp() {
		screens.peek().userLeaving().pause().stop();
	}

	/** The app's icon tapped: the screen left shows again. */
	public static void returnToApp() {
		screens.peek().restart().resume();
		layout(screens.peek().get());
	}

	/** The device's Back key, through the shown screen's window. */
	public static void back() {
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			screens.peek().get().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
		}
	}

	/** A finger put on the screen, drawn in steps of a frame and lifted, as the touch screen tells the window. */
	public static void drag(Activity screen, float x0, float y0, float x1, float y1) {
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i <= 11; i++) {
			MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), i == 0 ? MotionEvent.ACTION_DOWN
					: i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * Math.min(i, 10) / 10, y0 + (y1 - y0) * Math.min(i, 10) / 10, 0);
			e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
			screen.dispatchTouchEvent(e);
			advance(16);
		}
	}

	public static String pref(String key) {
		return (String) SharedPrefsUtils.getSavedDataFromPref(FRApp.getApp(), key, AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
	}

	/** The next started activity of that class, waiting for it (others started before it are skipped). */
	public static Intent waitForStart(Class<?> cls) {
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
	public static void layout(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		for (int frame = 0; frame < 2; frame++) {
			advance(500);
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		}
	}

	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
