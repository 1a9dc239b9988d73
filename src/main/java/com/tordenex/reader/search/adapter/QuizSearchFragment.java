/*
 * Shows quiz hits from a search as an expandable list with one group per resolved section, with
 * expand-all and collapse-all buttons tracking how many groups are open. onCreateView binds views
 * and listeners, treats the host activity as the SearchView2 supplying sections and the current
 * results, and renders the quiz array at once if present or shows the background image.
 * onResultsReceived clears prior groups, buildGroups assigns each hit to a section key via
 * resolveSpineTitle and containsSpineId, setupAdapter installs a new adapter and resets the
 * open-group counter, and expandAll opens everything. Selecting a child sends spineId, id and a
 * quiz searchType to the activity through display.
 */
package com.tordenex.reader.search.adapter;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldatra.openpage.R;
import com.tordenex.main.ReaderFlags;
import com.tordenex.main.model.Book;
import com.tordenex.reader.search.SearchCallback;
import com.tordenex.reader.search.SearchView2;
import com.tordenex.reader.search.results.SearchResults;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment showing the quiz search results, grouped by section.
 */
public class QuizSearchFragment extends Fragment implements SearchCallback {
	/**
	 * Hit counter filled by buildGroups; onResultsReceived zeroes it before each rebuild and reads
	 * it afterwards.
	 */
	private int resultCount;
	private SearchResultsAdapter adapter; // adapter for the existing contents
	/**
	 * Group maps keyed by spineTitle, each carrying spineId, topicName, chapName and a searchItems
	 * list, ordered by first appearance among the hits.
	 */
	private ArrayList<HashMap<String, Object>> searchGroups; // holds the result groups
	private ExpandableListView resultsList;
	// Message view
	private ImageView backgroundImage;
	private TextView expandButton, collapseButton;
	private TextView noResultsView;
	private TextView resultCountView;
	/**
	 * Last spineId looked up; kept across searches, so a repeated spineId reuses the cached title
	 * and chapter.
	 */
	private String lastSpineId = "";
	private ArrayList<Book> sections;
	private SearchView2 itemListener;
	/**
	 * Starts as null and is only set in onResultsReceived.
	 */
	private String query;
	/**
	 * Open-group count used by the listeners, kept between zero and the group count; setupAdapter
	 * resets it for each new adapter.
	 */
	private int expandedGroupCount = 0;
	/**
	 * Chapter title of the section found by the latest lookup, copied into newly created groups.
	 */
	private String chapterName = "";
	private String spineTitle = "";
	String resolvedSpineTitle = "";
	/**
	 * Keys of the groups created so far, parallel to searchGroups, consulted to decide whether a
	 * hit starts a new group.
	 */
	ArrayList<String> spineTitles;

	public QuizSearchFragment() {
	}

	private void showResults() {
		resultsList.setVisibility(View.VISIBLE);
		noResultsView.setVisibility(View.GONE);
		backgroundImage.setVisibility(View.GONE);
		resultCountView.setVisibility(View.VISIBLE);
	}

	private void showNoResults() {
		resultsList.setVisibility(View.GONE);
		noResultsView.setVisibility(View.VISIBLE);
		backgroundImage.setVisibility(View.GONE);
		resultCountView.setVisibility(View.GONE);
		noResultsView.setText(getResources().getText(R.string.op2_SEARCH_NO_RESULTS_FOUND));
	}

	/**
	 * Waiting state while no quiz array is available: only the background image shows.
	 */
	private void showLoading() {
		resultsList.setVisibility(View.GONE);
		noResultsView.setVisibility(View.GONE);
		backgroundImage.setVisibility(View.VISIBLE);
		resultCountView.setVisibility(View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.op2_fragment_search, container, false);
		// Binding must come first, since every state method and onResultsReceived writes to these
		// views.
		bindViews(v);
		spineTitles = new ArrayList<String>();
		searchGroups = new ArrayList<HashMap<String, Object>>();
		// ClassCastException here if the host activity does not implement SearchView2.
		setListener((SearchView2) getActivity());
		SearchResults currentResults = itemListener.getCallback();
		// Sections must be loaded before buildGroups runs, because resolveSpineTitle searches
		// them.
		sections = itemListener.getResults();
		JSONArray quiz = currentResults.getQuiz();
		// A null quiz array means results have not arrived, so the loading state shows until
		// onResultsReceived is called.
		if (quiz != null) {
			onResultsReceived(quiz, currentResults.getQuery());
		} else {
			showLoading();
		}
		return v;
	}

