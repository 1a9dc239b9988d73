package com.tordenex.reader;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.taldatra.openpage.R;
import com.taldatra.service.DownloadService;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.ShelfScreens;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.reader.webbridge.JsBridge;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import testsupport.Shown;
import testsupport.HostScreens;
import testsupport.WebViewEngine;

import static org.robolectric.Shadows.shadowOf;

/** The reader as a student reaches it: the host's login, Home's eBooks tile, a book downloaded and opened. */
final class ReaderScreens {

	static final String BOOK = "9780000000011";

	private ReaderScreens() {
	}

	static BookshelfActivity shelf;
	static ActivityController<ReaderActivity> controller;

	static BookshelfActivity openShelf() {
		return openShelf("student1", "Study#2024");
	}

	static BookshelfActivity openShelf(String user, String password) {
		// the start's device: on a smaller screen the shelf's tiles reach below its edge, their more buttons out of reach
		RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
		// the host's login screen, then Home's eBooks tile
		shelf = HostScreens.show(BookshelfActivity.class, HostScreens.eBooks(user, password)).get();
		waitFor(() -> shelf.getBooks(shelf.getCurrentTabKey()) != null);
		return shelf;
	}

	static Book book(String id) {
		for (Book b : shelf.getBooks(shelf.getCurrentTabKey())) {
			if (b.getBookId().equals(id)) {
				return b;
			}
		}
		throw new AssertionError("no book " + id);
	}

	/** Opens the shelf, downloads the book from the local server and opens it in the reader. */
	static ReaderActivity openReader(String bookId) throws Exception {
		return openReader(bookId, "student1", "Study#2024");
	}

	static ReaderActivity openReader(String bookId, String user, String password) throws Exception {
		openShelf(user, password);
		return read(bookId);
	}

	/** From the shelf, as the user does it: the book downloaded from its tile's menu and opened by pressing its tile. */
	static ReaderActivity read(String bookId) throws Exception {
		// a device's WebView allows CookieSyncManager.getInstance(); Robolectric's wants it created
		CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
		screens.clear();
		Book book = book(bookId);
		String page = "android:switcher:" + R.id.pager + ":" + shelf.getTabNames().indexOf(shelf.getCurrentTabKey());
		ShelfScreens.pressBookMenu(shelf, bookId, shelf.getString(R.string.op2_BOOKSHELF_DOWNLOAD));
		waitFor(() -> {
			// the system starts each download service the library asks for (the book's, its search database's)
			Intent service;
			while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if (service.getComponent().getClassName().equals(DownloadService.class.getName())) {
					Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
				}
			}
			return book.getDownloadStatus() == 1 && book.getSearchDbDownloadStatus() == 1;
		});
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(shelf, BookshelfActivity.class);
		shadowOf((ActivityManager) shelf.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// the book's tile, pressed on the shelf's page
		press(shelf.getSupportFragmentManager().findFragmentByTag(page).getView().findViewById(R.id.grid_library).findViewWithTag(bookId));
		Intent intent = nextStarted(ReaderActivity.class);
		controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
		ReaderActivity reader = controller.get();
		// the page's own script loads the book: its chapter shows on the page, and its place is recorded
		waitFor(() -> JsBridge.getInstance() != null && !reader.isContentLoaded() && !page().visibleText().isEmpty());
		return reader;
	}

	/** The reader's page, as its engine runs it. */
	static WebViewEngine page() {
		return WebViewEngine.of((WebView) controller.get().findViewById(R.id.webView));
	}

	/** A value read from the page (what the page's script would see), as JSON. */
	static String evaluate(String script) {
		String[] value = new String[1];
		((WebView) controller.get().findViewById(R.id.webView)).evaluateJavascript(script, v -> value[0] = v);
		waitFor(() -> value[0] != null);
		return value[0];
	}

	/** Presses the view as a user does and lets the app answer. */
	static void press(View v) {
		Shown.click(v);
		idle();
	}

	/** Selects the text on the page and presses that button of the annotation bar the selection raised. */
	static void annotateSelection(String text, int button) {
		page().select(text);
		idle();
		press(controller.get().getWindow().getDecorView().findViewById(button));
	}

