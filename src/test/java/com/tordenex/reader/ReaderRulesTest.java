/*
 * Checks the JSON payload each annotation model builds with toJson after reading input with
 * fromJson. A later fromJson that carries only the id and the changed fields merges onto what was
 * read before. Empty styling text, the deleted flag and the isDirty flag stay out of the payload.
 * Input without an id leaves type and spineId unsent, and a weblink without a label sends no url.
 */
package com.tordenex.reader;

import com.tordenex.reader.annotation.model.HighlightAnnotation;
import com.tordenex.reader.annotation.model.NoteAnnotation;
import com.tordenex.reader.annotation.model.WebLinkAnnotation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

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

	@Test
	public void highlightPayloadKeepsUnsentFieldsOnUpdateAndLeavesOutEmptyStyling() throws Exception {
		HighlightAnnotation highlight = new HighlightAnnotation();
		highlight.fromJson(new JSONObject().put("id", "a1").put("type", "highlight").put("spineId", "s1")
				.put("startRange", 3).put("endRange", 9).put("groups", new JSONArray().put("g1"))
				.put("cssClass", "yellow").put("selectedText", "word").put("inSession", true).put("isDirty", true));
		// an update carries only what changed
		highlight.fromJson(new JSONObject().put("id", "a1").put("cssClass", "green"));
		// The update carried only id and cssClass, yet spineId s1, range 3 to 9 and group g1 from
		// the first read still appear here, with cssClass now green.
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
		// The update had no isDirty key, so the true from the first read is kept.
		assertTrue(highlight.isDirty());

		HighlightAnnotation plain = new HighlightAnnotation();
		plain.fromJson(new JSONObject().put("id", "a2").put("type", "highlight").put("cssClass", "").put("selectedText", ""));
		// cssClass and selectedText given as "" are dropped from the payload rather than sent as
		// empty strings.
		assertFalse(plain.toJson().has("cssClass"));
		assertFalse(plain.toJson().has("selectedText"));
	}

	@Test
	public void deletedFlagAndLocalStateStayOutOfThePayload() throws Exception {
		NoteAnnotation note = new NoteAnnotation();
		note.fromJson(new JSONObject().put("id", "n1").put("type", "note").put("deleted", true).put("isDirty", false));
		JSONObject sent = note.toJson();
		// Both flags are read into the model, as these getters show, even though the payload
		// checked below leaves them out.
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
		// Without an id, neither type nor spineId from that input reaches the payload.
		assertFalse(sent.has("type"));
		assertFalse(sent.has("spineId"));

		WebLinkAnnotation link = new WebLinkAnnotation();
		link.fromJson(new JSONObject().put("id", "w1").put("type", "weblink").put("url", "http://x/"));
		// The first read has no label, so url is held back. The second read adds label X, and then
		// url appears along with the weblink type kept from the first read.
		assertFalse(link.toJson().has("url"));
		link.fromJson(new JSONObject().put("id", "w1").put("label", "X").put("url", "http://x/"));
		assertEquals("X", link.toJson().getString("label"));
		assertEquals("http://x/", link.toJson().getString("url"));
		assertEquals("weblink", link.toJson().getString("type"));
	}
}
