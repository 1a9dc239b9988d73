package com.tordenex.reader;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.Switch;
import android.widget.TextView;

import com.taldatra.openpage.R;
import com.tordenex.bookshelf.RealTabHost;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.reader.annotation.NoteActivity;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.annotation.model.NoteAnnotation;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.feeds.Filter.FeedsFilterActivity;
import com.tordenex.reader.feeds.mediator.FeedsView;
import com.tordenex.webview.WebviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import testsupport.AppTestRunner;
import testsupport.Shown;
import testsupport.TestEnv;

import static com.tordenex.reader.ReaderScreens.annotateSelection;
import static com.tordenex.reader.ReaderScreens.evaluate;
import static com.tordenex.reader.ReaderScreens.nextStarted;
import static com.tordenex.reader.ReaderScreens.page;
import static com.tordenex.reader.ReaderScreens.press;
import static com.tordenex.reader.ReaderScreens.returnToReader;
import static com.tordenex.reader.ReaderScreens.shown;
import static com.tordenex.reader.ReaderScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One job each, as a student does it in the reader: the book opened from the bookshelf, its own page running. */
@RunWith(AppTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.Spec.class })
public class ReaderJobsTest {

	private static final String FRAME = "document.getElementById('page').contentDocument";

	private ReaderActivity reader;

	@Before
	public void setUp() throws Exception {
		TestEnv.setUp();
		reader = ReaderScreens.openReader(ReaderScreens.BOOK);
	}

	/** The library lives on between tests as in one process: the reader closes as the user leaves it. */
	@After
	public void tearDown() {
		ReaderScreens.controller.pause().stop().destroy();
	}

	private void menu(int id) {
		reader.onOptionsItemSelected(new RoboMenuItem(id));
		ReaderScreens.idle();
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

	/** The note texts the feeds list, as the reader's store holds them. */
	private static List<String> notesInFeeds() {
		List<String> notes = new ArrayList<>();
		for (Annotation a : ((FeedsView) AppFacade.getInstance().i("FeedsViewMediator")).getFeedsData().getAnnotations()) {
			notes.add(a instanceof NoteAnnotation ? ((NoteAnnotation) a).getNoteText() : a.getType());
		}
		return notes;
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
		shown(FeedsActivity.class);
		assertTrue(notesInFeeds().contains("wash hands"));
		annotateSelection("hand rub", R.id.note_annotation);
		assertEquals(reader.getString(R.string.op2_READER_SELECTION_OVERLAP_MESSAGE), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void highlightInTheChosenColourMarksTheSelection() {
		annotateSelection("negative-pressure room", R.id.highlight_annotation);
		View colours = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		press(colours.findViewById(R.id.btnColor2));
		assertTrue(marks(), marks().contains("negative-pressure room:op_highlightGreen"));
		// the page dropped the selection, and with it went the annotation bar
		assertFalse(Shown.isShown(reader.getWindow().getDecorView().findViewById(R.id.highlight_annotation)));
	}

	@Test
	public void feedsAndReportOpenTheirScreens() throws Exception {
		menu(R.id.item_feed);
		assertNotNull(nextStarted(FeedsActivity.class));
		menu(R.id.item_report_xapi);
		assertNotNull(nextStarted(WebviewActivity.class));
	}

	@Test
	public void settingsChangeFontSizeAndOrientation() throws Exception {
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
		// the page shows the chapter in the new size
		assertEquals("\"18px\"", evaluate(FRAME + ".body.style.fontSize"));
	}

	private ActivityOverview overview(String tab) throws Exception {
		menu(R.id.item_toc);
		ActivityOverview overview = shown(ActivityOverview.class);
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
	public void feedFilterKeepsTheChosenAnnotationType() throws Exception {
		writeNote("alcohol-based hand rub", "wash hands");
		annotateSelection("negative-pressure room", R.id.highlight_annotation);
		press(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnColor1));
		menu(R.id.item_feed);
		FeedsActivity feeds = shown(FeedsActivity.class);
		feeds.findViewById(R.id.txt_filters).performClick();
		FeedsFilterActivity filter = shown(FeedsFilterActivity.class);
		ListView types = (ListView) filter.findViewById(R.id.listAnnotation);
		types.getChildAt(0).findViewById(R.id.chkboxFeedsContent).performClick();
		assertEquals("note", ((TextView) types.getChildAt(0).findViewById(R.id.txtFeedsContent)).getText().toString());
		filter.findViewById(R.id.btnApplyFilter).performClick();
		ReaderScreens.idle();
		// the user's note and the classmate's shared one stay; the highlight is filtered out
		List<String> notes = notesInFeeds();
		assertEquals(2, notes.size());
		assertTrue(notes.toString(), notes.contains("wash hands"));
	}
}
