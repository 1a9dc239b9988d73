package com.tordenex.reader;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.taldatra.openpage.R;
import com.taldatra.service.DownloadService;
import com.tordenex.bookshelf.RealTabHost;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.SmartPhoneUserReaderInstructionOverlay;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.BookshelfManager;
import com.tordenex.reader.search.SearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import testsupport.AppTestRunner;
import testsupport.Shown;
import testsupport.TestEnv;

import static com.tordenex.reader.ReaderScreens.nextStarted;
import static com.tordenex.reader.ReaderScreens.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
		reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_help));
		SmartPhoneUserReaderInstructionOverlay help = Robolectric.buildActivity(SmartPhoneUserReaderInstructionOverlay.class,
				nextStarted(SmartPhoneUserReaderInstructionOverlay.class)).setup().get();
		ReaderScreens.idle();
		assertTrue(Shown.isShown(help.findViewById(R.id.swipe_text)));
		Shown.click(help.findViewById(R.id.btn_gotit));
		assertTrue(help.isFinishing());
	}

	@Test
	public void inBookSearchListsWhereTheWordIs() {
		// the system runs the download service the library started for the book's search database
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
		}
		Book book = ((BookshelfManager) AppFacade.getInstance().j("LIBRARY_PROXY")).getCurrentBook();
		waitFor(() -> book.getSearchDbDownloadStatus() == 1);

		reader.onOptionsItemSelected(new RoboMenuItem(R.id.item_search));
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, nextStarted(SearchActivity.class)).setup().get();
		((EditText) search.findViewById(R.id.search_term)).setText("soap");
		ReaderScreens.idle();
		Shown.click(search.findViewById(R.id.btn_search));
		ViewGroup results = (ViewGroup) search.findViewById(R.id.list_contents);
		waitFor(() -> shownExcerpt(results) != null);
		assertTrue(shownExcerpt(results).getText().toString().contains("soap"));
	}

	/** A result row's excerpt as the list shows it, or null. */
	private static TextView shownExcerpt(ViewGroup list) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View excerpt = list.getChildAt(i).findViewById(R.id.txt_content);
			if (Shown.isShown(excerpt)) {
				return (TextView) excerpt;
			}
		}
		return null;
	}
}
