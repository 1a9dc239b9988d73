package com.tordenex.reader;

import com.tordenex.bookshelf.RealTabHost;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.ReaderState;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.BookshelfManager;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.annotation.model.AnnotationManager;
import com.tordenex.reader.annotation.model.HighlightAnnotation;
import com.tordenex.reader.annotation.model.NoteAnnotation;
import com.tordenex.reader.annotation.model.WebLinkAnnotation;
import com.tordenex.reader.feeds.model.FeedsModel;
import com.tordenex.reader.feeds.presenter.FeedsPresenter;
import com.tordenex.reader.search.SearchDatabase;
import com.tordenex.reader.search.results.SearchController;
import com.tordenex.reader.sync.SyncController;
import com.tordenex.reader.webbridge.JsBridge;

import localserver.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import java.util.ArrayList;
import java.util.Arrays;

import testsupport.AppTestRunner;
import testsupport.TestEnv;

import static org.junit.Assert.assertEquals;
import static com.tordenex.reader.ReaderScreens.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The annotation payloads the reader sends to the page and the server on create, update and delete. */
@RunWith(AppTestRunner.class)
public class ReaderRulesTest {

	@Before
	public void setUp() {
		TestEnv.setUp();
	}

	@After
	public void tearDown() {
		if (ReaderScreens.controller != null) {
			ReaderScreens.controller.pause().stop().destroy();
			ReaderScreens.controller = null;
		}
		AppFacade.getInstance().removeProxy("LIBRARY_PROXY");
		AppFacade.getInstance().removeProxy("ANNOTATION_PROXY");
		AppFacade.getInstance().removeProxy("SEARCH_PROXY");
		SearchDatabase.release();
	}

	@Test
	public void highlightPayloadKeepsUnsentFieldsOnUpdateAndLeavesOutEmptyStyling() throws Exception {
		HighlightAnnotation highlight = new HighlightAnnotation();
		highlight.fromJson(new JSONObject().put("id", "a1").put("type", "highlight").put("spineId", "s1")
				.put("startRange", 3).put("endRange", 9).put("groups", new JSONArray().put("g1"))
				.put("cssClass", "yellow").put("selectedText", "word").put("inSession", true).put("isDirty", true));
		// an update carries only what changed
		highlight.fromJson(new JSONObject().put("id", "a1").put("cssClass", "green"));
		JSONObject sent = highlight.toJson();
		assertEquals("a1", sent.getString("id"));
		assertEquals("highlight", sent.getString("type"));
		assertEquals("s1", sent.getString("spineId"));
		assertEquals(3, sent.getInt("startRange"));
		assertEquals(9, sent.getInt("endRange"));
		assertEquals("g1", sent.getJSONArray("groups").getString(0));
		assertEquals("green", sent.getString("cssClass"));
		assertEquals("word", sent.getString("selectedText"));
		assertTrue(sent.getBoolean("inSession"));
		assertTrue(highlight.isDirty());

		HighlightAnnotation plain = new HighlightAnnotation();
		plain.fromJson(new JSONObject().put("id", "a2").put("type", "highlight").put("cssClass", "").put("selectedText", ""));
		assertFalse(plain.toJson().has("cssClass"));
		assertFalse(plain.toJson().has("selectedText"));
	}

	@Test
	public void deletedFlagAndLocalStateStayOutOfThePayload() throws Exception {
		NoteAnnotation note = new NoteAnnotation();
		note.fromJson(new JSONObject().put("id", "n1").put("type", "note").put("deleted", true).put("isDirty", false));
		JSONObject sent = note.toJson();
		assertTrue(note.getDeleted());
		assertFalse(note.isDirty());
		assertFalse(sent.has("deleted"));
		assertFalse(sent.has("isDirty"));
		// a note without text is sent with an empty text, never without the key
		assertEquals("", sent.getString("noteText"));
	}

	@Test
	public void annotationWithoutIdReadsNothingAndWeblinkNeedsItsLabel() throws Exception {
		NoteAnnotation note = new NoteAnnotation();
		note.fromJson(new JSONObject().put("type", "note").put("spineId", "s1").put("noteText", "hi"));
		JSONObject sent = note.toJson();
		assertFalse(sent.has("type"));
		assertFalse(sent.has("spineId"));

		WebLinkAnnotation link = new WebLinkAnnotation();
		link.fromJson(new JSONObject().put("id", "w1").put("type", "weblink").put("url", "http://x/"));
		assertFalse(link.toJson().has("url"));
		link.fromJson(new JSONObject().put("id", "w1").put("label", "X").put("url", "http://x/"));
		assertEquals("X", link.toJson().getString("label"));
		assertEquals("http://x/", link.toJson().getString("url"));
		assertEquals("weblink", link.toJson().getString("type"));
	}