	private void enableExpandAndCollapse() {
		setButtonsVisibility(View.VISIBLE);
		expandButton.setEnabled(true);
		collapseButton.setEnabled(true);
		expandButton.setBackgroundColor(getResources().getColor(R.color.op2_expandAllBackground));
		collapseButton.setBackgroundColor(getResources().getColor(R.color.op2_expandAllBackground));
	}

	/**
	 * Every group counted open: expand disabled and dimmed, collapse given the selector
	 * background.
	 */
	private void enableCollapseOnly() {
		setButtonsVisibility(View.VISIBLE);
		expandButton.setEnabled(false);
		collapseButton.setEnabled(true);
		expandButton.setBackgroundColor(getResources().getColor(R.color.op2_expandAllLightBackground));
		collapseButton.setBackgroundResource(R.drawable.op2_expand_all_selector);
	}

	/**
	 * No group counted open: expand enabled with the selector, collapse disabled and dimmed.
	 */
	private void enableExpandOnly() {
		setButtonsVisibility(View.VISIBLE);
		expandButton.setEnabled(true);
		collapseButton.setEnabled(false);
		expandButton.setBackgroundResource(R.drawable.op2_expand_all_selector);
		collapseButton.setBackgroundColor(getResources().getColor(R.color.op2_expandAllLightBackground));
	}

	// function to collapse all groups
	private void collapseAll() {
		// After the colours are set, each collapse event updates the buttons through
		// groupCollapseListener, e.g. 2 open groups step the counter to 1 (both enabled) then 0
		// (expand only).
		if (adapter != null) {
			expandButton.setBackgroundColor(getResources().getColor(R.color.op2_expandAllLightBackground));
			collapseButton.setBackgroundColor(getResources().getColor(R.color.op2_expandAllBackground));
			int count = adapter.getGroupCount();
			for (int position = 0; position < count; position++) {
				resultsList.collapseGroup(position);
			}
		}
	}

	// function to hide both expand and collapse button
	private void hideExpandButtons() {
		setButtonsVisibility(View.INVISIBLE);
	}

	// function to expand all groups
	private void expandAll() {
		// Each expansion is counted by groupExpandListener; with 2 groups the counter goes to 1
		// (both enabled) then 2 (collapse only).
		if (adapter != null && resultsList != null) {
			// expand all groups
			int count = adapter.getGroupCount();
			for (int position = 0; position < count; position++)
				resultsList.expandGroup(position);
		}
	}

	// method used to set the adapter for the search results
	private void setupAdapter() {
		// A fresh adapter wraps the searchGroups list just rebuilt, together with the current
		// query.
		adapter = new SearchResultsAdapter(getActivity(), searchGroups, query, true, "quizzes");
		// Counting restarts here so the expand events from the following expandAll begin at zero.
		expandedGroupCount = 0;
		resultsList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Hidden when there are no groups, otherwise expand-only until expansions are counted.
		updateExpandButtons(adapter.getGroupCount());
		resultsList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Group and child positions index straight into searchGroups and its searchItems
				// list.
				HashMap<String, Object> map = (HashMap<String, Object>) searchGroups.get(groupPosition);
				ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) map.get("searchItems");
				HashMap<String, Object> searchItem = items.get(childPosition);

