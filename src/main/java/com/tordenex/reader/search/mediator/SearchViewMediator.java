/*
 * Connects a search screen to a shared search controller and to the current book. attach() must
 * run before a(), because a() reads resources that attach sets. a() loads the book model, opens
 * the book's search database when its download status is 1, then looks up or registers the
 * "SEARCH_PROXY" controller. performSearch checks readiness, runs the search and passes the term
 * to the JavaScript bridge. Notifications route results either to the native SearchActivity or to
 * JavaScript, and e() releases the database.
 */
package com.tordenex.reader.search.mediator;

import app.util.Constants;
import app.util.StoragePaths;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

import c.a.a.a.b.g;

import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;
import com.tordenex.main.model.Book;
import com.tordenex.main.model.BookshelfManager;
import com.tordenex.reader.search.SearchActivity;
import com.tordenex.reader.search.SearchDatabase;
import com.tordenex.reader.search.results.SearchController;
import com.tordenex.reader.search.results.SearchResults;
import com.tordenex.reader.webbridge.JsBridge;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchViewMediator extends c.a.a.a.c.c.a_2 implements SearchMediator {

	private c.a.a.a.c.b.a_2 proxyManager;
	private SearchController searchProxy;
	private BookshelfManager libraryProxy;
	//model
	private com.tordenex.bookshelf.model.Book libraryModel;
	//misc
	private Activity activity;
	/**
	 * Set once the database has been opened, so ensureSearchReady opens it no more than once per
	 * mediator.
	 */
	private Boolean searchDbReady = false;
	/**
	 * Set in attach from a resource flag. It decides whether an error finishes the activity or
	 * asks JavaScript to close the search box.
	 */
	private Boolean useNativeComponents;
	private Resources resources;
	/**
	 * Filled with the book's ISBN in a(), and used to build both the book's root directory and the
	 * database file name.
	 */
	private String bookId = "";

	/*
	 * this is being used as a intermediary
	 * for the SearchView Activity and the SEARCH_PROXY for the JS andThis needs to be initialized
	 * for the native component and the javascript to share resources
	 */

	public SearchViewMediator(Activity act) {
		super("SearchViewMediator", act);
	}

	/**
	 * A download status other than 1 shows the general search message. A controller whose
	 * isSearching is false shows the corrupted-database message. Either failure closes the screen
	 * and returns false. The database is opened only after both checks pass.
	 */
	private Boolean ensureSearchReady() {
		String message = activity.getString(R.string.op2_READER_SEARCH_MESSAGE);
		int dbState = libraryModel.getSearchDbDownloadStatus();
		if (dbState != 1) {
			showErrorAndClose(message);
			return false;
		}
		if (!searchProxy.isSearching()){
			message = activity.getString(R.string.op2_SEARCH_DB_IS_CORRUPTED);
			showErrorAndClose(message);
			return false;
		}
		if (!searchDbReady) {
			searchDbReady = true;
			openSearchDatabase();
		}
		return true;
	}

	private void showErrorAndClose(String message) {
		AppUtils.showToast(activity, message, Toast.LENGTH_SHORT);
		if (useNativeComponents) {
			activity.finish();
		} else {
			closeSearchBox();
		}
	}

	private void openSearchDatabase() {
		String encryptionKey = "";
		// Only an encrypted database gets a key, decoded from the model's stored value with the
		// app's key bytes.
		if (libraryModel.isSearchDbEncrypted()) {
			encryptionKey = AppUtils.decodeXorBase64(libraryModel.getEncryptionKey(), Constants.keyBytes);
		}
		String bookRootFilePath = StoragePaths.getInstance().getBookRootDir(bookId);
		// For a book id "978123" this gives "<root>/978123.db".
		String path = bookRootFilePath + "/" + bookId + ".db";
		SearchDatabase.initialize(activity, path,encryptionKey);
	}

	/**
	 * Handles the returned result from SearchProxy
	 * 
	 * @param type
	 */
	private void dispatchSearchResults(String type) {
		SearchResults results = searchProxy.getResults();
		JSONArray data = new JSONArray();
		// "all" sends the whole result set to JavaScript as JSON and returns before the activity
		// cast. Any other type goes to SearchActivity, and an unrecognised type sends an empty
		// array.
		if (type.equals("booktext")) {
			data = results.getBooktext();
		} else if (type.equals("enrichments")) {
			data = results.getEnrichments();
		} else if (type.equals("quiz")) {
			data = results.getQuiz();
		} else if (type.equals("annotations")) {
			data = results.getAnnotations();
		} else if (type.equals("all")) {
			sendSearchResults(results.toJSON().toString());
			return;
		}

		SearchActivity sa = (SearchActivity) activity;
		sa.showSearchResults(data, type,results.getQuery());
	}

	@Override
	public void clearSearch() {
		//clear the results from searchProxy
		searchProxy.clearResults();
		// Results are cleared in the controller first, then JavaScript is told to clear its view.
		JsBridge.getInstance().notifyJSObservers("clearSearch", "");
	}

	public void closeSearchBox() {
		JsBridge.getInstance().notifyJSObservers("closeSearchBox", "");		
	}
	
	public void sendSearchResults(String searchResultsString) {
		if (null != JsBridge.getInstance()) {
			JsBridge.getInstance().notifyJSObservers("searchResultsFetched", searchResultsString);
		}
	}

	@Override
	public void attach(Object container) {
		activity = (Activity) container;
		resources = activity.getResources();
		// Must run before a(), which reads these resources to configure excerpt lengths.
		useNativeComponents = resources.getBoolean(R.bool.op2_useNativeComponents);
	}

	@Override
	public void b(String name, Object container) {
		// The container is attached only after the superclass has handled the registration.
		super.b(name, container);
		attach(container);
	}

	@Override
	public String[] c() {
		// Returns exactly the two notification names that a(g) handles.
		String[] listofString={"HANDLE_SEARCH_RESULTS", "searchTextInDB" };
		return listofString;
	}
	@Override
	public void performSearch(String type, String term) {
		if (!ensureSearchReady()) {
			return;
		}
		searchProxy.search(type, term,activity.getResources().getBoolean(R.bool.op2_allowPartialSearch));
		// The names are changed for JavaScript only after the search runs, so the controller still
		// receives the original type.
		if (type.equals("booktext")) {
			type = "book";
		} else if (type.equals("quiz")) {
			type = "quizzes";
		}
		JSONObject searchRequest = new JSONObject();
		try {
			searchRequest.put("term", term);
			searchRequest.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (null != JsBridge.getInstance()) {
			JsBridge.getInstance().updateSearchTerm(searchRequest.toString());
		}
	}

	@Override
	public String getResultLabel(String type, String key) {
		// Only enrichment and quiz keys are looked up in the book model; every other type gets an
		// empty label.
		switch (type) {
			case "enrichments":
				return libraryModel.findEnrichment(key).getTitle();
			case "quiz":
				return libraryModel.findTopic(key).getTitle();
			default:
				return "";
		}
	}

	@Override
	public SearchResults getSearchProxy() {
		return searchProxy.getResults();
	}
	@Override
	public ArrayList<Book> getBookList() {
		return libraryProxy.getCurrentBook().getTocEntries();
	}

	@Override
	public String getLastSearchTerm() {
		// Any failure while reading the last query, such as no results yet, returns an empty
		// string.
		try {
			return searchProxy.getResults().getQuery();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	@Override
	public void a() {
		super.a();
		try {
			proxyManager = R0();
			libraryProxy = (BookshelfManager) proxyManager
					.j("LIBRARY_PROXY");
			libraryModel = libraryProxy.getCurrentBook();
			libraryModel.getBookId();
			bookId = libraryModel.getIsbn();
			// Opens the database early when it is already downloaded, so ensureSearchReady later
			// skips the open.
			if (libraryModel.getSearchDbDownloadStatus() == 1) {
				searchDbReady = true;
				openSearchDatabase();
			}
			// Reuses a controller already registered under "SEARCH_PROXY", or creates one and
			// registers it, so native and JavaScript callers share one result set.
			if (!proxyManager.d("SEARCH_PROXY")) {
				searchProxy = new SearchController("SEARCH_PROXY");
				proxyManager.a(searchProxy);
			} else {
				searchProxy = (SearchController) proxyManager
						.j("SEARCH_PROXY");
			}
			// Sets how many characters before and after each match appear in excerpts.
			int precedingChars = resources.getInteger(R.integer.precedingExcerptsCharCount);
			int followingChars = resources.getInteger(R.integer.followingExcerptsCharCount);
			searchProxy.setExcerptLengths(precedingChars, followingChars);
		} catch (Exception e) {
			// Any failure during setup is logged only, which can leave searchProxy or libraryModel
			// unset.
			Log.e("JSLogs", "Something went wrong in Search");
		}
	}

	@Override
	public void e() {
		// The database is released before the superclass teardown runs.
		SearchDatabase.release();
		super.e();
	}

	@Override
	public void a(String proxyName) {
		a_4 = proxyName;
	}

	//handle any notification for this mediator
	@Override
	public void a(g notification) {
		String name=notification.getName();
		if(name.equals("HANDLE_SEARCH_RESULTS")){
			String type = (String) notification.getBody();
			dispatchSearchResults(type);
		}else if(name.equals("searchTextInDB")){
			// The body is expected to be JSON with "type" and "key" strings. If either is missing,
			// the JSONException is printed and no search runs.
			JSONObject data = (JSONObject)notification.getBody();
			try {
				performSearch(data.getString("type"), data.getString("key"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