	@Test
	public void feedFiltersKeepChosenChaptersThenTypesThenSharedGroups() throws Exception {
		ReaderState.selectedTitle = "1";
		Book book = new Book();
		Group group = new Group();
		group.parseJson(new JSONObject().put("id", "g1").put("title", "G").put("groupType", "private")
				.put("owners", new JSONArray()).put("totalSubscribers", 1));
		book.addGroup(group);
		// the library's current book and the book's annotations, as the reader leaves them registered
		currentBook(book);
		AnnotationManager annotations = new AnnotationManager("ANNOTATION_PROXY") {
			@Override
			protected void T(String name) {
			}
		};
		AppFacade.getInstance().a(annotations);
		annotations.getAnnotations().addAll(Arrays.asList(
				annotation(new NoteAnnotation(), "n1", "note", "c1", "", false, "g1", "g2"),
				annotation(new NoteAnnotation(), "n2", "note", "c1", "t1", false, "g1", "g2"),
				annotation(new NoteAnnotation(), "n3", "note", "c2", "t2", false, "g3", "g4"),
				annotation(new WebLinkAnnotation(), "w1", "weblink", "c1", "", false, "g1", "g2"),
				annotation(new NoteAnnotation(), "d1", "note", "c1", "", true, "g1", "g2"),
				annotation(new HighlightAnnotation(), "h1", "highlight", "c1", "", false, "g1", "g2")));

		FeedsPresenter feeds = new FeedsPresenter("FEEDS_PROXY", false);
		FeedsModel model = feeds.getFeedsModel();
		// unfiltered: no deleted ones, no highlights when the feed hides them
		assertEquals(Arrays.asList("n1", "n2", "n3", "w1"), ids(model.getAnnotations()));

		model.setExpanded(true);
		// a chapter counts for its own annotations only; a topic for its annotations
		model.setPendingIds(new ArrayList<String>(Arrays.asList("c1", "t2")));
		feeds.updateFeedList();
		assertEquals(Arrays.asList("n1", "n3", "w1"), ids(model.getAnnotations()));

		model.setRemovedIds(new ArrayList<String>(Arrays.asList("note")));
		feeds.updateFeedList();
		assertEquals(Arrays.asList("n1", "n3"), ids(model.getAnnotations()));

		model.setFilterIds(new ArrayList<String>(Arrays.asList("g3")));
		feeds.updateFeedList();
		assertEquals(Arrays.asList("n3"), ids(model.getAnnotations()));
	}

	/** The reader open on the book after its opening sync brought the classmate's shared note. */
	private static AnnotationManager openedReader() throws Exception {
		ReaderScreens.openReader(ReaderScreens.BOOK);
		AnnotationManager annotations = (AnnotationManager) AppFacade.getInstance().retrieveProxy("ANNOTATION_PROXY");
		waitFor(() -> annotations.findAnnotation("ann-1002-1") != null);
		return annotations;
	}

	private static JSONObject note(String id, String text, String... groups) throws Exception {
		return new JSONObject().put("id", id).put("type", "note").put("chapterId", "ch1").put("topicId", "ch1-t1")
				.put("spineId", "ch1").put("startRange", 0).put("endRange", 20).put("noteText", text)
				.put("groups", new JSONArray(Arrays.asList(groups))).put("lastModifiedTime", "1700000000000");
	}

	/** What the page sends for an annotation or the bookmarks the user made on it (updateData 104/4, 104/3). */
	private static void page(int dataType, Object data) throws Exception {
		JsBridge.getInstance().updateData(new JSONObject().put("actionType", 104).put("dataType", dataType)
				.put("stringParams", data.toString()).put("id", "t").toString());
		ReaderScreens.idle();
	}

