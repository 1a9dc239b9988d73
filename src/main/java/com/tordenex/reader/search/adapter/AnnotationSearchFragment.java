/*
 * Shows annotation search results as an expandable list grouped by book section. onCreateView
 * binds the views, reads the activity's stored results and hands them to onResultsReceived. That
 * method parses each JSON result, maps its spine to a section through the activity's Book list,
 * builds group maps, installs a new adapter and opens every group. The expand and collapse
 * listeners keep a running count of open groups, and that count sets the enabled state and
 * backgrounds of the expand-all and collapse-all buttons. Tapping a result sends a JSON object
 * with its spine, id and search type back to the activity to display.
 */
package com.tordenex.reader.search.adapter;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupCollapseListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldatra.openpage.R;
import com.tordenex.main.ReaderFlags;
import com.tordenex.main.model.Book;
import com.tordenex.main.model.Book.Topic;
import com.tordenex.reader.search.SearchCallback;
import com.tordenex.reader.search.SearchView2;
import com.tordenex.reader.search.results.SearchResults;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationSearchFragment extends Fragment implements SearchCallback {

	private ExpandableListView resultList;
	private SearchResultsAdapter adapter;
	/**
	 * One map per section with keys spineId, spineTitle, topicName, chapName and searchItems;
	 * searchItems holds that section's result maps. The list is cleared and refilled on every
	 * onResultsReceived call.
	 */
	private ArrayList<HashMap<String, Object>> groups;
	private SearchView2 listener;
	private TextView expandAllButton;
	private TextView collapseAllButton;
	private ImageView backgroundImage;
	private TextView noResultView, resultCountView;
	String sectionTitle = "";
	/**
	 * lastSpineId holds the spine resolved last, so consecutive results from the same spine skip
	 * the Book scan in resolveSpineTitle.
	 */
	private String query, lastSpineId = "";
	/**
	 * Section titles that already have a group, in the same order as groups; parseResults checks
	 * it to decide whether a result opens a new group.
	 */
	ArrayList<String> spineTitles;
	private int resultCount;
	/**
	 * Number of open groups, kept by the expand and collapse listeners and reset to 0 whenever a
	 * new adapter is set.
	 */
	private int expandedGroups = 0;
	private  String chapterName = "", bookTitle = "";
	OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.txt_expand) {
				expandAll();
			} else if (id == R.id.txt_collapse) {
				collapseAll();
			}
		}
	};
	/**
	 * Counts up on each expand. With 3 groups, the first two expands give counts 1 and 2 and the
	 * mixed state; the third reaches 3 and the all-expanded state. A count already at the group
	 * count stays there.
	 */
	OnGroupExpandListener expandListener = new OnGroupExpandListener() {
		@Override
		public void onGroupExpand(int index) {
			int groupCount = adapter.getGroupCount();
			if (expandedGroups < groupCount) {
				expandedGroups++;
				if (expandedGroups == groupCount)
					setAllExpandedState();
				else
					setMixedExpandState();
			} else {
				setAllExpandedState();
			}
		}
	};
	private ArrayList<Book> topics;
	/**
	 * Counts down on each collapse; reaching 0 disables collapse-all, and a count already at 0
	 * stays at 0.
	 */
	OnGroupCollapseListener collapseListener = new OnGroupCollapseListener() {
		@Override
		public void onGroupCollapse(int index) {
			if (expandedGroups > 0) {
				expandedGroups--;
				if (expandedGroups == 0)
					setAllCollapsedState();
				else
					setMixedExpandState();
			} else
				setAllCollapsedState();
		}
	};

	/**
	 * Each show method sets the visibility of the same four views for one screen state: the list
	 * with its count, the no-results message, or the placeholder image.
	 */
	private void showResults() {
		resultList.setVisibility(View.VISIBLE);
		noResultView.setVisibility(View.GONE);
		backgroundImage.setVisibility(View.GONE);
		resultCountView.setVisibility(View.VISIBLE);
	}

	private void showNoResults() {
			resultList.setVisibility(View.GONE);
			noResultView.setVisibility(View.VISIBLE);
			backgroundImage.setVisibility(View.GONE);
			resultCountView.setVisibility(View.GONE);
			noResultView.setText(getResources().getText(R.string.op2_SEARCH_NO_RESULTS_FOUND));
	}

	private void showPlaceholder() {
		resultList.setVisibility(View.GONE);
		noResultView.setVisibility(View.GONE);
		backgroundImage.setVisibility(View.VISIBLE);
		resultCountView.setVisibility(View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.op2_fragment_search,
				container, false);

		// Runs first because every later step writes to the bound views.
		bindViews(rootView);
		spineTitles = new ArrayList<String>();
		groups = new ArrayList<HashMap<String, Object>>();
		// The host activity must implement SearchView2. It supplies both the stored results and
		// the Book list that resolveSpineTitle scans, so this has to happen before
		// onResultsReceived.
		setListener((SearchView2) getActivity());
		SearchResults results = listener.getCallback();
		topics = listener.getResults();
		JSONArray searchResults = results.getAnnotations();
		if (searchResults != null)
			onResultsReceived(searchResults, results.getQuery());
		else {
			// With no stored annotation results, the placeholder image is shown instead of the
			// list.
			showPlaceholder();
		}
		return rootView;
	}

	/**
	 * Both buttons are enabled with the normal background while some, but not all, groups are
	 * open.
	 */
	private void setMixedExpandState() {
		hideExpandButtons(View.VISIBLE);
		expandAllButton.setEnabled(true);
		collapseAllButton.setEnabled(true);
		expandAllButton.setBackgroundColor(getResources().getColor(
				R.color.op2_expandAllBackground));
		collapseAllButton.setBackgroundColor(getResources().getColor(
				R.color.op2_expandAllBackground));
	}

	private void setAllExpandedState() {
		hideExpandButtons(View.VISIBLE);
		expandAllButton.setEnabled(false);
		collapseAllButton.setEnabled(true);
		expandAllButton.setBackgroundColor(getResources().getColor(
				R.color.op2_expandAllLightBackground));
		collapseAllButton
				.setBackgroundResource(R.drawable.op2_expand_all_selector);
	}
	private void setAllCollapsedState() {
		hideExpandButtons(View.VISIBLE);
		expandAllButton.setEnabled(true);
		collapseAllButton.setEnabled(false);
		expandAllButton.setBackgroundResource(R.drawable.op2_expand_all_selector);
		collapseAllButton.setBackgroundColor(getResources().getColor(
				R.color.op2_expandAllLightBackground));
	}
	/**
	 * Collapsing each group fires the collapse listener, which counts down and sets the final
	 * button state.
	 */
	private void collapseAll() {
		if (adapter != null) {
			expandAllButton.setBackgroundColor(getResources().getColor(R.color.op2_expandAllLightBackground));
			collapseAllButton.setBackgroundColor(getResources().getColor(R.color.op2_expandAllBackground));
			int groupCount = adapter.getGroupCount();
			for (int i = 0; i < groupCount; i++)
				resultList.collapseGroup(i);
		}
	}

	private void hideExpandButtons() {
		hideExpandButtons(View.INVISIBLE);
	}

	private void expandAll() {
		if (adapter != null && resultList != null) {
			int groupCount = adapter.getGroupCount();
			for (int i = 0; i < groupCount; i++) {
				resultList.expandGroup(i);
			}
		}
	}

	private void populateList() {
		// A new adapter is built over the shared groups list for each result set. The new list
		// starts collapsed, so the open-group count restarts at 0 and the buttons begin in the
		// all-collapsed state.
		adapter = new SearchResultsAdapter(getActivity(), groups, query, true, "annotations");
		expandedGroups = 0;
		resultList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		int groupsCount = adapter.getGroupCount();
		updateExpandButtons(groupsCount);
		resultList
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// The click positions index straight into groups and their searchItems, so
						// this list must stay in the order the adapter shows.
						ArrayList<HashMap<String, Object>> searchItems = (ArrayList<HashMap<String, Object>>) groups
								.get(groupPosition).get("searchItems");
						HashMap<String, Object> item = searchItems
								.get(childPosition);
						JSONObject spineObject = new JSONObject();
						try {
							spineObject.put("spineId", item.get("spineId"));
							spineObject.put("id", item.get("id"));
							spineObject.put("searchType", "annotations");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						listener.display(spineObject);
						// Returning false leaves the click unconsumed.
						return false;
					}
				});
	}

	private void bindListeners() {
		expandAllButton.setOnClickListener(clickListener);
		collapseAllButton.setOnClickListener(clickListener);
		resultList.setOnGroupExpandListener(expandListener);
		resultList.setOnGroupCollapseListener(collapseListener);
		// The buttons start invisible but keep their layout space until results produce at least
		// one group.
		hideExpandButtons();
	}

	@Override
	public void onResultsReceived(JSONArray searchResults, String query) {
		// Work happens only when a SearchView2 is set and the fragment is attached, because
		// getResources and getString need an attached fragment.
		if((listener != null) & (isAdded())) {
		resultCount = 0;
		groups.clear();
		spineTitles.clear();
		this.query = query;
		int totResultCount = 0;
		if (searchResults != null) {
			parseResults(searchResults);
			totResultCount = resultCount;
			populateList();
			// Opening every group runs the expand listener once per group, which leaves the
			// buttons in the all-expanded state.
			expandAll();
		}
		updateResultCount(totResultCount);

		// The query must be non-null here. An empty query hides the message and shows the
		// placeholder image over the state set by updateResultCount.
		if (this.query.length() > 0) {
			if (totResultCount > 0) {
				noResultView.setText(getResources().getText(R.string.op2_SEARCH_NO_RESULTS_FOUND));
			}
		} else {
			noResultView.setVisibility(View.GONE);
			backgroundImage.setVisibility(View.VISIBLE);
		}
		}
	}

	/**
	 * Converts dp to pixels, rounding to the nearest value: at density 2.0, 30 dp gives 30 × 2.0 +
	 * 0.5 = 60.5, which the cast makes 60.
	 */
	private int dpToPx(int dp) {
		Resources resources = getResources();
		float scale = resources.getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	private void updateExpandButtons(int groupsCount) {
		try {
			if (groupsCount <= 0) {
				hideExpandButtons();
			} else {
				setAllCollapsedState();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void hideExpandButtons(int val) {
		expandAllButton.setVisibility(val);
		collapseAllButton.setVisibility(val);
	}

	/**
	 * Zero shows the no-results state. A count of 1 uses the singular string and 2 or more the
	 * plural, so 3 gives "3 " followed by the plural text.
	 */
	public void updateResultCount(int resultsCount) {
		try {
			if (resultsCount > 0) {
				String str = "";
				showResults();
				if (resultsCount > 1) {
					str = getString(R.string.op2_SEARCH_RESULTS_FOUND);
				} else {
					str = getString(R.string.op2_SEARCH_RESULT_FOUND);
				}
				resultCountView.setText(resultsCount + " " + str);
			} else {
				showNoResults();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * excerpt, url, type and linkedBookTitle default to empty when absent. A missing spineId or id
	 * throws JSONException.
	 */
	private void parseResults(JSONArray resultsArray) {
		JSONObject contentObject = new JSONObject();
		int count = resultsArray.length();
		for (int i = 0; i < count; i++) {
				String spineTitle = "", excerpt = "", spineId = "";
				String url = "", type = "", linkedBookTitle = "", id = "";
				try {
					contentObject = (JSONObject) resultsArray.get(i);
					excerpt = contentObject.has("excerpt") ? contentObject.getString("excerpt"): "";
					url = contentObject.has("url") ? contentObject.getString("url"): "";
					type = contentObject.has("type") ? contentObject.getString("type") : "";
					linkedBookTitle = contentObject.has("linkedBookTitle") ? contentObject.getString("linkedBookTitle") : "";
					spineId = contentObject.getString("spineId");
					id = contentObject.getString("id");
					spineTitle = resolveSpineTitle(spineId);
					// results whose spine belongs to no known section are skipped
					if (spineTitle.length() <= 0)
						continue;
				} catch (JSONException e) {
					// The exception is only logged, and the item is still added with the fields
					// read so far. If the failure came before resolveSpineTitle, spineTitle is
					// empty and the item joins a group keyed by the empty string.
					e.printStackTrace();
				}
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("title", excerpt);
				item.put("spineId", spineId);
				item.put("spineTitle", bookTitle);
				item.put("id", id);
				item.put("url", url);
				item.put("type", type);
				item.put("linkedBookTitle", linkedBookTitle);
				// Groups are keyed by resolved section title, not by spine. Results from different
				// spines in one book share a group whose spineId is taken from its first result.
				if (!spineTitles.contains(spineTitle)) {
					spineTitles.add(spineTitle);
					HashMap<String, Object> group = new HashMap<String, Object>();
					groups.add(group);
					group.put("spineId", spineId);
					group.put("spineTitle", spineTitle);
					group.put("topicName", "");
					group.put("chapName", chapterName);
					group.put("searchItems", new ArrayList<HashMap<String, Object>>());
				}
				resultCount++;
				addResultToGroup(spineTitle, item);
		}
	}

	/**
	 * Appends the item to the group whose spineTitle equals the given title; parseResults has
	 * already created that group.
	 */
	private void addResultToGroup(String spineId,
			HashMap<String, Object> item) {
		for (int i = 0; i < groups.size(); i++) {
			HashMap<String, Object> group = groups.get(i);
			String spineId1 = (String) group.get("spineTitle");
			if (spineId1.equals(spineId)) {
				ArrayList<HashMap<String, Object>> searchItems = (ArrayList<HashMap<String, Object>>) group
						.get("searchItems");
				item.put("spineTitle", group.get("title"));
				searchItems.add(item);
				break;
			}
		}
	}

	/**
	 * Returns the id of the Book whose own spines, or one of whose topics' spines, contain
	 * spineRef, and sets chapterName to that book's title. A repeat of the last spineRef returns
	 * the cached values without scanning. When ReaderFlags.isSearchEnabled is false, sectionTitle
	 * is not cleared, so a spine that matches no book returns the previous title.
	 */
	private String resolveSpineTitle(String spineRef) {
		if(!lastSpineId.equals(spineRef)) {
			if (ReaderFlags.isSearchEnabled) {
				sectionTitle = "";
			}

			for (int k=0; k < topics.size(); k++) {
				Book book = topics.get(k);
				if(containsSpineId(spineRef, book.getSpines())) {
					sectionTitle = book.getId();
					chapterName = book.getTitle();
					break;
				} else {
					ArrayList<Topic> topics = book.getTopics();
					// The break below leaves only the topic loop. The book loop keeps scanning, so
					// a later matching book replaces the title and chapter name.
					for (int i = 0; i < topics.size(); i++) {
						Topic topic = topics.get(i);
						if(containsSpineId(spineRef, topic.getSpines())) {
							sectionTitle = book.getId();
							chapterName = book.getTitle();
							break;
						}
					}
				}
			}
		}
		lastSpineId = spineRef;
		return sectionTitle;
	}

	/**
	 * Each entry is either a JSON object string with a spineId field or a bare spine id. An entry
	 * that fails to parse, or has no spineId, is compared as raw text. A null array gives false.
	 */
	private Boolean containsSpineId(String spineId, String[] spines) {
		Boolean flag = false;
		if(spines == null)
			return flag;
		for (int j =0; j < spines.length; j++) {
			String spine;
			try {
				JSONObject obj = new JSONObject(spines[j]);
				spine = obj.getString("spineId");
			} catch (JSONException e) {
				spine = spines[j];
			}
				if (spine.equals(spineId)) {
					flag = true;
					return flag;
				}
		}
		return flag;
	}

	/**
	 * This function is to bind views throughout the code
	 */
	private void bindViews(View rootView) {
		// Places the group indicator near the right edge. On a 1080 px wide screen at density 3.0,
		// the bounds run from 1080 − 90 = 990 to 1080 − 15 = 1065.
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widthPixels = dm.widthPixels;
		int leftPadding = widthPixels - dpToPx(30);
		int rightPadding = widthPixels - dpToPx(5);
		resultList = (ExpandableListView) rootView
				.findViewById(R.id.list_contents);
		resultList.setIndicatorBounds(leftPadding, rightPadding);
		expandAllButton = (TextView) rootView.findViewById(R.id.txt_expand);
		collapseAllButton = (TextView) rootView.findViewById(R.id.txt_collapse);
		expandAllButton.setOnClickListener(clickListener);
		collapseAllButton.setOnClickListener(clickListener);
		backgroundImage = (ImageView) rootView.findViewById(R.id.imageViewSearchBg);
		noResultView = (TextView) rootView.findViewById(R.id.txtNoResultFound);
		resultCountView = (TextView) rootView.findViewById(R.id.txt_result_count);
		bindListeners();
	}

	public void setListener(SearchView2 listener2) {
		this.listener = listener2;
	}

	@Override
	public void onSearchStarted() {
		noResultView.setVisibility(View.VISIBLE);
		backgroundImage.setVisibility(View.GONE);
		noResultView.setText(getResources().getText(R.string.op2_SEARCH_RESULTS_LOADING));
	}

}
