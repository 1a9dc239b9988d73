package com.tordenex.bookshelf;

import android.content.Intent;
import android.os.Looper;


import com.tordenex.main.OPEvent;
import com.tordenex.main.OPReader;
import com.tordenex.main.OPReaderObserver;
import com.tordenex.main.facade.AppFacade;
import com.valvora.ati.fr2.utils.FRApp;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import testsupport.TestEnv;

import static org.robolectric.Shadows.shadowOf;

/** Opens the bookshelf the way the host's e-reader tile does, against the local server. */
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
		FRApp app = FRApp.getApp();
		// each test is a new process for the library: its facade starts empty with this Application
		AppFacade.getInstance().reset();
		events.clear();
		OPReader.deleteObserver(recorder);
		OPReader.addObserver(recorder);
		// the host's login, saved as its login screen saves it
		TestEnv.hostLogIn("student1", "Study#2024");
		// the e-reader tile: the host opens the shelf once the library reports it is ready
		lastStarted = null;
		app.initializeEReader(new FRApp.EReaderObserver() {
			@Override
			public void onOPReaderInitialized() {
				OPReader.launchBookshelf();
			}

			@Override
			public void onAccessTokenExpired() {
				// as the host does once it has signed in again
				app.initializeEReader(this, OPReader.OP_MODULE_RM);
			}

			@Override
			public void onSectionStatus(JSONObject data) {
			}
		}, OPReader.OP_MODULE_RM);
		waitFor(() -> nextStarted(BookshelfActivity.class) != null);
		controller = Robolectric.buildActivity(BookshelfActivity.class, lastStarted).setup();
		BookshelfActivity shelf = controller.get();
		try {
			waitFor(() -> shelf.getBooks(shelf.getCurrentTabKey()) != null);
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + " tab " + shelf.getCurrentTabKey() + " tabs " + shelf.getTabNames()
					+ " membership " + shelf.getShelfMembership(shelf.getCurrentTabKey()));
		}
		return shelf;
	}

	private static Intent lastStarted;
	/** The shelf's lifecycle, as Android drives it. */
	static ActivityController<BookshelfActivity> controller;

	/** The next started activity of that class, skipping others. */
	public static Intent nextStarted(Class<?> type) {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
				lastStarted = intent;
				return intent;
			}
		}
		return null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background tasks (network, database) finish and their results reach the main thread. */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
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
