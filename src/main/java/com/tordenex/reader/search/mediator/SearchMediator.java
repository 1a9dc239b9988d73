/*
 * Declares what a search screen calls on its mediator: attach, run and clear searches, read
 * results, labels and the last term, and list books.
 */
package com.tordenex.reader.search.mediator;

import c.a.a.a.b.e;

import com.tordenex.main.model.Book;
import com.tordenex.reader.search.results.SearchResults;

import java.util.ArrayList;

public interface SearchMediator extends e {

	void attach(Object container);

	void performSearch(String type, String term);

	String getResultLabel(String type, String key);

	SearchResults getSearchProxy();

	String getLastSearchTerm();

	void clearSearch();

	ArrayList<Book> getBookList();

}
