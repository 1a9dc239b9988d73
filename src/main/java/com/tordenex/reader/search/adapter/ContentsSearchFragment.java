/*
 * Shows book-text search results as an expandable list, one group per book section, for the
 * hosting SearchView2 activity. onCreateView binds views, reads the stored booktext results and
 * the Book list from the activity, and passes the results to onResultsReceived. That method resets
 * state, turns each result into an item map under its resolved section, installs a fresh adapter
 * and opens all groups. An open-group counter updated by the expand and collapse listeners drives
 * the expand-all and collapse-all buttons. A tapped result goes back to the activity as JSON with
 * its spine, excerpt and search type.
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

public class ContentsSearchFragment extends Fragment implements SearchCallback{

	private ExpandableListView resultList;
	private SearchResultsAdapter adapter;
	/**
	 * Each group map holds spineId, spineTitle, chapName, topicName and a searchItems list of item
	 * maps; it is rebuilt on each result set.
	 */
	private ArrayList<HashMap<String, Object>> groups;
	private SearchView2 listener;
	private TextView expandAllButton;
	private TextView collapseAllButton;
	private ImageView backgroundImage;
	private TextView noResultView, resultCountView;
	private String query = "";
	String sectionTitle = "";
	/**
	 * The spine resolved most recently; a result from the same spine reuses sectionTitle and
	 * chapterName without scanning the Books.
	 */
	private String lastSpineId = "";
	/**
	 * Section titles with a group, kept in step with groups so that membership here means the
	 * group exists.
	 */
	ArrayList<String> spineTitles;
	private int resultCount;
	/**
	 * Open-group count. It is reset to 0 for each new adapter and never leaves the range 0 to the
	 * group count.
	 */
	private int expandedGroups = 0;
	private  String chapterName = "";
	private ArrayList<Book> topics;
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
	private View rootView;
	/**
	 * With 4 groups, expands 1 to 3 show the mixed state and the fourth shows all-expanded; extra
	 * expand events keep the count capped.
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
	/**
	 * Each collapse lowers the count, and at 0 the collapse-all button is disabled.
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
			}else
				setAllCollapsedState();
		}
	};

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
		// Kept in a field as well as returned, so the fragment holds its inflated layout.
		rootView = inflater.inflate(R.layout.op2_fragment_search,
				container, false);
		// Must precede everything below, which reads or writes the bound views.
		bindViews(rootView);
		spineTitles = new ArrayList<String>();
		groups = new ArrayList<HashMap<String, Object>>();
		// Casting the activity means the host has to implement SearchView2; the Book list it
		// returns is what resolveSpineTitle searches.
		setListener((SearchView2) getActivity());
		SearchResults results = listener.getCallback();
		topics = listener.getResults();
		// A null booktext result array shows the placeholder image rather than an empty list.
		JSONArray searchResults = results.getBooktext();
		if (searchResults != null)
			onResultsReceived(searchResults, results.getQuery());
		else {
			showPlaceholder();
		}
		return rootView;
	}

	private void setMixedExpandState() {
		hideExpandButtons(View.VISIBLE);
		expandAllButton.setEnabled(true);
		collapseAllButton.setEnabled(true);
		expandAllButton.setBackgroundColor(getResources().getColor(R.color.op2_expandAllBackground));
		collapseAllButton.setBackgroundColor(getResources().getColor(R.color.op2_expandAllBackground));
	}

	private void setAllExpandedState() {
		hideExpandButtons(View.VISIBLE);
		expandAllButton.setEnabled(false);
		collapseAllButton.setEnabled(true);
		expandAllButton.setBackgroundColor(getResources().getColor(R.color.op2_expandAllLightBackground));
		collapseAllButton.setBackgroundResource(R.drawable.op2_expand_all_selector);
	}
	private void setAllCollapsedState() {
		hideExpandButtons(View.VISIBLE);
		expandAllButton.setEnabled(true);
		collapseAllButton.setEnabled(false);
		expandAllButton.setBackgroundResource(R.drawable.op2_expand_all_selector);
		collapseAllButton.setBackgroundColor(getResources().getColor(R.color.op2_expandAllLightBackground));
	}
	/**
	 * Each collapseGroup call fires collapseListener, so the counter and button states follow
	 * without extra code here.
	 */
	private void collapseAll() {
		if (adapter != null) {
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
		// Every result set gets a new adapter over the shared groups list. The list opens
		// collapsed, so the counter is reset and the buttons start in the all-collapsed state.
		adapter = new SearchResultsAdapter(getActivity(), groups, query, true, "contents");
		resultList.setAdapter(adapter);
		expandedGroups = 0;
		adapter.notifyDataSetChanged();
		int groupsCount = adapter.getGroupCount();
		updateExpandButtons(groupsCount);
		// The click listener is attached only when at least one group exists.
		if (groups.size() > 0)
		resultList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						ArrayList<HashMap<String, Object>> searchItems = (ArrayList<HashMap<String, Object>>) groups
								.get(groupPosition).get("searchItems");
						HashMap<String, Object> item = searchItems
								.get(childPosition);
						JSONObject spineObject = new JSONObject();
						try {
							spineObject.put("spineId", item.get("spineId"));
							// The excerpt is sent along with the spine, unlike the annotation
							// search, which sends an id.
							spineObject.put("excerpt", item.get("title"));
							spineObject.put("searchType", "booktext");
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
		// The buttons stay invisible, though they still take up space, until a populated result
		// set shows them.
		hideExpandButtons();
	}

	public void setListener(SearchView2 listener2) {
		this.listener = listener2;
	}

	@Override
	public void onResultsReceived(JSONArray searchResults, String query) {
		// Runs only when the activity listener is set and the fragment is attached, since
		// getResources and getString require attachment.
		if(((listener != null) & (isAdded()))) {
		resultCount = 0;
		groups.clear();
		spineTitles.clear();
		this.query = query;
		int totResultCount = 0;
		if (searchResults != null) {
			parseResults(searchResults);
			totResultCount = resultCount;
			populateList();
			// Expanding every group fires expandListener once per group, ending in the
			// all-expanded button state.
			expandAll();
		}
		updateResultCount(totResultCount);

		// query must not be null. An empty query swaps the message for the placeholder image after
		// updateResultCount has run.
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
	 * Rounds to the nearest pixel: at density 1.5, 5 dp gives 5 × 1.5 + 0.5 = 8.0, so 8.
	 */
	private int dpToPx(int dp) {
		Resources resources = getResources();
		float scale = resources.getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * No groups hides the buttons, and any group count shows them in the all-collapsed state.
	 */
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
	 * 0 shows the no-results state, 1 shows the singular string, and any larger count shows the
	 * plural, as in "12 " plus the plural text.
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
	 * excerpt and spineId are both required, and a missing one throws JSONException.
	 */
	private void parseResults(JSONArray resultsArray) {
		JSONObject contentObject = new JSONObject();
		int count = resultsArray.length();
		for (int i = 0; i < count; i++) {
				String spineTitle = "", excerpt = "", spineId = "";
				try {
					contentObject = (JSONObject) resultsArray.get(i);
					excerpt = contentObject.getString("excerpt");
					spineId = contentObject.getString("spineId");
					spineTitle = resolveSpineTitle(spineId);
					// results whose spine belongs to no known section are skipped
					if (spineTitle.length() <= 0)
						continue;
				} catch (JSONException e) {
					// The failure is only logged, and the item is still added with blanks for
					// unread fields. An empty spineTitle files it under a group keyed by the empty
					// string.
					e.printStackTrace();
				}
				
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("title", excerpt);
				item.put("spineId", spineId);
				// The item's spineTitle holds the resolved section title, which matches its
				// group's key.
				item.put("spineTitle", spineTitle);
				// Results are grouped by section title, so several spines from one book share a
				// group, and that group's spineId comes from its first result.
				if (!spineTitles.contains(spineTitle)) {
					spineTitles.add(spineTitle);
					HashMap<String, Object> group = new HashMap<String, Object>();
					groups.add(group);
					group.put("spineId", spineId);
					group.put("spineTitle", spineTitle);
					group.put("chapName", chapterName);
					group.put("topicName", "");
					group.put("searchItems", new ArrayList<HashMap<String, Object>>());
				}
				resultCount++;
				addResultToGroup(spineTitle, item);
		}
	}

	/**
	 * Linear search for the group whose spineTitle equals the given title; parseResults creates
	 * that group before calling here.
	 */
	private void addResultToGroup(String spineId,
			HashMap<String, Object> item) {
		for (int i = 0; i < groups.size(); i++) {
			HashMap<String, Object> group = groups.get(i);
			String spineId1 = (String) group.get("spineTitle");
			if (spineId1.equals(spineId)) {
				ArrayList<HashMap<String, Object>> searchItems = (ArrayList<HashMap<String, Object>>) group
						.get("searchItems");
				searchItems.add(item);
				break;
			}
		}
	}

	/**
	 * Looks for spineRef among each Book's own spines, then among its topics' spines. On a match
	 * it records the book id as sectionTitle and its title as chapterName. The same spineRef as
	 * last time skips the scan. If ReaderFlags.isSearchEnabled is false, sectionTitle keeps its
	 * old value when nothing matches.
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
					// A topic match breaks only this loop, so the outer loop goes on and a later
					// matching book overrides the values.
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
	 * Entries may be JSON object strings carrying spineId or plain spine ids; on a parse failure
	 * or missing key the raw entry is compared instead. A null array returns false.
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
		// Puts the group indicator between 30 dp and 5 dp from the screen's right edge: on a 720
		// px screen at density 2.0, from 660 to 710.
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
		backgroundImage = (ImageView) rootView.findViewById(R.id.imageViewSearchBg);
		noResultView = (TextView) rootView.findViewById(R.id.txtNoResultFound);
		resultCountView = (TextView) rootView.findViewById(R.id.txt_result_count);
		bindListeners();
	}

	@Override
	public void onSearchStarted() {
		noResultView.setVisibility(View.VISIBLE);
		backgroundImage.setVisibility(View.GONE);
		noResultView.setText(getResources().getText(R.string.op2_SEARCH_RESULTS_LOADING));
	}
}
