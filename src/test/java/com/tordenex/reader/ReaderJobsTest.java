package com.tordenex.reader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import app.util.Constants;

import com.taldatra.openpage.R;
import com.tordenex.bookshelf.RealTabHost;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.overview.FRBookmarkActivity;
import com.tordenex.reader.annotation.NoteActivity;
import com.tordenex.reader.annotation.WeblinkActivity;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.feeds.Filter.FeedsFilterActivity;
import com.tordenex.webview.WebviewActivity;

import localserver.LocalServer;

import org.htmlunit.WebResponse;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import testsupport.HostScreens;
import testsupport.DeviceClock;
import testsupport.Shown;
import testsupport.TestEnv;
import testsupport.WebViewEngine;

import static com.tordenex.reader.ReaderScreens.annotateSelection;
import static com.tordenex.reader.ReaderScreens.evaluate;
import static com.tordenex.reader.ReaderScreens.menu;
import static com.tordenex.reader.ReaderScreens.nextStarted;
import static com.tordenex.reader.ReaderScreens.page;
import static com.tordenex.reader.ReaderScreens.press;
import static com.tordenex.reader.ReaderScreens.returnToReader;
import static com.tordenex.reader.ReaderScreens.shown;
import static com.tordenex.reader.ReaderScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One job each, as a student does it in the reader: the book opened from the bookshelf, its own page running. */
@RunWith(DeviceClock.Runner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.Spec.class })
public class ReaderJobsTest {

	private static final String FRAME = "document.getElementById('page').contentDocument";

	private ReaderActivity reader;

	@Before
	public void setUp() throws Exception {
		// the server lives on the device's time, as the start has it
		LocalServer.clock = DeviceClock::now;
		TestEnv.setUp();
		reader = ReaderScreens.openReader(ReaderScreens.BOOK);
	}

	/** The library lives on between tests as in one process: the reader closes as the user leaves it. */
	@After
	public void tearDown() {
		ReaderScreens.controller.pause().stop().destroy();
	}

	/** A note written on the selected text in the note editor, saved and handed back to the reader. */
	private void writeNote(String text, String note) {
		annotateSelection(text, R.id.note_annotation);
		NoteActivity editor = shown(NoteActivity.class);
		assertEquals("create", editor.getIntent().getStringExtra("mode"));
		((EditText) editor.findViewById(R.id.note_text)).setText(note);
		press(editor.findViewById(R.id.btn_save));
		returnToReader(editor);
	}

	/** The page's marks (the annotations drawn on the chapter): each one's text and style class. */
	private static String marks() {
		return evaluate("Array.prototype.map.call(" + FRAME + ".querySelectorAll('[data-annotation]'), function (m) { return m.textContent + ':' + m.className; }).join('|')");
	}

	@Test
	public void opensTheBookWithItsChapterOnThePage() {
		assertEquals("Infection Control Essentials", ((TextView) reader.findViewById(R.id.txtBookTitle)).getText().toString());
		assertEquals("Chapter 1 Infection Control", ((TextView) reader.findViewById(R.id.txtChapterTitle)).getText().toString());
		assertTrue(page().visibleText().contains("Hand hygiene is the most effective way to prevent the transmission of infection."));
	}

	@Test
	public void noteOnASelectionIsMarkedOnThePageUnlessItOverlaps() {
		writeNote("alcohol-based hand rub", "wash hands");
		assertTrue(marks().contains("alcohol-based hand rub"));
		// the note reached the reader's store through the page
		menu(R.id.item_feed);
		assertTrue(shownNotes(shown(FeedsActivity.class)).contains("wash hands"));
		annotateSelection("hand rub", R.id.note_annotation);
		assertEquals(reader.getString(R.string.op2_READER_SELECTION_OVERLAP_MESSAGE), ShadowToast.getTextOfLatestToast());
	}