				// The payload has only spineId, id and the fixed quiz searchType; if put throws,
				// the error is printed and the partial object is still sent.
				JSONObject item = new JSONObject();
				try {
					item.put("spineId", searchItem.get("spineId"));
					item.put("id", searchItem.get("id"));
					item.put("searchType", "quiz");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				itemListener.display(item);
				// Returning false leaves the click unconsumed.
				return false;
			}
		});
	}

	// counts expanded groups to update the expand/collapse buttons
	ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() {

		@Override
		public void onGroupExpand(int groupPosition) {
			// There is no null check on adapter here; resultsList only receives an adapter, and so
			// groups, in setupAdapter, which sets adapter first.
			int groupCount = adapter.getGroupCount();
			// The counter stops at the group count; a repeated expand event with all groups
			// counted just keeps collapse-only.
			if (expandedGroupCount < groupCount) {
				expandedGroupCount++;
				if (expandedGroupCount == groupCount)
					enableCollapseOnly();
				else
					enableExpandAndCollapse();
			} else
				enableCollapseOnly();
		}
	};
	ExpandableListView.OnGroupCollapseListener groupCollapseListener = new ExpandableListView.OnGroupCollapseListener() {

		@Override
		public void onGroupCollapse(int groupPosition) {

			// The counter stops at zero; reaching zero leaves only expand enabled.
			if (expandedGroupCount > 0) {
				expandedGroupCount--;
				if (expandedGroupCount == 0)
					enableExpandOnly();
				else
					enableExpandAndCollapse();

			} else
				enableExpandOnly();

		}
	};

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			if (viewId == R.id.txt_expand) {
				expandAll();
			} else if (viewId == R.id.txt_collapse) {
				collapseAll();
			}
		}
	};

	// method used to bind the listeners required for implementing the
	// functionality
	private void bindListeners() {
		// for expanding all groups
		expandButton.setOnClickListener(clickListener);

		// for collapsing all groups
		collapseButton.setOnClickListener(clickListener);

		resultsList.setOnGroupExpandListener(groupExpandListener);

		// if group is collapsed
		resultsList.setOnGroupCollapseListener(groupCollapseListener);

		// Buttons stay invisible until setupAdapter learns how many groups exist.
		hideExpandButtons();
	}

	@Override
	public void onResultsReceived(JSONArray array, String query) {
		// Nothing happens unless a listener is set and the fragment is added; the single &
		// evaluates both conditions.
		if (itemListener != null & this.isAdded()) {
			resultCount = 0;
			searchGroups.clear();
			spineTitles.clear();
			this.query = query;
			// This local shadows the field and stays 0 when array is null, so showResultCount
			// shows the no-results state.
			int resultCount = 0;
			if (array != null) {
				buildGroups(array);
				resultCount = this.resultCount;
				setupAdapter();
				expandAll();
			}
			showResultCount(resultCount);
			// query must be non-null; an empty one hides the message and shows the background
			// image regardless of the count.
			if (query.length() <= 0) {
				noResultsView.setVisibility(View.GONE);
				backgroundImage.setVisibility(View.VISIBLE);
			} else {
				if (resultCount > 0)
					noResultsView.setText(getResources().getText(R.string.op2_SEARCH_NO_RESULTS_FOUND));
			}
		}
	}

	private int dpToPx(int dp) {
		float density = getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel, e.g. 5 dp at density 1.5 gives 8.0, so 8.
		return (int) (dp * density + 0.5f);
	}

	private void updateExpandButtons(int groupCount) {
		try {
			// No groups hides both buttons, otherwise expand-only; exceptions are printed and
			// swallowed.
			if (groupCount <= 0)
				hideExpandButtons();
			else
				enableExpandOnly();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * this function allows to implement feature for enabling /
	 * disabling visibility of expand or collapse button
	 */
	private void setButtonsVisibility(int visiblity) {
		expandButton.setVisibility(visiblity);
		collapseButton.setVisibility(visiblity);
	}

	public void showResultCount(int resultCount) {
		try {
			int stringId;
			// e.g. 1 gives "1 " plus the singular string, 3 the plural, and 0 the no-results
			// state; any exception is printed and swallowed.
			if (resultCount > 0) {
				showResults();
				if (resultCount > 1)
					stringId = R.string.op2_SEARCH_RESULTS_FOUND;
				else
					stringId = R.string.op2_SEARCH_RESULT_FOUND;
				String searchText = getString(stringId);
				resultCountView.setText(resultCount + " " + searchText);
			} else {
				showNoResults();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Method used to build the list of groups out of the supplied search
	 * result.
	 */
	private void buildGroups(JSONArray searchData) {
		int length = searchData.length();
		for (int i = 0; i < length; i++) {
			// Locals keep their defaults for fields not read before a JSONException.
			JSONObject item = new JSONObject();
			String spineId = "";
			String title = "";
			String spineTitle = "";
			String id = "";
			String type = "";

			try {
				item = (JSONObject) searchData.get(i);
				title = item.getString("title");
				spineId = item.getString("spineId");
				id = item.getString("id");
				// Lookup happens before type is read; an empty key skips the hit, so it is neither
				// counted nor grouped.
				spineTitle = resolveSpineTitle(spineId);
				if (spineTitle.length() <= 0)
					continue;
				type = item.getString("type");
			} catch (JSONException e) {
				// Values read before the failure are kept, the rest stay empty, and the hit still
				// goes on to be counted and grouped.
				e.printStackTrace();
			}

			HashMap<String, Object> searchItem = new HashMap<String, Object>();
			searchItem.put("title", title);
			searchItem.put("spineId", spineId);
			searchItem.put("spineTitle", spineTitle);
			searchItem.put("id", id);
			searchItem.put("type", type);

			// The first hit with a new key creates its group from this hit's spineId and the
			// current chapterName; e.g. keys X, X, Y give X with 2 items and Y with 1.
			if (!spineTitles.contains(spineTitle)) {
				spineTitles.add(spineTitle);
				HashMap<String, Object> searchGroup = new HashMap<String, Object>();
				searchGroups.add(searchGroup);
				searchGroup.put("spineId", spineId);
				searchGroup.put("spineTitle", spineTitle);
				searchGroup.put("topicName", "");
				searchGroup.put("chapName", chapterName);
				searchGroup.put("searchItems", new ArrayList<HashMap<String, Object>>());
			}
			resultCount++;
			addToGroup(spineTitle, searchItem);
		}
	}

	/**
	 * The spineId parameter is matched against each group's spineTitle, and the hit is appended to
	 * the first equal group, which buildGroups has just ensured exists.
	 */
	private void addToGroup(String spineId, HashMap<String, Object> searchItem) {
		int groupsCount = searchGroups.size();
		for (int i = 0; i < groupsCount; i++) {
			HashMap<String, Object> group = searchGroups.get(i);

			if (((String) group.get("spineTitle")).equals(spineId)) {
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) group.get("searchItems");
				items.add(searchItem);
				break;
			}
		}
	}

	private String resolveSpineTitle(String spineId) {
		// Same spineId as the previous call returns the cached title and chapterName without
		// scanning sections.
		if (!lastSpineId.equals(spineId)) {
			// When the flag is off, a failed lookup keeps returning the previously resolved title.
			if (ReaderFlags.isSearchEnabled)
				resolvedSpineTitle = "";
			int size = sections.size();
			for (int i = 0; i < size; i++) {
				Book section = sections.get(i);
				// A match in the section's own spines stops the scan over all sections.
				if (containsSpineId(spineId, section.getSpines())) {
					resolvedSpineTitle = section.getId();
					chapterName = section.getTitle();
					break;
				}

				ArrayList<Book.Topic> topics = section.getTopics();
				for (int j = 0, topic_count = topics.size(); j < topic_count; j++) {
					Book.Topic topic = topics.get(j);
					// A match through a topic breaks only the topic loop; later sections are still
					// checked and may overwrite title and chapter.
					if (containsSpineId(spineId, topic.getSpines())) {
						resolvedSpineTitle = section.getId();
						chapterName = section.getTitle();
						break;
					}
				}
			}
		}
		// Cached whether or not a section was found.
		lastSpineId = spineId;
		return resolvedSpineTitle;
	}

	/**
	 * Each entry is read as a JSON object with spineId, or, when parsing or the lookup fails,
	 * compared as a plain string; an empty array gives false.
	 */
	private Boolean containsSpineId(String spineId, String[] spineData) {
		for (int i = 0, count = spineData.length; i < count; i++) {
			try {
				JSONObject jo = new JSONObject(spineData[i]);

				if (jo.get("spineId").equals(spineId)) {
					return true;
				}
			} catch (JSONException e) {
				if (spineData[i].equals(spineId))
					return true;
			}
		}
		return false;
	}

	/*
	 * Method used to bind the id of each view to the object of view within the
	 * class.
	 */
	private void bindViews(View v) {
		// place the group indicator near the right edge of the screen
		DisplayMetrics display = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(display);
		// widthDp holds the width in pixels; e.g. 720 px at density 2 sets the indicator from 660
		// to 710.
		int widthDp = display.widthPixels;
		resultsList = (ExpandableListView) v.findViewById(R.id.list_contents);
		resultsList.setIndicatorBounds(widthDp - dpToPx(30), widthDp - dpToPx(5));
		expandButton = (TextView) v.findViewById(R.id.txt_expand);
		collapseButton = (TextView) v.findViewById(R.id.txt_collapse);
		expandButton.setOnClickListener(clickListener);
		collapseButton.setOnClickListener(clickListener);
		backgroundImage = (ImageView) v.findViewById(R.id.imageViewSearchBg);
		noResultsView = (TextView) v.findViewById(R.id.txtNoResultFound);
		resultCountView = (TextView) v.findViewById(R.id.txt_result_count);
		bindListeners();
	}

	public void setListener(SearchView2 listeners) {
		itemListener = listeners;
	}

	@Override
	public void onSearchStarted() {
		// Puts the loading text in the message view and hides the background image; list and count
		// visibility are left as they were.
		noResultsView.setVisibility(View.VISIBLE);
		backgroundImage.setVisibility(View.GONE);
		noResultsView.setText(getResources().getText(R.string.op2_SEARCH_RESULTS_LOADING));
	}
}
