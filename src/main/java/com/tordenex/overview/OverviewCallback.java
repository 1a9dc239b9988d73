/*
 * Declares the events an overview or bookmark screen receives from its fragments, such as
 * progress, library or book changes and bookmark opens or picks, plus host lookups.
 */
package com.tordenex.overview;

import android.app.Activity;

import com.tordenex.main.model.ContentItem;

import org.json.JSONObject;

public interface OverviewCallback {

	void onProgressChanged(int percent, int millisEta);

	void onLibraryChanged();

	void onBookChanged(int eventId, ContentItem book);

	Activity getHostActivity();

	String getBookId();

	void onBookmarkOpened(JSONObject annotation);

	void onRefresh();

    void onBookmarkPicked(JSONObject annotation);
}
