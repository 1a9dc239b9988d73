package com.tordenex.bookshelf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tordenex.main.OPEvent;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.OPReader;
import com.tordenex.main.OPReaderObserver;
import com.tordenex.main.model.UserDataModel;
import com.valvora.ati.fr2.utils.FRApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Opens the bookshelf the way the host's e-reader tile does, against the local server. */
final class ShelfScreens {

	private ShelfScreens() {
	}

	/** Codes the library reported to the host (events and errors). */
	static final List<Integer> events = new ArrayList<>();

	static BookshelfActivity openShelf() {
		Application app = RuntimeEnvironment.getApplication();
		events.clear();
		OPReader.addObserver(new OPReaderObserver() {
			@Override
			public void update(OPEvent event) {
				events.add(event.eventCode);
			}

			@Override
			public void onErrorReceived(OPEvent error) {
				events.add(error.eventCode);
			}
		});
		OPReader.setModule(OPReader.OP_MODULE_RM);
		OPReader.init(app, FRApp.getEnvironment());
		waitFor(() -> AppFacade.getInstance().c("ApplicationMediator"));
		UserDataModel user = new UserDataModel();
		user.setFirstName("Sam");
		user.setLastName("Reader");
		user.setEmail("sam.reader@example.com");
		user.setRoleId("2");
		user.setUserId("sam.reader");
		user.setSessionKey("session-sam");
		lastStarted = null;
		OPReader.setUserData(user);
		// after login (203) the library starts the bookshelf itself; the host's tile asks again
		waitFor(() -> events.contains(203) || nextStarted(BookshelfActivity.class) != null);
		if (lastStarted == null) {
			OPReader.launchBookshelf();
			waitFor(() -> nextStarted(BookshelfActivity.class) != null);
		}
		BookshelfActivity shelf = Robolectric.buildActivity(BookshelfActivity.class, lastStarted).setup().get();
		waitFor(() -> shelf.getBooks(shelf.getCurrentTabKey()) != null);
		return shelf;
	}

	private static Intent lastStarted;

	/** The next started activity of that class, skipping others. */
	static Intent nextStarted(Class<?> type) {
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
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 100; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
		throw new AssertionError("timed out");
	}
}
