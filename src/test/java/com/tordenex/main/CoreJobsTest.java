package com.tordenex.main;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldatra.openpage.R;
import com.taldatra.service.DownloadService;
import com.taldatra.service.UploadService;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.datascheme.DeeplinkingActivity;
import com.tordenex.login.LoginActivity;
import com.tordenex.login.ForgotPasswordActivity;
import com.tordenex.login.SignUpActivity;
import com.tordenex.login.TermsOfUseActivity;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.BookshelfManager;
import com.tordenex.webview.WebviewActivity;
import com.valvora.ati.fr2.utils.FRApp;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.upload.AnnotationUploader;
import app.util.Constants;
import app.util.StoragePaths;
import localserver.LocalServer;
import testsupport.AppTestRunner;
import testsupport.Shown;
import testsupport.TestEnv;
import testsupport.WebViewEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

	/** The data of the first event with that code, once it came. */
	static Object answer(int code) {
		waitFor(() -> got(code));
		for (OPEvent e : events) {
			if (e.eventCode == code) {
				return e.eventData;
			}
		}
		return null;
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
		hostLogIn();
		FRApp.getApp().initializeEReader(host, OPReader.OP_MODULE_RM);
		assertTrue(got(OPReaderObserver.OP_LIBRARY_INITIALIZED));
		waitFor(() -> got(OPReaderObserver.OP_USER_DATA_RECEIVED));
	}

	static void hostLogIn() {
		TestEnv.hostLogIn("student1", "Study#2024");
	}

	/** The host screen waiting on the e-reader (HomeFragment opens the shelf once it is ready). */
	static final FRApp.EReaderObserver host = new FRApp.EReaderObserver() {
		@Override
		public void onOPReaderInitialized() {
			OPReader.launchBookshelf();
		}

		@Override
		public void onAccessTokenExpired() {
			// as the host does once it has signed in again
			FRApp.getApp().initializeEReader(this, OPReader.OP_MODULE_RM);
		}

		@Override
		public void onSectionStatus(org.json.JSONObject data) {
		}
	};

	static boolean AppFacadeReady() {
		return AppFacade.getInstance().c("ApplicationMediator");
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

	/** The section's download status in the last 212 the library sent, or 0. */
	static int sectionStatus(String section) throws Exception {
		int status = 0;
		for (OPEvent e : events) {
			if (e.eventCode == OPReaderObserver.OP_SECTIONS_STATUS) {
				org.json.JSONArray list = ((org.json.JSONObject) e.eventData).getJSONArray("status");
				for (int i = 0; i < list.length(); i++) {
					if (list.getJSONObject(i).getString("section").equals(section)) {
						status = list.getJSONObject(i).getInt("downloadStatus");
					}
				}
			}
		}
		return status;
	}

	static int status(String section) {
		try {
			return sectionStatus(section);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Focused review: a section's book not yet on the device is downloaded through DownloadService and reported back as downloaded. */
	@Test
	public void remediationSectionDownloadsThroughTheDownloadService() {
		initAndLogIn();
		String isbn = "9780000000011";
		String section = "ch1.xhtml#s1";
		BookshelfManager library = (BookshelfManager) AppFacade.getInstance().j("LIBRARY_PROXY");
		waitFor(() -> library.findBookByIsbn(isbn) != null);
		OPReader.setModule(OPReader.OP_MODULE_FR);
		assertTrue(OPReader.setRemediations("ctx-1", "{\"remediationId\":\"r1\",\"data\":{\"contents\":[{\"sections\":[{\"sectionId\":\""
				+ section + "\",\"isbn\":\"" + isbn + "\"}]}]}}"));
		waitFor(() -> status(section) == OPReader.OP_BOOK_NOT_DOWNLOADED);
		OPReader.downloadStudyMaterial(section);
		Intent service = startedService(DownloadService.class);
		Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
		waitFor(() -> status(section) == OPReader.OP_BOOK_DOWNLOADED);
	}

	static Intent startedService(Class<?> type) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent next;
			while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if (type.getName().equals(next.getComponent().getClassName())) {
					found[0] = next;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** A recording left to upload goes to the server through UploadService; its result comes back through UploadReceiver and marks it synced. */
	@Test
	public void pendingRecordingUploadsAndComesBackSynced() throws Exception {
		initAndLogIn();
		String bookId = "9780000000011";
		File recording = new File(StoragePaths.getInstance().getBasePath(), bookId + "/recordings/a1" + Constants.videoExtension);
		recording.getParentFile().mkdirs();
		Files.write(recording.toPath(), new byte[] {1, 2, 3});
		DataManager.getInstance().insertAnnotationUpload(new JSONObject().put("bookId", bookId).put("id", "a1").put("status", "0").put("isDirty", true));
		// the device has this app in front
		ActivityManager.RunningTaskInfo front = new ActivityManager.RunningTaskInfo();
		front.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), BookshelfActivity.class);
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(front));
		AnnotationUploader uploader = (AnnotationUploader) AppFacade.getInstance().j("UPLOAD_PROXY");
		uploader.beginUpload(bookId, "3.0.0");
		Robolectric.buildService(UploadService.class, startedService(UploadService.class)).create().startCommand(0, 1);
		Intent[] result = new Intent[1];
		waitFor(() -> {
			for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
				if ("com.receiver.uploadReceiver".equals(i.getAction())) {
					result[0] = i;
				}
			}
			return result[0] != null;
		});
		assertEquals(1, result[0].getIntExtra("status", -1));
		shadowOf(Looper.getMainLooper()).idle();
		// synced: nothing is left to upload
		uploader.beginUpload(bookId, "3.0.0");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	/** A deep link without a session opens the library's login; the password goes RSA-encrypted, a new user agrees to the terms, the shelf opens. */
	@Test
	public void deepLinkThenLibraryLoginTermsAndShelf() {
		LoginActivity login = libraryLogin();
		((EditText) login.findViewById(R.id.edt_organization)).setText("EXAMPLE");
		((EditText) login.findViewById(R.id.edt_username)).setText("student1");
		((EditText) login.findViewById(R.id.edt_password)).setText("Study#2024");
		shadowOf(Looper.getMainLooper()).idle();
		Shown.click(login.loginButton);
		ShadowActivity.IntentForResult[] forResult = new ShadowActivity.IntentForResult[1];
		waitFor(() -> (forResult[0] = shadowOf(login).getNextStartedActivityForResult()) != null
				&& forResult[0].intent.getComponent().getClassName().equals(TermsOfUseActivity.class.getName()));
		ShadowActivity.IntentForResult terms = forResult[0];
		TermsOfUseActivity agree = Robolectric.buildActivity(TermsOfUseActivity.class, terms.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Shown.click(agree.agreeButton);
		shadowOf(login).callOnActivityResult(terms.requestCode, shadowOf(agree).getResultCode(), null);
		started(BookshelfActivity.class);
	}

	/** The library standing alone: a deep link without a session opens its login screen. */
	static LoginActivity libraryLogin() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("op2://open?screen=bookshelf"));
		Robolectric.buildActivity(DeeplinkingActivity.class, link).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return login;
	}

	static void type(android.app.Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Sign-up's terms link shows the server's terms page in the web view. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void signUpTermsShowInTheWebView() {
		Shown.click(libraryLogin().findViewById(R.id.txtSignUp));
		SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, started(SignUpActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Shown.click(signUp.findViewById(R.id.acceptance_text));
		WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, started(WebviewActivity.class)).setup().get();
		waitFor(() -> WebViewEngine.of((WebView) page.findViewById(R.id.browser)).visibleText().contains("Terms and Conditions"));
	}

	/** Sign-up from the login: the server registers the account once, and the new user logs in. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void signUpThenTheNewUserLogsIn() {
		LoginActivity login = libraryLogin();
		Shown.click(login.findViewById(R.id.txtSignUp));
		SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, started(SignUpActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 2; i++) {
			type(signUp, R.id.edt_username, "Sam");
			type(signUp, R.id.edt_lastname, "Reader");
			type(signUp, R.id.edt_email, "sam.reader@example.com");
			type(signUp, R.id.edt_password, "secret1");
			type(signUp, R.id.edt_confirm_password, "secret1");
			if (!((CheckBox) signUp.findViewById(R.id.cb_acceptance)).isChecked()) {
				Shown.click(signUp.findViewById(R.id.cb_acceptance));
			}
			Shown.click(signUp.findViewById(R.id.btn_signup));
			waitFor(() -> LocalServer.state().portal.user("sam.reader@example.com") != null);
		}
		// the library started from a link reports its service errors to the host: the address is taken now
		waitFor(() -> got(35));
		signUp.finish();
		type(login, R.id.edt_organization, "EXAMPLE");
		type(login, R.id.edt_username, "sam.reader@example.com");
		type(login, R.id.edt_password, "secret1");
		Shown.click(login.loginButton);
		// logged in: a new user is asked to agree to the terms of use
		waitFor(() -> {
			ShadowActivity.IntentForResult next = shadowOf(login).getNextStartedActivityForResult();
			return next != null && next.intent.getComponent().getClassName().equals(TermsOfUseActivity.class.getName());
		});
	}

	/** Forgot password from the login mails a recovery code; the reset link with it opens the reset form, which sets the new password. */
	@Test
	public void forgotPasswordCodeThenResetLink() {
		Shown.click(libraryLogin().findViewById(R.id.txtForgotPassword));
		ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, started(ForgotPasswordActivity.class)).setup().get();
		type(forgot, R.id.edtEmailAddress, "ben.okafor@example.edu");
		shadowOf(Looper.getMainLooper()).idle();
		Shown.click(forgot.findViewById(R.id.btnForgotPassword));
		List<String> outbox = LocalServer.state().reader.outbox;
		waitFor(() -> !outbox.isEmpty());
		String code = outbox.get(outbox.size() - 1).split("\\|")[2];
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("op2://open?recoveryCode=" + code + "&email=ben.okafor@example.edu"));
		Robolectric.buildActivity(DeeplinkingActivity.class, link).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
		ForgotPasswordActivity reset = Robolectric.buildActivity(ForgotPasswordActivity.class, started(ForgotPasswordActivity.class)).setup().get();
		type(reset, R.id.edtNewPassword, "Renewed#2024");
		type(reset, R.id.edtConfirmPassword, "Renewed#2024");
		shadowOf(Looper.getMainLooper()).idle();
		Shown.click(reset.findViewById(R.id.btnSaveNewPassword));
		waitFor(() -> "Renewed#2024".equals(LocalServer.state().portal.user("student2").password));
	}

	/** Password recovery tells an unknown e-mail and a wrong recovery code by their own messages. */
	@Test
	public void recoveryReportsUnknownUserAndWrongCode() {
		Shown.click(libraryLogin().findViewById(R.id.txtForgotPassword));
		ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, started(ForgotPasswordActivity.class)).setup().get();
		type(forgot, R.id.edtEmailAddress, "nobody@example.com");
		shadowOf(Looper.getMainLooper()).idle();
		Shown.click(forgot.findViewById(R.id.btnForgotPassword));
		assertEquals("This username does not exist.", answer(23));
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("op2://open?recoveryCode=zzz999&email=ben.okafor@example.edu"));
		Robolectric.buildActivity(DeeplinkingActivity.class, link).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
		ForgotPasswordActivity reset = Robolectric.buildActivity(ForgotPasswordActivity.class, started(ForgotPasswordActivity.class)).setup().get();
		type(reset, R.id.edtNewPassword, "Renewed#2024");
		type(reset, R.id.edtConfirmPassword, "Renewed#2024");
		shadowOf(Looper.getMainLooper()).idle();
		Shown.click(reset.findViewById(R.id.btnSaveNewPassword));
		assertEquals("Invalid recovery code", answer(31));
	}

	/** After one book's bookmarks have come, a host asking for another's, nothing of it stored on the device, gets 206 too. */
	@Test
	public void fetchBookmarksAnswersASecondCall() {
		initAndLogIn();
		BookshelfManager library = (BookshelfManager) AppFacade.getInstance().j("LIBRARY_PROXY");
		waitFor(() -> library.findBookByIsbn("9780000000028") != null);
		for (String isbn : new String[] {"9780000000011", "9780000000028"}) {
			events.clear();
			OPReader.fetchBookmarks(isbn);
			waitFor(() -> got(206));
		}
	}

	/** Signs in on the library's login (a user new to the device agrees to the terms) and sets up the shelf it opens. */
	static BookshelfActivity signIn(LoginActivity login, String user, String password) {
		type(login, R.id.edt_organization, "EXAMPLE");
		type(login, R.id.edt_username, user);
		type(login, R.id.edt_password, password);
		shadowOf(Looper.getMainLooper()).idle();
		Shown.click(login.loginButton);
		Intent[] shelf = new Intent[1];
		waitFor(() -> {
			ShadowActivity.IntentForResult terms = shadowOf(login).getNextStartedActivityForResult();
			if (terms != null && terms.intent.getComponent().getClassName().equals(TermsOfUseActivity.class.getName())) {
				TermsOfUseActivity agree = Robolectric.buildActivity(TermsOfUseActivity.class, terms.intent).setup().get();
				Shown.click(agree.agreeButton);
				shadowOf(login).callOnActivityResult(terms.requestCode, shadowOf(agree).getResultCode(), null);
			}
			return (shelf[0] = next(BookshelfActivity.class)) != null;
		});
		return Robolectric.buildActivity(BookshelfActivity.class, shelf[0]).setup().get();
	}

	/** The next activity of that class the app started, others skipped; or null. */
	static Intent next(Class<?> type) {
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
				return next;
			}
		}
		return null;
	}

	static long requests(String path) {
		synchronized (LocalServer.log) {
			return LocalServer.log.stream().filter(r -> r.contains(path)).count();
		}
	}

	/** How many help overlays the app starts in the next four seconds. */
	static int overlaysStarted() {
		int[] overlays = new int[1];
		long until = System.currentTimeMillis() + 4000;
		waitFor(() -> {
			while (next(UserInstructionOverlay.class) != null) {
				overlays[0]++;
			}
			return System.currentTimeMillis() > until;
		});
		return overlays[0];
	}

	/** A user with no books signs in on the library's login: the shelf asks the server for its books and stops, shows its empty state, and one help overlay starts. */
	@Test
	public void emptyShelfLoadsOnceUnderOneHelpOverlay() {
		// a user with no books: the seed's locked account, opened
		LocalServer.state().portal.user("locked1").locked = false;
		BookshelfActivity shelf = signIn(libraryLogin(), "locked1", "Locked#2024");
		assertEquals(1, overlaysStarted());
		long asked = requests("/bookshelf");
		long until = System.currentTimeMillis() + 2000;
		waitFor(() -> System.currentTimeMillis() > until);
		assertEquals(asked, requests("/bookshelf"));
		String page = "android:switcher:" + R.id.pager + ":" + shelf.getTabNames().indexOf(shelf.getCurrentTabKey());
		TextView empty = shelf.getSupportFragmentManager().findFragmentByTag(page).getView().findViewById(R.id.txtTabsMessage);
		assertTrue(Shown.isShown(empty));
		assertTrue(empty.getText().toString().startsWith(shelf.getString(R.string.op2_BOOKSHELF_NO_BOOK_IN_MEMBERSHIP_SUBSCRIPTION)));
	}

	/** The shelf the host's e-reader tile opens for student1, once it shows the books. */
	static ActivityController<BookshelfActivity> hostShelf() {
		initAndLogIn();
		ActivityController<BookshelfActivity> shelf = Robolectric.buildActivity(BookshelfActivity.class, started(BookshelfActivity.class)).setup();
		waitFor(() -> showsBooks(shelf.get()));
		return shelf;
	}

	/** The current tab's grid shows books. */
	static boolean showsBooks(BookshelfActivity shelf) {
		Fragment page = shelf.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":"
				+ shelf.getTabNames().indexOf(shelf.getCurrentTabKey()));
		GridView grid = page == null || page.getView() == null ? null : page.getView().findViewById(R.id.grid_library);
		return grid != null && Shown.isShown(grid) && grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
	}

	/** The drawer's Logout; the shelf closes as Android closes a finished screen. */
	static void logOut(ActivityController<BookshelfActivity> shelf) {
		BookshelfActivity screen = shelf.get();
		for (int i = 0; i < screen.getTabAdapter().getCount(); i++) {
			if (screen.getTabAdapter().getItem(i).equals("Logout")) {
				screen.onItemClick(null, null, i, i);
			}
		}
		assertTrue(screen.isFinishing());
		shelf.pause().stop().destroy();
	}

	/** After the shelf's Logout the same user signs in again on the library's login: the shelf shows the books. */
	@Test
	public void signInAgainAfterLogoutShowsTheBooks() {
		logOut(hostShelf());
		BookshelfActivity shelf = signIn(libraryLogin(), "student1", "Study#2024");
		waitFor(() -> showsBooks(shelf));
	}

	/** Fingerprint sign-in enrolled on the shelf, used on the library's login after Logout: the stored session resumes and the shelf shows the books. */
	@Test
	public void fingerprintAfterLogoutResumesTheSessionWithTheBooks() {
		ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
		ActivityController<BookshelfActivity> shelf = hostShelf();
		// the shelf offers fingerprint sign-in: Yes, and a finger on the sensor
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		Shown.click(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		shadowOf(Looper.getMainLooper()).idle();
		sensor.authenticationSucceeds();
		waitFor(() -> shelf.get().getFragmentManager().findFragmentByTag("myFragment") == null);
		logOut(shelf);
		libraryLogin();
		sensor.authenticationSucceeds();
		BookshelfActivity again = Robolectric.buildActivity(BookshelfActivity.class, started(BookshelfActivity.class)).setup().get();
		waitFor(() -> showsBooks(again));
	}

	@Test
	public void termsBackLeavesTheLoginWithACancel() {
		TermsOfUseActivity terms = Robolectric.buildActivity(TermsOfUseActivity.class).setup().get();
		terms.finish();
		assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(terms).getResultCode());
	}
}
