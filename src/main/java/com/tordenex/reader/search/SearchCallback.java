/*
 * Declares two callbacks: one when a search starts, one with JSON results and their query.
 */
package com.tordenex.reader.search;

import org.json.JSONArray;

public interface SearchCallback {

    void onResultsReceived(JSONArray results, String query);

    void onSearchStarted();
}
