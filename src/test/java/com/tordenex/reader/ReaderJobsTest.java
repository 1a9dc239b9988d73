package com.tordenex.reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.AbsSpinner;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SpinnerAdapter;
import android.widget.TabHost;
import android.widget.Switch;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import app.events.NamedPayload;

import com.taldatra.openpage.R;
import com.tordenex.bookshelf.RealTabHost;
import com.tordenex.components.CustomisedSpinner;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.overview.FRBookmarkActivity;
import com.tordenex.reader.annotation.HyperLinkActivity;
import com.tordenex.reader.annotation.NoteActivity;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.feeds.Filter.FeedsFilterActivity;
import com.tordenex.reader.feeds.mediator.FeedsView;
import com.tordenex.reader.mediator.ReaderViewMediator;
import com.tordenex.reader.search.SearchActivity;
import com.tordenex.reader.webbridge.JsBridge;
import com.tordenex.webview.WebviewActivity;

import localserver.LocalServer;

import org.json.JSONObject;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import testsupport.AppTestRunner;
import testsupport.TestEnv;

import static com.tordenex.reader.ReaderScreens.nextStarted;
import static com.tordenex.reader.ReaderScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One job each, through the reader with a book downloaded and opened from the bookshelf; the test plays the page. */
@RunWith(AppTestRunner.class)
@Config(shadows = { ReaderJobsTest.PageWebView.class, RealTabHost.class, RealTabHost.Spec.class })
public class ReaderJobsTest {

	/** The page's side of the web view: every script the reader sends it. */
	@Implements(WebView.class)
	public static class PageWebView extends ShadowWebView {
		static final List<String> scripts = new ArrayList<>();

		@Implementation
		@Override
		protected void loadUrl(String url) {
			super.loadUrl(url);
			scripts.add(url);
		}
	}

	private ReaderActivity reader;

	@Before
	public void setUp() throws Exception {
		TestEnv.setUp();
		PageWebView.scripts.clear();
		reader = ReaderScreens.openReader(ReaderScreens.BOOK);
		waitFor(() -> sent("/android_asset/web/reader.html"));
	}

	/** The library lives on between tests as in one process: the reader closes as the user leaves it. */
	@After
	public void tearDown() {
		ReaderScreens.controller.pause().stop().destroy();
	}

	private static boolean sent(String part) {
		for (String s : PageWebView.scripts) {
			if (s.contains(part)) {
				return true;
			}
		}
		return false;
	}

	private static String call(int actionType, int dataType, Object params) throws Exception {
		return new JSONObject().put("actionType", actionType).put("dataType", dataType)
				.put("stringParams", params.toString()).put("id", "t" + dataType).toString();
	}

	private void menu(int id) {
		reader.onOptionsItemSelected(new RoboMenuItem(id));
		ReaderScreens.idle();
	}

	/** The page stores an annotation the user made on it (updateData 104/4). */
	private static void annotate(String id, String type, String extra) throws Exception {
		JsBridge.getInstance().updateData(call(104, 4, "{\"id\":\"" + id + "\",\"type\":\"" + type
				+ "\",\"chapterId\":\"ch1\",\"topicId\":\"ch1-t1\",\"spineId\":\"ch1\",\"startRange\":0,\"endRange\":20,\"groups\":[],\"isDirty\":true,\"inSession\":true,\"lastModifiedTime\":\"1700000000000\"" + extra + "}"));
		ReaderScreens.idle();
	}

	@Test
	public void opensTheBookAndAnswersThePage() throws Exception {
		assertFalse(reader.isFinishing());
		assertEquals("Infection Control Essentials", ((TextView) reader.findViewById(R.id.txtBookTitle)).getText().toString());
		JsBridge page = JsBridge.getInstance();
		page.getData(call(0, 0, ""));
		page.getData(call(0, 2, ""));
		waitFor(() -> sent("handleGetDataCallBack('t2'"));
		assertTrue(sent("handleGetDataCallBack('t0', '" + ReaderScreens.BOOK + "')"));
		assertTrue(sent("package_doc_path"));
	}

