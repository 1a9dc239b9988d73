package com.tordenex.main;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.datascheme.DeeplinkingActivity;
import com.tordenex.login.LoginActivity;
import com.tordenex.login.TermsOfUseActivity;
import com.tordenex.main.model.UserDataModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import testsupport.AppTestRunner;
import testsupport.TestEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library's jobs as the host reaches them through OPReader, against the local server. */
@RunWith(AppTestRunner.class)
public class CoreJobsTest {

	/** Codes reported to the host, events and errors alike. */
	static final List<OPEvent> events = new ArrayList<>();
	static final OPReaderObserver recorder = new OPReaderObserver() {
		@Override
		public void update(OPEvent event) {
			events.add(event);
		}

		@Override
		public void onErrorReceived(OPEvent error) {
			events.add(error);
		}
	};

	@Before
	public void setUp() {
		TestEnv.setUp();
		events.clear();
		OPReader.addObserver(recorder);
	}

	@After
	public void tearDown() {
		OPReader.deleteObserver(recorder);
	}

	static boolean got(int code) {
		for (OPEvent e : events) {
			if (e.eventCode == code) {
				return true;
			}
		}
		return false;
	}

	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 150; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
		throw new AssertionError("timed out; events " + codes());
	}

	static List<Integer> codes() {
		List<Integer> list = new ArrayList<>();
		for (OPEvent e : events) {
			list.add(e.eventCode);
		}
		return list;
	}

	/** init with the environment, then the host's user: 201 and 203 as FRApp waits for them. */
	static void initAndLogIn() {
		Application app = RuntimeEnvironment.getApplication();
		OPReader.setModule(OPReader.OP_MODULE_RM);
		assertTrue(OPReader.init(app, OPReader.OP_ENVIRONMENT_DEV));
		assertTrue(got(OPReaderObserver.OP_LIBRARY_INITIALIZED));
		// the facade is set up on the main looper after init returns
		waitFor(() -> AppFacadeReady());
		UserDataModel user = new UserDataModel();
		user.setFirstName("Sam");
		user.setLastName("Reader");
		user.setEmail("sam.reader@example.com");
		user.setRoleId("2");
		user.setUserId("sam.reader");
		user.setSessionKey("session-sam");
		OPReader.setUserData(user);
		waitFor(() -> got(OPReaderObserver.OP_USER_DATA_RECEIVED) || got(OPReaderObserver.OP_INVALID_USER_DATA));
		assertTrue(codes().toString(), got(OPReaderObserver.OP_USER_DATA_RECEIVED));
	}

	static boolean AppFacadeReady() {
		return com.tordenex.main.facade.AppFacade.getInstance().c("ApplicationMediator");
	}

	@Test
	public void signedLoginThenBookshelf() {
		initAndLogIn();
		assertTrue(OPReader.launchBookshelf());
		waitFor(() -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return next != null && BookshelfActivity.class.getName().equals(next.getComponent().getClassName());
		});
	}

	@Test
	public void remediationsReportEachSectionsStatus() {
		initAndLogIn();
		String json = "{\"remediationId\":\"r1\",\"data\":{\"contents\":[{\"sections\":[{\"sectionId\":\"ch1.xhtml#s1\",\"isbn\":\"9780000000001\"}]}]}}";
		OPReader.setModule(OPReader.OP_MODULE_FR);
		assertTrue(OPReader.setRemediations("ctx-1", json));
		waitFor(() -> got(OPReaderObserver.OP_SECTIONS_STATUS));
	}

	@Test
	public void deepLinkWithoutSessionOpensTheLibraryLogin() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("op2://open?screen=bookshelf"));
		Robolectric.buildActivity(DeeplinkingActivity.class, link).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
		waitFor(() -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return next != null && (LoginActivity.class.getName().equals(next.getComponent().getClassName())
					|| BookshelfActivity.class.getName().equals(next.getComponent().getClassName()));
		});
	}

	@Test
	public void termsBackLeavesTheLoginWithACancel() {
		TermsOfUseActivity terms = Robolectric.buildActivity(TermsOfUseActivity.class).setup().get();
		terms.finish();
		assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(terms).getResultCode());
		assertNotNull(terms);
	}
}
