package testsupport;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.tordenex.bookshelf.RealTabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the manifest's launcher activity with the real Application under Robolectric,
 * as Android would, then plays the steps given in -Dsteps (";"-separated: "type ID TEXT", "click ID_OR_TEXT",
 * "select TEXT" and "tap TEXT" on the shown page, "allow" the permission a screen asks, "wait MS", "back"), printing each screen and
 * saving a PNG of it under target/screens/.
 * Run: mvn -q test -Dtest=StartApp -Dsteps="..."
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { RealTabHost.class, RealTabHost.Spec.class, RealResultReceiver.class, RealSpinner.class, Microphone.class })
public class StartApp {

	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private int shot;
	private Dialog focused;

	@Test
	public void start() throws Exception {
		TestEnv.setUp();
		Application app = RuntimeEnvironment.getApplication();
		// a device's WebView allows CookieSyncManager.getInstance(); Robolectric's wants it created
		CookieSyncManager.createInstance(app);
		// the device's storage holds a download of the user's
		File download = new File(Environment.getExternalStorageDirectory(), "Download/handout.txt");
		download.getParentFile().mkdirs();
		Files.write(download.toPath(), "Hand hygiene: soap and water when visibly soiled, alcohol rub otherwise.".getBytes());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(launch);
		show("launch");
		settle(2500);
		show("start");
		String steps = System.getProperty("steps", "");
		for (String step : steps.split(";")) {
			step = step.trim();
			if (step.isEmpty()) {
				continue;
			}
			String[] p = step.split(" ", 3);
			switch (p[0]) {
				case "type":
					EditText field = (EditText) find(p[1]);
					field.setText(p.length > 2 ? p[2] : "");
					break;
				case "click":
					click(find(step.substring(6).trim()), p[1]);
					break;
				case "select":
				case "tap":
					WebView page = webView(current().getWindow().getDecorView());
					if (page == null) {
						System.out.println("!! no page shown");
					} else if (p[0].equals("select")) {
						WebViewEngine.of(page).select(step.substring(7).trim());
					} else {
						WebViewEngine.of(page).tap(step.substring(4).trim());
					}
					break;
				case "wait":
					break;
				case "back":
					current().onBackPressed();
					break;
				case "allow":
					// the device's permission dialog: the user allows what the screen asked
					ShadowActivity.PermissionsRequest asked = shadowOf(current()).getLastRequestedPermission();
					shadowOf(app).grantPermissions(asked.requestedPermissions);
					current().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
					break;
				default:
					System.out.println("!! unknown step " + step);
			}
			settle(p[0].equals("wait") ? Long.parseLong(p[1]) : 1500);
			show(step);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void open(Intent intent) throws Exception {
		Class cls = Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.push(c);
		c.setup();
	}

	private Activity current() {
		return stack.peek().get();
	}

	/** Lets the main looper and the app's background calls run, and follows started and finished activities. */
	private void settle(long ms) throws Exception {
		for (long t = 0; t < ms; t += 100) {
			// the device's task list: its top is the screen shown
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = current().getComponentName();
			shadowOf((ActivityManager) current().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// the window focus goes to a dialog when it shows and back to the screen when it goes
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() != (focused == dialog)) {
				focused = dialog.isShowing() ? dialog : null;
				(focused != null ? dialog.getWindow() : current().getWindow()).getDecorView().dispatchWindowFocusChanged(true);
			}
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				open(next);
				t = 0;
			}
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (service != null && service.getComponent() != null) {
				// the system starts the services the app asks for
				Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
						.create().startCommand(0, 1);
			}
			while (stack.size() > 1 && current().isFinishing()) {
				Activity done = stack.pop().pause().stop().destroy().get();
				if (shadowOf(done).getResultIntent() != null) {
					// Android hands a finished screen's result to the one that started it for one
					shadowOf(stack.peek().get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
				}
				stack.peek().resume();
			}
		}
	}

	/** Clicks the view, or its first clickable parent, or the list row it sits in. */
	private void click(View v, String name) {
		while (v != null && !v.isClickable() && v.getParent() instanceof View) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
			v = (View) v.getParent();
		}
		if (v == null) {
			System.out.println("!! no view " + name);
		} else {
			v.performClick();
		}
	}

	/** In a shown popup (a spinner's list), else the shown dialog, else the screen. */
	private View find(String idOrText) {
		PopupWindow popup = popup();
		View inPopup = popup != null ? find(popup.getContentView(), idOrText) : null;
		Dialog dialog = ShadowDialog.getLatestDialog();
		View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
		return inPopup != null ? inPopup : find(root, idOrText);
	}

	/** The popup shown over the current screen, or null. */
	private PopupWindow popup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		Context owner = popup != null && popup.isShowing() ? popup.getContentView().getContext() : null;
		while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
			owner = ((ContextWrapper) owner).getBaseContext();
		}
		return owner == current() ? popup : null;
	}

	private View find(View root, String idOrText) {
		int id = current().getResources().getIdentifier(idOrText, "id", current().getPackageName());
		View v = id != 0 ? root.findViewById(id) : null;
		return v != null ? v : findText(root, idOrText);
	}

	private View findText(View v, String text) {
		if (v instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) v).getText()).trim())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The web view shown on the screen. */
	private static WebView webView(View v) {
		if (v instanceof WebView && Shown.isShown(v)) {
			return (WebView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void show(String step) throws Exception {
		Activity a = current();
		System.out.println("==== after '" + step + "': " + a.getClass().getName() + " \"" + a.getTitle() + "\"");
		View root = a.getWindow().getDecorView();
		print(root, "  ");
		save(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  [dialog]");
			print(dialog.getWindow().getDecorView(), "    ");
			save(dialog.getWindow().getDecorView());
		}
		PopupWindow popup = popup();
		if (popup != null) {
			System.out.println("  [popup]");
			print(popup.getContentView(), "    ");
		}
		ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
		if (asked != null && a.checkSelfPermission(asked.requestedPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
			System.out.println("  [permission asked] " + String.join(", ", asked.requestedPermissions) + " (step: allow)");
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
		}
	}

	private void save(View root) throws Exception {
		File dir = new File("target/screens");
		dir.mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(dir, String.format("%02d.png", ++shot));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  [screenshot] " + png.getPath());
	}

	private void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String id = v.getId() > 0 ? "#" + safeName(v) + " " : "";
			CharSequence text = t.getText().length() > 0 || t.getHint() == null ? t.getText() : t.getHint();
			if (text.length() > 0 || v instanceof EditText) {
				System.out.println(indent + v.getClass().getSimpleName() + " " + id + "\"" + text + "\"");
			}
		}
		if (v instanceof WebView) {
			System.out.println(indent + "WebView page: " + WebViewEngine.of((WebView) v).visibleText().replace("\n", "\n" + indent + "  "));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}

	private static String safeName(View v) {
		if (v.getId() >>> 24 == 0) {
			return String.valueOf(v.getId());
		}
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return String.valueOf(v.getId());
		}
	}
}