	@Test
	@Config(shadows = { RealTabHost.class, RealTabHost.Spec.class })
	public void syncResponseOverridesLocalEditsAddsNewOnesAndDropsDeletedOnes() throws Exception {
		AnnotationManager annotations = openedReader();
		BookshelfManager library = (BookshelfManager) AppFacade.getInstance().retrieveProxy("LIBRARY_PROXY");
		SyncController sync = (SyncController) AppFacade.getInstance().retrieveProxy("READER_SYNC_PROXY");
		page(4, note("n1", "mine").put("isDirty", true).put("inSession", true));
		page(3, new JSONArray().put(new JSONObject().put("id", "b1").put("spineId", "ch1").put("isDirty", true)));
		assertTrue(annotations.findAnnotation("n1").isDirty());
		assertTrue(library.getDirty());

		sync.applySyncResponse(new JSONObject().put("lastSyncTime", "77")
				.put("annotations", new JSONArray().put(note("n1", "theirs")).put(note("s1", "new")))
				.put("deletedAnnotations", new JSONArray().put("ann-1002-1"))
				.put("bookmarks", new JSONArray().put(new JSONObject().put("id", "b2").put("spineId", "ch2"))));
		// the server's copy wins and is stored clean, not as made in this session
		NoteAnnotation n1 = (NoteAnnotation) annotations.findAnnotation("n1");
		assertEquals("theirs", n1.getNoteText());
		assertFalse(n1.isDirty());
		assertFalse(n1.isInSession());
		assertFalse(annotations.findAnnotation("s1").isDirty());
		assertNull(annotations.findAnnotation("ann-1002-1"));
		assertEquals(0, annotations.getDeletedIdsJson().length());
		// the server's bookmarks replace the local ones, which count as sent
		assertEquals(1, library.getCurrentBook().getAnnotations().size());
		assertEquals("b2", library.getCurrentBook().getAnnotations().get(0).getId());
		assertFalse(library.getDirty());
		assertEquals("77", library.getBookField(ReaderScreens.BOOK));
		JSONObject toPage = sync.getSyncResponse();
		assertEquals(2, toPage.getJSONArray("annotations").length());
		assertEquals("ann-1002-1", toPage.getJSONArray("deletedAnnotations").getString(0));

		// empty lists reach the page only for bookmarks
		sync.applySyncResponse(new JSONObject().put("lastSyncTime", "78").put("annotations", new JSONArray())
				.put("deletedAnnotations", new JSONArray()).put("bookmarks", new JSONArray()));
		assertEquals("[\"bookmarks\"]", sync.getSyncResponse().names().toString());
	}

	@Test
	@Config(shadows = { RealTabHost.class, RealTabHost.Spec.class })
	public void syncSendsDirtyAnnotationsWithoutGroupsTheUserLeftAndDeletionsOfSyncedOnes() throws Exception {
		AnnotationManager annotations = openedReader();
		Book book = ((BookshelfManager) AppFacade.getInstance().retrieveProxy("LIBRARY_PROXY")).getCurrentBook();
		SyncController sync = (SyncController) AppFacade.getInstance().retrieveProxy("READER_SYNC_PROXY");
		int groups = book.getGroupIds().length();
		page(4, note("n1", "mine", "G-5001").put("isDirty", true).put("inSession", true));
		// the student left the study group on another device
		LocalServer.state().reader.groups.get("G-5001").subscribers.remove("1001");

		sync.fetchSubscribedGroups();
		waitFor(() -> !annotations.findAnnotation("n1").isDirty());
		// the group is gone from the book, the others are kept once; the note went out without it
		assertFalse(book.getGroupIds().toString().contains("G-5001"));
		assertEquals(groups - 1, book.getGroupIds().length());
		assertEquals(0, annotations.findAnnotation("n1").getGroups().length());
		// the classmate's note shared only there is no longer the student's to see
		assertNull(annotations.findAnnotation("ann-1002-1"));

		// a synced note deleted here stays flagged until the server has the deletion
		annotations.removeAnnotation("n1");
		assertTrue(annotations.findAnnotation("n1").getDeleted());
		assertEquals("n1", annotations.getDeletedIdsJson().getString(0));
		sync.fetchSubscribedGroups();
		waitFor(() -> annotations.getDeletedIdsJson().length() == 0);
		Object stored = LocalServer.state().reader.annotations.get(ReaderScreens.BOOK).get("n1");
		assertTrue(stored.toString().contains("\"deleted\":true"));
	}

