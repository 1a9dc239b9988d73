package com.tordenex.bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.taldatra.openpage.R;
import com.tordenex.main.OPEvent;
import com.tordenex.main.OPReader;
import com.tordenex.main.OPReaderObserver;
import com.tordenex.main.facade.AppFacade;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import testsupport.DeviceClock;
import testsupport.Shown;
import testsupport.HostScreens;

import static org.robolectric.Shadows.shadowOf;

/** Opens the bookshelf from the host's eBooks tile, against the local server. */
public final class ShelfScreens {

	private ShelfScreens() {
	}

	/** Codes the library reported to the host (events and errors). */
	static final List<Integer> events = new ArrayList<>();

	private static final OPReaderObserver recorder = new OPReaderObserver() {
		@Override
		public void update(OPEvent event) {
			events.add(event.eventCode);
		}

		@Override
		public void onErrorReceived(OPEvent error) {
			events.add(error.eventCode);
		}
	};

	public static BookshelfActivity openShelf() {
		return openShelf("student1", "Study#2024");
	}

	public static BookshelfActivity openShelf(String user, String password) {
		// each test is a new process for the library: its facade starts empty with this Application
		AppFacade.getInstance().reset();
		events.clear();
		OPReader.deleteObserver(recorder);
		OPReader.addObserver(recorder);
		// the host's login screen, then Home's eBooks tile: the host opens the shelf once the library reports it is ready
		controller = HostScreens.show(BookshelfActivity.class, HostScreens.eBooks(user, password));
		BookshelfActivity shelf = controller.get();
		try {
			waitFor(() -> shelf.getBooks(shelf.getCurrentTabKey()) != null);
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + " tab " + shelf.getCurrentTabKey() + " tabs " + shelf.getTabNames()
					+ " membership " + shelf.getShelfMembership(shelf.getCurrentTabKey()));
		}
		return shelf;
	}

	/** The user presses the more button of the book's tile on the shelf's tab and the item of its menu that starts with that text. */
	public static void pressBookMenu(BookshelfActivity shelf, String bookId, String item) {
		String page = "android:switcher:" + R.id.pager + ":" + shelf.getTabNames().indexOf(shelf.getCurrentTabKey());
		idle();
		Shown.click(shelf.getSupportFragmentManager().findFragmentByTag(page).getView().findViewWithTag("moreBtn_" + bookId));
		idle();
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		for (int i = 0; i < menu.getChildCount(); i++) {
			View row = menu.getChildAt(i);
			if (((String) row.getTag()).startsWith(item) && Shown.isShown(row)) {
				menu.performItemClick(row, menu.getPositionForView(row), 0);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	/** Draws the drawer in from the screen's left edge and presses its item (the drawer's key for it). */
	public static void pressDrawer(BookshelfActivity shelf, String key) {
		View drawer = shelf.findViewById(R.id.drawer_layout);
		HostScreens.drag(shelf, 1, drawer.getHeight() / 2f, drawer.getWidth() * 0.8f, drawer.getHeight() / 2f);
		ListView items = (ListView) shelf.findViewById(R.id.left_drawer);
		for (int i = 0; i < shelf.getTabAdapter().getCount(); i++) {
			if (shelf.getTabAdapter().getItem(i).equals(key)) {
				View row = items.getChildAt(i - items.getFirstVisiblePosition());
				if (!Shown.isShown(row)) {
					throw new AssertionError("drawer item not shown: " + key);
				}
				items.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no drawer item " + key);
	}

	/** The shelf's lifecycle, as Android drives it. */
	static ActivityController<BookshelfActivity> controller;

	/** The next started activity of that class, skipping others. */
	public static Intent nextStarted(Class<?> type) {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
				return intent;
			}
		}
		return null;
	}

	/**
	 * A link tapped in another app: Android opens the activity the manifest gives for it, then each screen it starts
	 * (a new shelf replaces the one open); returns the first started screen of that type.
	 */
	public static Intent link(String uri, Class<?> screen) throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		controller.pause().stop();
		Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class),
				intent.setClassName(target.activityInfo.packageName, target.activityInfo.name)).setup();
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started != null && started.getComponent().getClassName().equals(BookshelfActivity.class.getName())) {
				controller.destroy();
				controller = Robolectric.buildActivity(BookshelfActivity.class, started).setup();
			}
			if (started != null && started.getComponent().getClassName().equals(screen.getName())) {
				found[0] = started;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The app runs what is due and the display draws its next frame. */
	static void idle() {
		DeviceClock.pass(16);
	}

	/** Lets background tasks (network, database) finish and their results reach the main thread. */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 100; i++) {
			DeviceClock.pass(100);
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
		throw new AssertionError("timed out; events " + events);
	}
}
