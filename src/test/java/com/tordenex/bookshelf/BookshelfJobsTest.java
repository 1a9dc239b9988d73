package com.tordenex.bookshelf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.Constants;
import app.util.SessionState;

import com.taldatra.openpage.R;
import com.taldatra.service.DownloadService;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.groups.MyGroupsActivity;
import com.tordenex.main.UserInstructionOverlay;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.BookshelfManager;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.webview.WebviewActivity;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;

import testsupport.AppTestRunner;
import testsupport.HostScreens;
import testsupport.RealResultReceiver;
import testsupport.Shown;
import testsupport.TestEnv;
import testsupport.WebViewEngine;

import static com.tordenex.bookshelf.ShelfScreens.nextStarted;
import static com.tordenex.bookshelf.ShelfScreens.openShelf;
import static com.tordenex.bookshelf.ShelfScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One job each, through the bookshelf screen as the host's e-reader tile opens it. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = { RealTabHost.class, RealTabHost.Spec.class, RealResultReceiver.class })
public class BookshelfJobsTest {

	private Application app;
	private BookshelfActivity shelf;

	@Before
	public void setUp() {
		TestEnv.setUp();
		app = RuntimeEnvironment.getApplication();
		shelf = openShelf();
	}

	private ArrayList<Book> books() {
		return shelf.getBooks(shelf.getCurrentTabKey());
	}

	/** The current tab's page. */
	private android.view.View page() {
		String page = "android:switcher:" + R.id.pager + ":" + shelf.getTabNames().indexOf(shelf.getCurrentTabKey());
		return shelf.getSupportFragmentManager().findFragmentByTag(page).getView();
	}

