package com.tordenex.main;

import android.content.Intent;

import com.taldatra.service.DownloadService;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.reader.ReaderActivity;

import localserver.LocalServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Map;

import testsupport.AppTestRunner;
import testsupport.HostScreens;
import testsupport.TestEnv;

import static com.tordenex.main.CoreJobsTest.answer;
import static com.tordenex.main.CoreJobsTest.events;
import static com.tordenex.main.CoreJobsTest.got;
import static com.tordenex.main.CoreJobsTest.initAndLogIn;
import static com.tordenex.main.CoreJobsTest.started;
import static com.tordenex.main.CoreJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The facade's calls the host app never makes, each as a host would make it once the shelf is open; the answers come through OPReaderObserver. */
@RunWith(AppTestRunner.class)
public class FacadeCallsTest {

	static final String HYGIENE = "9780000000011";
	static final String DOSAGE = "9780000000028";
	/** Revoked by its publisher (the server's bookStatus 3). */
	static final String REVOKED = "9780000000042";

	@Before
	public void setUp() {
		TestEnv.setUp();
		events.clear();
		OPReader.addObserver(CoreJobsTest.recorder);
	}

	@After
	public void tearDown() {
		OPReader.deleteObserver(CoreJobsTest.recorder);
	}

	/** Home's eBooks tile: the shelf shown with the user's books. */
	static void shelf() {
		BookshelfActivity shelf = HostScreens.show(BookshelfActivity.class, initAndLogIn()).get();
		waitFor(() -> shelf.getBooks(shelf.getCurrentTabKey()) != null);
	}

	/** The host asks for the shelf again: a pending launch opens its book there. */
	static Intent shelfOpens(Class<?> screen) {
		OPReader.launchBookshelf();
		Robolectric.buildActivity(BookshelfActivity.class, started(BookshelfActivity.class)).setup();
		return started(screen);
	}

	@Test
	public void fetchBookmarksAnswersTheServersBookmarks() throws Exception {
		shelf();
		OPReader.fetchBookmarks(DOSAGE);
		JSONArray marks = (JSONArray) answer(OPReaderObserver.OP_BOOKMARKS_RECEIVED);
		assertEquals(1, marks.length());
		assertEquals("bm-1001-1", marks.getJSONObject(0).getString("id"));
		assertEquals("ch2-t1", marks.getJSONObject(0).getString("topicId"));
	}

	/** A book its publisher revoked is refused to the host, with its status (109). */
	@Test
	public void revokedBookIsRefusedWithItsStatus() {
		shelf();
		OPReader.fetchBookmarks(REVOKED);
		assertEquals("revokedBook", answer(OPReaderObserver.OP_INVALID_BOOK_STATUS));
	}

	@Test
	public void fetchAnnotationsAnswersTheNoteSharedWithTheUser() throws Exception {
		shelf();
		OPReader.fetchAnnotations(HYGIENE);
		JSONArray notes = (JSONArray) answer(OPReaderObserver.OP_ANNOTATIONS_RECEIVED);
		assertEquals(1, notes.length());
		assertEquals("Remember: soap and water when visibly soiled.", notes.getJSONObject(0).getString("noteText"));
	}

	@Test
	public void fetchTOCDataAnswersTheBooksChapters() throws Exception {
		shelf();
		OPReader.fetchTOCData(HYGIENE);
		JSONArray toc = (JSONArray) answer(OPReaderObserver.OP_TOC_DATA);
		assertEquals(2, toc.length());
		assertEquals("Chapter 1 Infection Control", toc.getJSONObject(0).getString("title"));
		assertEquals("Fall Prevention", toc.getJSONObject(1).getJSONArray("topics").getJSONObject(0).getString("title"));
	}

	@Test
	public void syncBookDataBringsTheServersNotesToTheDevice() {
		shelf();
		OPReader.syncBookData(DOSAGE);
		assertEquals("Sync Successful", answer(OPReaderObserver.OP_SYNC_SUCCESSFUL));
		assertTrue(DataManager.getInstance().hasBookmarkOrAnnotation(DOSAGE));
	}

	@Test
	public void deleteBookmarkRemovesItOnTheServer() {
		shelf();
		OPReader.fetchBookmarks(DOSAGE);
		answer(OPReaderObserver.OP_BOOKMARKS_RECEIVED);
		OPReader.deleteBookmark(DOSAGE, "bm-1001-1");
		assertEquals("Delete Bookmark Successfull", answer(OPReaderObserver.OP_DELETE_SUCCESSFUL));
		assertTrue(LocalServer.state().reader.bookmarks.get("1001|" + DOSAGE).isEmpty());
	}

	@Test
	public void deleteAnnotationDeletesTheUsersNoteOnTheServer() {
		shelf();
		OPReader.deleteAnnotation(DOSAGE, "ann-1001-1");
		assertEquals("Delete Annotation Successfull", answer(OPReaderObserver.OP_DELETE_SUCCESSFUL));
		Map<?, ?> notes = LocalServer.state().reader.annotations.get(DOSAGE);
		assertTrue(String.valueOf(notes.get("ann-1001-1")).contains("\"deleted\":true"));
	}

	/** A book not on the device yet opens in its overview, where it downloads. */
	@Test
	public void launchBookOpensTheBooksOverview() {
		shelf();
		OPReader.launchBook(HYGIENE);
		assertEquals(HYGIENE, shelfOpens(ActivityOverview.class).getStringExtra("key"));
	}

	/** A book and one of its linked ids: the book opens. */
	@Test
	public void launchResourceWithATocIdOpensItsBook() {
		shelf();
		OPReader.launchResource(DOSAGE, "rl-dosage-ch2");
		assertEquals(DOSAGE, shelfOpens(ActivityOverview.class).getStringExtra("key"));
	}

	/** A linked id alone opens the book whose details link it (the book downloaded for a focused-review section first). */
	@Test
	public void launchResourceOpensTheLinkedBookInTheReader() {
		shelf();
		String section = "ch1.xhtml#s1";
		OPReader.setModule(OPReader.OP_MODULE_FR);
		OPReader.setRemediations("ctx-1", "{\"remediationId\":\"r1\",\"data\":{\"contents\":[{\"sections\":[{\"sectionId\":\"" + section + "\",\"isbn\":\"" + HYGIENE + "\"}]}]}}");
		waitFor(() -> CoreJobsTest.status(section) == OPReader.OP_BOOK_NOT_DOWNLOADED);
		OPReader.downloadStudyMaterial(section);
		Robolectric.buildService(DownloadService.class, CoreJobsTest.startedService(DownloadService.class)).create().startCommand(0, 1);
		waitFor(() -> CoreJobsTest.status(section) == OPReader.OP_BOOK_DOWNLOADED);
		OPReader.setModule(OPReader.OP_MODULE_RM);
		OPReader.launchResource("rl-infection-ch2");
		assertEquals(HYGIENE, shelfOpens(ReaderActivity.class).getStringExtra("key"));
		assertFalse(got(OPReaderObserver.OP_RESOURCE_ID_NOT_AVAILABLE));
	}
}