	/** Tapping a highlight shows its popup: each colour picks, and its delete removes it. */
	@Test
	public void highlightsPopupChangesItsColourAndDeletesIt() {
		annotateSelection("negative-pressure room", R.id.highlight_annotation);
		press(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnColor2));
		page().tap("negative-pressure room");
		ReaderScreens.idle();
		press(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnColor4layout));
		assertTrue(marks(), marks().contains("negative-pressure room:op_highlightBlue"));
		page().tap("negative-pressure room");
		ReaderScreens.idle();
		press(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.deleteAnnotation));
		press(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertFalse(marks(), marks().contains("negative-pressure room"));
	}

	@Test
	public void feedsAndReportOpenTheirScreens() throws Exception {
		menu(R.id.item_feed);
		assertNotNull(nextStarted(FeedsActivity.class));
		menu(R.id.item_report_xapi);
		// the learning report, as the shelf's drawer opens it
		assertEquals(Constants.XAPI_VIEW_URL, nextStarted(WebviewActivity.class).getStringExtra("url"));
	}

	@Test
	public void settingsChangeFontSizeAndOrientation() throws Exception {
		menu(R.id.item_setting);
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ReaderScreens.seek((SeekBar) popup.findViewById(R.id.fontSizeSeekBar), 6);
		press(popup.findViewById(R.id.orientation_landscape));
		press(popup.findViewById(R.id.btn_save));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, reader.getRequestedOrientation());
		// the page shows the chapter in the new size
		assertEquals("\"18px\"", evaluate(FRAME + ".body.style.fontSize"));
	}

	/** Annotations off in the settings: the shown chapter's marks go at once; on again, they are back. */
	@Test
	public void annotationsSwitchedOffLeaveTheShownChapterAndComeBack() {
		String marks = marks();
		assertTrue(marks, marks.contains("op_highlightYellow"));
		switchAnnotations();
		assertEquals("\"\"", marks());
		switchAnnotations();
		assertEquals(marks, marks());
	}

	/** The settings' annotations switch turned and saved. */
	private void switchAnnotations() {
		menu(R.id.item_setting);
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		press(popup.findViewById(R.id.showHideAnnotations));
		press(popup.findViewById(R.id.btn_save));
	}

	private ActivityOverview overview(String tab) throws Exception {
		menu(R.id.item_toc);
		ActivityOverview overview = shown(ActivityOverview.class);
		((TabHost) overview.findViewById(R.id.tabhost)).setCurrentTabByTag(tab);
		ReaderScreens.idle();
		return overview;
	}

	/** The feed filtered to notes: the user's note and the classmate's shared one stay, the highlight goes. */
	@Test
	public void feedFilterKeepsTheChosenAnnotationType() throws Exception {
		writeNote("alcohol-based hand rub", "wash hands");
		// a minute later (the feed tells times apart by the second)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		annotateSelection("negative-pressure room", R.id.highlight_annotation);
		press(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnColor1));
		menu(R.id.item_feed);
		FeedsActivity feeds = shown(FeedsActivity.class);
		// newest first: the highlight heads the feed
		assertEquals("negative-pressure room", shownNotes(feeds).get(0));
		filter(feeds, R.string.op2_COMMON_ANNOTATION, "note");
		assertEquals("wash hands", shownNotes(feeds).get(0));
		// the classmate's note stays below it
		assertEquals(2, ((ListView) feeds.findViewById(R.id.listview_feeds)).getCount());
	}

	/** The feed filtered to a chapter: ticking the chapter ticks its topics, and its notes stay. */
	@Test
	public void feedFilteredToAChapterShowsItsNotes() throws Exception {
		writeNote("alcohol-based hand rub", "wash hands");
		menu(R.id.item_feed);
		FeedsActivity feeds = shown(FeedsActivity.class);
		filter(feeds, R.string.op2_FEEDS_FILTER_TOPIC_CHAPTER, "Chapter 1 Infection Control");
		assertTrue(shownNotes(feeds).contains("wash hands"));
	}

	/** The feed's filters: on that tab, the row showing the text ticked, and applied. */
	private void filter(FeedsActivity feeds, int tab, String row) {
		press(feeds.findViewById(R.id.txt_filters));
		FeedsFilterActivity filter = shown(FeedsFilterActivity.class);
		ReaderScreens.pressText(filter, reader.getString(tab));
		press(((View) ReaderScreens.findText(filter.getWindow().getDecorView(), row).getParent()).findViewById(R.id.chkboxFeedsContent));
		press(filter.findViewById(R.id.btnApplyFilter));
		ReaderScreens.closed(filter);
	}

	/** A blue highlight's row in the feed: its colour chip, as the screen draws it, is blue. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void feedShowsAHighlightInItsColour() {
		annotateSelection("negative-pressure room", R.id.highlight_annotation);
		press(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnColor4));
		menu(R.id.item_feed);
		View chip = ((ListView) shown(FeedsActivity.class).findViewById(R.id.listview_feeds)).getChildAt(0).findViewById(R.id.img_highlight_color);
		assertTrue(Shown.isShown(chip));
		Bitmap drawn = Bitmap.createBitmap(chip.getWidth(), chip.getHeight(), Bitmap.Config.ARGB_8888);
		chip.draw(new Canvas(drawn));
		assertEquals(reader.getColor(R.color.op2_highlight_blue), drawn.getPixel(chip.getWidth() / 2, chip.getHeight() / 2));
	}

	/** What the feed's rows show of their annotations (a note's text). */
	private static List<String> shownNotes(FeedsActivity feeds) {
		ListView rows = (ListView) feeds.findViewById(R.id.listview_feeds);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View text = rows.getChildAt(i).findViewById(R.id.txt_content);
			shown.add(Shown.isShown(text) ? ((TextView) text).getText().toString() : "");
		}
		return shown;
	}

	@Test
	public void leavingAfterANoteAsksToSyncAndTheNoteReachesTheServer() {
		writeNote("alcohol-based hand rub", "wash hands");
		menu(android.R.id.home);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(reader.getString(R.string.op2_READER_SYNC_TITLE), shadowOf(ask).getTitle().toString());
		press(ask.getButton(AlertDialog.BUTTON_POSITIVE));
		waitFor(() -> reader.isFinishing());
		assertTrue(serverNotes().contains("wash hands"));
	}

	@Test
	public void saveAndSyncSendsTheNoteAndTheClassmatesSharedNoteIsMarked() {
		// the opening sync brought the classmate's note shared to the study group: the page marks it
		assertTrue(marks(), marks().contains("op_highlightYellow"));
		writeNote("negative-pressure room", "ask for the fitted respirator");
		menu(R.id.item_save_sync);
		waitFor(() -> serverNotes().contains("ask for the fitted respirator"));
		// filed under the topic whose words were selected
		for (Object note : ((Map<?, ?>) LocalServer.state().reader.annotations.get(ReaderScreens.BOOK)).values()) {
			assertTrue(note.toString(), !note.toString().contains("ask for the fitted respirator") || note.toString().contains("\"topicId\":\"ch1-t2\""));
		}
		// nothing is left to sync: leaving asks nothing
		menu(android.R.id.home);
		assertTrue(reader.isFinishing());
	}

	/** The notes the server holds for the book. */
	private static String serverNotes() {
		// read under the lock the server answers under, as a sync may be landing
		synchronized (LocalServer.class) {
			return String.valueOf(LocalServer.state().reader.annotations.get(ReaderScreens.BOOK));
		}
	}

	/** A synced note tapped on the page opens its preview; deleted there, it leaves the page, and the next sync the server. */
	@Test
	public void tappingASyncedNoteOpensItsPreviewWhereItIsDeletedAlsoFromTheServer() {
		writeNote("alcohol-based hand rub", "wash hands");
		menu(R.id.item_save_sync);
		waitFor(() -> serverNotes().contains("wash hands"));
		page().tap("alcohol-based hand rub");
		NoteActivity preview = shown(NoteActivity.class);
		assertEquals("preview", preview.getIntent().getStringExtra("mode"));
		assertTrue(preview.getIntent().getStringExtra("data").contains("wash hands"));
		// made a moment ago
		assertTrue(((TextView) preview.findViewById(R.id.txtCreationTime)).getText().toString().endsWith(reader.getString(R.string.op2_COMMON_AGO)));
		press(preview.findViewById(R.id.btnDeleteAnnotation));
		press(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		returnToReader(preview);
		assertFalse(marks().contains("alcohol-based hand rub"));
		menu(R.id.item_save_sync);
		waitFor(() -> serverNotes().contains("\"deleted\":true"));
	}

	@Test
	public void teacherSharesANoteWithAGroup() throws Exception {
		asTeacher();
		writeNote("alcohol-based hand rub", "see the study group");
		page().tap("alcohol-based hand rub");
		NoteActivity preview = shown(NoteActivity.class);
		press(preview.findViewById(R.id.btnShare));
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		View row = (View) ReaderScreens.findText(popup, "Fundamentals study group").getParent();
		press(row.findViewById(R.id.chkboxFeedsContent));
		press(popup.findViewById(R.id.saveGroups));
		assertEquals("1 group", ((TextView) preview.findViewById(R.id.txtGroups)).getText().toString());
		ReaderScreens.back(preview);
		returnToReader(preview);
		// the next sync takes the note to the server shared with the group
		menu(R.id.item_save_sync);
		waitFor(() -> new ArrayList<Object>(LocalServer.state().reader.annotations.get(ReaderScreens.BOOK).values()).stream()
				.anyMatch(n -> n.toString().contains("see the study group") && n.toString().contains("G-5001")));
	}

	@Test
	public void bookmarkIsListedOpenedAndSynced() {
		ReaderScreens.swipe(true);
		waitFor(() -> page().visibleText().contains("Fall Prevention"));
		menu(R.id.item_create_bookmark);
		ReaderScreens.swipe(false);
		waitFor(() -> page().visibleText().contains("Hand Hygiene"));
		menu(R.id.item_bookmarks);
		FRBookmarkActivity list = shown(FRBookmarkActivity.class);
		ReaderScreens.pressText(list, "Bookmark1");
		returnToReader(list);
		waitFor(() -> page().visibleText().contains("Fall Prevention"));
		menu(R.id.item_save_sync);
		waitFor(() -> String.valueOf(LocalServer.state().reader.bookmarks).contains("ch2"));
	}

	/** Bookmarking the same page twice keeps one bookmark of it. */
	@Test
	public void pageIsBookmarkedOnce() {
		menu(R.id.item_create_bookmark);
		menu(R.id.item_create_bookmark);
		menu(R.id.item_bookmarks);
		View list = shown(FRBookmarkActivity.class).getWindow().getDecorView();
		assertNotNull(ReaderScreens.findText(list, "Bookmark1"));
		assertNull(ReaderScreens.findText(list, "Bookmark2"));
	}

	/** The bookmark list, turned with the device, still shows each bookmark once. */
	@Test
	public void bookmarkListTurnedShowsEachBookmarkOnce() {
		menu(R.id.item_create_bookmark);
		menu(R.id.item_bookmarks);
		org.robolectric.android.controller.ActivityController<FRBookmarkActivity> list =
				Robolectric.buildActivity(FRBookmarkActivity.class, nextStarted(FRBookmarkActivity.class)).setup();
		RuntimeEnvironment.setQualifiers("+land");
		list.recreate();
		ReaderScreens.idle();
		ArrayList<View> rows = new ArrayList<>();
		list.get().getWindow().getDecorView().findViewsWithText(rows, "Bookmark1", View.FIND_VIEWS_WITH_TEXT);
		list.pause().stop().destroy();
		assertEquals(1, rows.size());
	}

	/** A bookmark deleted from the list stays gone when the list reopens, and the next sync takes it off the server. */
	@Test
	public void bookmarkDeletedFromTheListStaysGoneAndLeavesTheServer() {
		menu(R.id.item_create_bookmark);
		menu(R.id.item_save_sync);
		waitFor(() -> String.valueOf(LocalServer.state().reader.bookmarks).contains("ch1"));
		menu(R.id.item_bookmarks);
		FRBookmarkActivity list = shown(FRBookmarkActivity.class);
		press(list.findViewById(R.id.delete_btn));
		returnToReader(list);
		menu(R.id.item_bookmarks);
		assertFalse(Shown.isShown(shown(FRBookmarkActivity.class).findViewById(R.id.delete_btn)));
		menu(R.id.item_save_sync);
		waitFor(() -> !String.valueOf(LocalServer.state().reader.bookmarks).contains("ch1"));
	}

	@Test
	public void pageCounterFollowsASwipeAndTheNextChapterStays() {
		TextView counter = (TextView) reader.findViewById(R.id.txtPagesCount);
		assertTrue(Shown.isShown(counter));
		assertEquals("1", counter.getText().toString());
		ReaderScreens.swipe(true);
		waitFor(() -> page().visibleText().contains("Fall Prevention"));
		assertEquals("2", counter.getText().toString());
		assertEquals("Chapter 2 Safe Environment", ((TextView) reader.findViewById(R.id.txtChapterTitle)).getText().toString());
		for (int i = 0; i < 5; i++) {
			ReaderScreens.idle();
		}
		assertTrue(page().visibleText().contains("Fall Prevention"));
	}

	@Test
	public void contentsJumpStaysAndTheBackButtonReturns() throws Exception {
		ActivityOverview overview = overview("contents");
		ReaderScreens.pressText(overview, "Collapse all");
		ReaderScreens.pressText(overview, "Chapter 2 Safe Environment");
		returnToReader(overview);
		waitFor(() -> page().visibleText().contains("Fall Prevention"));
		for (int i = 0; i < 5; i++) {
			ReaderScreens.idle();
		}
		assertTrue(page().visibleText().contains("Fall Prevention"));
		press(reader.findViewById(R.id.hyperlink_back));
		waitFor(() -> page().visibleText().contains("Hand Hygiene"));
	}

	@Test
	public void quizJumpInTheEncryptedBookStaysOnItsChapter() throws Exception {
		ReaderScreens.controller.pause().stop().destroy();
		reader = ReaderScreens.openReader("9780000000028");
		assertTrue(page().visibleText().contains("One gram equals one thousand milligrams."));
		ActivityOverview overview = overview("quizzes");
		ReaderScreens.pressText(overview, "Weight-based dose practice");
		returnToReader(overview);
		waitFor(() -> page().visibleText().contains("Multiply the ordered dose per kilogram"));
		for (int i = 0; i < 5; i++) {
			ReaderScreens.idle();
		}
		assertTrue(page().visibleText().contains("Multiply the ordered dose per kilogram"));
	}

	@Test
	public void glossaryShowsInPlaceOfTheBarsAndCloses() {
		menu(R.id.item_glossary);
		waitFor(() -> !reader.getActionBar().isShowing());
		assertTrue(page().visibleText().startsWith("Glossary"));
		// the book's own terms
		waitFor(() -> page().visibleText().contains("Fomite\nAn object that can carry infectious organisms"));
		page().tap("Close");
		waitFor(() -> reader.getActionBar().isShowing());
		assertFalse(page().visibleText().contains("Glossary"));
	}

	/** The chapter's audio plays: the web view's player fetches it from the media proxy with the reader's cookie. */
	@Test
	public void chaptersAudioPlaysThroughTheMediaProxy() throws Exception {
		WebResponse audio = page().play("audio");
		String source = audio.getWebRequest().getUrl().toString();
		assertTrue(source, source.startsWith("http://127.0.0.1:9543/") && source.endsWith("/OEBPS/audio/hand-rub-steps.mp3"));
		assertEquals(200, audio.getStatusCode());
		assertEquals("audio/mp3", audio.getContentType());
		byte[] frames = audio.getContentAsStream().readAllBytes();
		assertEquals(1440, frames.length);
		assertEquals((byte) 0xFF, frames[0]);
	}

	/** The server's learning statements, each as its verb and object, e.g. "experienced urn:isbn:…#ch1". */
	private static List<String> statements() {
		List<String> list = new ArrayList<>();
		for (Object s : new ArrayList<>(LocalServer.state().sinks.statements)) {
			try {
				JSONObject statement = new JSONObject(s.toString());
				list.add(statement.getJSONObject("verb").getJSONObject("display").getString("en-US") + " " + statement.getJSONObject("object").getString("id"));
			} catch (JSONException e) {
				throw new AssertionError(e);
			}
		}
		return list;
	}

	/** Each chapter the page shows is recorded as experienced; offline, the statement waits for the network. */
	@Test
	public void chaptersReadAreRecordedInTheServersStatementStoreAndOfflineOnesFollowTheNetwork() throws Exception {
		waitFor(() -> statements().contains("experienced urn:isbn:" + ReaderScreens.BOOK + "#ch1"));
		ConnectivityManager network = (ConnectivityManager) reader.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		ReaderScreens.swipe(true);
		waitFor(() -> page().visibleText().contains("Fall Prevention"));
		Thread.sleep(300);
		String chapter2 = "experienced urn:isbn:" + ReaderScreens.BOOK + "#ch2";
		assertFalse(statements().contains(chapter2));
		shadowOf(network).setActiveNetworkInfo(online);
		reader.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> statements().contains(chapter2));
	}

	@Test
	public void enrichmentsShowOnTheirChapterOpenAndFollowTheirDownload() throws Exception {
		page().tap("Glove removal");
		assertEquals(reader.getString(R.string.op2_COMMON_ASSET_NOT_DOWNLOADED), ShadowToast.getTextOfLatestToast());
		ActivityOverview overview = overview("enrichments");
		press(overview.findViewById(R.id.img_enrichment_download));
		waitFor(() -> page().visibleText().contains("Glove removal (downloaded)"));
		returnToReader(overview);
		// the downloaded image opens from the book's folder in the device's viewer, through the app's provider
		page().tap("Glove removal (downloaded)");
		Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("image/png", viewer.getType());
		try (InputStream image = reader.getContentResolver().openInputStream(viewer.getData())) {
			assertEquals(185, image.readAllBytes().length);
		}
	}

	/** The HTML widget shows its page, online from the server and, once downloaded, from the book's folder. */
	@Test
	public void htmlWidgetShowsItsPageOnlineAndDownloaded() throws Exception {
		assertTrue(widgetPage("Isolation signs").contains("Door signs for each isolation category."));
		ActivityOverview overview = overview("enrichments");
		// the user scrolls down to the widget's row and downloads it
		((ExpandableListView) overview.findViewById(R.id.list_enrichment)).scrollListBy(200);
		ReaderScreens.idle();
		View row = (View) ReaderScreens.findText(overview.getWindow().getDecorView(), "Isolation signs").getParent().getParent();
		press(row.findViewById(R.id.img_enrichment_download));
		waitFor(() -> page().visibleText().contains("Isolation signs (downloaded)"));
		returnToReader(overview);
		assertTrue(widgetPage("Isolation signs (downloaded)").contains("Door signs for each isolation category."));
	}

	/** What the widget's screen shows, opened from its link on the chapter; then the user closes it. */
	private static String widgetPage(String link) {
		page().tap(link);
		WebviewActivity widget = shown(WebviewActivity.class);
		WebViewEngine engine = WebViewEngine.of((WebView) widget.findViewById(R.id.browser));
		waitFor(() -> !engine.visibleText().isEmpty());
		String text = engine.visibleText();
		press(widget.findViewById(R.id.btn_dismiss));
		returnToReader(widget);
		return text;
	}

	/** The student leaves; the teacher, an owner of the study group, signs in and opens the book. */
	private void asTeacher() throws Exception {
		ReaderScreens.controller.pause().stop().destroy();
		HostScreens.logOut();
		ReaderScreens.openShelf("faculty1", "Teach#2024");
		reader = ReaderScreens.read(ReaderScreens.BOOK);
	}

	/** The page slider drawn to the last page shows its chapter; the go-to-page dialog brings back page 1. */
	@Test
	public void pageSliderAndGoToPageShowThatPage() {
		ReaderScreens.seek((SeekBar) reader.findViewById(R.id.seekBarPages), 1);
		waitFor(() -> page().visibleText().contains("Fall Prevention"));
		press(reader.findViewById(R.id.img_reader_context_menu));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_page_number)).setText("1");
		press(dialog.findViewById(R.id.btn_done));
		waitFor(() -> page().visibleText().contains("Hand Hygiene"));
	}

	/** A weblink note on a selection: its mark tapped shows its preview, whose link opens the page in the app's browser. */
	@Test
	public void weblinkNoteOpensItsPageFromItsPreview() {
		annotateSelection("alcohol-based hand rub", R.id.weblink_annotation);
		WeblinkActivity editor = shown(WeblinkActivity.class);
		((EditText) editor.findViewById(R.id.edt_weblinkURL)).setText("www.cdc.gov/handhygiene");
		((EditText) editor.findViewById(R.id.edt_weblink)).setText("hand hygiene guide");
		press(editor.findViewById(R.id.btn_save));
		returnToReader(editor);
		page().tap("alcohol-based hand rub");
		WeblinkActivity preview = shown(WeblinkActivity.class);
		press(preview.findViewById(R.id.txtURL));
		assertEquals("http://www.cdc.gov/handhygiene", nextStarted(WebviewActivity.class).getStringExtra("url"));
	}

	/** The teacher shares a synced note from its row in the feed; the next sync takes it to the server shared with the group. */
	@Test
	public void teacherSharesANoteFromTheFeed() throws Exception {
		asTeacher();
		writeNote("alcohol-based hand rub", "see the study group");
		menu(R.id.item_save_sync);
		waitFor(() -> serverNotes().contains("see the study group"));
		menu(R.id.item_feed);
		FeedsActivity feeds = shown(FeedsActivity.class);
		View row = ((ListView) feeds.findViewById(R.id.listview_feeds)).getChildAt(shownNotes(feeds).indexOf("see the study group"));
		press(row.findViewById(R.id.img_share_annotation));
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		press(((View) ReaderScreens.findText(popup, "Fundamentals study group").getParent()).findViewById(R.id.chkboxFeedsContent));
		press(popup.findViewById(R.id.saveGroups));
		ReaderScreens.back(feeds);
		returnToReader(feeds);
		menu(R.id.item_save_sync);
		waitFor(() -> new ArrayList<Object>(LocalServer.state().reader.annotations.get(ReaderScreens.BOOK).values()).stream()
				.anyMatch(n -> n.toString().contains("see the study group") && n.toString().contains("G-5001")));
	}

	/** The feed filtered to a topic: the user's note on it stays, the classmate's on another topic goes. */
	@Test
	public void feedFilteredToATopicShowsItsNotes() throws Exception {
		writeNote("negative-pressure room", "ask for the fitted respirator");
		menu(R.id.item_feed);
		FeedsActivity feeds = shown(FeedsActivity.class);
		assertEquals(2, ((ListView) feeds.findViewById(R.id.listview_feeds)).getCount());
		filter(feeds, R.string.op2_FEEDS_FILTER_TOPIC_CHAPTER, "Isolation Precautions");
		assertEquals(List.of("ask for the fitted respirator"), shownNotes(feeds));
	}

	/** The teacher's feed filtered to a group: the classmate's note shared there stays, the teacher's own note goes. */
	@Test
	public void feedFilteredToAGroupShowsItsNotes() throws Exception {
		asTeacher();
		writeNote("alcohol-based hand rub", "my own");
		menu(R.id.item_feed);
		FeedsActivity feeds = shown(FeedsActivity.class);
		assertEquals(2, ((ListView) feeds.findViewById(R.id.listview_feeds)).getCount());
		filter(feeds, R.string.op2_FEEDS_FILTER_GROUPS, "Fundamentals study group");
		assertEquals(List.of("Remember: soap and water when visibly soiled."), shownNotes(feeds));
	}

	/** The enrichments' menu downloads them all, and clears them all again. */
	@Test
	public void enrichmentsMenuDownloadsAllAndClearsAll() throws Exception {
		ActivityOverview overview = overview("enrichments");
		bulk(overview, R.string.op2_DOWNLOAD_ALL);
		waitFor(() -> page().visibleText().contains("Glove removal (downloaded)") && page().visibleText().contains("Isolation signs (downloaded)"));
		bulk(overview, R.string.op2_CLEAR_ALL_DOWNLOADS);
		waitFor(() -> !page().visibleText().contains("(downloaded)"));
	}

	/** That action of the enrichment list's menu, pressed. */
	private static void bulk(ActivityOverview overview, int action) {
		press(overview.findViewById(R.id.img_context_enrichment));
		ReaderScreens.pressText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), overview.getString(action));
	}

	/** The book left on its second chapter and opened again from its tile opens on that chapter. */
	@Test
	public void reopenedBookOpensWhereTheUserLeftIt() {
		ReaderScreens.seek((SeekBar) reader.findViewById(R.id.seekBarPages), 1);
		waitFor(() -> page().visibleText().contains("Fall Prevention"));
		menu(android.R.id.home);
		ReaderScreens.controller.pause().stop().destroy();
		String page = "android:switcher:" + R.id.pager + ":" + ReaderScreens.shelf.getTabNames().indexOf(ReaderScreens.shelf.getCurrentTabKey());
		press(ReaderScreens.shelf.getSupportFragmentManager().findFragmentByTag(page).getView().findViewById(R.id.grid_library).findViewWithTag(ReaderScreens.BOOK));
		ReaderScreens.controller = Robolectric.buildActivity(ReaderActivity.class, nextStarted(ReaderActivity.class)).setup();
		waitFor(() -> !page().visibleText().isEmpty());
		assertTrue(page().visibleText().contains("Fall Prevention"));
	}
}
