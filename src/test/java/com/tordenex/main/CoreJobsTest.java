package com.tordenex.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldatra.openpage.R;
import com.taldatra.service.DownloadService;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.ShelfScreens;
import com.tordenex.login.LoginActivity;
import com.tordenex.login.ForgotPasswordActivity;
import com.tordenex.login.SignUpActivity;
import com.tordenex.login.TermsOfUseActivity;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.webview.WebviewActivity;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewActivity;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewOptionsActivity;
import com.valvora.ati.fr2.ui.review.ReviewOptionsActivity;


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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;
import testsupport.AppTestRunner;
import testsupport.RealResultReceiver;
import testsupport.Shown;
import testsupport.HostScreens;
import testsupport.TestEnv;
import testsupport.WebViewEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library's jobs as the host reaches them through OPReader, against the local server. */
@RunWith(AppTestRunner.class)
@Config(shadows = RealResultReceiver.class)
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

	/** The host's login screen, then Home's eBooks tile: init (201), the host's user data (HMAC-signed login to the
	 * reader server), 203; the shelf the host then starts. */
	static Intent initAndLogIn() {
		Intent shelf = HostScreens.eBooks("student1", "Study#2024");
		assertTrue(got(OPReaderObserver.OP_LIBRARY_INITIALIZED));
		assertTrue(got(OPReaderObserver.OP_USER_DATA_RECEIVED));
		return shelf;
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

	/** The first view shown in the screen's window with that text or description, or the pressable view holding it; waits for it. */
	static View shown(android.app.Activity screen, String text) {
		View[] found = new View[1];
		waitFor(() -> (found[0] = find(frame(screen), text)) != null);
		View v = found[0];
		while (!v.isClickable() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		return v.isClickable() ? v : found[0];
	}

	/** The view shown with that text or description once it acts on a press (the app has set what it does). */
	static View pressable(android.app.Activity screen, String text) {
		View[] found = new View[1];
		waitFor(() -> (found[0] = find(frame(screen), text)) != null && found[0].hasOnClickListeners());
		return found[0];
	}

	/** The screen's next frame, drawn as a device draws it (pagers and lists scroll and lay out their rows); its window's view. */
	static View frame(android.app.Activity screen) {
		View decor = screen.getWindow().getDecorView();
		decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888)));
		return decor;
	}

	private static View find(View v, String text) {
		if (Shown.isShown(v) && (text.equals(v.getContentDescription()) || v instanceof TextView && ((TextView) v).getText().toString().equals(text))) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View in = find(((ViewGroup) v).getChildAt(i), text);
			if (in != null) {
				return in;
			}
		}
		return null;
	}

	/** The host's Contents tab of the Fundamentals attempt's Safety and Infection Control topic, as the learner opens it from the focused-review list. */
	static ReviewOptionsActivity contentsTab() {
		Shown.click(HostScreens.signIn("student1", "Study#2024").findViewById(com.valvora.ati.fr2.R.id.focus_review_option));
		FocusedReviewActivity list = HostScreens.show(FocusedReviewActivity.class, started(FocusedReviewActivity.class)).get();
		Shown.click(shown(list, "Fundamentals Practice Assessment A"));
		FocusedReviewOptionsActivity attempt = HostScreens.show(FocusedReviewOptionsActivity.class, started(FocusedReviewOptionsActivity.class)).get();
		Shown.click(shown(attempt, "Review"));
		Shown.click(shown(attempt, "Safety and Infection Control"));
		ReviewOptionsActivity topic = HostScreens.show(ReviewOptionsActivity.class, started(ReviewOptionsActivity.class)).get();
		pressable(topic, "Download");
		return topic;
	}

	/** Focused review: a section on the host's Contents tab downloads its book through the DownloadService; the downloaded section opens in the reader at its place. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void remediationSectionDownloadsAndOpensInTheReader() {
		ReviewOptionsActivity topic = contentsTab();
		Shown.click(pressable(topic, "Download"));
		Robolectric.buildService(DownloadService.class, startedService(DownloadService.class)).create().startCommand(0, 1);
		// downloaded: the section's label opens it
		Shown.click(pressable(topic, "Chapter 1 Infection Control"));
		Intent reader = started(ReaderActivity.class);
		assertEquals("9780000000011", reader.getStringExtra("key"));
		assertEquals("ch1#ch1-t1", reader.getStringExtra("idref") + reader.getStringExtra("href"));
	}

	/** Offline, a section's Download brings the host's error toast 107 and no download. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void sectionDownloadOfflineShowsTheHostsErrorToast() {
		ReviewOptionsActivity topic = contentsTab();
		ConnectivityManager network = topic.getSystemService(ConnectivityManager.class);
		shadowOf(network).setActiveNetworkInfo(null);
		LocalServer.unreachable = true;
		topic.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		// the library's start of its service at the shelf data (to restore stored downloads) came before the press
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		Shown.click(pressable(topic, "Download"));
		waitFor(() -> "107: Internet not available".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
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

	/** A deep link without a session opens the library's login; the password goes RSA-encrypted, a new user agrees to the terms, the shelf shows the books. */
	@Test
	public void deepLinkThenLibraryLoginTermsAndShelf() throws Exception {
		BookshelfActivity shelf = signIn(libraryLogin(), "student1", "Study#2024");
		waitFor(() -> showsBooks(shelf));
	}

	/** The library's login names the first empty field; a wrong password, refused by the server, comes to the host as its error toast. */
	@Test
	public void libraryLoginTellsEmptyFieldsAndAWrongPassword() throws Exception {
		LoginActivity login = libraryLogin();
		Shown.click(login.loginButton);
		assertEquals("Enter organisation", ShadowToast.getTextOfLatestToast());
		type(login, R.id.edt_organization, "EXAMPLE");
		Shown.click(login.loginButton);
		assertEquals("Enter username", ShadowToast.getTextOfLatestToast());
		type(login, R.id.edt_username, "student1");
		Shown.click(login.loginButton);
		assertEquals("Enter password", ShadowToast.getTextOfLatestToast());
		type(login, R.id.edt_password, "wrong");
		Shown.click(login.loginButton);
		waitFor(() -> "0: Login failed".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A link tapped in another app: Android opens the activity the manifest gives for it, which acts on it after 2.5 s. */
	static void link(String uri) throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(android.app.Activity.class),
				intent.setClassName(target.activityInfo.packageName, target.activityInfo.name)).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
	}

	/** The library's login screen last opened, as Android drives it. */
	static ActivityController<LoginActivity> loginScreen;

	/** The library standing alone: a deep link without a session opens its login screen. */
	static LoginActivity libraryLogin() throws Exception {
		link("fr2reader://open?screen=bookshelf");
		loginScreen = Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return loginScreen.get();
	}

	static void type(android.app.Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** The sign-up mail's activation link, followed without a session: the library's login opens and says the account is verified. */
	@Test
	public void registrationLinkOpensTheLoginSayingTheAccountIsVerified() throws Exception {
		link("fr2reader://open?activateSuccess=true");
		started(LoginActivity.class);
		assertEquals("Your account is verified. Please sign in.", ShadowToast.getTextOfLatestToast());
	}

	/** Sign-up's terms link shows the server's terms page in the web view. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void signUpTermsShowInTheWebView() throws Exception {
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
	public void signUpThenTheNewUserLogsIn() throws Exception {
		LoginActivity login = libraryLogin();
		Shown.click(login.findViewById(R.id.txtSignUp));
		loginScreen.pause().stop();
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
		// Back to the login, where the new user signs in to a shelf with no books yet
		back(signUp);
		loginScreen.restart().resume();
		BookshelfActivity shelf = signIn(login, "sam.reader@example.com", "secret1");
		waitFor(() -> showsNoBooksYet(shelf));
	}

	/** Forgot password from the login mails a recovery code; the reset link with it opens the reset form, which sets the new password. */
	@Test
	public void forgotPasswordCodeThenResetLink() throws Exception {
		Shown.click(libraryLogin().findViewById(R.id.txtForgotPassword));
		ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, started(ForgotPasswordActivity.class)).setup().get();
		type(forgot, R.id.edtEmailAddress, "ben.okafor@example.edu");
		shadowOf(Looper.getMainLooper()).idle();
		Shown.click(forgot.findViewById(R.id.btnForgotPassword));
		List<String> outbox = LocalServer.state().reader.outbox;
		waitFor(() -> !outbox.isEmpty());
		String code = outbox.get(outbox.size() - 1).split("\\|")[2];
		link("fr2reader://open?recoveryCode=" + code + "&email=ben.okafor@example.edu");
		ForgotPasswordActivity reset = Robolectric.buildActivity(ForgotPasswordActivity.class, started(ForgotPasswordActivity.class)).setup().get();
		type(reset, R.id.edtNewPassword, "Renewed#2024");
		type(reset, R.id.edtConfirmPassword, "Renewed#2024");
		shadowOf(Looper.getMainLooper()).idle();
		Shown.click(reset.findViewById(R.id.btnSaveNewPassword));
		waitFor(() -> "Renewed#2024".equals(LocalServer.state().portal.user("student2").password));
	}

	/** Password recovery tells an unknown e-mail and a wrong recovery code by their own messages. */
	@Test
	public void recoveryReportsUnknownUserAndWrongCode() throws Exception {
		Shown.click(libraryLogin().findViewById(R.id.txtForgotPassword));
		ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, started(ForgotPasswordActivity.class)).setup().get();
		type(forgot, R.id.edtEmailAddress, "nobody@example.com");
		shadowOf(Looper.getMainLooper()).idle();
		Shown.click(forgot.findViewById(R.id.btnForgotPassword));
		assertEquals("This username does not exist.", answer(23));
		link("fr2reader://open?recoveryCode=zzz999&email=ben.okafor@example.edu");
		ForgotPasswordActivity reset = Robolectric.buildActivity(ForgotPasswordActivity.class, started(ForgotPasswordActivity.class)).setup().get();
		type(reset, R.id.edtNewPassword, "Renewed#2024");
		type(reset, R.id.edtConfirmPassword, "Renewed#2024");
		shadowOf(Looper.getMainLooper()).idle();
		Shown.click(reset.findViewById(R.id.btnSaveNewPassword));
		assertEquals("Invalid recovery code", answer(31));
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
	public void emptyShelfLoadsOnceUnderOneHelpOverlay() throws Exception {
		// a user with no books: the seed's locked account, opened
		LocalServer.state().portal.user("locked1").locked = false;
		BookshelfActivity shelf = signIn(libraryLogin(), "locked1", "Locked#2024");
		assertEquals(1, overlaysStarted());
		long asked = requests("/bookshelf");
		long until = System.currentTimeMillis() + 2000;
		waitFor(() -> System.currentTimeMillis() > until);
		assertEquals(asked, requests("/bookshelf"));
		assertTrue(showsNoBooksYet(shelf));
	}

	/** A device updated from a version whose library database is of version 11: on the eBooks tile the library moves a
	 * book's folder, which holds a file without an extension, to its ISBN's folder, tells the update is complete and
	 * opens the shelf. */
	@Test
	public void updateMovesABookFolderHoldingAFileWithoutAnExtension() throws Exception {
		File base = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "OpenPage");
		new File(base, "b-old").mkdirs();
		Files.write(new File(base, "b-old/LICENSE").toPath(), "licence text".getBytes());
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(new File(base, "OpenPageDatabase.db"), null);
		for (String table : new String[] { "UserInfo( userId VARCHAR primary key , userName NVARCHAR, organization VARCHAR , loggedIn BOOLEAN , extraParams VARCHAR , accessToken VARCHAR )",
				"Library( bookId VARCHAR primary key , bookTitle NVARCHAR, cover VARCHAR , isbn VARCHAR , author NVARCHAR , expiry VARCHAR, publisher NVARCHAR , description NVARCHAR , url VARCHAR , packageDocumentPath VARCHAR, downloadURL VARCHAR , encryptionKey VARCHAR , lastReadLocation VARCHAR , groups VARCHAR , extraParams VARCHAR ,downloadStatus INTEGER,opcr_url VARCHAR,searchDBDownloadStatus INTEGER,copyright NVARCHAR )",
				"Annotations( id VARCHAR primary key , type VARCHAR, groups VARCHAR, startRange INTEGER , endRange INTEGER , chapterId VARCHAR, topicId VARCHAR , spineId VARCHAR , bookId VARCHAR , dirty BOOLEAN, extraParams VARCHAR, deleted BOOLEAN, inSession BOOLEAN, lastModifiedTime VARCHAR )",
				"AnnotationsText( id INTEGER primary key autoincrement, type VARCHAR, annotationId VARCHAR , text NVARCHAR )",
				"Enrichments( id VARCHAR, type VARCHAR, widgetId VARCHAR , title VARCHAR , url VARCHAR , thumb VARCHAR , chapterId VARCHAR, topicId VARCHAR , spineId VARCHAR , bookId VARCHAR , widgetType VARCHAR , data_url VARCHAR , fileSize INTEGER , downloadable BOOLEAN ,level INTEGER ,launchFile VARCHAR , downloadUrl VARCHAR , extraParams VARCHAR )",
				"Bookmarks( bookId VARCHAR, parameters NVARCHAR , dirty BOOLEAN )",
				"Download( bookId VARCHAR primary key , downloadId INTEGER, bookDetailDownloadId INTEGER , saveSyncDownloadId INTEGER , searchDownloadId INTEGER )",
				"AssetDownload(bookId VARCHAR , downloadId INTEGER, assetId VARCHAR , type VARCHAR , title VARCHAR , status INTEGER , size INTEGER , downloadURL VARCHAR ,widgetId VARCHAR )",
				"AnnotationUpload(bookId VARCHAR , annotationId VARCHAR , status INTEGER , isDirty BOOLEAN , url VARCHAR , fileId VARCHAR , extraParams VARCHAR)",
				"AnnotationDownload(bookId VARCHAR , annotationId VARCHAR , downloadId INTEGER , status INTEGER , downloadURL VARCHAR ,fileId VARCHAR , extraParams VARCHAR)",
				"AnalyticsData(keyId INTEGER PRIMARY KEY autoincrement ,data VARCHAR , type VARCHAR)",
				"Membership(type VARCHAR primary key, userId VARCHAR , name VARCHAR , expiry VARCHAR , status VARCHAR , drmMobileEnabled BOOLEAN, maxBooksAllowed INTEGER)",
				"OP1Library( bookId VARCHAR primary key , bookTitle NVARCHAR, cover VARCHAR , isbn VARCHAR , author NVARCHAR , extraParams VARCHAR ,type NVARCHAR )",
				"filteredTOCData( bookId VARCHAR, id NVARCHAR, data NVARCHAR, extraParams VARCHAR )" }) {
			db.execSQL("create table " + table);
		}
		db.execSQL("insert into Library(bookId, bookTitle, isbn, extraParams) values ('b-old', 'Infection Control Essentials', '9780000000099', '{}')");
		db.setVersion(11);
		db.close();
		HostScreens.eBooks("student1", "Study#2024");
		waitFor(() -> "Upgradation Completed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("licence text", new String(Files.readAllBytes(new File(base, "9780000000099/LICENSE").toPath())));
	}

	/** The current tab shows its empty state. */
	static boolean showsNoBooksYet(BookshelfActivity shelf) {
		String page = "android:switcher:" + R.id.pager + ":" + shelf.getTabNames().indexOf(shelf.getCurrentTabKey());
		Fragment tab = shelf.getSupportFragmentManager().findFragmentByTag(page);
		TextView empty = tab == null || tab.getView() == null ? null : tab.getView().findViewById(R.id.txtTabsMessage);
		return Shown.isShown(empty) && empty.getText().toString().startsWith(shelf.getString(R.string.op2_BOOKSHELF_NO_BOOK_IN_MEMBERSHIP_SUBSCRIPTION));
	}

	/** The shelf the host's e-reader tile opens for student1, once it shows the books. */
	static ActivityController<BookshelfActivity> hostShelf() {
		ActivityController<BookshelfActivity> shelf = HostScreens.show(BookshelfActivity.class, initAndLogIn());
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

	/** The drawer drawn in by a finger and its Logout pressed; the shelf closes as Android closes a finished screen. */
	static void logOut(ActivityController<BookshelfActivity> shelf) {
		ShelfScreens.pressDrawer(shelf.get(), "Logout");
		assertTrue(shelf.get().isFinishing());
		shelf.pause().stop().destroy();
	}

	/** After the shelf's Logout the same user signs in again on the library's login: the shelf shows the books. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void signInAgainAfterLogoutShowsTheBooks() throws Exception {
		logOut(hostShelf());
		BookshelfActivity shelf = signIn(libraryLogin(), "student1", "Study#2024");
		waitFor(() -> showsBooks(shelf));
	}

	/** Fingerprint sign-in enrolled on the shelf, used on the library's login after Logout: the stored session resumes and the shelf shows the books. */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void fingerprintAfterLogoutResumesTheSessionWithTheBooks() throws Exception {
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

	/** A user new to the device leaves the terms with Back: the login gets a cancel and closes, no shelf opens. */
	@Test
	public void termsBackLeavesTheLoginWithACancel() throws Exception {
		LoginActivity login = libraryLogin();
		type(login, R.id.edt_organization, "EXAMPLE");
		type(login, R.id.edt_username, "student1");
		type(login, R.id.edt_password, "Study#2024");
		Shown.click(login.loginButton);
		ShadowActivity.IntentForResult[] terms = new ShadowActivity.IntentForResult[1];
		waitFor(() -> (terms[0] = shadowOf(login).getNextStartedActivityForResult()) != null
				&& terms[0].intent.getComponent().getClassName().equals(TermsOfUseActivity.class.getName()));
		TermsOfUseActivity screen = Robolectric.buildActivity(TermsOfUseActivity.class, terms[0].intent).setup().get();
		back(screen);
		shadowOf(login).callOnActivityResult(terms[0].requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertTrue(login.isFinishing());
		assertNull(next(BookshelfActivity.class));
	}

	/** The device's Back key, through the screen's window. */
	static void back(android.app.Activity screen) {
		screen.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
	}
}