	/**
	 * Presses the reader's menu item as the action bar does: its button on the bar, else the overflow button and the
	 * item's row in the list that opens; the Up button for android.R.id.home.
	 */
	static void menu(int id) {
		View bar = controller.get().getWindow().getDecorView();
		if (id == android.R.id.home) {
			ArrayList<View> up = new ArrayList<>();
			bar.findViewsWithText(up, "Navigate up", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
			press(up.get(0));
			return;
		}
		View item = bar.findViewById(id);
		if (item != null && Shown.isShown(item)) {
			press(item);
			return;
		}
		ArrayList<View> more = new ArrayList<>();
		bar.findViewsWithText(more, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		press(more.get(0));
		MenuItem shown = ((ActionMenuView) more.get(0).getParent()).getMenu().findItem(id);
		pressText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().getRootView(), shown.getTitle().toString());
	}

	/** Presses what shows that text on the screen: its button, or the list row it sits in. */
	static void pressText(Activity screen, String text) {
		pressText(screen.getWindow().getDecorView(), text);
	}

	static void pressText(View window, String text) {
		View v = findText(window, text);
		if (v == null) {
			throw new AssertionError("not on the screen: " + text);
		}
		while (!v.isClickable() && v.getParent() instanceof View) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				idle();
				return;
			}
			v = (View) v.getParent();
		}
		press(v);
	}

	static View findText(View v, String text) {
		if (v instanceof TextView && Shown.isShown(v) && text.equals(((TextView) v).getText().toString().trim())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = findText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * A finger's swipe across the page, half its width, as the window dispatches it (moves a frame apart): from right
	 * to left turns to the next page, back the other way.
	 */
	static void swipe(boolean toNext) {
		View page = controller.get().findViewById(R.id.webView);
		int[] at = new int[2];
		page.getLocationInWindow(at);
		float y = at[1] + page.getHeight() / 2f;
		drag(page.getRootView(), at[0] + page.getWidth() * (toNext ? 3 : 1) / 4f, y, at[0] + page.getWidth() * (toNext ? 1 : 3) / 4f, y);
	}

	/** A finger put on the slider's thumb and drawn to where the value is. */
	static void seek(SeekBar bar, int value) {
		if (!Shown.isShown(bar)) {
			throw new AssertionError("not shown with a size, a user can't reach it: " + bar);
		}
		int[] at = new int[2];
		bar.getLocationInWindow(at);
		float left = at[0] + bar.getPaddingLeft();
		float width = (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / (float) (bar.getMax() - bar.getMin());
		float y = at[1] + bar.getHeight() / 2f;
		drag(bar.getRootView(), left + width * (bar.getProgress() - bar.getMin()), y, left + width * (value - bar.getMin()), y);
	}

	/** A finger put down on the window, drawn in moves a frame apart and lifted, as the window dispatches it. */
	private static void drag(View window, float x0, float y0, float x1, float y1) {
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i <= 11; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x0 + (x1 - x0) * Math.min(i, 10) / 10, y0 + (y1 - y0) * Math.min(i, 10) / 10, 0);
			if (window == controller.get().getWindow().getDecorView()) {
				controller.get().dispatchTouchEvent(e);
			} else {
				window.dispatchTouchEvent(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i < 10 ? 16 : 0));
		}
		idle();
	}

	/** The device's Back key, pressed and released on the screen's window. */
	static void back(Activity screen) {
		for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			screen.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
		}
		idle();
	}

	/** The screen the app started last of that type, shown. */
	static <T extends Activity> T shown(Class<T> type) {
		ActivityController<T> screen = Robolectric.buildActivity(type, nextStarted(type)).setup();
		screens.add(screen);
		return screen.get();
	}

	private static final List<ActivityController<?>> screens = new ArrayList<>();

	/** The finished screen goes as Android ends it, and its result back to the reader. */
	static void returnToReader(Activity screen) {
		closed(screen);
		shadowOf(controller.get()).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	/** The finished screen goes as Android ends it. */
	static void closed(Activity screen) {
		for (ActivityController<?> c : screens) {
			if (c.get() == screen) {
				c.pause().stop().destroy();
			}
		}
		idle();
	}

	static Intent nextStarted(Class<?> type) {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
				return intent;
			}
		}
		return null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 100; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
		throw new AssertionError("timed out");
	}
}
