package com.tordenex.bookshelf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import app.util.StoragePaths;

import com.taldatra.openpage.R;
import com.taldatra.service.DownloadService;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.datascheme.DeeplinkingActivity;
import com.tordenex.groups.MyGroupsActivity;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.BookshelfManager;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.reader.ReaderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

import testsupport.DeviceClock;
import testsupport.DownloadPlayer;
import testsupport.RealResultReceiver;
import testsupport.Shown;
import testsupport.TestEnv;

import static com.tordenex.bookshelf.ShelfScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bookshelf jobs that rest on the server: links, access codes, the library's loans, downloads, search, the overview, its web pages. */
@RunWith(DeviceClock.Runner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = { RealTabHost.class, RealTabHost.Spec.class, RealResultReceiver.class })
public class ShelfServerJobsTest {

	private BookshelfActivity shelf;

	@Before
	public void setUp() {
		TestEnv.setUp();
		shelf = ShelfScreens.openShelf();
	}

	/**
	 * The user leaves the shelf for the host's Home screen and follows a link in a mail: Android starts the
	 * screen that takes the app's links, and each screen it starts; returns the first screen of that type.
	 */
	private Intent follow(String link, Class<?> screen) {
		shelf.onBackPressed();
		ShelfScreens.controller.pause().stop().destroy();
		return followFromOutside(link, screen);
	}

	/** The link followed with whatever the app shows (the link's screen covers it; the shelf it opens clears the task). */
	private Intent followFromOutside(String link, Class<?> screen) {
		if (!shelf.isDestroyed()) {
			ShelfScreens.controller.pause().stop();
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(shelf.getPackageName());
		intent.setClassName(shelf, shelf.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		Robolectric.buildActivity(DeeplinkingActivity.class, intent).setup();
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (started != null && started.getComponent().getClassName().equals(BookshelfActivity.class.getName())) {
				if (!shelf.isDestroyed()) {
					ShelfScreens.controller.destroy();
				}
				Robolectric.buildActivity(BookshelfActivity.class, started).setup();
			} else if (started != null && started.getComponent().getClassName().equals(screen.getName())) {
				found[0] = started;
			}
			return found[0] != null;
		});
		return found[0];
	}

	private boolean shelved(String bookId) {
		ArrayList<Book> books = shelf.getBooks(shelf.getCurrentTabKey());
		return books != null && books.stream().anyMatch(b -> b.getBookId().equals(bookId));
	}