	/** The library's current book, as the reader leaves it registered. */
	private static void currentBook(final Book book) {
		AppFacade.getInstance().a(new BookshelfManager("LIBRARY_PROXY") {
			@Override
			protected void T(String name) {
			}

			@Override
			public Book getCurrentBook() {
				return book;
			}
		});
	}

	/** The book's search database (book text per spine, enrichment and quiz descriptions) and the search over it. */
	private static SearchController search(String... inserts) {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "9780000000011.db");
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("create table book (spine_id text, text_chapter text)");
		db.execSQL("create table enrichments (id text, title text, description text)");
		db.execSQL("create table quizs (id text, title text, description text)");
		for (String insert : inserts) {
			db.execSQL("insert into " + insert);
		}
		db.close();
		SearchDatabase.initialize(RuntimeEnvironment.getApplication(), file.getPath(), "");
		SearchController search = new SearchController("SEARCH_PROXY");
		AppFacade.getInstance().a(search);
		search.setExcerptLengths(4, 3);
		return search;
	}

	private static String found(SearchController search, String type, String query, boolean partial) {
		search.search(type, query, partial);
		waitFor(() -> (type.equals("booktext") ? search.getResults().getBooktext()
				: type.equals("quiz") ? search.getResults().getQuiz() : search.getResults().getEnrichments()) != null);
		return (type.equals("booktext") ? search.getResults().getBooktext()
				: type.equals("quiz") ? search.getResults().getQuiz() : search.getResults().getEnrichments()).toString();
	}

	@Test
	public void bookTextSearchTakesTheQueryLiterallyAndCutsExcerptsAroundEachPlace() throws Exception {
		currentBook(new Book());
		SearchController search = search(
				"book values ('ch1', 'Dry hands (rub them) well. Then (rub again.')",
				"book values ('ch2', 'Use gel (rub it) in.')");
		// every place in every text, a few characters either side; brackets are text, not pattern
		assertEquals("[{\"spineId\":\"ch1\",\"excerpt\":\"nds (rub th...\"},{\"spineId\":\"ch1\",\"excerpt\":\"hen (rub ag...\"},"
				+ "{\"spineId\":\"ch2\",\"excerpt\":\"gel (rub it...\"}]", found(search, "booktext", "(rub", true));
		// partial search off: whole words only
		assertEquals("[]", found(search, "booktext", "han", false));
		assertEquals(1, new JSONArray(found(search, "booktext", "hands", false)).length());
	}

	@Test
	public void enrichmentAndQuizSearchesKeepTheBooksItemsWhoseDescriptionMatches() throws Exception {
		Book book = new Book();
		book.parseEnrichments(new JSONArray("[{\"id\":\"e1\"},{\"id\":\"e2\"}]"), ReaderScreens.BOOK, false);
		book.parseTopics("[{\"id\":\"q1\"}]");
		currentBook(book);
		SearchController search = search(
				"enrichments values ('e1', 'Gloves', 'Glove removal video'), ('e2', 'Gowns', 'Gown use'), ('e9', 'Old', 'Glove fitting')",
				"quizs values ('q1', 'Check', 'Hand hygiene check'), ('q2', 'Other', 'Hygiene basics')");
		// an item the book no longer lists is left out
		JSONArray enrichments = new JSONArray(found(search, "enrichments", "glove", true));
		assertEquals(1, enrichments.length());
		assertEquals("e1", enrichments.getJSONObject(0).getString("id"));
		JSONArray quizzes = new JSONArray(found(search, "quiz", "hygiene", true));
		assertEquals(1, quizzes.length());
		assertEquals("q1", quizzes.getJSONObject(0).getString("id"));
		// the text goes to the database as a value: a quote is just a character
		assertEquals("[]", found(search, "enrichments", "glove's", true));
	}

	private static Annotation annotation(Annotation a, String id, String type, String chapter, String topic,
			boolean deleted, String... groups) throws Exception {
		a.fromJson(new JSONObject().put("id", id).put("type", type).put("label", id).put("chapterId", chapter)
				.put("topicId", topic).put("deleted", deleted).put("groups", new JSONArray(Arrays.asList(groups))));
		return a;
	}

	private static ArrayList<String> ids(ArrayList<Annotation> list) {
		ArrayList<String> ids = new ArrayList<String>();
		for (Annotation a : list) {
			ids.add(a.getAnnotationId());
		}
		return ids;
	}
}
