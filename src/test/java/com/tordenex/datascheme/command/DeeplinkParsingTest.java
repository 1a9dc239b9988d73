/*
 * Tests how DeeplinkHandler.parseUri turns a deep link into a JSON object: query links carry their
 * parameters, and the chosen screen is under "screenName". "?#" links carry the screen first and
 * then key/value path segments. isValidUri refuses an empty string and null.
 */
package com.tordenex.datascheme.command;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import testsupport.AppTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Deep links: query and "?#" forms, and the screen each one picks. */
@RunWith(AppTestRunner.class)
public class DeeplinkParsingTest {

	private final DeeplinkHandler handler = new DeeplinkHandler();

	@Test
	public void queryLinksPickTheirScreen() throws Exception {
		JSONObject reset = handler.parseUri("op2://open?recoveryCode=abc&email=a@b.example");
		assertEquals("regenerate", reset.getString("screenName"));
		assertEquals("abc", reset.getString("recoveryCode"));
		assertEquals("registration", handler.parseUri("op2://open?activateSuccess=true").getString("screenName"));
		// a book key wins over the other parameters
		assertEquals("book", handler.parseUri("op2://open?recoveryCode=abc&bookId=7").getString("screenName"));
		// A user id with a token, and no book or recovery key, picks the bookshelf.
		assertEquals("bookshelf", handler.parseUri("op2://open?userId=u1&token=t").getString("screenName"));
	}

	@Test
	public void hashLinksCarryScreenThenKeyValuePairs() throws Exception {
		JSONObject params = handler.parseUri("op2://open?#book/bookId/7/spine");
		assertEquals("book", params.getString("screenName"));
		assertEquals("7", params.getString("bookId"));
		// Segments after the screen name pair up as key then value; a trailing key with no value,
		// like "spine" here, is dropped.
		assertFalse(params.has("spine"));
		assertFalse(handler.isValidUri(""));
		assertFalse(handler.isValidUri(null));
	}
}
