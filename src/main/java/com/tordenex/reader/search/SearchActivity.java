package com.tordenex.reader.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import androidx.viewpager.widget.ViewPager;

import app.tabs.TabPagerAdapter;

import c.a.a.a.b.e;

import com.taldatra.openpage.R;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.Book;
import com.tordenex.reader.search.adapter.AnnotationSearchFragment;
import com.tordenex.reader.search.adapter.ContentsSearchFragment;
import com.tordenex.reader.search.adapter.EnrichmentSearchFragment;
import com.tordenex.reader.search.adapter.QuizSearchFragment;
import com.tordenex.reader.search.mediator.SearchMediator;
import com.tordenex.reader.search.results.SearchResults;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native search over the book text, enrichments, quizzes and annotations, one tab each. A picked
 * result goes back to the reader with result code 3 and the result JSON under "data".
 */
public class SearchActivity extends BaseActivity implements SearchView2, SearchMessage {

	/** Tab tags are the search types; their order is the pager's. */
	private static final String[] TYPES = { "booktext", "enrichments", "quiz", "annotations" };

	private AppFacade facade;
	private SearchMediator searchMediator;
	private TabHost tabHost;
	private TabPagerAdapter tabPagerAdapter;
	private EditText termField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.op2_activity_search);

		facade = AppFacade.getInstance();
		facade.registerCommand("INITIALIZE_SEARCH_VIEW", new SearchCommand());
		facade.sendNotification("INITIALIZE_SEARCH_VIEW", this);

		termField = (EditText) findViewById(R.id.search_term);
		findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(TYPES[tabHost.getCurrentTab()]);
			}
		});

		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();
		ViewPager pager = (ViewPager) findViewById(R.id.search_pager);
		// every tab's page stays alive, so each keeps the results of its own searches
		pager.setOffscreenPageLimit(TYPES.length - 1);
		tabPagerAdapter = new TabPagerAdapter(this, tabHost, pager);
		Class<?>[] tabClasses = { ContentsSearchFragment.class, EnrichmentSearchFragment.class,
				QuizSearchFragment.class, AnnotationSearchFragment.class };
		String[] titles = { getString(R.string.op2_COMMON_TAB_CONTENT), getString(R.string.op2_COMMON_TAB_ENRICHMENT),
				getString(R.string.op2_COMMON_TAB_QUIZZES), getString(R.string.op2_COMMON_ANNOTATION) };
		for (int i = 0; i < TYPES.length; i++) {
			tabPagerAdapter.addTab(tabHost.newTabSpec(TYPES[i]).setIndicator(titles[i]), tabClasses[i], new Bundle());
		}
		// a tab shown after a search shows that term's hits
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				search(TYPES[position]);
			}
		});
	}

	/** Runs the term of the query box as a search of the given type. */
	public void search(String type) {
		String term = termField.getText().toString().trim();
		if (term.length() == 0)
			return;
		SearchCallback tab = tabFor(type);
		if (tab != null)
			tab.onSearchStarted();
		searchMediator.performSearch(type, term);
	}

	private SearchCallback tabFor(String type) {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i].equals(type))
				return (SearchCallback) tabPagerAdapter.getCachedFragment(i);
		}
		return null;
	}

	/** Results of one type, as the search mediator hands them over (off the UI thread). */
	public void showSearchResults(final JSONArray data, final String type, final String query) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SearchCallback tab = tabFor(type);
				if (tab != null)
					tab.onResultsReceived(data, query);
			}
		});
	}

	@Override
	public void display(JSONObject data) {
		Intent result = new Intent();
		result.putExtra("data", data.toString());
		setResult(3, result);
		finish();
	}

	@Override
	public SearchResults getCallback() {
		return searchMediator.getSearchProxy();
	}

	@Override
	public ArrayList<Book> getResults() {
		return searchMediator.getBookList();
	}

	@Override
	public void onResult(e mediator) {
		searchMediator = (SearchMediator) mediator;
	}

	@Override
	protected void onDestroy() {
		// The controller keeps the search database it was set up with, so both go together.
		facade.removeMediator("SearchViewMediator");
		facade.removeProxy("SEARCH_PROXY");
		facade.removeCommand("INITIALIZE_SEARCH_VIEW");
		super.onDestroy();
	}
}
