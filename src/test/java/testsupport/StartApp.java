package testsupport;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.htmlunit.HttpMethod;
import org.htmlunit.Page;
import org.htmlunit.WebClient;
import org.htmlunit.WebConnection;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.WebResponseData;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlButton;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSelectableTextInput;
import org.htmlunit.html.HtmlSubmitInput;
import org.htmlunit.util.NameValuePair;
import org.robolectric.RuntimeEnvironment;

import com.tordenex.bookshelf.RealTabHost;

import org.htmlunit.WebResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the manifest's launcher activity with the real Application under Robolectric,
 * as Android would, then plays the steps given in -Dsteps (";"-separated, see the README: type, click, wait,
 * back, select/tap/play (on the shown page), menu, long, swipe, seek, drawer, permit/deny, finger, link, offline/online, home/return,
 * browser (on the page handed to the browser)), printing
 * each screen and saving a PNG of it under target/screens/.
 * Run: mvn -q test -Dtest=StartApp -Dsteps="..."
 */
@RunWith(DeviceClock.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = { RealTabHost.class, RealTabHost.Spec.class, RealResultReceiver.class, RealSpinner.class, Microphone.class })
public class StartApp {

	private static final int RESUMED = 0;
	private static final int PAUSED = 1;
	private static final int STOPPED = 2;
	private static final int DESTROYED = 3;

	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/** Where each screen is in its lifecycle. */
	private final Map<Activity, Integer> states = new HashMap<>();
	/** The intent and request code each screen was started with, for its result. */
	private final Map<Activity, ShadowActivity.IntentForResult> starts = new HashMap<>();
	/** The system's permission prompt shown, and the screen that asked. */
	private ShadowActivity.IntentForResult prompt;
	private Activity promptFrom;
	private boolean background;
	private NetworkInfo network;
	private int shot;
	private Dialog focused;
	private Bitmap display;
	/** What the status bar and the toasts showed already (each is printed once). */
	private final Set<String> notified = new HashSet<>();
	private Toast toast;
	/** The browser, and the page it shows in front of the app (null when it doesn't show). */
	private WebClient browser;
	private Page browserPage;
	/** The steps that act on the app's views. */
	private static final Set<String> ON_APP = new HashSet<>(Arrays.asList("type", "click", "select", "tap", "play", "back", "menu", "long", "swipe", "seek", "drawer"));

	@Test
	public void start() throws Exception {
		TestEnv.setUp();
		// the server lives on the device's time: sessions expire and time spent counts as the user waits
		localserver.LocalServer.clock = DeviceClock::now;
		Application app = RuntimeEnvironment.getApplication();
		device(app);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		open(new ShadowActivity.IntentForResult(launch, -1));
		show("launch");
		settle(2500);
		show("start");
		String steps = System.getProperty("steps", "");
		for (String step : steps.split(";")) {
			step = step.trim();
			if (step.isEmpty()) {
				continue;
			}
			String[] p = step.split(" ", 2);
			String arg = p.length > 1 ? p[1].trim() : "";
			long wait = 1500;
			// in the background (the home screen or the browser shown) the app's views are out of reach
			switch (background && ON_APP.contains(p[0]) ? "hidden" : p[0]) {
				case "hidden":
					System.out.println("!! the app is not shown: " + step);
					break;
				case "type":
					type(arg);
					break;
				case "click":
					click(arg);
					break;
				case "select":
				case "tap":
				case "play":
					WebView page = webView(current().getWindow().getDecorView());
					if (page == null) {
						System.out.println("!! no page shown");
					} else if (p[0].equals("select")) {
						WebViewEngine.of(page).select(arg);
					} else if (p[0].equals("play")) {
						WebResponse heard = WebViewEngine.of(page).play(arg);
						System.out.println("  [media] " + arg + " plays " + heard.getWebRequest().getUrl() + ": " + heard.getStatusCode() + " "
								+ heard.getContentType() + ", " + heard.getContentLength() + " bytes");
					} else {
						WebViewEngine.of(page).tap(arg);
					}
					break;
				case "wait":
					wait = arg.endsWith("m") ? Long.parseLong(arg.substring(0, arg.length() - 1)) * 60000 : Long.parseLong(arg);
					break;
				case "back":
					back();
					break;
				case "menu":
					menu(arg);
					break;
				case "long":
					longPress(arg);
					break;
				case "swipe":
					swipe(arg);
					break;
				case "seek":
					seek(arg);
					break;
				case "drawer":
					drawer();
					break;
				case "permit":
				case "deny":
					answerPermission(p[0].equals("permit"));
					break;
				case "finger":
					finger(arg.equals("ok"));
					break;
				case "link":
					link(arg);
					break;
				case "offline":
				case "online":
					network(p[0].equals("online"));
					break;
				case "home":
					home();
					break;
				case "return":
					comeBack();
					break;
				case "browser":
					browse(arg);
					break;
				default:
					System.out.println("!! unknown step " + step);
			}
			settle(wait);
			show(step);
		}
	}