	/** Types the code into the redeem dialog and presses Done. */
	private void redeem(String code) {
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_code)).setText(code);
		ShelfScreens.idle();
		assertFalse(Shown.isShown(dialog.findViewById(R.id.txtGenerateAccessCode)));
		Shown.click(dialog.findViewById(R.id.btn_done));
	}

	@Test
	public void redeemedCodeShelvesItsBook() {
		assertFalse(shelved("9780000000059"));
		assertTrue(shadowOf(shelf).clickMenuItem(R.id.register_code));
		redeem("pharm-59-new");
		waitFor(() -> shelved("9780000000059"));
		// a code gives its book once: the second time the host hears "invalid access code"
		shadowOf(shelf).clickMenuItem(R.id.register_code);
		redeem("PHARM-59-NEW");
		waitFor(() -> ShelfScreens.events.contains(33));
	}

	@Test
	public void groupsLinkOpensTheBooksGroups() {
		MyGroupsActivity groups = Robolectric.buildActivity(MyGroupsActivity.class,
				follow("fr2reader://open?position=myGroupsActivity&bookId=9780000000011", MyGroupsActivity.class)).setup().get();
		ListView list = (ListView) groups.findViewById(R.id.list_groups);
		waitFor(() -> {
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.group_name);
				if (name != null && name.getText().toString().equals("Fundamentals study group")) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void groupsLinkFollowedWhileTheShelfIsOpenOpensTheBooksGroups() {
		Intent groups = followFromOutside("fr2reader://open?position=myGroupsActivity&bookId=9780000000011", MyGroupsActivity.class);
		assertTrue(groups.getBooleanExtra("isFromDeeplinking", false));
	}

	@Test
	public void redeemLinkOpensTheBooksOverviewToRedeemACode() {
		ActivityOverview overview = Robolectric.buildActivity(ActivityOverview.class,
				follow("fr2reader://open?position=redeemScreen&bookId=9780000000059", ActivityOverview.class)).setup().get();
		Button redeem = (Button) overview.findViewById(R.id.btn_read);
		assertEquals(overview.getString(R.string.op2_BOOKSHELF_REDEEM_ACCESS_TITLE), redeem.getText().toString());
		Shown.click(redeem);
		redeem("PHARM-59-NEW");
		BookshelfManager library = (BookshelfManager) AppFacade.getInstance().j("LIBRARY_PROXY");
		waitFor(() -> library.findBookById("9780000000059") != null);
	}

	/** The page in the browser, and the form of that book sent with the member's user name and password. */
	private static String borrowInTheBrowser(String url, String bookId) throws Exception {
		HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write(("bookId=" + bookId + "&username=student1&password=Study%232024").getBytes(StandardCharsets.UTF_8));
		return new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private boolean onTheGrid(String bookId) {
		GridView grid = (GridView) tile("0").getParent();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((Book) grid.getAdapter().getItem(i)).getBookId().equals(bookId)) {
				return true;
			}
		}
		return false;
	}

	/** The current tab's tile of that book. */
	private View tile(String bookId) {
		String page = "android:switcher:" + R.id.pager + ":" + shelf.getTabNames().indexOf(shelf.getCurrentTabKey());
		GridView grid = (GridView) shelf.getSupportFragmentManager().findFragmentByTag(page).getView().findViewById(R.id.grid_library);
		ShelfScreens.idle();
		return grid.findViewWithTag(bookId);
	}

	@Test
	public void borrowedTabInListViewShowsItsBorrowTile() {
		Shown.click(((TabHost) shelf.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(1));
		assertTrue(shadowOf(shelf).clickMenuItem(R.id.bookshelf_view));
		ShelfScreens.idle();
		String page = "android:switcher:" + R.id.pager + ":" + shelf.getTabNames().indexOf(shelf.getCurrentTabKey());
		GridView list = (GridView) shelf.getSupportFragmentManager().findFragmentByTag(page).getView().findViewById(R.id.list_library);
		TextView borrow = (TextView) list.findViewWithTag("0").findViewById(R.id.txtBorrowBooks);
		assertTrue(Shown.isShown(borrow));
		assertEquals("Borrow books", borrow.getText().toString());
	}

	@Test
	public void libraryBookIsBorrowedAndReturned() throws Exception {
		TabWidget tabs = ((TabHost) shelf.findViewById(R.id.tabhost)).getTabWidget();
		Shown.click(tabs.getChildTabViewAt(1));
		ShelfScreens.idle();
		assertEquals("library", shelf.getCurrentTabKey());
		// the shelf's last tile borrows: the library's page opens in the browser
		Shown.click(tile("0").findViewById(R.id.txtBorrowBooks));
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		ShelfScreens.controller.pause().stop();
		String page = borrowInTheBrowser(browser.getDataString(), "9780000000059");
		assertTrue(page, page.contains("You have borrowed Pharmacology Made Simple"));
		// back in the app, the shelf shows the loan
		ShelfScreens.controller.restart().resume();
		waitFor(() -> onTheGrid("9780000000059"));
		ShelfScreens.pressBookMenu(shelf, "9780000000059", shelf.getString(R.string.op2_BOOKSHELF_RETURN_BOOK));
		waitFor(() -> !onTheGrid("9780000000059"));
	}


	/** The user presses a book's tile and the overview opens. */
	private ActivityOverview pressBook(String bookId) {
		Shown.click(tile(bookId));
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = ShelfScreens.nextStarted(ActivityOverview.class)) != null);
		ActivityOverview overview = Robolectric.buildActivity(ActivityOverview.class, started[0]).setup().get();
		ShelfScreens.idle();
		return overview;
	}

	@Test
	public void revokedBooksOverviewSaysItIsRevoked() {
		ActivityOverview overview = pressBook("9780000000042");
		assertTrue(showsText(overview.getWindow().getDecorView(), overview.getString(R.string.op2_COMMON_REVOKED_MSG)));
	}

	@Test
	public void bookDownloadedFromItsOverviewShowsItsContentsEnrichmentsAndQuizzes() {
		ActivityOverview overview = pressBook("9780000000011");
		TabWidget tabs = ((TabHost) overview.findViewById(R.id.tabhost)).getTabWidget();
		Shown.click(tabs.getChildTabViewAt(1));
		assertTrue(showsText(overview.getWindow().getDecorView(), "Chapter 1 Infection Control"));
		Shown.click(tabs.getChildTabViewAt(0));
		// the display draws its frames as the device's clock moves, as the start's device does
		ShadowChoreographer.setPaused(true);
		Shown.click(overview.findViewById(R.id.btn_read));
		// the overview's bar shows the book coming in
		ProgressBar bar = (ProgressBar) overview.findViewById(R.id.progressBarOverview);
		waitFor(() -> startServices() && Shown.isShown(bar) && !bar.isIndeterminate() && bar.getProgress() > 0 && bar.getProgress() < 100);
		waitFor(() -> startServices() && showsText(overview.getWindow().getDecorView(), "Enrichments: 2"));
		Shown.click(tabs.getChildTabViewAt(2));
		waitFor(() -> showsText(overview.getWindow().getDecorView(), "Isolation signs"));
		Shown.click(tabs.getChildTabViewAt(3));
		assertTrue(showsText(overview.getWindow().getDecorView(), "Hand hygiene check"));
	}

	/** The system starts the download services the library asks for. */
	private static boolean startServices() {
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (service.getComponent().getClassName().equals(DownloadService.class.getName())) {
				Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
			}
		}
		return true;
	}

	private Book book(String bookId) {
		return shelf.getBooks(shelf.getCurrentTabKey()).stream().filter(b -> b.getBookId().equals(bookId)).findFirst().get();
	}

	/** The user downloads the book from its menu on the shelf and waits till it is on the device. */
	private Book download(String bookId) {
		// the display draws its frames as the device's clock moves, as the start's device does
		ShadowChoreographer.setPaused(true);
		ShelfScreens.pressBookMenu(shelf, bookId, shelf.getString(R.string.op2_BOOKSHELF_DOWNLOAD));
		Book book = book(bookId);
		// the book's tile shows it coming in
		waitFor(() -> startServices() && book.getDownloadStatus() != 1 && ((ProgressBar) tile(bookId).findViewById(R.id.progressBarListView)).getProgress() > 0);
		waitFor(() -> startServices() && book.getDownloadStatus() == 1);
		return book;
	}

	@Test
	public void downloadCancelledOnTheBooksTileStops() {
		// a slower link than the tests' own: the book takes ten seconds, long enough for the user to cancel it
		long step = DownloadPlayer.stepMillis;
		DownloadPlayer.stepMillis = 1000;
		// the display draws its frames as the device's clock moves, as the start's device does
		ShadowChoreographer.setPaused(true);
		try {
			Shown.click(tile("9780000000011").findViewById(R.id.imgStartDownload));
			// the user sees the book coming in, and cancels
			waitFor(() -> startServices() && ((ProgressBar) tile("9780000000011").findViewById(R.id.progressBarListView)).getProgress() > 0);
			Shown.click(tile("9780000000011").findViewById(R.id.imgBtnCancel));
			ShelfScreens.idle();
			Shown.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
			waitFor(() -> startServices() && Shown.isShown(tile("9780000000011").findViewById(R.id.imgStartDownload)));
			// well past the download's time the book has not come: it can be downloaded again
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		} finally {
			DownloadPlayer.stepMillis = step;
		}
		assertTrue(Shown.isShown(tile("9780000000011").findViewById(R.id.imgStartDownload)));
		Book book = book("9780000000011");
		assertFalse(book.getDownloadStatus() == 1 || new File(StoragePaths.getInstance().getBookEpubPath(book.getIsbn())).exists());
	}

	@Test
	public void downloadedBookIsDeletedFromItsMenu() {
		Book book = download("9780000000011");
		File epub = new File(StoragePaths.getInstance().getBookEpubPath(book.getIsbn()));
		assertTrue(epub.exists());
		ShelfScreens.pressBookMenu(shelf, "9780000000011", shelf.getString(R.string.op2_BOOKSHELF_DELETE_TITLE));
		Shown.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> Shown.isShown(tile("9780000000011").findViewById(R.id.imgStartDownload)));
		assertFalse(epub.exists());
	}

	@Test
	public void bookLinkOpensTheDownloadedBookInTheReader() throws Exception {
		download("9780000000011");
		Intent reader = ShelfScreens.link("fr2reader://open?position=book&bookId=9780000000011", ReaderActivity.class);
		assertEquals("9780000000011", reader.getStringExtra("key"));
	}

	@Test
	public void bookLinkToABookNotOnTheShelfSaysToDownloadIt() throws Exception {
		ShelfScreens.link("fr2reader://open?position=book&bookId=9780000000059", BookshelfActivity.class);
		waitFor(() -> shelf.getString(R.string.op2_BOOKSHELF_DOWNLOAD_MSG).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void overviewLinkOpensTheBooksOverview() throws Exception {
		ActivityOverview overview = Robolectric.buildActivity(ActivityOverview.class,
				ShelfScreens.link("fr2reader://open?position=overview&bookId=9780000000028", ActivityOverview.class)).setup().get();
		ShelfScreens.idle();
		assertTrue(showsText(overview.getWindow().getDecorView(), "Dosage Calculation Made Clear"));
	}

	@Test
	public void searchShowsTheMatchingBook() {
		Shown.click(shelf.findViewById(R.id.action_search));
		ShelfScreens.idle();
		EditText query = (EditText) shelf.findViewById(Resources.getSystem().getIdentifier("search_src_text", "id", "android"));
		assertTrue(Shown.isShown(query));
		query.setText("dosage");
		waitFor(() -> shelf.getBooks(shelf.getCurrentTabKey()).size() == 1);
		assertTrue(Shown.isShown(tile("9780000000028")));
		assertFalse(Shown.isShown(tile("9780000000011")));
	}

	/** Whether the view, or one inside it, shows that text. */
	private static boolean showsText(View v, String text) {
		if (v instanceof TextView && Shown.isShown(v) && text.contentEquals(((TextView) v).getText())) {
			return true;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (showsText(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}