	/** The page's learning statements reach the server's store; one made offline goes out when the network is back. */
	@Test
	public void statementsReachTheServersStore() throws Exception {
		List<?> store = LocalServer.state().sinks.statements;
		JsBridge.getInstance().updateData(call(104, 20, "{\"verb\":{\"id\":\"http://adlnet.gov/expapi/verbs/experienced\"},\"object\":{\"id\":\"ch1\"}}"));
		waitFor(() -> store.size() == 1);
		ConnectivityManager network = (ConnectivityManager) reader.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		JsBridge.getInstance().updateData(call(104, 20, "{\"verb\":{\"id\":\"http://adlnet.gov/expapi/verbs/completed\"},\"object\":{\"id\":\"ch1\"}}"));
		Thread.sleep(300);
		assertEquals(1, store.size());
		shadowOf(network).setActiveNetworkInfo(online);
		reader.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> store.size() == 2);
		assertTrue(String.valueOf(store.get(1)).contains("completed"));
	}

	@Test
	public void exitAsksToSyncUnsavedChanges() throws Exception {
		JsBridge.getInstance().updateData(call(104, 3, "[{\"id\":\"b1\",\"spineId\":\"ch1\",\"isDirty\":true}]"));
		menu(android.R.id.home);
		assertEquals(reader.getString(R.string.op2_READER_SYNC_TITLE),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void pagesThroughTheBook() throws Exception {
		JsBridge page = JsBridge.getInstance();
		page.updateData(call(122, 31, "ch1,ch2"));
		page.updateData(call(122, 17, "{\"currentPage\":1}"));
		ReaderScreens.idle();
		assertEquals("2/2", ((TextView) reader.findViewById(R.id.txtPagesCount)).getText().toString());
		PageWebView.scripts.clear();
		((ReaderViewMediator) AppFacade.getInstance().i("ReaderViewMediator")).onSwipeLeft();
		ReaderScreens.idle();
		assertTrue(sent("notifyJSObservers('swipeLeft'"));
	}

	@Test
	public void servesTheBooksFilesToThePage() throws Exception {
		WebView webView = (WebView) reader.findViewById(R.id.webView);
		String base = "http://127.0.0.1:9543/";
		WebResourceResponse opf = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView,
				base + "OEBPS/content.opf");
		assertTrue(new String(opf.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<package"));
	}

	/** The chapter's audio: the page refers to it and the web view fetches it, in ranges, from the media proxy. */
	@Test
	public void chaptersAudioPlaysThroughTheMediaProxy() throws Exception {
		WebView webView = (WebView) reader.findViewById(R.id.webView);
		String base = "http://127.0.0.1:9543/";
		WebResourceResponse chapter = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, base + "OEBPS/ch1.xhtml");
		assertTrue(new String(chapter.getData().readAllBytes(), StandardCharsets.UTF_8).contains("src=\"audio/hand-rub-steps.mp3\""));
		// media are left to the web view, which asks the proxy with the reader's cookie
		assertNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, base + "OEBPS/audio/hand-rub-steps.mp3"));
		HttpURLConnection audio = (HttpURLConnection) new URL(base + "OEBPS/audio/hand-rub-steps.mp3").openConnection();
		audio.setRequestProperty("Cookie", "authToken=com.taldatra.openpage");
		assertEquals(200, audio.getResponseCode());
		assertEquals("audio/mp3", audio.getContentType());
		byte[] frames = audio.getInputStream().readAllBytes();
		assertEquals(1440, frames.length);
		assertEquals((byte) 0xFF, frames[0]);
	}

	@Test
	public void searchResultMovesThePage() throws Exception {
		menu(R.id.item_search);
		Intent search = nextStarted(SearchActivity.class);
		assertNotNull(search);
		shadowOf(reader).receiveResult(search, 3,
				new Intent().putExtra("data", "{\"searchType\":\"booktext\",\"spineId\":\"ch1\"}"));
		ReaderScreens.idle();
		assertTrue(sent("moveToSearchNative"));
	}

	@Test
	public void bookmarkIsCreatedListedAndOpened() throws Exception {
		menu(R.id.item_create_bookmark);
		assertTrue(sent("notifyJSObservers('renderBookmark'"));
		menu(R.id.item_bookmarks);
		Intent list = nextStarted(FRBookmarkActivity.class);
		assertNotNull(list);
		shadowOf(reader).receiveResult(list, 1,
				new Intent().putExtra("data", "{\"id\":\"b1\",\"type\":\"bookmarks\"}"));
		ReaderScreens.idle();
		assertTrue(sent("moveToBookmarkNative"));
	}

	@Test
	public void tableOfContentsMovesToTheTopic() throws Exception {
		ActivityOverview overview = overview("contents");
		assertFalse(overviewIntent.getBooleanExtra("isLaunchedFromBookshelf", true));
		// the open book: its test plan year under the title, nothing to download
		assertEquals("2023", ((TextView) overview.findViewById(R.id.txt_book_author_overview)).getText().toString());
		assertEquals(View.GONE, overview.findViewById(R.id.imgStartDownload).getVisibility());
		shadowOf(reader).receiveResult(overviewIntent, Activity.RESULT_FIRST_USER,
				new Intent().putExtra("data", "{\"href\":\"ch2.xhtml\",\"readerLaunchOrigin\":2}"));
		ReaderScreens.idle();
		assertTrue(sent("navigateToTopic"));
	}

	@Test
	public void noteOnASelectionOpensTheEditorUnlessItOverlaps() throws Exception {
		reader.update(null, new NamedPayload("ANNOTATION_MENU_CLICKED", "note"));
		ReaderScreens.idle();
		assertTrue(sent("notifyJSObservers('checkSelectionOverlapped'"));
		JsBridge.getInstance().performAction(call(131, 0, "{\"isSelectionOverlapped\":true}"));
		ReaderScreens.idle();
		assertEquals(reader.getString(R.string.op2_READER_SELECTION_OVERLAP_MESSAGE), ShadowToast.getTextOfLatestToast());
		JsBridge.getInstance().performAction(call(131, 0, "{\"isSelectionOverlapped\":false}"));
		ReaderScreens.idle();
		Intent editor = nextStarted(NoteActivity.class);
		assertEquals("create", editor.getStringExtra("mode"));
	}

	/** Robolectric's spinner shadow reports every setSelection at once; a device's spinner reports changes after layout. */
	@Implements(AbsSpinner.class)
	public static class RealSpinner extends ShadowAdapterView<SpinnerAdapter> {
	}

	/** A hyperlink made earlier is edited: its target chapter is picked from the picker dialog and saved to the page. */
	@Test
	@Config(shadows = RealSpinner.class)
	public void hyperlinkTargetIsPickedFromTheChapterPicker() throws Exception {
		annotate("k1", "hyperlink", ",\"label\":\"see gloves\",\"linkedBookId\":\"" + ReaderScreens.BOOK
				+ "\",\"linkedBookTitle\":\"Infection Control Essentials\",\"linkedChapterTitle\":\"\",\"linkedSpineId\":\"ch1\",\"linkedTopicId\":\"\"");
		JsBridge.getInstance().performAction(call(100, 0, "{\"launchedFromPage\":false,\"annotations\":[\"k1\"]}"));
		ReaderScreens.idle();
		HyperLinkActivity editor = Robolectric.buildActivity(HyperLinkActivity.class, nextStarted(HyperLinkActivity.class)).setup().get();
		editor.findViewById(R.id.btnEdit).performClick();
		ReaderScreens.idle();
		CustomisedSpinner chapters = (CustomisedSpinner) editor.findViewById(R.id.spinnerChapter_edt);
		chapters.performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		ListView list = (ListView) picker.findViewById(R.id.listView);
		assertEquals("Hand Hygiene", ((JSONObject) list.getAdapter().getItem(2)).getString("title"));
		list.performItemClick(null, 2, 2);
		ReaderScreens.idle();
		assertFalse(picker.isShowing());
		assertEquals(2, chapters.getSelectedItemPosition());
		PageWebView.scripts.clear();
		editor.findViewById(R.id.btn_save).performClick();
		ReaderScreens.idle();
		assertTrue(sent("notifyJSObservers('processAnnotation'") && sent("Hand Hygiene"));
	}

	@Test
	public void feedsAndReportOpenTheirScreens() throws Exception {
		menu(R.id.item_feed);
		assertNotNull(nextStarted(FeedsActivity.class));
		menu(R.id.item_report_xapi);
		assertNotNull(nextStarted(WebviewActivity.class));
	}

	@Test
	public void settingsChangeFontSizeAnnotationsAndOrientation() throws Exception {
		menu(R.id.item_setting);
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		SeekBar font = (SeekBar) popup.findViewById(R.id.fontSizeSeekBar);
		font.setProgress(6);
		shadowOf(font).getOnSeekBarChangeListener().onStopTrackingTouch(font);
		((Switch) popup.findViewById(R.id.showHideAnnotations)).setChecked(false);
		popup.findViewById(R.id.orientation_landscape).performClick();
		popup.findViewById(R.id.btn_save).performClick();
		ReaderScreens.idle();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, reader.getRequestedOrientation());
		assertTrue(sent("notifyJSObservers('applySettings'") && sent("fontSize\\\":18"));
		JsBridge.getInstance().getData(call(0, 12, ""));
		waitFor(() -> sent("handleGetDataCallBack('t12', 'false')"));
	}

	@Test
	public void annotationOpensForEditingAndIsDeleted() throws Exception {
		annotate("n1", "note", ",\"noteText\":\"wash hands\"");
		JsBridge.getInstance().performAction(call(100, 0, "{\"launchedFromPage\":false,\"annotations\":[\"n1\"]}"));
		ReaderScreens.idle();
		Intent editor = nextStarted(NoteActivity.class);
		assertEquals("preview", editor.getStringExtra("mode"));
		assertTrue(editor.getStringExtra("data").contains("wash hands"));
		shadowOf(reader).receiveResult(editor, Activity.RESULT_CANCELED, new Intent().putExtra("actionType", "save")
				.putExtra("data", "{\"noteText\":\"wash hands often\"}"));
		ReaderScreens.idle();
		assertTrue(sent("notifyJSObservers('processAnnotation'") && sent("wash hands often") && sent("update"));
		shadowOf(reader).receiveResult(editor, Activity.RESULT_CANCELED, new Intent().putExtra("actionType", "delete")
				.putExtra("data", "n1"));
		ReaderScreens.idle();
		assertTrue(sent("delete"));
		// made and removed in this session: nothing is left to sync, the reader just closes
		menu(android.R.id.home);
		assertTrue(reader.isFinishing());
	}

	@Test
	public void syncBringsSharedNotesAndSendsNewOnes() throws Exception {
		// the opening sync brought the classmate's note shared to the study group; the page asks for it
		JsBridge.getInstance().getData(call(0, 8, ""));
		waitFor(() -> sent("handleGetDataCallBack('t8'"));
		assertTrue(sent("ann-1002-1"));
		annotate("n1", "note", ",\"noteText\":\"wash hands\"");
		menu(R.id.item_save_sync);
		waitFor(() -> sent("notifyJSObservers('syncData'"));
		assertTrue(sent("wash hands"));
		// the server has the note now: leaving asks nothing
		menu(android.R.id.home);
		assertTrue(reader.isFinishing());
	}

	private Intent overviewIntent;

	/** The book overview opened from the reader's contents button, on the given tab. */
	private ActivityOverview overview(String tab) throws Exception {
		menu(R.id.item_toc);
		overviewIntent = nextStarted(ActivityOverview.class);
		ActivityOverview overview = Robolectric.buildActivity(ActivityOverview.class, overviewIntent).setup().get();
		((TabHost) overview.findViewById(R.id.tabhost)).setCurrentTabByTag(tab);
		ReaderScreens.idle();
		return overview;
	}

	@Test
	public void enrichmentsAreListedAndDownloaded() throws Exception {
		ActivityOverview overview = overview("enrichments");
		TextView info = (TextView) overview.findViewById(R.id.txt_download_info);
		assertEquals("Glove removal", ((TextView) overview.findViewById(R.id.txt_enrichment_listcontent)).getText().toString());
		overview.findViewById(R.id.img_enrichment_download).performClick();
		waitFor(() -> info.getText().toString().startsWith("downloaded 185 Bytes of"));
	}

	@Test
	public void quizzesTabOpensTheQuizInTheReader() throws Exception {
		ActivityOverview overview = overview("quizzes");
		TextView quiz = (TextView) overview.findViewById(R.id.txt_listcontent);
		assertEquals("Hand hygiene check", quiz.getText().toString());
		ListView list = (ListView) quiz.getParent().getParent();
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(overview.isFinishing());
		shadowOf(reader).receiveResult(overviewIntent, shadowOf(overview).getResultCode(),
				shadowOf(overview).getResultIntent());
		ReaderScreens.idle();
		assertTrue(sent("navigateToTopic"));
	}

	@Test
	public void feedFilterKeepsTheChosenAnnotationType() throws Exception {
		annotate("n1", "note", ",\"noteText\":\"wash hands\"");
		annotate("h1", "highlight", ",\"cssClass\":\"highlight_yellow\"");
		menu(R.id.item_feed);
		FeedsActivity feeds = Robolectric.buildActivity(FeedsActivity.class, nextStarted(FeedsActivity.class)).setup().get();
		feeds.findViewById(R.id.txt_filters).performClick();
		FeedsFilterActivity filter = Robolectric.buildActivity(FeedsFilterActivity.class, nextStarted(FeedsFilterActivity.class)).setup().get();
		ListView types = (ListView) filter.findViewById(R.id.listAnnotation);
		types.getChildAt(0).findViewById(R.id.chkboxFeedsContent).performClick();
		assertEquals("note", ((TextView) types.getChildAt(0).findViewById(R.id.txtFeedsContent)).getText().toString());
		filter.findViewById(R.id.btnApplyFilter).performClick();
		ReaderScreens.idle();
		// the user's note and the classmate's shared one stay; the highlight is filtered out
		List<String> shown = new ArrayList<>();
		for (Annotation a : ((FeedsView) AppFacade.getInstance().i("FeedsViewMediator")).getFeedsData().getAnnotations()) {
			shown.add(a.getAnnotationId());
		}
		assertEquals(List.of("ann-1002-1", "n1"), shown);
	}

	@Test
	public void teacherSharesANoteWithAGroup() throws Exception {
		ReaderScreens.controller.pause().stop().destroy();
		LocalServer.state().reader.groups.get("G-5001").subscribers.add("2001");
		reader = ReaderScreens.openReader(ReaderScreens.BOOK, "faculty1", "Teach#2024");
		annotate("n1", "note", ",\"noteText\":\"see the study group\"");
		JsBridge.getInstance().performAction(call(100, 0, "{\"launchedFromPage\":false,\"annotations\":[\"n1\"]}"));
		ReaderScreens.idle();
		NoteActivity editor = Robolectric.buildActivity(NoteActivity.class, nextStarted(NoteActivity.class)).setup().get();
		editor.findViewById(R.id.btnShare).performClick();
		View groups = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView list = (ListView) groups.findViewById(R.id.listView_groups);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Fundamentals study group", ((TextView) row.findViewById(R.id.txtFeedsContent)).getText().toString());
		row.findViewById(R.id.chkboxFeedsContent).performClick();
		groups.findViewById(R.id.saveGroups).performClick();
		ReaderScreens.idle();
		assertTrue(sent("notifyJSObservers('processAnnotation'") && sent("G-5001"));
	}
}
