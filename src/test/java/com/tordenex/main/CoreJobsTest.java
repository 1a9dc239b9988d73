package com.tordenex.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.taldatra.openpage.R;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.datascheme.DeeplinkingActivity;
import com.tordenex.login.LoginActivity;
import com.tordenex.login.TermsOfUseActivity;
import com.valvora.ati.fr2.data.model.api.login.AuthenticateResponse;
import com.valvora.ati.fr2.data.model.api.login.AuthenticateResult;
import com.valvora.ati.fr2.helpers.Resource;
import com.valvora.ati.fr2.helpers.URLHelper;
import com.valvora.ati.fr2.repository.LoginRepository;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.FRApp;
import com.valvora.ati.fr2.utils.SharedPrefsUtils;

import androidx.lifecycle.LiveData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import testsupport.AppTestRunner;
import testsupport.TestEnv;

import static org.junit.Assert.assertEquals;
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
	public void setUp() throws Exception {
		TestEnv.setUp();
		freshProcess();
		events.clear();
		OPReader.addObserver(recorder);
	}

	/** The library's statics outlive Robolectric's per-test application: start each test as a new process would. */
	static void freshProcess() throws Exception {
		com.tordenex.main.facade.AppFacade.getInstance().reset();
		Field initialized = OPReader.class.getDeclaredField("initialized");
		initialized.setAccessible(true);
		initialized.setBoolean(null, false);
		Field observers = OPReader.class.getDeclaredField("observers");
		observers.setAccessible(true);
		((List<?>) observers.get(null)).clear();
		OPReader.addObserver(FRApp.getApp());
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
		throw new AssertionError("timed out; events " + codes());
	}

	static List<Integer> codes() {
		List<Integer> list = new ArrayList<>();
		for (OPEvent e : events) {
			list.add(e.eventCode);
		}
		return list;
	}

	/** The host's login, saved as its login screen saves it; then the e-reader tile: init (201), the
	 * host's user data from those prefs (HMAC-signed login to the reader server), 203. */
	static void initAndLogIn() {
		FRApp app = FRApp.getApp();
		AppConstants.SELECTED_ENV = AppConstants.PROD_ENV;
		AppConstants.initializeBaseURLs();
		LiveData<Resource<AuthenticateResponse>> data = new LoginRepository()
				.authenticateUser(URLHelper.getLoginURL(URLHelper.USER_ROLE.STUDENT), "student1", "Study#2024");
		data.observeForever(r -> { });
		waitFor(() -> data.getValue() != null && data.getValue().status != Resource.Status.LOADING);
		AuthenticateResult login = data.getValue().data.getAuthenticateResult();
		SharedPrefsUtils.saveInSharedPrefs(app, "FR_2.0_SESSION_KEY", login.getSessionKey());
		SharedPrefsUtils.saveInSharedPrefs(app, "FR_2.0_FIRST_NAME_KEY", login.getFirstName());
		SharedPrefsUtils.saveInSharedPrefs(app, "FR_2.0_LAST_NAME_KEY", login.getLastName());
		SharedPrefsUtils.saveInSharedPrefs(app, "FR_2.0_EMAIL_KEY", login.getEMail());
		SharedPrefsUtils.saveInSharedPrefs(app, "FR_2.0_USERID_KEY", String.valueOf(login.getUserID()));
		app.initializeEReader(host, OPReader.OP_MODULE_RM);
		assertTrue(got(OPReaderObserver.OP_LIBRARY_INITIALIZED));
		waitFor(() -> got(OPReaderObserver.OP_USER_DATA_RECEIVED));
	}

	/** The host screen waiting on the e-reader (HomeFragment opens the shelf once it is ready). */
	static final FRApp.EReaderObserver host = new FRApp.EReaderObserver() {
		@Override
		public void onOPReaderInitialized() {
			OPReader.launchBookshelf();
		}

		@Override
		public void onAccessTokenExpired() {
		}

		@Override
		public void onSectionStatus(org.json.JSONObject data) {
		}
	};

	static boolean AppFacadeReady() {
		return com.tordenex.main.facade.AppFacade.getInstance().c("ApplicationMediator");
	}

	/** Waits for the app to start an activity of that class (others started before it are skipped). */
	static Intent started(Class<?> type) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent next;
			while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
					found[0] = next;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void signedLoginThenBookshelf() {
		initAndLogIn();
		started(BookshelfActivity.class);
	}

	@Test
	public void remediationsReportEachSectionsStatus() {
		initAndLogIn();
		String json = "{\"remediationId\":\"r1\",\"data\":{\"contents\":[{\"sections\":[{\"sectionId\":\"ch1.xhtml#s1\",\"isbn\":\"9780000000001\"}]}]}}";
		OPReader.setModule(OPReader.OP_MODULE_FR);
		assertTrue(OPReader.setRemediations("ctx-1", json));
		waitFor(() -> got(OPReaderObserver.OP_SECTIONS_STATUS));
	}

	/** A deep link without a session opens the library's login; the password goes RSA-encrypted, a new user agrees to the terms, the shelf opens. */
	@Test
	public void deepLinkThenLibraryLoginTermsAndShelf() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("op2://open?screen=bookshelf"));
		Robolectric.buildActivity(DeeplinkingActivity.class, link).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup().get();
		((EditText) login.findViewById(R.id.edt_organization)).setText("EXAMPLE");
		((EditText) login.findViewById(R.id.edt_username)).setText("student1");
		((EditText) login.findViewById(R.id.edt_password)).setText("Study#2024");
		login.loginButton.performClick();
		ShadowActivity.IntentForResult[] forResult = new ShadowActivity.IntentForResult[1];
		waitFor(() -> (forResult[0] = shadowOf(login).getNextStartedActivityForResult()) != null
				&& forResult[0].intent.getComponent().getClassName().equals(TermsOfUseActivity.class.getName()));
		ShadowActivity.IntentForResult terms = forResult[0];
		TermsOfUseActivity agree = Robolectric.buildActivity(TermsOfUseActivity.class, terms.intent).setup().get();
		agree.agreeButton.performClick();
		shadowOf(login).callOnActivityResult(terms.requestCode, shadowOf(agree).getResultCode(), null);
		started(BookshelfActivity.class);
	}

	@Test
	public void termsBackLeavesTheLoginWithACancel() {
		TermsOfUseActivity terms = Robolectric.buildActivity(TermsOfUseActivity.class).setup().get();
		terms.finish();
		assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(terms).getResultCode());
	}
}
