/*
 * Describes a search view that displays JSON data, exposes its SearchResults callback and lists
 * Book results.
 */
package com.tordenex.reader.search;

import com.tordenex.main.model.Book;
import com.tordenex.reader.search.results.SearchResults;

import java.util.ArrayList;

import org.json.JSONObject;

public interface SearchView2 {

    void display(JSONObject data);

    SearchResults getCallback();

    ArrayList<Book> getResults();
}
