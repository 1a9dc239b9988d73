package com.tordenex.reader;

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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;

import testsupport.AppTestRunner;
import testsupport.TestEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
		AppFacade.getInstance().removeProxy("LIBRARY_PROXY");
		AppFacade.getInstance().removeProxy("ANNOTATION_PROXY");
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
		final Book book = new Book();
		Group group = new Group();
		group.parseJson(new JSONObject().put("id", "g1").put("title", "G").put("groupType", "private")
				.put("owners", new JSONArray()).put("totalSubscribers", 1));
		book.addGroup(group);
		// the library's current book and the book's annotations, as the reader leaves them registered
		AppFacade.getInstance().a(new BookshelfManager("LIBRARY_PROXY") {
			@Override
			protected void T(String name) {
			}

			@Override
			public Book getCurrentBook() {
				return book;
			}
		});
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