	/** Home's eBooks tile starts the library with the user's data and opens its shelf, which shows the user's books. */
	@Test
	public void showsTheShelfWithTheUsersBooks() {
		assertFalse(books().isEmpty());
		GridView grid = (GridView) page().findViewById(R.id.grid_library);
		assertEquals(books().size(), grid.getAdapter().getCount());
		TextView title = (TextView) tile("9780000000011").findViewById(R.id.txtbookname);
		assertEquals("Infection Control Essentials", title.getText().toString());
		assertTrue(Shown.isShown(title));
		assertEquals("Ana Lopez", ((TextView) shelf.findViewById(R.id.txt_profile)).getText().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pullToRefreshSyncsTheShelfAndTheSpinnerStops() throws Exception {
		// the server gives the user another book while the shelf is open; the pull brings its tile
		Object entitlement = LocalServer.state().reader.entitlements.get(0);
		Object added = entitlement.getClass().getMethod("deepCopy").invoke(entitlement);
		seed(added, "bookId", "9780000000059");
		seed(added, "id", "SUB-1001-59");
		((java.util.List) LocalServer.state().reader.entitlements).add(added);
		assertNull(tile("9780000000059"));
		pullAndSeeTheSpinnerStop();
		waitFor(() -> Shown.isShown(tile("9780000000059")));
	}

	/** Offline the server's answer fails, and the pull ends all the same. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pullToRefreshOfflineStopsTheSpinner() {
		LocalServer.unreachable = true;
		try {
			pullAndSeeTheSpinnerStop();
		} finally {
			LocalServer.unreachable = false;
		}
	}

	private void pullAndSeeTheSpinnerStop() {
		SwipeRefreshLayout pull = (SwipeRefreshLayout) page().findViewById(R.id.swipeRefreshLayoutGridView);
		assertTrue(Shown.isShown(pull));
		// a finger pulls the books down and lets go; the spinner's animation plays as the screen draws
		ShadowView.setUseRealViewAnimations(true);
		View screen = shelf.getWindow().getDecorView();
		int[] at = new int[2];
		pull.getLocationInWindow(at);
		HostScreens.drag(shelf, at[0] + pull.getWidth() / 2, at[1] + 10, at[0] + pull.getWidth() / 2, at[1] + 610);
		assertTrue(pull.isRefreshing());
		Bitmap display = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		waitFor(() -> {
			ReflectionHelpers.setField(ReflectionHelpers.getField(screen, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
			screen.draw(new Canvas(display));
			return !pull.isRefreshing();
		});
		ShadowView.setUseRealViewAnimations(false);
	}

	@Test
	public void backOnTheShelfTheBooksCanBePressed() {
		// the user comes back from another screen: the shelf lays its full-screen overlay over the books
		ShelfScreens.controller.pause().stop().restart().resume();
		ShelfScreens.idle();
		assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
		// it takes no touch: a book is still there to press
		GridView grid = (GridView) page().findViewById(R.id.grid_library);
		assertTrue(Shown.isShown(grid.getChildAt(0)));
	}

	@Test
	public void searchShowsOnTheShelfOpenedAgain() {
		// Back to the host's Home screen, and its eBooks tile again
		HostScreens.back();
		Shown.click(HostScreens.closed().findViewById(com.valvora.ati.fr2.R.id.e_reader_option));
		ShelfScreens.controller = HostScreens.show(BookshelfActivity.class, HostScreens.waitForStart(BookshelfActivity.class));
		shelf = ShelfScreens.controller.get();
		waitFor(() -> books() != null && !books().isEmpty());
		assertTrue(Shown.isShown(shelf.findViewById(R.id.action_search)));
	}

	/** Picks the row with that text in a choice screen's list and presses its Apply; the screen's result goes back to the shelf. */
	private void choose(Class<? extends android.app.Activity> type, Intent started, String row) {
		android.app.Activity choice = Robolectric.buildActivity(type, started).setup().get();
		ShelfScreens.idle();
		ListView list = (ListView) choice.findViewById(R.id.listView_language);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (row.contentEquals(((TextView) list.getChildAt(i)).getText())) {
				assertTrue(Shown.isShown(list.getChildAt(i)));
				list.performItemClick(list.getChildAt(i), i, i);
			}
		}
		Shown.click(choice.findViewById(R.id.btn_apply));
		assertTrue(choice.isFinishing());
		shadowOf(shelf).receiveResult(started, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
	}

	@Test
	public void sortPicksTheOrderAndSortsTheShelf() {
		Shown.click(page().findViewById(R.id.btnSortBy));
		Intent sort = nextStarted(SortByView.class);
		assertEquals(shelf.getCurrentTabKey(), sort.getStringExtra("selectedTab"));

		ShelfScreens.controller.pause().stop();
		choose(SortByView.class, sort, shelf.getString(R.string.op2_BOOKSHELF_NAME_Z_A));
		ShelfScreens.controller.restart().resume();
		// back on the shelf, the grid shows its books Z-A
		GridView grid = (GridView) page().findViewById(R.id.grid_library);
		waitFor(() -> {
			ArrayList<String> titles = new ArrayList<>();
			for (int i = 0; i < grid.getChildCount(); i++) {
				titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.txtbookname)).getText().toString());
			}
			ArrayList<String> sorted = new ArrayList<>(titles);
			Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER.reversed());
			return titles.size() == books().size() && sorted.equals(titles);
		});
	}

	@Test
	public void languageScreenSetsTheLanguage() {
		ShelfScreens.pressDrawer(shelf, "language");
		Intent language = nextStarted(LanguageSetting.class);
		assertEquals(shelf.getString(R.string.op2_BOOKSHELF_LANGUAGE_ENGLISH), language.getStringExtra("language"));

		ShelfScreens.controller.pause().stop();
		choose(LanguageSetting.class, language, shelf.getString(R.string.op2_BOOKSHELF_LANGUAGE_VIETNAMESE));
		ShelfScreens.controller.restart().resume();
		ShelfScreens.idle();
		assertEquals("vi", AppUtils.getInstance().getSelectedLanguage(shelf));
		// the shelf's words in Vietnamese: its tab, its page's button, its menu
		TextView bought = (TextView) ((TabHost) shelf.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(0).findViewById(R.id.tabsText);
		TextView sortBy = (TextView) page().findViewById(R.id.btnSortBy);
		TextView search = (TextView) shelf.findViewById(R.id.action_search);
		assertTrue(Shown.isShown(bought) && Shown.isShown(sortBy) && Shown.isShown(search));
		assertEquals("Đã mua Sắp xếp theo Tìm kiếm", bought.getText() + " " + sortBy.getText() + " " + search.getText());
	}

	/** The current tab's tile of that book. */
	private View tile(String bookId) {
		ShelfScreens.idle();
		return page().findViewById(R.id.grid_library).findViewWithTag(bookId);
	}

	/** Presses the book's more button and, in the menu it opens, the item with that text. */
	private void menu(String bookId, String item) {
		Shown.click(tile(bookId).findViewWithTag("moreBtn_" + bookId));
		ShelfScreens.idle();
		ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
		View row = menu.findViewWithTag(item);
		assertTrue(item, Shown.isShown(row));
		menu.performItemClick(row, menu.getPositionForView(row), 0);
		ShelfScreens.idle();
	}

	/** The system starts the download services the library asks for. */
	private boolean startDownloadServices() {
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null) {
			if (service.getComponent().getClassName().equals(DownloadService.class.getName())) {
				Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
			}
		}
		return true;
	}

	/** Sets a field of a record the server holds (a JSON object of the server's own classes). */
	private static void seed(Object record, String key, Object value) throws Exception {
		record.getClass().getMethod("addProperty", String.class, value.getClass()).invoke(record, key, value);
	}

	@Test
	public void bookDownloadedFromItsMenuOpensInTheReaderUntilTheServerHasANewerVersion() throws Exception {
		String id = "9780000000011";
		menu(id, "Download");
		// the notice at the download's start tells of the download (not of a server out of reach)
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Downloading"));
		BookshelfManager library = (BookshelfManager) AppFacade.getInstance().j("LIBRARY_PROXY");
		waitFor(() -> startDownloadServices() && library.findBookById(id).getDownloadStatus() == 1);
		putShelfOnTop();
		Shown.click(tile(id));
		waitFor(() -> nextStarted(ReaderActivity.class) != null);

		// while the user reads, the server writes the same version in two parts, and the shelf takes it
		ShelfScreens.controller.pause().stop();
		seed(LocalServer.state().reader.books.get(id), "version", "3.0");
		ShelfScreens.controller.restart().resume();
		waitFor(() -> "3.0".equals(library.findBookById(id).getVersion()));
		// then the publisher puts out a new edition; back on the shelf the book shows it is outdated
		ShelfScreens.controller.pause().stop();
		seed(LocalServer.state().reader.books.get(id), "version", "4.0.0");
		ShelfScreens.controller.restart().resume();
		waitFor(() -> {
			ImageView badge = tile(id) == null ? null : (ImageView) tile(id).findViewById(R.id.subscription_tag);
			return badge != null && Shown.isShown(badge) && badge.getDrawable() != null
					&& shadowOf(badge.getDrawable()).getCreatedFromResId() == R.drawable.op2_outdated_badge;
		});
		// pressed, it updates instead of opening
		Shown.click(tile(id));
		waitFor(() -> library.findBookById(id).getDownloadStatus() != 1);
		assertNull(nextStarted(ReaderActivity.class));
	}

	/** A download from the tile that the system finishes while the app's process is gone: at the next sign-in the shelf restores it, and the book is downloaded. */
	@Test
	public void downloadFinishedWhileTheProcessWasGoneIsRestoredAtTheNextSignIn() {
		String id = "9780000000011";
		menu(id, "Download");
		// the user leaves the app, and its process goes away before the download service ran; the download goes on
		HostScreens.leaveApp();
		shadowOf(app).clearStartedServices();
		TestEnv.freshProcess();
		HostScreens.advance(5000);
		shelf = openShelf();
		BookshelfManager library = (BookshelfManager) AppFacade.getInstance().j("LIBRARY_PROXY");
		waitFor(() -> startDownloadServices() && library.findBookById(id).getDownloadStatus() == 1);
	}

	/** A book's download offers Cancel (not Remove or Close) on its overview and its tile; the overview's Close closes it. */
	@Test
	public void downloadOffersCancelAndTheOverviewCloses() {
		String id = "9780000000011";
		Shown.click(tile(id));
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = nextStarted(ActivityOverview.class)) != null);
		ActivityOverview overview = Robolectric.buildActivity(ActivityOverview.class, started[0]).setup().get();
		Shown.click(overview.findViewById(R.id.btn_read));
		waitFor(() -> startDownloadServices() && Shown.isShown(overview.findViewById(R.id.imgBtnCancel)));
		saysCancel(overview.findViewById(R.id.imgBtnCancel));
		Shown.click(overview.findViewById(R.id.img_btn_cross));
		assertTrue(overview.isFinishing());
		waitFor(() -> Shown.isShown(tile(id).findViewById(R.id.imgBtnCancel)));
		saysCancel(tile(id).findViewById(R.id.imgBtnCancel));
	}

	/** The button says Cancel to accessibility, and its picture is the one with that word. */
	private static void saysCancel(View button) {
		assertEquals("Cancel", button.getContentDescription());
		assertEquals(R.drawable.op2_ic_cancel, shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void buyOpensTheStorePageForTheSampleBook() throws Exception {
		// the server holds a sample of the book for the user
		for (Object entitlement : LocalServer.state().reader.entitlements) {
			if (entitlement.toString().contains("SUB-1001-28")) {
				seed(entitlement, "isSample", true);
			}
		}
		shelf = openShelf();
		menu("9780000000028", "Buy");
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().endsWith("/content/store/buy/9780000000028"));
	}

	@Test
	public void extendOpensTheStorePageForTheBook() {
		menu("9780000000011", "Extend");
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().endsWith("store/extend/9780000000011"));
	}

	@Test
	public void returnRefusedByTheServerKeepsTheBook() {
		Shown.click(((TabHost) shelf.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(1));
		// the loan of this book has ended: the server refuses its return, which reaches the host as its error code
		menu("9780000000035", "Return");
		waitFor(() -> ShelfScreens.events.contains(58));
		assertTrue(Shown.isShown(tile("9780000000035")));
	}

	@Test
	public void planLinkKeepsThePlansBooksUntilCleared() throws Exception {
		int all = books().size();
		ShelfScreens.link("fr2reader://open?planId=PLAN-FUND&subjectName=Fundamentals", BookshelfActivity.class);
		shelf = ShelfScreens.controller.get();
		// the shelf the link opens shows the plan's two books
		waitFor(() -> books() != null && books().size() == 2);
		TextView bar = (TextView) page().findViewById(R.id.txtSubjectFilter);
		assertTrue(Shown.isShown(bar));
		assertEquals(shelf.getString(R.string.op2_BOOKSHELF_BOOKS_FILTER_TEXT) + " : Fundamentals", bar.getText().toString());
		Shown.click(page().findViewById(R.id.btnClearFilter));
		waitFor(() -> books().size() == all);
		assertFalse(Shown.isShown(bar));
	}

	@Test
	public void fingerprintEnrolmentIsOffered() {
		// a device with a fingerprint enrolled: the shelf opened after the login offers fingerprint sign-in
		ShadowFingerprintManager device = Shadow.extract(app.getSystemService(FingerprintManager.class));
		device.setIsHardwareDetected(true);
		device.setDefaultFingerprints(1);
		shelf = openShelf();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(shelf.getString(R.string.op2_bookshelf_Enable_fingerprint_popup),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// accepted, and Home pressed at once: the shelf stops and saves its state before the dialog's delayed close
		Shown.click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		ShelfScreens.idle();
		device.authenticationSucceeds();
		ShelfScreens.controller.userLeaving().pause().stop().saveInstanceState(new Bundle());
		ShelfScreens.waitFor(() -> AppUtils.getDefaultBoolean(app, "FINGERPRINT_POPUP_SUCCESSFULLY_ENROLLED_PREFERNCE_VALUE", false));
		ShelfScreens.controller.restart().resume();
		assertNull(shelf.getFragmentManager().findFragmentByTag("myFragment"));
	}

	@Test
	public void helpOverlayShowsAndGotItClosesIt() {
		ShelfScreens.pressDrawer(shelf, "Help Overlay");
		UserInstructionOverlay overlay = Robolectric.buildActivity(UserInstructionOverlay.class,
				nextStarted(UserInstructionOverlay.class)).setup().get();
		ShelfScreens.idle();
		assertTrue(Shown.isShown(overlay.findViewById(R.id.text_search_books)));
		Shown.click(overlay.findViewById(R.id.btn_gotit));
		assertTrue(overlay.isFinishing());
		assertTrue(AppUtils.isBookshelfHelpShown(app));
	}

	@Test
	public void helpOpensInAWebViewThatClosesWithItsCloseButton() {
		ShelfScreens.pressDrawer(shelf, "Help");
		WebviewActivity help = Robolectric.buildActivity(WebviewActivity.class, nextStarted(WebviewActivity.class)).setup().get();
		ShelfScreens.idle();
		Shown.click(help.findViewById(R.id.btn_dismiss));
		assertTrue(help.isFinishing());
	}

	@Test
	public void myGroupsOpensWithTheUsersRole() {
		menu("9780000000011", "My Groups (1)");
		Intent groups = nextStarted(MyGroupsActivity.class);
		// the reader server's role for a student
		assertEquals("1", groups.getStringExtra(Constants.roleIdKey));
	}

	@Test
	public void linkForAnotherUserNamesTheSignedInOne() throws Exception {
		ShelfScreens.link("fr2reader://open?user=faculty1", BookshelfActivity.class);
		ShelfScreens.idle();
		TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		assertTrue(Shown.isShown(message));
		assertEquals("You are signed in as Ana Lopez. This link belongs to another user. Continue as the current user or sign in again?",
				message.getText().toString());
	}

	@Test
	public void drawerItemsOpenTheirScreens() {
		ShelfScreens.pressDrawer(shelf, "aboutUs");
		Intent about = nextStarted(WebviewActivity.class);
		assertEquals(Constants.aboutUsUrl, about.getStringExtra("url"));
		// the web view fetches the page the app leaves to it, and the progress bar goes when it is drawn
		WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, about).setup().get();
		ShelfScreens.idle();
		assertTrue(WebViewEngine.of((WebView) page.findViewById(R.id.browser)).visibleText().contains("Example Health Press"));
		assertFalse(Shown.isShown(page.findViewById(R.id.progressBar)));
		ShelfScreens.pressDrawer(shelf, "report");
		assertEquals(Constants.XAPI_VIEW_URL, nextStarted(WebviewActivity.class).getStringExtra("url"));
		ShelfScreens.pressDrawer(shelf, "Support");
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
		ShelfScreens.pressDrawer(shelf, "Logout");
		assertTrue(shelf.isFinishing());
	}

	@Test
	public void raisedTicketReachesSupportWithTheUsersSession() {
		ShelfScreens.pressDrawer(shelf, "Raise Tickets");
		WebviewActivity ticket = Robolectric.buildActivity(WebviewActivity.class, nextStarted(WebviewActivity.class)).setup().get();
		ShelfScreens.idle();
		assertTrue(WebViewEngine.of((WebView) ticket.findViewById(R.id.browser)).visibleText().contains("Your ticket 1 was received"));
		assertEquals(SessionState.getInstance().getSessionId(), LocalServer.state().content.tickets.get(0).get("accesstoken"));
	}

	/** Robolectric lists no running task; the reader check looks at the top one. */
	private void putShelfOnTop() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(shelf, BookshelfActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}
}
