package com.tordenex.reader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.taldatra.openpage.R;
import com.tordenex.bookshelf.RealTabHost;
import com.tordenex.main.SmartPhoneUserReaderInstructionOverlay;
import com.tordenex.reader.search.SearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import testsupport.AppTestRunner;
import testsupport.Shown;
import testsupport.TestEnv;

import static com.tordenex.reader.ReaderScreens.nextStarted;
import static com.tordenex.reader.ReaderScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The reader's own screens on a phone, pressing only what they show: the help overlay and the in-book search. */
@RunWith(AppTestRunner.class)
@Config(shadows = { RealTabHost.class, RealTabHost.Spec.class })
public class ReaderScreensShownTest {

	private ReaderActivity reader;

	@Before
	public void setUp() throws Exception {
		TestEnv.setUp();
		reader = ReaderScreens.openReader(ReaderScreens.BOOK);
	}

	@After
	public void tearDown() {
		ReaderScreens.controller.pause().stop().destroy();
	}

	@Test
	public void helpOverlayShowsItsPagesAndGotItClosesIt() {
		ReaderScreens.menu(R.id.item_help);
		SmartPhoneUserReaderInstructionOverlay help = Robolectric.buildActivity(SmartPhoneUserReaderInstructionOverlay.class,
				nextStarted(SmartPhoneUserReaderInstructionOverlay.class)).setup().get();
		ReaderScreens.idle();
		assertTrue(Shown.isShown(help.findViewById(R.id.swipe_text)));
		Shown.click(help.findViewById(R.id.btn_gotit));
		assertTrue(help.isFinishing());
	}

	@Test
	public void inBookSearchListsWhereTheWordIsAndThePageMarksThePickedResult() {
		SearchActivity search = search("wheels");
		assertTrue(shownExcerpt(search).contains("wheels"));
		pickFirstResult(search);
		waitFor(() -> ReaderScreens.page().visibleText().contains("Fall Prevention"));
		assertEquals("\"wheels\"", searchMarks());
		// the next search clears the last one's marks and marks its own term, seen on going back
		SearchActivity next = search("call lights");
		next.onBackPressed();
		ReaderScreens.returnToReader(next);
		assertEquals("\"call lights\"", searchMarks());
	}

	/** After the first tab's search, each other tab shown lists what it found of its own kind for that term. */
	@Test
	public void inBookSearchInTheQuizzesAndAnnotationsTabsListsTheirResults() {
		SearchActivity search = search("soap");
		ReaderScreens.pressText(search, "Quizzes");
		waitFor(() -> "Hand hygiene check".equals(shownExcerpt(search)));
		// the classmate's shared note
		ReaderScreens.pressText(search, "Annotations");
		waitFor(() -> String.valueOf(shownExcerpt(search)).startsWith("Remember: soap and water"));
	}

	/**
	 * The book's downloaded search database: the text is found at each place, with the words around it; an
	 * enrichment's description is matched with the term as typed, a quote just a character.
	 */
	@Test
	public void inBookSearchFindsEachPlaceWithTheWordsAroundItAndTakesTheTermAsText() {
		SearchActivity search = search("hand");
		assertEquals(4, shownExcerpts(search).size());
		assertEquals("sion of infection. Use an alcohol-based hand rub unless the hands are visibly soiled; then wash with soa...", shownExcerpts(search).get(2));
		// the tab shown searches the term (no enrichment says it) before the next term is typed
		ReaderScreens.pressText(search, "Enrichments");
		waitFor(() -> ReaderScreens.findText(search.getWindow().getDecorView(), "No results found") != null);
		find(search, "glove");
		waitFor(() -> "Glove removal".equals(shownExcerpt(search)));
		find(search, "glove's");
		waitFor(() -> ReaderScreens.findText(search.getWindow().getDecorView(), "No results found") != null);
	}

	/** The term typed in the search screen's box and searched in the tab shown. */
	private static void find(SearchActivity search, String term) {
		((EditText) search.findViewById(R.id.search_term)).setText(term);
		Shown.click(search.findViewById(R.id.btn_search));
		ReaderScreens.idle();
	}

	/** Searches the book's text from the reader's menu; the search screen once its list shows a result. */
	private SearchActivity search(String term) {
		ReaderScreens.menu(R.id.item_search);
		SearchActivity search = ReaderScreens.shown(SearchActivity.class);
		((EditText) search.findViewById(R.id.search_term)).setText(term);
		ReaderScreens.idle();
		Shown.click(search.findViewById(R.id.btn_search));
		waitFor(() -> shownExcerpt(search) != null);
		return search;
	}

	private static void pickFirstResult(SearchActivity search) {
		ReaderScreens.pressText(search, shownExcerpt(search));
		ReaderScreens.returnToReader(search);
	}

	/** The search marks on the page's chapter. */
	private static String searchMarks() {
		return ReaderScreens.evaluate("Array.prototype.map.call(document.getElementById('page').contentDocument"
				+ ".querySelectorAll('[data-search]'), function (m) { return m.textContent; }).join('|')");
	}

	/** The first result row's excerpt as the shown tab's list shows it, or null. */
	private static String shownExcerpt(SearchActivity search) {
		List<String> excerpts = shownExcerpts(search);
		return excerpts.isEmpty() ? null : excerpts.get(0).trim();
	}

	/** The result rows' excerpts the shown tab's list shows. */
	private static List<String> shownExcerpts(SearchActivity search) {
		List<String> shown = new ArrayList<>();
		ViewGroup tabs = (ViewGroup) search.findViewById(R.id.search_pager);
		for (int t = 0; t < tabs.getChildCount(); t++) {
			ViewGroup list = (ViewGroup) tabs.getChildAt(t).findViewById(R.id.list_contents);
			for (int i = 0; i < list.getChildCount(); i++) {
				View excerpt = list.getChildAt(i).findViewById(R.id.txt_content);
				if (Shown.isShown(excerpt)) {
					shown.add(((TextView) excerpt).getText().toString());
				}
			}
		}
		return shown;
	}
}