	/**
	 * The device the start plays: a fingerprint sensor with one finger enrolled behind a secure lock screen, frames
	 * and downloads on the clock, the WebView's cookie manager, a download of the user's in its storage.
	 */
	private void device(Application app) {
		// a device's WebView allows CookieSyncManager.getInstance(); Robolectric's wants it created
		CookieSyncManager.createInstance(app);
		// the display's frames come on the clock (Robolectric's default moves the clock on at each frame asked for,
		// so a spinning progress bar would run minutes past in a moment)
		ShadowChoreographer.setPaused(true);
		// a view's animation plays as its frames are drawn and ends with the view's own onAnimationEnd (a pulled
		// refresh spinner starts its refresh there)
		ShadowView.setUseRealViewAnimations(true);
		// a book's download takes eight seconds, time to watch it and cancel it
		DownloadPlayer.stepMillis = 800;
		ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
		ShadowKeyguardManager keyguard = Shadow.extract(app.getSystemService(KeyguardManager.class));
		keyguard.setIsKeyguardSecure(true);
		// the device's storage holds a download of the user's
		File download = new File(Environment.getExternalStorageDirectory(), "Download/handout.txt");
		download.getParentFile().mkdirs();
		try {
			Files.write(download.toPath(), "Hand hygiene: soap and water when visibly soiled, alcohol rub otherwise.".getBytes());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts a screen as the system does: the one shown pauses, the new one (or the one its flags bring back) comes up, the covered one stops. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void open(ShadowActivity.IntentForResult start) throws Exception {
		Intent intent = start.intent;
		ActivityController<? extends Activity> covered = stack.peek();
		if (covered != null) {
			moveTo(covered, background ? STOPPED : PAUSED);
		}
		background = false;
		browserPage = null;
		String name = intent.getComponent().getClassName();
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
		boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && stack.stream().anyMatch(c -> c.get().getClass().getName().equals(name));
		while (!stack.isEmpty() && ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0
				|| clearTop && !stack.peek().get().getClass().getName().equals(name))) {
			moveTo(stack.pop(), DESTROYED);
		}
		ActivityController<? extends Activity> top = stack.peek();
		if (top != null && top.get().getClass().getName().equals(name) && singleTop) {
			// the screen already on top gets the intent instead of a new copy of itself
			moveTo(top, PAUSED);
			top.newIntent(intent);
			moveTo(top, RESUMED);
		} else {
			if (clearTop) {
				moveTo(stack.pop(), DESTROYED);
			}
			ActivityController<? extends Activity> c = Robolectric.buildActivity((Class) Class.forName(name), intent);
			stack.push(c);
			starts.put(c.get(), start);
			c.setup();
			states.put(c.get(), RESUMED);
		}
		if (covered != null && stack.contains(covered) && covered != stack.peek()) {
			moveTo(covered, STOPPED);
		}
	}

	/** Takes a screen through the lifecycle calls Android makes between two of its states. */
	private void moveTo(ActivityController<? extends Activity> c, int to) {
		int from = states.getOrDefault(c.get(), RESUMED);
		if (from == RESUMED && to > RESUMED) {
			c.pause();
		}
		if (from <= PAUSED && to >= STOPPED) {
			c.stop();
		}
		if (from == STOPPED && to <= PAUSED) {
			c.restart();
		}
		if (from >= PAUSED && to == RESUMED) {
			c.resume();
		}
		if (to == DESTROYED) {
			c.destroy();
			states.remove(c.get());
			starts.remove(c.get());
		} else {
			states.put(c.get(), to);
		}
	}

	private Activity current() {
		return stack.peek().get();
	}

	/** Lets the main looper and the app's background calls run, and follows started and finished activities. */
	private void settle(long ms) throws Exception {
		for (long t = 0; t < ms; ) {
			// the device's task list: its top is the screen shown
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = current().getComponentName();
			shadowOf((ActivityManager) current().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
			Thread.sleep(20);
			// after ten seconds the clock runs in whole seconds, so minutes pass in seconds
			long step = t < 10000 ? 100 : 1000;
			DeviceClock.pass(step);
			// the window focus goes to a dialog when it shows and back to the screen when it goes
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() != (focused == dialog)) {
				focused = dialog.isShowing() ? dialog : null;
				(focused != null ? dialog.getWindow() : current().getWindow()).getDecorView().dispatchWindowFocusChanged(true);
			}
			turn();
			frame();
			t += step;
			if (follow()) {
				t = 0;
			}
		}
	}

	/**
	 * The screen turns as the screen shown asks, as on a device: the user holds the device as the last screen that asked
	 * for landscape or portrait wants it, and the shown screen gets the change its manifest entry takes (configChanges),
	 * else is made anew.
	 */
	private void turn() {
		if (background) {
			return;
		}
		int asked = current().getRequestedOrientation();
		Configuration held = RuntimeEnvironment.getApplication().getResources().getConfiguration();
		boolean land = ActivityInfo.isFixedOrientationLandscape(asked) || held.orientation == Configuration.ORIENTATION_LANDSCAPE && !ActivityInfo.isFixedOrientationPortrait(asked);
		if (land != (held.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
			// the display's width and height swap
			RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
		}
		// the last configuration the screen was given (its resources already have the device's), turned as the device
		Configuration seen = ReflectionHelpers.getField(current(), "mCurrentConfig");
		Configuration device = RuntimeEnvironment.getApplication().getResources().getConfiguration();
		if (seen.orientation != device.orientation) {
			Configuration turned = new Configuration(seen);
			turned.orientation = device.orientation;
			turned.screenWidthDp = device.screenWidthDp;
			turned.screenHeightDp = device.screenHeightDp;
			turned.windowConfiguration.setTo(device.windowConfiguration);
			Activity before = current();
			stack.peek().configurationChange(turned);
			if (current() != before) {
				states.put(current(), states.remove(before));
				starts.put(current(), starts.remove(before));
			}
		}
	}

	/** The display draws a frame of each window shown, which moves its views' scrolls and animations on, as on a device. */
	private void frame() {
		List<View> roots = windows();
		roots.add(current().getWindow().getDecorView());
		for (View root : new HashSet<>(roots)) {
			if (root.getWidth() > 0 && root.getHeight() > 0) {
				if (display == null || display.getWidth() < root.getWidth() || display.getHeight() < root.getHeight()) {
					display = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
				}
				Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
				if (attachInfo != null) {
					// the frame's time, which view animations are played to (the window sets it when it draws)
					ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
				}
				if (root.isLayoutRequested()) {
					// a window is laid out before it is drawn
					root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
					root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
				}
				root.draw(new Canvas(display));
			}
		}
	}

	/** Does what the system does after the app's calls: starts activities and services, ends finished screens, asks for permissions. */
	private boolean follow() throws Exception {
		boolean started = false;
		ShadowActivity.IntentForResult next = shadowOf(current()).getNextStartedActivityForResult();
		if (next != null) {
			if (next.intent.getComponent() == null) {
				ResolveInfo own = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next.intent, 0);
				if (own != null && own.activityInfo.packageName.equals(current().getPackageName())) {
					next.intent.setClassName(own.activityInfo.packageName, own.activityInfo.name);
				}
			}
			if (next.intent.getComponent() != null) {
				open(next);
				started = true;
			} else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) {
				permissionPrompt(next);
			} else {
				toAnotherApp(next.intent);
			}
		}
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (service != null && service.getComponent() != null) {
			// the system starts the services the app asks for
			Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
					.create().startCommand(0, 1);
		}
		for (ActivityController<? extends Activity> c : stack.toArray(new ActivityController[0])) {
			if (c != stack.peek() && c.get().isFinishing()) {
				// a covered screen that finishes itself goes without showing again
				stack.remove(c);
				moveTo(c, DESTROYED);
			}
		}
		while (stack.size() > 1 && current().isFinishing()) {
			ActivityController<? extends Activity> done = stack.pop();
			moveTo(done, PAUSED);
			ActivityController<? extends Activity> below = stack.peek();
			moveTo(below, background ? STOPPED : PAUSED);
			ShadowActivity.IntentForResult asked = starts.remove(done.get());
			if (asked != null && asked.requestCode >= 0) {
				// Android hands a finished screen's result, with or without data, to the one that asked for it
				shadowOf(below.get()).receiveResult(asked.intent, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
			}
			if (!background) {
				moveTo(below, RESUMED);
			}
			moveTo(done, DESTROYED);
		}
		if (current().isFinishing() && !background) {
			// the app's last screen closed: the device's home screen shows
			moveTo(stack.peek(), STOPPED);
			background = true;
		}
		return started;
	}

	/** The system's prompt for permissions: shown over the screen (which pauses) unless all were allowed before. */
	private void permissionPrompt(ShadowActivity.IntentForResult asked) {
		prompt = asked;
		promptFrom = current();
		boolean granted = true;
		for (String permission : asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) {
			granted &= current().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
		}
		if (granted) {
			// what the user allowed before is allowed again without asking
			answerPermission(true);
		} else if (!background) {
			moveTo(stack.peek(), PAUSED);
		}
	}

	/** An intent for another app (a PDF viewer, a browser): says what it would show, read through the app's own grant. */
	private void toAnotherApp(Intent intent) {
		String what = intent.getAction() + " " + intent.getData() + (intent.getType() != null ? " (" + intent.getType() + ")" : "");
		if (intent.getData() != null && "content".equals(intent.getData().getScheme())) {
			try (InputStream in = current().getContentResolver().openInputStream(intent.getData())) {
				byte[] bytes = in.readAllBytes();
				what += ": " + bytes.length + " bytes, starting \"" + new String(bytes, 0, Math.min(bytes.length, 8), "ISO-8859-1").trim() + "\"";
			} catch (Exception e) {
				what += ": unreadable (" + e + ")";
			}
		}
		System.out.println("  [to another app] " + what);
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && intent.getData().getScheme().startsWith("http")) {
			// the browser opens the page in front of the app, which stops
			if (browser == null) {
				browser = new WebClient();
				browser.getOptions().setJavaScriptEnabled(false);
				browser.getOptions().setCssEnabled(false);
				browser.getOptions().setThrowExceptionOnFailingStatusCode(false);
				// over the JVM's HTTP (HtmlUnit's own client clashes with Android's copy of it)
				browser.setWebConnection(new WebConnection() {
					@Override
					public WebResponse getResponse(WebRequest request) throws IOException {
						return fetch(request);
					}

					@Override
					public void close() {
					}
				});
			}
			try {
				browserPage = browser.getPage(intent.getDataString());
			} catch (IOException e) {
				System.out.println("!! the browser can't open " + intent.getData() + ": " + e);
				return;
			}
			if (!background) {
				moveTo(stack.peek(), STOPPED);
				background = true;
			}
		}
	}

