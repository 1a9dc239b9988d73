/*
 * Shows enrichment hits from a search as an expandable list with one group per resolved section,
 * plus expand-all and collapse-all buttons whose enabled state follows how many groups are open.
 * onCreateView binds the views and listeners and takes the hosting activity as the SearchView2
 * source of sections and current results. It then either renders results at once or shows the
 * background image while waiting. onResultsReceived clears the group state, buildGroups maps each
 * JSON hit to a section through resolveSpineTitle and containsSpineId, setupAdapter installs a
 * fresh adapter, and expandAll opens every group. Tapping a child passes a small JSON object back
 * to the activity through display.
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
 * Fragment showing the enrichment search results, grouped by section.
 */
public class EnrichmentSearchFragment extends Fragment implements SearchCallback {
	/**
	 * Running total of hits grouped by buildGroups; it is reset to zero at the start of each
	 * onResultsReceived and copied into a local there once grouping ends.
	 */
	private int resultCount;
	private SearchResultsAdapter adapter; // adapter for the existing contents
	/**
	 * Each group map holds spineId, spineTitle, topicName, chapName and a searchItems list; groups
	 * follow the order in which their key first appears among the hits.
	 */
	private ArrayList<HashMap<String, Object>> searchGroups; // holds the result groups
	private ExpandableListView resultsList;
	// Message view
	private ImageView backgroundImage;
	private TextView expandButton, collapseButton;
	private TextView noResultsView;
	private TextView resultCountView;
	/**
	 * Cache key for resolveSpineTitle; it is not cleared between searches, so a repeated spineId
	 * keeps returning the last resolved title and chapter.
	 */
	private String lastSpineId = "";
	private ArrayList<Book> sections;
	private SearchView2 itemListener;
	private String query = "";
	/**
	 * Number of groups the expand and collapse listeners count as open, kept between zero and the
	 * adapter's group count; it decides which button is enabled.
	 */
	private int expandedGroupCount = 0;
	/**
	 * Chapter title of the section matched by the latest resolveSpineTitle lookup, copied into
	 * each new group as chapName.
	 */
	private String chapterName = "";
	private String spineTitle = "";
	String resolvedSpineTitle = "";
	/**
	 * Group keys already created, in the same order as searchGroups; buildGroups checks it to
	 * decide whether a hit opens a new group.
	 */
	ArrayList<String> spineTitles;

