/*
 * Shows a book's enrichment items in an expandable list grouped by chapter. It also provides
 * expand-all and collapse-all buttons, a popup of bulk download actions, and a line showing
 * downloaded size out of total size. On view creation it takes the current book from the library
 * proxy, observes it, and runs refreshAll. refreshAll totals the sizes, gathers items in
 * chapter-then-topic order, groups them into chapter maps that hold topic maps, and installs a new
 * adapter. An "enrichmentDataPopulated" notification repeats that refresh on the UI thread. Topic
 * taps and menu picks go to the activity, which must implement OverviewCallback.
 */
package com.tordenex.overview.fragment;

import app.events.NamedPayload;
import app.tabs.EnrichmentExpandableAdapter2;
import app.util.Constants;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldatra.customviews.ContextMenuPopup;
import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.BookshelfManager;
import com.tordenex.main.model.ContentItem;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.overview.BookmarkMarker;
import com.tordenex.overview.OverviewCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class EnrichmentFragment extends Fragment implements BookmarkMarker, Observer {

	private com.tordenex.bookshelf.model.Book bookModel;
	private AppUtils sizeFormatter;
	/**
	 * filteredItems holds the book's items rearranged into table-of-contents order; it is cleared
	 * and refilled by each refreshAll.
	 */
	private ArrayList<ContentItem> filteredItems, items;
	/**
	 * Adapter data: one map per chapter with keys chapName, chapterId, topics and isSample, where
	 * topics is a list of maps with topicId, topicName and list_enrichment.
	 */
	private ArrayList<HashMap<String, Object>> groupedItems;
	private ArrayList<com.tordenex.main.model.Book> chapters;
	private OverviewCallback callback;
	private TextView expandButton;
	private TextView collapseButton;
	private TextView downloadInfoView;
	private ImageView contextButton;
	private ExpandableListView enrichmentList;
	private EnrichmentExpandableAdapter2 adapter;

	/**
	 * Holds the isForSample flag of the chapter most recently found by lookupSpineInfo, and is
	 * read when a new chapter map is stored.
	 */
	private Boolean sampleDefault = true;

	private String totalSizeText = "";
	private String downloadedSizeText;
	private String downloadedLabel;
	/**
	 * Raw byte count, kept apart from its formatted text so adjustDownloadedBytes can add to it;
	 * it is clamped at zero before display.
	 */
	private int downloadedBytes = 0;
	/**
	 * Number of groups currently expanded, counted by the expand and collapse listeners to decide
	 * the button states.
	 */
	private int expandedCount = 0;

	private ActivityOverview activity;
	private TextView titleView;
	private Boolean isSampleBook;
	private String bookKey;

	/**
	 * Set only at the end of onCreateView, so a visibility hint that arrives earlier does not try
	 * to expand a list with no adapter.
	 */
	private boolean ready;

	private PopupWindow popupWindow;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		new ChangeNotifier();
		View rootView = inflater.inflate(R.layout.op2_fragment_enrichment, container, false);
		activity = (ActivityOverview) getActivity();
		// bindViews also loads bookModel, so it must run before the observer is registered and the
		// enrichments are read.
		bindViews(rootView);
		bookModel.addObserver(this);
		groupedItems = new ArrayList<HashMap<String, Object>>();
		filteredItems = new ArrayList<ContentItem>();
		items = bookModel.getEnrichments();
		chapters = bookModel.getTocEntries();
		downloadedLabel = getActivity().getResources().getString(R.string.op2_ENRICHMENT_DOWNLOADED);
		isSampleBook = bookModel.hasActivePortal();
		// The refresh needs items, chapters, the downloaded label and isSampleBook, so it runs
		// after all of them are set.
		refreshAll();
		setCallback((OverviewCallback) getActivity());
		ready = true;
		return rootView;
	}

	@Override
	public void onDestroy() {
		// bookModel is null if the view was never created, so the observer is removed only when
		// one was added.
		if (bookModel != null) {
			bookModel.deleteObserver(this);
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		expandAll();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && ready) {
			expandAll();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only notifications named "enrichmentDataPopulated" are acted on, and the payload must be
		// a NamedPayload.
		NamedPayload payload = (NamedPayload) data;

		String action = payload.name;
		if (action.equals("enrichmentDataPopulated")) {
			// The refresh touches views, so it is posted to the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshAll();
					expandAll();
				}
			});
		}
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			if (viewId == R.id.txt_expand) {
				expandAll();
			} else if (viewId == R.id.txt_collapse) {
				collapseAll();
			} else if (viewId == R.id.img_context_enrichment) {
				// The popup already exists because showContextMenu builds it while the views are
				// bound.
				popupWindow.showAsDropDown(v);
			}
		}
	};

	/**
	 * Builds the bulk-action popup once without showing it; a pick dismisses the popup before
	 * passing the row position on.
	 */
	private void showContextMenu() {
		ListView listView = new ListView(activity);
		popupWindow = ContextMenuPopup.createPopup(buildMenuItems(), activity, listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popupWindow.dismiss();
				onMenuItemSelected(position);
			}
		});
	}

	private void onMenuItemSelected(int position) {
		// Positions follow buildMenuItems order: download all gives 7, cancel all gives 8, clear
		// all gives 9.
		switch (position) {
		case 0:
			callback.onBookChanged(7, null);
			break;
		case 1:
			callback.onBookChanged(8, null);
			break;
		case 2:
			callback.onBookChanged(9, null);
			break;
		}
	}

	private ArrayList<HashMap<String, Object>> buildMenuItems() {
		ArrayList<HashMap<String, Object>> menuItemsList = new ArrayList<HashMap<String, Object>>();
		String[] bulkActions = Constants.bulkActions;
		String[] ids = new String[] { "DOWNLOAD_ALL", "CANCEL_ALL_DOWNLOADS", "CLEAR_ALL_DOWNLOADS" };
		String[] labels = new String[] { getString(R.string.op2_DOWNLOAD_ALL), getString(R.string.op2_CANCEL_ALL_DOWNLOADS), getString(R.string.op2_CLEAR_ALL_DOWNLOADS) };
		// Each row pairs ids[i] with labels[i], so row positions 0 to 2 match the cases in
		// onMenuItemSelected.
		for (int i = 0; i < bulkActions.length; i++) {
			HashMap<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("id", ids[i]);
			listItem.put("label", labels[i]);
			menuItemsList.add(listItem);
		}
		return menuItemsList;
	}

	/**
	 * Each collapseGroup call fires groupCollapseListener, which counts expandedCount down and
	 * updates the buttons.
	 */
	private void collapseAll() {
		if (adapter != null) {
			int totalGroupSize = adapter.getGroupCount();
			for (int i = 0; i < totalGroupSize; i++) {
				enrichmentList.collapseGroup(i);
			}
		}
	}

	/**
	 * Groups with no children are left closed; every group that is expanded fires
	 * groupExpandListener.
	 */
	private void expandAll() {
		int totalGroupSize = adapter.getGroupCount();
		for (int i = 0; i < totalGroupSize; i++) {
			if (adapter.getChildrenCount(i) > 0) {
				enrichmentList.expandGroup(i);
			}
		}
	}

	/**
	 * Counts expansions up to the group count. Example with 3 groups: the first and second
	 * expansions leave both buttons enabled, and the third disables Expand. Any expansion past the
	 * count keeps the all-expanded state.
	 */
	ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() {
		@Override
		public void onGroupExpand(int groupPosition) {
			int maxIndex = adapter.getGroupCount();
			if (expandedCount < maxIndex) {
				expandedCount++;
				if (expandedCount == maxIndex) {
					updateButtonsAllExpanded();
				} else {
					updateButtonsNeutral();
				}
			} else {
				updateButtonsAllExpanded();
			}
		}
	};

	/**
	 * Mirrors the expand listener and never lets the count go below zero. Reaching zero disables
	 * Collapse.
	 */
	ExpandableListView.OnGroupCollapseListener groupCollapseListener = new ExpandableListView.OnGroupCollapseListener() {
		@Override
		public void onGroupCollapse(int groupPosition) {
			if (expandedCount > 0) {
				expandedCount--;
				if (expandedCount == 0) {
					updateButtonsAllCollapsed();
				} else {
					updateButtonsNeutral();
				}
			} else {
				updateButtonsAllCollapsed();
			}
		}
	};

	private void updateButtonsAllExpanded() {
		expandButton.setEnabled(false);
		collapseButton.setEnabled(true);
		expandButton.setBackgroundColor(activity.getResources().getColor(R.color.op2_expandAllLightBackground));
		collapseButton.setBackgroundResource(R.drawable.op2_expand_all_selector);
	}

	private void updateButtonsAllCollapsed() {
		expandButton.setEnabled(true);
		collapseButton.setEnabled(false);
		expandButton.setBackgroundResource(R.drawable.op2_expand_all_selector);
		collapseButton.setBackgroundColor(activity.getResources().getColor(R.color.op2_expandAllLightBackground));
	}

	private void updateButtonsNeutral() {
		expandButton.setEnabled(true);
		collapseButton.setEnabled(true);
		expandButton.setBackgroundColor(activity.getResources().getColor(R.color.op2_expandAllBackground));
		collapseButton.setBackgroundColor(activity.getResources().getColor(R.color.op2_expandAllBackground));
	}

	/**
	 * Recomputes both totals from scratch, counting only downloadable items; status 3 counts as
	 * downloaded. Example: downloadable items of 100 and 50 bytes, where only the first has status
	 * 3, give a total of 150 and downloadedBytes of 100.
	 */
	private void updateDownloadTotals() {
		int max = items.size();
		int totalBytes = 0;
		int downloadedSize = 0;
		for (int i = 0; i < max; i++) {
			ContentItem item = items.get(i);
			if (item.isDownloadable()) {
				totalBytes += item.getFileSize();
				if (item.getDownloadStatus() == 3) {
					downloadedSize += item.getFileSize();
				}
			}
		}
		this.totalSizeText = sizeFormatter.formatFileSize(totalBytes, getActivity());
		downloadedBytes = downloadedSize;
	}

	/**
	 * Besides finding the views, this loads the current book and its id; bindTitleAndListeners
	 * runs last because it needs the views.
	 */
	private void bindViews(View rootView) {
		AppFacade facade = AppFacade.getInstance();
		BookshelfManager library = (BookshelfManager) facade.retrieveProxy("LIBRARY_PROXY");
		bookModel = library.getCurrentBook();
		bookKey = bookModel.getBookId();
		sizeFormatter = AppUtils.getInstance();
		enrichmentList = (ExpandableListView) rootView.findViewById(R.id.list_enrichment);
		expandButton = (TextView) rootView.findViewById(R.id.txt_expand);
		collapseButton = (TextView) rootView.findViewById(R.id.txt_collapse);
		contextButton = (ImageView) rootView.findViewById(R.id.img_context_enrichment);
		downloadInfoView = (TextView) rootView.findViewById(R.id.txt_download_info);
		titleView = (TextView) rootView.findViewById(R.id.txtBookTitle);
		bindTitleAndListeners();
	}

	private void bindTitleAndListeners() {
		if (titleView != null) {
			titleView.setText(activity.getBookTitle());
		}
		bindListeners();
		// The popup is created from activity, which onCreateView sets before bindViews runs.
		showContextMenu();
	}

	private void bindListeners() {
		expandButton.setOnClickListener(clickListener);
		collapseButton.setOnClickListener(clickListener);
		contextButton.setOnClickListener(clickListener);
		enrichmentList.setOnGroupExpandListener(groupExpandListener);
		enrichmentList.setOnGroupCollapseListener(groupCollapseListener);
	}

	public void setCallback(OverviewCallback callback) {
		this.callback = callback;
	}

	class ChangeNotifier extends Observable {
		@Override
		public void setChanged() {
			super.setChanged();
		}

		@Override
		public void clearChanged() {
			super.clearChanged();
		}
	}

	/**
	 * Builds a new adapter over the shared groupedItems list on every call. A tapped topic is
	 * turned into a reader target with launch origin 3.
	 */
	public void updateAdapter() {
		adapter = new EnrichmentExpandableAdapter2(activity, groupedItems) {
			@Override
			public void openTopic(String topicId, String chapterId) {
				String[] target = findTopicTarget(topicId, chapterId);
				String href = target[0];
				String idRef = target[1];
				JSONObject json = new JSONObject();
				try {
					json.put("key", bookKey);
					json.put("href", href);
					json.put("idref", idRef);
					json.put("readerLaunchOrigin", 3);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				callback.onBookmarkPicked(json);
			}
		};
		enrichmentList.setAdapter(adapter);
	}

	/**
	 * The url and first spine id of the topic, or of its chapter when the topic is not listed.
	 * Spine entries are either JSON with "spineId" or plain ids.
	 */
	private String[] findTopicTarget(String topicId, String chapterId) {
		String[] target = { "", "" };
		// If no chapter id matches, both target entries stay empty. If several match, the last one
		// wins.
		ArrayList<com.tordenex.main.model.Book> chapters = bookModel.getTocEntries();
		for (int i = 0; i < chapters.size(); i++) {
			com.tordenex.main.model.Book chapter = chapters.get(i);
			if (!chapter.getId().equals(chapterId))
				continue;
			String url = chapter.getUrl();
			String[] spines = chapter.getSpines();
			ArrayList<com.tordenex.main.model.Book.Topic> topics = chapter.getTopics();
			// The chapter's url and spines are defaults; a topic with the given id replaces them,
			// and the last matching topic wins.
			for (int j = 0; j < topics.size(); j++) {
				if (topics.get(j).getId().equals(topicId)) {
					url = topics.get(j).getUrl();
					spines = topics.get(j).getSpines();
				}
			}
			target[0] = url;
			if (spines != null && spines.length > 0) {
				try {
					// A first spine that parses as JSON gives its "spineId"; any other string is
					// used unchanged.
					target[1] = new JSONObject(spines[0]).getString("spineId");
				} catch (JSONException e) {
					target[1] = spines[0];
				}
			}
		}
		return target;
	}

	/**
	 * Status 3 adds the size and status 0 subtracts it; other statuses only redraw the text.
	 * Example: with 100 bytes downloaded, clearing a 40-byte item leaves 60.
	 */
	public void adjustDownloadedBytes(int size, int status) {
		if (status == 3) {
			downloadedBytes = downloadedBytes + size;
		} else if (status == 0) {
			downloadedBytes = downloadedBytes - size;
		}
		updateDownloadInfo();
	}

	private void updateDownloadInfo() {
		// Prevents a negative total from reaching the formatter, for example after subtracting an
		// item that was never counted.
		if (downloadedBytes < 0) {
			downloadedBytes = 0;
		}
		downloadedSizeText = sizeFormatter.formatFileSize(downloadedBytes, getActivity());
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				StringBuilder sb = new StringBuilder();
				// Builds HTML of the form: label, bold downloaded size, "of", bold total size.
				sb.append(downloadedLabel).append("<b> ").append(downloadedSizeText + " </b>").append(getString(R.string.op2_small_of)).append(" <b> ")
						.append(totalSizeText + "</b>");
				downloadInfoView.setText(Html.fromHtml(sb.toString()));
			}
		});
	}

	/**
	 * For each chapter, adds its chapter-level items first, then the items of each topic in
	 * table-of-contents order. Items whose chapter or topic is not listed never reach
	 * filteredItems.
	 */
	private void collectAllItems() {
		ArrayList<com.tordenex.main.model.Book> chapters = bookModel.getTocEntries();
		for (int i = 0; i < chapters.size(); i++) {
			String chapId = chapters.get(i).getId();
			collectChapterItems(chapId);

			ArrayList<com.tordenex.main.model.Book.Topic> topics = chapters.get(i).getTopics();
			if (topics.size() > 0) {
				for (int tp = 0; tp < topics.size(); tp++) {
					String topicId = topics.get(tp).getId();
					collectTopicItems(chapId, topicId);
				}
			}

		}
	}

	private void collectTopicItems(String chapterId, String topicId) {
		for (int i = 0; i < items.size(); i++) {
			ContentItem item = items.get(i);
			// An empty topic id selects chapter-level items, the same ones collectChapterItems
			// picks.
			if (topicId.equals("")) {
				if (item.getChapterId().equals(chapterId) && item.getTopicId().equals("")) {
					filteredItems.add(item);
				}
			} else {
				if (item.getChapterId().equals(chapterId) && item.getTopicId().equals(topicId)) {
					filteredItems.add(item);
				}
			}
		}
	}

	private void collectChapterItems(String chapterId) {
		for (int i = 0; i < items.size(); i++) {
			ContentItem item = items.get(i);
			if (item.getChapterId().equals(chapterId) && item.getTopicId().equals("")) {
				filteredItems.add(item);
			}
		}
	}

	// Groups the filtered items by chapter and topic in list order.
	private void buildGroups() {
		HashMap<String, Object> topicMap = null;
		ArrayList<ContentItem> filterTopicList = null;
		ArrayList<HashMap<String, Object>> topicsList = null;
		HashMap<String, Object> chapterMap = null;
		String currentChapterId = null, currentTopicId = null;
		// Example: items (A,""), (A,t1), (A,t1), (B,""). The first item opens state for A/"". The
		// second has a new topic, so A/"" is closed into topicsList. The third joins t1. The
		// fourth has a new chapter, so A/t1 is closed and chapter A is added with two topics. At
		// the last index B/"" is closed and chapter B is added.
		for (int i = 0; i < filteredItems.size(); i++) {
			// Runs only on the first item, creating the first set of containers.
			if (currentChapterId == null && currentTopicId == null) {
				currentChapterId = filteredItems.get(i).getChapterId();
				currentTopicId = filteredItems.get(i).getTopicId();
				filterTopicList = new ArrayList<ContentItem>();
				topicMap = new HashMap<String, Object>();
				topicsList = new ArrayList<HashMap<String, Object>>();
				chapterMap = new HashMap<String, Object>();
			}

			if (filteredItems.get(i).getChapterId().equals(currentChapterId) && filteredItems.get(i).getTopicId().equals(currentTopicId)) {
				filterTopicList.add(filteredItems.get(i));
			} else if (filteredItems.get(i).getChapterId().equals(currentChapterId) && !filteredItems.get(i).getTopicId().equals(currentTopicId)) {
				addTopicGroup(topicMap, currentChapterId, currentTopicId, filterTopicList, topicsList);
				topicMap = new HashMap<String, Object>();
				filterTopicList = new ArrayList<ContentItem>();
				currentTopicId = filteredItems.get(i).getTopicId();
				filterTopicList.add(filteredItems.get(i));
			} else {
				addTopicGroup(topicMap, currentChapterId, currentTopicId, filterTopicList, topicsList);
				addChapterGroupFromSpine(currentChapterId, currentTopicId, topicsList, chapterMap);
				chapterMap = new HashMap<String, Object>();
				topicMap = new HashMap<String, Object>();
				topicsList = new ArrayList<HashMap<String, Object>>();
				filterTopicList = new ArrayList<ContentItem>();
				currentChapterId = filteredItems.get(i).getChapterId();
				currentTopicId = filteredItems.get(i).getTopicId();
				filterTopicList.add(filteredItems.get(i));
			}

			// The final item has no successor to trigger a flush, so the open topic and chapter
			// are stored here.
			if (i == filteredItems.size() - 1) {
				addTopicGroup(topicMap, currentChapterId, currentTopicId, filterTopicList, topicsList);
				addChapterGroupFromSpine(currentChapterId, currentTopicId, topicsList, chapterMap);
			}

		}
	}

	private void addTopicGroup(HashMap<String, Object> topicMap, String currentChapterId, String currentTopicId, ArrayList<ContentItem> filterTopicList,
			ArrayList<HashMap<String, Object>> topicsList) {

		String topistSpine[] = lookupSpineInfo(currentChapterId, currentTopicId);

		// The title is null when the topic is not among the chapter's topics, as with
		// chapter-level items, so an empty name is stored instead.
		if (topistSpine[1] == null) {
			topistSpine[1] = "";
		}
		topicMap.put("topicId", currentTopicId);
		topicMap.put("topicName", topistSpine[1]);
		topicMap.put("list_enrichment", filterTopicList);
		topicsList.add(topicMap);
	}

	private void addChapterGroupFromSpine(String currentChapterId, String currentTopicId, ArrayList<HashMap<String, Object>> topicsList,
			HashMap<String, Object> chapterMap) {

		// Only the chapter title is used here, but the lookup also refreshes sampleDefault for
		// this chapter before the group is added.
		String[] model = lookupSpineInfo(currentChapterId, currentTopicId);
		String chapterName = model[0];
		String topicName = model[1];
		addChapterGroup(chapterName, currentChapterId, topicsList, chapterMap);
	}

	/**
	 * Returns {chapter title, topic title}, with null for anything not found. As a side effect it
	 * sets sampleDefault from the matched chapter.
	 */
	private String[] lookupSpineInfo(String currentChapterId, String currentTopicId) {

		String chapterName = null;
		String topicName = null;
		for (int i = 0; i < chapters.size(); i++) {
			if (chapters.get(i).getId().equals(currentChapterId)) {
				chapterName = chapters.get(i).getTitle();
				sampleDefault = chapters.get(i).isForSample();
				ArrayList<com.tordenex.main.model.Book.Topic> topics = chapters.get(i).getTopics();
				for (int j = 0; j < topics.size(); j++) {
					if (currentTopicId.equals(topics.get(j).getId())) {
						topicName = topics.get(j).getTitle();
						break;
					}
				}
				break;
			}
		}
		return new String[] { chapterName, topicName };
	}

	private void addChapterGroup(String chapterName, String currentChapterId, ArrayList<HashMap<String, Object>> topicsList, HashMap<String, Object> chapterMap) {
		boolean edited = false;
		// A chapter already in groupedItems gets its topics list replaced rather than a second
		// entry.
		for (int i = 0; i < groupedItems.size(); i++) {
			if (groupedItems.get(i).get("chapterId").equals(currentChapterId)) {
				groupedItems.get(i).put("topics", topicsList);
				edited = true;
				break;
			}
		}

		if (!edited) {
			chapterMap.put("chapName", chapterName);
			chapterMap.put("chapterId", currentChapterId);
			chapterMap.put("topics", topicsList);

			// For books with an active portal the chapter's own sample flag is stored; for all
			// other books every chapter is marked true.
			if (isSampleBook) {
				chapterMap.put("isSample", sampleDefault);
			} else {
				chapterMap.put("isSample", true);
			}

			groupedItems.add(chapterMap);
		}
	}

	private void refreshAll() {
		updateDownloadTotals();
		updateDownloadInfo();
		// Both lists are cleared before collecting, so repeated refreshes do not duplicate groups.
		filteredItems.clear();
		groupedItems.clear();
		collectAllItems();
		buildGroups();
		updateAdapter();
	}
}