	/**
	 * "browser WORDS": on the browser's page, the link or button with those words pressed, or, when the first words
	 * name a field (by name or placeholder), the rest typed into it.
	 */
	private void browse(String words) throws IOException {
		if (!(browserPage instanceof HtmlPage)) {
			System.out.println("!! no page in the browser");
			return;
		}
		String[] w = words.split(" ");
		for (HtmlElement e : ((HtmlPage) browserPage).getHtmlElementDescendants()) {
			for (int i = 1; e instanceof HtmlSelectableTextInput && i <= w.length; i++) {
				String name = String.join(" ", Arrays.copyOfRange(w, 0, i));
				if (name.equalsIgnoreCase(e.getAttribute("name")) || name.equalsIgnoreCase(e.getAttribute("placeholder"))) {
					((HtmlInput) e).setValue(String.join(" ", Arrays.copyOfRange(w, i, w.length)));
					return;
				}
			}
			if ((e instanceof HtmlAnchor || e instanceof HtmlButton || e instanceof HtmlSubmitInput) && words.equalsIgnoreCase(e.asNormalizedText().trim())) {
				browserPage = e.click();
				return;
			}
		}
		System.out.println("!! nothing in the browser named " + words);
	}

	/** A request of the browser's, over the JVM's HTTP. */
	private static WebResponse fetch(WebRequest request) throws IOException {
		HttpURLConnection c = (HttpURLConnection) request.getUrl().openConnection();
		c.setRequestMethod(request.getHttpMethod().name());
		request.getAdditionalHeaders().forEach(c::setRequestProperty);
		if (request.getHttpMethod() == HttpMethod.POST) {
			// a form's fields, as a browser posts them
			String body = request.getRequestBody() != null ? request.getRequestBody() : request.getRequestParameters().stream()
					.map(f -> URLEncoder.encode(f.getName(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(f.getValue(), StandardCharsets.UTF_8))
					.collect(Collectors.joining("&"));
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		List<NameValuePair> headers = new ArrayList<>();
		c.getHeaderFields().forEach((name, values) -> {
			if (name != null) {
				headers.add(new NameValuePair(name, values.get(0)));
			}
		});
		InputStream body = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return new WebResponse(new WebResponseData(body == null ? new byte[0] : body.readAllBytes(), c.getResponseCode(), c.getResponseMessage(), headers), request, 0);
	}

	/**
	 * "type ID_OR_HINT TEXT": the first words naming a field (by id, text or hint) pick it, the rest is typed; with no
	 * field named, the text goes into the one field shown.
	 */
	private void type(String arg) {
		String[] words = arg.split(" ");
		for (int i = 1; i <= words.length; i++) {
			String name = String.join(" ", Arrays.copyOfRange(words, 0, i));
			if (find(name) instanceof EditText) {
				EditText field = (EditText) shown(name);
				if (field != null) {
					touched(field);
					field.setText(String.join(" ", Arrays.copyOfRange(words, i, words.length)));
				}
				return;
			}
		}
		List<EditText> fields = new ArrayList<>();
		for (View window : windows()) {
			if (fields.isEmpty()) {
				fields(window, fields);
			}
		}
		if (fields.size() == 1) {
			// a field with neither id nor hint: the one on the screen
			touched(fields.get(0));
			fields.get(0).setText(arg);
		} else {
			System.out.println("!! no field " + arg);
		}
	}

	private static void fields(View v, List<EditText> found) {
		if (v instanceof EditText && Shown.isShown(v) && v.isEnabled()) {
			found.add((EditText) v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				fields(((ViewGroup) v).getChildAt(i), found);
			}
		}
	}

	/** Clicks the view, or its first clickable parent, or the list row it sits in. */
	private void click(String name) {
		View v = shown(name);
		if (v == null) {
			return;
		}
		touched(v);
		while (v != null && !v.isClickable() && v.getParent() instanceof View) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				return;
			}
			v = (View) v.getParent();
		}
		if (v.isEnabled()) {
			v.performClick();
		} else {
			System.out.println("!! " + name + " not enabled");
		}
	}

	/** Presses and holds the view (or its first long-clickable parent, or its list row): its long-click or context menu. */
	private void longPress(String name) {
		View v = shown(name);
		if (v == null) {
			return;
		}
		touched(v);
		while (!v.isLongClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		if (v.isEnabled()) {
			v.performLongClick();
		} else {
			System.out.println("!! " + name + " not enabled");
		}
	}

	/** The Back key, pressed and released on the window in front: a focusable popup, a dialog, else the screen. */
	private void back() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		Dialog dialog = dialog();
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			KeyEvent key = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, KeyEvent.KEYCODE_BACK, 0);
			if (popup != null && popup.isShowing() && popup.isFocusable() && windows().contains(popup.getContentView().getRootView())) {
				popup.getContentView().getRootView().dispatchKeyEvent(key);
			} else if (dialog != null) {
				dialog.dispatchKeyEvent(key);
			} else if (action == KeyEvent.ACTION_UP && current().getActionBar() != null
					&& ReflectionHelpers.<Boolean>callInstanceMethod(current().getActionBar(), "collapseActionView")) {
				// the platform's Activity.onBackPressed first collapses an expanded action view (Robolectric's only finishes)
			} else {
				// through the window, whose callback (AppCompat's) first collapses an expanded action view
				current().getWindow().getDecorView().dispatchKeyEvent(key);
			}
		}
	}

	/** "menu ID_OR_TITLE": an item of the action bar, or of its overflow, pressed as the bar does. */
	private void menu(String name) {
		View bar = menuView(current().getWindow().getDecorView());
		if (bar == null || !Shown.isShown(bar) || dialog() != null) {
			System.out.println("!! no action bar menu shown");
			return;
		}
		Menu menu = menuOf(bar);
		int id = current().getResources().getIdentifier(name, "id", current().getPackageName());
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible() && (item.getItemId() == id || name.equalsIgnoreCase(String.valueOf(item.getTitle())))) {
				if (!item.isEnabled()) {
					System.out.println("!! menu " + name + " not enabled");
					return;
				}
				current().onUserInteraction();
				menu.performIdentifierAction(item.getItemId(), 0);
				return;
			}
		}
		System.out.println("!! no menu item " + name + " shown");
	}

	/** The action bar's menu view (platform or AppCompat), if the window has one. */
	private static View menuView(View v) {
		if (v instanceof android.widget.ActionMenuView || v instanceof androidx.appcompat.widget.ActionMenuView) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = menuView(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static Menu menuOf(View bar) {
		return bar instanceof android.widget.ActionMenuView ? ((android.widget.ActionMenuView) bar).getMenu()
				: ((androidx.appcompat.widget.ActionMenuView) bar).getMenu();
	}

	/**
	 * "swipe left|right|down|up ID_OR_TEXT": a finger drawn across the view, half the screen's width or height through
	 * its middle: pages, tabs, page turns, pull-to-refresh, scrolling on.
	 */
	private void swipe(String arg) {
		String[] p = arg.split(" ", 2);
		View v = p.length > 1 ? shown(p[1]) : null;
		if (v == null) {
			return;
		}
		View root = v.getRootView();
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f;
		float y = at[1] + v.getHeight() / 2f;
		float dx = root.getWidth() / 4f;
		float dy = root.getHeight() / 4f;
		switch (p[0]) {
			case "left":
				drag(root, x + dx, y, x - dx, y);
				break;
			case "right":
				drag(root, x - dx, y, x + dx, y);
				break;
			case "down":
				drag(root, x, y - dy, x, y + dy);
				break;
			case "up":
				drag(root, x, y + dy, x, y - dy);
				break;
			default:
				System.out.println("!! swipe left, right, down or up, not " + p[0]);
		}
	}

	/** "seek ID VALUE": a finger put on the slider's thumb and drawn to where the value is. */
	private void seek(String arg) {
		String[] p = arg.split(" ", 2);
		View v = shown(p[0]);
		if (!(v instanceof SeekBar) || p.length < 2) {
			System.out.println("!! no slider " + arg);
			return;
		}
		SeekBar bar = (SeekBar) v;
		int[] at = new int[2];
		bar.getLocationInWindow(at);
		float left = at[0] + bar.getPaddingLeft();
		float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		float range = bar.getMax() - bar.getMin();
		float y = at[1] + bar.getHeight() / 2f;
		drag(bar.getRootView(), left + width * (bar.getProgress() - bar.getMin()) / range, y, left + width * (Integer.parseInt(p[1]) - bar.getMin()) / range, y);
	}

	/** Opens the navigation drawer as a finger does: drawn in from the screen's left edge. */
	private void drawer() {
		DrawerLayout drawer = find(current().getWindow().getDecorView(), DrawerLayout.class);
		if (drawer == null || !Shown.isShown(drawer) || dialog() != null) {
			System.out.println("!! no drawer shown");
			return;
		}
		int[] at = new int[2];
		drawer.getLocationInWindow(at);
		float y = at[1] + drawer.getHeight() / 2f;
		drag(drawer.getRootView(), at[0] + 2, y, at[0] + drawer.getWidth() * 0.8f, y);
	}

	/** A finger put down, drawn in steps of a frame and lifted, as the touch screen reports it to the window. */
	private void drag(View root, float x0, float y0, float x1, float y1) {
		// the finger stays on the screen
		x0 = Math.max(1, Math.min(x0, root.getWidth() - 1));
		x1 = Math.max(1, Math.min(x1, root.getWidth() - 1));
		y0 = Math.max(1, Math.min(y0, root.getHeight() - 1));
		y1 = Math.max(1, Math.min(y1, root.getHeight() - 1));
		long down = SystemClock.uptimeMillis();
		touch(root, down, MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			touch(root, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		}
		touch(root, down, MotionEvent.ACTION_UP, x1, y1);
	}

	private void touch(View root, long down, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);

		e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		if (root == current().getWindow().getDecorView()) {
			current().dispatchTouchEvent(e);
		} else {
			root.dispatchTouchEvent(e);
		}
		e.recycle();
	}

	/** A touch on the screen's own window is a user interaction for the activity (a dialog's window has its own). */
	private void touched(View v) {
		if (v.getRootView() == current().getWindow().getDecorView()) {
			current().onUserInteraction();
		}
	}

	/** Answers the system's permission prompt; the result goes back to the screen that asked, which resumes. */
	private void answerPermission(boolean granted) {
		if (prompt == null) {
			System.out.println("!! no permission prompt");
			return;
		}
		String[] names = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] results = new int[names.length];
		if (granted) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
		} else {
			shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(names);
			Arrays.fill(results, PackageManager.PERMISSION_DENIED);
		}
		Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		ShadowActivity.IntentForResult asked = prompt;
		prompt = null;
		shadowOf(promptFrom).receiveResult(asked.intent, Activity.RESULT_OK, answer);
		if (!background && states.containsKey(stack.peek().get())) {
			moveTo(stack.peek(), RESUMED);
		}
	}

	/** A finger on the sensor: the enrolled one, or one it doesn't know. */
	private void finger(boolean enrolled) {
		ShadowFingerprintManager sensor = Shadow.extract(current().getSystemService(FingerprintManager.class));
		try {
			if (enrolled) {
				sensor.authenticationSucceeds();
			} else {
				sensor.authenticationFails();
			}
		} catch (IllegalStateException e) {
			System.out.println("!! nothing listens for a fingerprint");
		}
	}

	/** "link URI": a link tapped in another app, opened by the activity the manifest gives for it. */
	private void link(String uri) throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		if (target == null) {
			System.out.println("!! no activity for " + uri);
			return;
		}
		open(new ShadowActivity.IntentForResult(intent.setClassName(target.activityInfo.packageName, target.activityInfo.name), -1));
	}

	/** Connectivity lost or back: the network state the app reads, its calls reaching nothing, the system's broadcast. */
	private void network(boolean online) {
		ConnectivityManager cm = current().getSystemService(ConnectivityManager.class);
		if (!online && !localserver.LocalServer.unreachable) {
			network = cm.getActiveNetworkInfo();
		}
		localserver.LocalServer.unreachable = !online;
		shadowOf(cm).setActiveNetworkInfo(online ? network : null);
		current().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !online));
	}

	/** The device's Home button: the screen shown is left (paused, then stopped) and the app goes to the background. */
	private void home() {
		browserPage = null;
		if (background) {
			return;
		}
		stack.peek().userLeaving();
		moveTo(stack.peek(), STOPPED);
		background = true;
	}

	/** The app's icon (or recent apps) tapped: the screen left comes back (restarted, started, resumed), or a closed app starts. */
	private void comeBack() throws Exception {
		if (!background) {
			System.out.println("!! the app is not in the background");
			return;
		}
		background = false;
		browserPage = null;
		if (current().isFinishing()) {
			// the app was closed: its icon starts it again
			moveTo(stack.pop(), DESTROYED);
			Application app = RuntimeEnvironment.getApplication();
			open(new ShadowActivity.IntentForResult(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1));
		} else {
			moveTo(stack.peek(), RESUMED);
		}
	}

	/** The view named (id, text or hint), if a user can see it on the screen with a size; else says why not. */
	private View shown(String name) {
		View v = find(name);
		if (v == null) {
			System.out.println("!! no view " + name);
			return null;
		}
		if (!Shown.isShown(v)) {
			System.out.println("!! " + name + " not shown");
			return null;
		}
		return v;
	}

	/**
	 * The view with that id (also "android:id/NAME"), text, hint or content description in the windows a finger
	 * reaches: the first shown one that can be pressed, else the first shown, else the first.
	 */
	private View find(String idOrText) {
		View v = find(idOrText, 1);
		// "NAME#2": the second shown one of that name (a name found as it is is taken as it is)
		Matcher nth = Pattern.compile("(.+)#(\\d+)").matcher(idOrText);
		return v != null || !nth.matches() ? v : find(nth.group(1), Integer.parseInt(nth.group(2)));
	}

	/** The n-th of the shown ones with that name, those that can be pressed first, in the window's order. */
	private View find(String idOrText, int n) {
		int id = current().getResources().getIdentifier(idOrText, "id", current().getPackageName());
		for (View root : windows()) {
			List<View> found = new ArrayList<>();
			collect(root, id, idOrText, found);
			if (!found.isEmpty()) {
				List<View> shown = found.stream().filter(Shown::isShown).sorted(Comparator.comparing(v -> !pressable(v))).collect(Collectors.toList());
				return n <= shown.size() ? shown.get(n - 1) : n == 1 ? found.get(0) : null;
			}
		}
		return null;
	}

	/** Whether a click on the view reaches something: it or a parent is clickable, or it sits in a list row. */
	private static boolean pressable(View v) {
		for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.isClickable() || v.getParent() instanceof AdapterView) {
				return true;
			}
		}
		return false;
	}

	/** The windows a finger reaches, front first: a popup shown, then a dialog shown (which covers the screen), else the screen. */
	private List<View> windows() {
		List<View> roots = new ArrayList<>();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// a window that draws nothing and lets touches through (the shelf's empty overlay) shows nothing on a device
		boolean blank = popup != null && !popup.isTouchable() && popup.getContentView() instanceof ViewGroup
				&& ((ViewGroup) popup.getContentView()).getChildCount() == 0 && popup.getContentView().getBackground() == null;
		if (popup != null && !blank && popup.isShowing() && popup.getContentView().isAttachedToWindow() && onScreen(popup.getContentView().getContext())) {
			roots.add(popup.getContentView().getRootView());
		}
		Dialog dialog = dialog();
		roots.add(dialog != null ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView());
		return roots;
	}

	/** The dialog shown on the screen, if any. */
	private Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && dialog.getWindow().getDecorView().isAttachedToWindow() && onScreen(dialog.getContext()) ? dialog : null;
	}

	/** Whether a window made with that context shows: one of a screen covered by another is hidden with it. */
	private boolean onScreen(Context context) {
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return !(context instanceof Activity) || context == current();
	}

	private static void collect(View v, int id, String text, List<View> found) {
		if (id != 0 && v.getId() == id || text.equalsIgnoreCase(String.valueOf(v.getContentDescription()).trim())
				|| v instanceof TextView && (text.equalsIgnoreCase(String.valueOf(((TextView) v).getText()).trim())
				|| text.equalsIgnoreCase(String.valueOf(((TextView) v).getHint()).trim()))) {
			found.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), id, text, found);
			}
		}
	}

	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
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
		if (background) {
			System.out.println("==== after '" + step + "': the app is in the background (" + (browserPage != null ? "the browser shows " + browserPage.getUrl() : "the device's home screen") + ")");
			if (browserPage != null) {
				String text = browserPage instanceof HtmlPage ? ((HtmlPage) browserPage).getBody().asNormalizedText() : browserPage.getWebResponse().getContentAsString();
				System.out.println("  " + text.replace("\n", "\n  "));
			}
			return;
		}
		System.out.println("==== after '" + step + "': " + a.getClass().getName() + " \"" + a.getTitle() + "\"");
		View root = a.getWindow().getDecorView();
		print(root, "  ");
		save(root);
		View bar = menuView(root);
		if (bar != null && Shown.isShown(bar)) {
			StringBuilder items = new StringBuilder();
			Menu menu = menuOf(bar);
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).isVisible()) {
					items.append(items.length() > 0 ? ", " : "").append(menu.getItem(i).getTitle());
				}
			}
			System.out.println("  [menu] " + items);
		}
		for (View window : windows()) {
			if (window != root) {
				System.out.println(dialog() != null && window == dialog().getWindow().getDecorView() ? "  [dialog]" : "  [popup]");
				print(window, "    ");
				save(window);
			}
		}
		if (prompt != null) {
			System.out.println("  [permission prompt] allow " + String.join(", ", prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + "? (permit / deny)");
		}
		for (Notification n : shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications()) {
			int max = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
			String line = "  [notification] " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
					+ (max > 0 ? " " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + max : "");
			if (notified.add(line)) {
				System.out.println(line);
			}
		}
		if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != toast) {
			toast = ShadowToast.getLatestToast();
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
		String id = v.getId() > 0 ? "#" + safeName(v) + " " : "";
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence text = t.getText().length() > 0 || t.getHint() == null ? t.getText() : t.getHint();
			if (text.length() > 0 || v instanceof EditText) {
				System.out.println(indent + v.getClass().getSimpleName() + " " + id + "\"" + text + "\"");
			}
		}
		if (v instanceof WebView) {
			System.out.println(indent + "WebView page: " + WebViewEngine.of((WebView) v).visibleText().replace("\n", "\n" + indent + "  "));
		}
		if (v.isClickable() && !(v instanceof TextView || v instanceof ViewGroup || v instanceof ProgressBar) && (!id.isEmpty() || v.getContentDescription() != null)) {
			// a button without words (an icon): what a user can tap, by id and what it says to accessibility
			System.out.println(indent + v.getClass().getSimpleName() + " " + id + (v.getContentDescription() != null ? "(" + v.getContentDescription() + ")" : ""));
		}
		if (v instanceof SwipeRefreshLayout && ((SwipeRefreshLayout) v).isRefreshing()) {
			System.out.println(indent + v.getClass().getSimpleName() + " " + id + "(refreshing)");
		}
		if (v instanceof ProgressBar) {
			ProgressBar bar = (ProgressBar) v;
			System.out.println(indent + v.getClass().getSimpleName() + " " + id
					+ (bar.isIndeterminate() ? "(busy)" : bar.getProgress() + " of " + bar.getMin() + ".." + bar.getMax()));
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
			// the platform's own ids as "android:id/NAME", the name that picks them
			return v.getResources().getResourcePackageName(v.getId()).equals("android") ? v.getResources().getResourceName(v.getId())
					: v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {
			return String.valueOf(v.getId());
		}
	}
}