	public EnrichmentSearchFragment() {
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
	 * Waiting state, used while no enrichment array is available: only the background image is
	 * visible.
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
		// Views and listeners must be bound first, because onResultsReceived and its helpers below
		// write to these views directly.
		bindViews(v);
		spineTitles = new ArrayList<String>();
		searchGroups = new ArrayList<HashMap<String, Object>>();
		// The host activity must implement SearchView2, or this cast throws ClassCastException.
		setListener((SearchView2) getActivity());
		SearchResults currentResults = itemListener.getCallback();
		// The section list must be in place before any buildGroups run, since resolveSpineTitle
		// scans it for every new spineId.
		sections = itemListener.getResults();
		JSONArray enrichments = currentResults.getEnrichments();
		// A null array means no enrichment results yet, so the loading state stays until
		// onResultsReceived runs.
		if (enrichments != null) {
			onResultsReceived(enrichments, currentResults.getQuery());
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
	 * State when every group counts as open: expand is disabled and dimmed, collapse gets the
	 * selector background.
	 */
	private void enableCollapseOnly() {
		setButtonsVisibility(View.VISIBLE);
		expandButton.setEnabled(false);
		collapseButton.setEnabled(true);
		expandButton.setBackgroundColor(getResources().getColor(R.color.op2_expandAllLightBackground));
		collapseButton.setBackgroundResource(R.drawable.op2_expand_all_selector);
	}

	/**
	 * State when no group counts as open: the mirror of enableCollapseOnly.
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
		// Colours are set first; the collapse events then let groupCollapseListener set the final
		// state, e.g. with 3 open groups the counter goes 2 and 1 (both enabled) then 0 (expand
		// only).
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
		// Each expansion reaches groupExpandListener, so with 3 groups the counter goes 1 and 2
		// (both buttons enabled) then 3 (collapse only).
		if (adapter != null && resultsList != null) {
			// expand all groups
			int count = adapter.getGroupCount();
			for (int position = 0; position < count; position++)
				resultsList.expandGroup(position);
		}
	}

	// method used to set the adapter for the search results
	private void setupAdapter() {
		// A new adapter is built on every delivery, over the same searchGroups list that
		// buildGroups just filled, with the current query.
		adapter = new SearchResultsAdapter(getActivity(), searchGroups, query, true, "enrichments");
		resultsList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// Starts at expand-only, or hidden when there are no groups; the expandAll call that
		// follows in onResultsReceived then advances the state.
		updateExpandButtons(adapter.getGroupCount());
		resultsList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Group and child positions are used directly as indexes into searchGroups and its
				// searchItems list.
				HashMap<String, Object> map = (HashMap<String, Object>) searchGroups.get(groupPosition);
				ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) map.get("searchItems");
				HashMap<String, Object> searchItem = items.get(childPosition);

				// Only spineId, id and a fixed searchType are sent; a JSONException from put is
				// printed and the partly filled object is still displayed.
				JSONObject item = new JSONObject();
				try {
					item.put("spineId", searchItem.get("spineId"));
					item.put("id", searchItem.get("id"));
					item.put("searchType", "enrichment");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				EnrichmentSearchFragment.this.itemListener.display(item);
				// Returning false reports the click as not consumed by this listener.
				return false;
			}
		});
	}

	// counts expanded groups to update the expand/collapse buttons
	ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() {

		@Override
		public void onGroupExpand(int groupPosition) {

			// Expand events arriving before setupAdapter has created an adapter are ignored.
			if (adapter != null) {
				int groupCount = adapter.getGroupCount();
				// The counter is capped at the group count, so a further expand event with all
				// groups counted keeps it there and leaves collapse-only set.
				if (expandedGroupCount < groupCount) {
					expandedGroupCount++;
					if (expandedGroupCount == groupCount)
						enableCollapseOnly();
					else
						enableExpandAndCollapse();
				} else
					enableCollapseOnly();

			}
		}
	};
	ExpandableListView.OnGroupCollapseListener groupCollapseListener = new ExpandableListView.OnGroupCollapseListener() {

		@Override
		public void onGroupCollapse(int groupPosition) {
			// Mirror of the expand side: the counter never drops below zero, and reaching zero
			// leaves only expand enabled.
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

		// Both buttons start invisible until setupAdapter knows how many groups exist.
		hideExpandButtons();
	}

	@Override
	public void onResultsReceived(JSONArray array, String query) {
		// Results are ignored unless a listener is set and the fragment is added; with the
		// non-short-circuit & both checks always run.
		if (itemListener != null & this.isAdded()) {
			resultCount = 0;
			// Resetting here lets the expand events fired by expandAll below be counted from zero
			// for the new list.
			expandedGroupCount = 0;
			searchGroups.clear();
			spineTitles.clear();
			this.query = query;
			// This local shadows the field and stays 0 when array is null, which leads
			// showResultCount to the no-results state.
			int resultCount = 0;
			if (array != null) {
				buildGroups(array);
				resultCount = this.resultCount;
				setupAdapter();
				expandAll();
			}
			showResultCount(resultCount);
			// query must be non-null; an empty query replaces the state set by showResultCount
			// with the background image.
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
		// Adding 0.5 before truncation rounds to the nearest pixel, e.g. 30 dp at density 1.5
		// gives 45.5, so 45.
		return (int) (dp * density + 0.5f);
	}

	private void updateExpandButtons(int groupCount) {
		try {
			// Zero or negative groups hide both buttons; any exception is printed and swallowed.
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
			// e.g. 1 shows "1 " plus the singular string, 4 shows the plural, and 0 switches to
			// the no-results state; exceptions are printed and swallowed.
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
		JSONObject json;

		int length = searchData.length();
		for (int i = 0; i < length; i++) {
			JSONObject item = new JSONObject();
			// Defaults stay in place for any field not read before a JSONException.
			String spineId = "", title = "", spineTitle = "", id = "", type = "";
			int level = 0;
			boolean downloadable = false;

			try {
				item = (JSONObject) searchData.get(i);
				json = item;
				title = json.getString("title");
				spineId = json.getString("spineId");
				id = json.getString("id");
				// The section is resolved before type, downloadable and level are read; an empty
				// key skips the hit entirely, so it is neither counted nor grouped.
				spineTitle = resolveSpineTitle(spineId);
				if (spineTitle.length() <= 0)
					continue;
				type = json.getString("type");
				downloadable = json.getBoolean("downloadable");
				level = json.getInt("level");
			} catch (JSONException e) {
				// Fields read so far keep their values, the rest keep defaults, and the hit is
				// still counted and grouped below.
				e.printStackTrace();
			}

			HashMap<String, Object> searchItem = new HashMap<String, Object>();
			searchItem.put("title", title);
			searchItem.put("spineId", spineId);
			searchItem.put("spineTitle", spineTitle);
			searchItem.put("id", id);
			searchItem.put("type", type);
			searchItem.put("downloadable", downloadable);
			searchItem.put("level", new Integer(level));

			// A group is created the first time a key appears, taking this hit's spineId and the
			// current chapterName; e.g. keys A, B, A give groups A with 2 items and B with 1.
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
	 * Linear scan that appends to the first group whose spineTitle equals the key; buildGroups has
	 * just created that group, so a match exists.
	 */
	private void addToGroup(String spineTitle, HashMap<String, Object> searchItem) {
		int groupsCount = searchGroups.size();
		for (int i = 0; i < groupsCount; i++) {
			HashMap<String, Object> group = searchGroups.get(i);

			if (((String) group.get("spineTitle")).equals(spineTitle)) {
				@SuppressWarnings("unchecked")
				ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) group.get("searchItems");
				items.add(searchItem);
				break;
			}
		}
	}

	private String resolveSpineTitle(String spineId) {
		// A spineId equal to the previous one returns the earlier title and chapterName without
		// scanning, so consecutive hits from one spine cost one lookup.
		if (!lastSpineId.equals(spineId)) {
			// With the flag off, a failed lookup returns the previously resolved title rather than
			// an empty one.
			if (ReaderFlags.isSearchEnabled)
				resolvedSpineTitle = "";
			int size = sections.size();
			for (int i = 0; i < size; i++) {
				Book section = sections.get(i);
				// A direct spine match ends the whole scan.
				if (containsSpineId(spineId, section.getSpines())) {
					resolvedSpineTitle = section.getId();
					chapterName = section.getTitle();
					break;
				}

				ArrayList<Book.Topic> topics = section.getTopics();
				for (int j = 0, topic_count = topics.size(); j < topic_count; j++) {
					Book.Topic topic = topics.get(j);
					// A topic match only leaves the inner loop; later sections are still scanned
					// and a later match overwrites the title and chapter.
					if (containsSpineId(spineId, topic.getSpines())) {
						resolvedSpineTitle = section.getId();
						chapterName = section.getTitle();
						break;
					}
				}
			}
		}
		// The key is cached even when nothing matched, so an immediate repeat returns the same
		// result.
		lastSpineId = spineId;
		return resolvedSpineTitle;
	}

	/**
	 * Entries may be JSON objects with a spineId member or plain id strings: a parse failure, or
	 * an object without spineId, falls back to comparing the raw entry text. An empty array yields
	 * false.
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
		// widthDp holds the display width in pixels; e.g. 1080 px at density 3 puts the indicator
		// between 990 and 1065.
		int widthDp = display.widthPixels;
		resultsList = (ExpandableListView) v.findViewById(R.id.list_contents);

		resultsList.setIndicatorBounds(widthDp - dpToPx(30), widthDp - dpToPx(5));
		expandButton = (TextView) v.findViewById(R.id.txt_expand);
		collapseButton = (TextView) v.findViewById(R.id.txt_collapse);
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
		// Shows the loading text in the message view; list and count views keep their current
		// visibility.
		noResultsView.setVisibility(View.VISIBLE);
		backgroundImage.setVisibility(View.GONE);
		noResultsView.setText(getResources().getText(R.string.op2_SEARCH_RESULTS_LOADING));
	}
}
