/*
 * Declares the display operations, such as messages, errors, JSON results, dialogs and book
 * deletion, that FRBookmarkActivity obtains from the application mediator and binds to itself.
 */
package com.tordenex.overview;

import android.app.Activity;

import c.a.a.a.b.e;

import org.json.JSONObject;

public interface BookmarkView extends e {

	void showMessage(String message);

	void attach(Activity act);

	void dismissDialog();

	void showError(int what, String errorMessage);

	void showResult(int what, JSONObject result);

	void showDialog(String message, String stringExtra);

	void deleteBook(String book);

	void showMessage(int what, String title);
}
