/*
 * Shows the current book's table of contents as an expandable list of chapters with topic
 * children, and opens the reader at a tapped chapter or topic. On view creation it observes the
 * current book and reads launch flags from the activity's intent. It then finds the list position
 * that holds ReaderState.currentSpineId, builds the adapter and selects that group. A
 * "tocDataPopulated" notification, or a "downloadStatusChanged" one carrying status 0, rebuilds
 * the adapter. Taps go through openSpine, which sends a JSON target to the activity's
 * OverviewCallback.
 */
package com.tordenex.overview.fragment;

import app.events.NamedPayload;
import app.ui.tabs.TableOfContentsAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldatra.openpage.R;
import com.tordenex.main.ReaderState;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.Book;
import com.tordenex.main.model.BookshelfManager;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.overview.BookmarkMarker;
import com.tordenex.overview.OverviewCallback;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class TableOfContentsFragment extends Fragment implements BookmarkMarker, Observer {

	private com.tordenex.bookshelf.model.Book bookModel;
	private ArrayList<com.tordenex.main.model.Book> chapters;
	private OverviewCallback callback;
	private TextView expandButton;
	private TextView collapseButton;
	private ExpandableListView contentsList;
	private TableOfContentsAdapter adapter;
	private String bookKey;
	/**
	 * First spine entry of the chapter or topic most recently opened.
	 */
	private String idRef;
	/**
	 * Combined with a download status of 1, this decides the adapter's downloadable flag.
	 */
	private boolean hasNoBookStatus;
	private boolean launchedFromBookshelf;
	/**
	 * Set by findSpineGroup: true only when the current spine belongs to a chapter itself rather
	 * than to one of its topics.
	 */
	private boolean containsCurrentSpine;
	private boolean viewCreated;
	/**
	 * groupPosition is the last group tapped or expanded; openSpine uses it to pick the chapter.
	 */
	private int expandedCount = 0, groupPosition;
	private ActivityOverview activity;
	private TextView titleView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		new ChangeNotifier();
		AppFacade facade = AppFacade.getInstance();
		BookshelfManager library = (BookshelfManager) facade.retrieveProxy("LIBRARY_PROXY");
		bookModel = library.getCurrentBook();
		bookModel.addObserver(this);
		bookKey = bookModel.getBookId();
		View rootView = inflater.inflate(R.layout.op2_fragment_content, container, false);
		activity = (ActivityOverview) getActivity();
		bindViews(rootView);
		chapters = bookModel.getTocEntries();
		Intent i = getActivity().getIntent();
		// True when the launching intent's "bookStatus" extra is an empty string.
		hasNoBookStatus = i.getStringExtra("bookStatus").equals("");
		launchedFromBookshelf = i.getBooleanExtra("isLaunchedFromBookshelf", false);
		int spineGroup = findSpineGroup();
		setupAdapter(chapters);
		setCallback((OverviewCallback) getActivity());
		viewCreated = true;
		// The group is found before the adapter is set, because findSpineGroup also sets
		// containsCurrentSpine, which the adapter reads.
		contentsList.setSelectedGroup(spineGroup);
		return rootView;
	}

	@Override
	public void onDestroy() {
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
		// viewCreated guards against expanding before the adapter exists.
		if (isVisibleToUser && viewCreated) {
			expandAll();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		NamedPayload payload = (NamedPayload) data;

		String action = payload.name;
		if (action.equals("tocDataPopulated")) {
			// A copy of the entries is taken, and the adapter is rebuilt from it on the UI thread.
			chapters = new ArrayList<com.tordenex.main.model.Book>(bookModel.getTocEntries());
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Setting this true makes downloadable depend on the download status alone.
					hasNoBookStatus = true;
					setupAdapter(chapters);
					expandAll();
				}
			});
		} else if (action.equals("downloadStatusChanged")) {
			final int status = (Integer) payload.payload;
			if (status == 0) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Skips the rebuild and refresh while the activity is finishing.
						if (!activity.isFinishing()) {
							// False forces the adapter's downloadable flag off.
							hasNoBookStatus = false;
							setupAdapter(chapters);
							callback.onRefresh();
						}
					}
				});
			}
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
			}
		}
	};

	// Flat list position of the chapter or topic that holds the current spine.
	private int findSpineGroup() {
		// Counts a flat position for every chapter and each of its topics. Example: chapter A with
		// topics a1 and a2, then chapter B, gives positions A=0, a1=1, a2=2, B=3. A spine in a2
		// returns 2; a spine in A's own list returns 0; no match returns 3; an empty table returns
		// -1.
		int currentGroup = -1;
		containsCurrentSpine = false;
		for (int i = 0; i < chapters.size(); i++) {
			currentGroup++;
			com.tordenex.main.model.Book chapter = chapters.get(i);
			String[] spines = chapter.getSpines();
			int temp = 0;

			for (int b = 0; b < spines.length; b++) {
				String id = "";
				try {
					// optString yields an empty string when "spineId" is absent, and a parse
					// failure leaves id empty.
					id = new JSONObject(spines[b]).optString("spineId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (id.equals(ReaderState.currentSpineId)) {
					containsCurrentSpine = true;
					temp = currentGroup;
				}
			}

			ArrayList<com.tordenex.main.model.Book.Topic> topics = chapter.getTopics();
			for (int j = 0; j < topics.size(); j++) {
				currentGroup++;
				com.tordenex.main.model.Book.Topic topic = topics.get(j);
				String[] tSpines = topic.getSpines();

				for (int k = 0; k < tSpines.length; k++) {
					String tId = "";
					try {
						tId = new JSONObject(tSpines[k]).optString("spineId");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (tId.equals(ReaderState.currentSpineId)) {
						// A topic match takes precedence and clears the flag, even when the
						// chapter's own spines also matched.
						containsCurrentSpine = false;
						return currentGroup;
					}
				}
			}
			// The chapter position is returned only after its topics are scanned, so a topic match
			// in the same chapter wins.
			if (containsCurrentSpine) {
				return temp;
			}
		}
		return currentGroup;
	}

	ExpandableListView.OnGroupExpandListener groupExpandListener = new ExpandableListView.OnGroupExpandListener() {

		@Override
		public void onGroupExpand(int groupPosition) {
			// The all-expanded limit is the adapter's count of expandable groups rather than its
			// total group count.
			int maxIndex = adapter.getExpandableGroupCount();
			if (expandedCount < maxIndex) {
				expandedCount++;
				if (expandedCount == maxIndex) {
					updateExpandedButtons();
				} else {
					updateIdleButtons();
				}
			} else {
				updateExpandedButtons();
			}
			TableOfContentsFragment.this.groupPosition = groupPosition;
		}
	};

	ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {

			TableOfContentsFragment.this.groupPosition = groupPosition;
			openSpine(0, true);
			// Returning true consumes the tap, so tapping a header opens the chapter instead of
			// toggling the group.
			return true;
		}
	};

	ExpandableListView.OnGroupCollapseListener groupCollapseListener = new ExpandableListView.OnGroupCollapseListener() {
		@Override
		public void onGroupCollapse(int groupPosition) {
			if (expandedCount > 0) {
				expandedCount--;
				if (expandedCount == 0) {
					updateCollapsedButtons();
				} else {
					updateIdleButtons();
				}
			} else {
				updateCollapsedButtons();
			}
		}
	};

	ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			TableOfContentsFragment.this.groupPosition = groupPosition;
			openSpine(childPosition, false);
			// Returning false leaves the list to handle the child tap normally after the topic is
			// opened.
			return false;
		}
	};

	private void updateExpandedButtons() {
		expandButton.setEnabled(false);
		collapseButton.setEnabled(true);
		expandButton.setBackgroundColor(getResources().getColor(R.color.op2_expandAllLightBackground));
		collapseButton.setBackgroundResource(R.drawable.op2_expand_all_selector);
	}

	private void updateCollapsedButtons() {
		expandButton.setEnabled(true);
		collapseButton.setEnabled(false);
		expandButton.setBackgroundResource(R.drawable.op2_expand_all_selector);
		collapseButton.setBackgroundColor(getResources().getColor(R.color.op2_expandAllLightBackground));
	}

	private void updateIdleButtons() {
		expandButton.setEnabled(true);
		collapseButton.setEnabled(true);
		expandButton.setBackgroundColor(getResources().getColor(R.color.op2_expandAllBackground));
		collapseButton.setBackgroundColor(getResources().getColor(R.color.op2_expandAllBackground));
	}

	/**
	 * Groups without children are skipped, and each expansion updates expandedCount through the
	 * listener.
	 */
	private void expandAll() {
		int totalGroupSize = adapter.getGroupCount();
		for (int i = 0; i < totalGroupSize; i++) {
			if (adapter.getChildrenCount(i) != 0) {
				contentsList.expandGroup(i);
			}
		}
	}

	private void collapseAll() {
		if (adapter != null) {
			int totalGroupSize = adapter.getGroupCount();
			for (int i = 0; i < totalGroupSize; i++) {
				if (adapter.getChildrenCount(i) > 0) {
					contentsList.collapseGroup(i);
				}
			}
		}
	}

	/**
	 * A header tap uses the chapter's url and first spine; a child tap uses the topic at
	 * childPosition. The first spine entry is sent unparsed, with launch origin 2.
	 */
	private void openSpine(int childPosition, Boolean isFromHeader) {
		Book chapter = chapters.get(groupPosition);
		// Nothing opens for a chapter outside the sample while a portal is active, or unless the
		// book's download status is 1.
		if (bookModel.hasActivePortal() && !chapter.isForSample()) {
			return;
		} else if (bookModel.getDownloadStatus() != 1) {
			return;
		}

		ArrayList<Book.Topic> topics = chapter.getTopics();
		topics.size();
		String href;
		if (isFromHeader) {
			href = chapter.getUrl();
			String[] spines = chapter.getSpines();
			idRef = spines != null ? spines[0] : null;
		} else {
			Book.Topic topic = topics.get(childPosition);
			href = topic.getUrl();
			String[] spines = topic.getSpines();
			idRef = spines != null ? spines[0] : null;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("key", bookKey);
			json.put("href", href);
			json.put("idref", idRef);
			json.put("readerLaunchOrigin", 2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		callback.onBookmarkPicked(json);
	}

	private void bindViews(View rootView) {

		contentsList = (ExpandableListView) rootView.findViewById(R.id.list_contents);
		expandButton = (TextView) rootView.findViewById(R.id.txt_expand);
		collapseButton = (TextView) rootView.findViewById(R.id.txt_collapse);
		titleView = (TextView) rootView.findViewById(R.id.txtBookTitle);
		bindTitleAndListeners();
	}

	private void bindTitleAndListeners() {
		if (titleView != null) {
			titleView.setText(activity.getBookTitle());
		}
		bindListeners();
	}

	private void bindListeners() {
		expandButton.setOnClickListener(clickListener);
		collapseButton.setOnClickListener(clickListener);
		contentsList.setOnGroupCollapseListener(groupCollapseListener);
		contentsList.setOnGroupClickListener(groupClickListener);
		contentsList.setOnGroupExpandListener(groupExpandListener);
		contentsList.setOnChildClickListener(childClickListener);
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
	 * The first call creates the adapter and later calls update it in place; it is set on the list
	 * each time. containsCurrentSpine must already be computed by findSpineGroup.
	 */
	public void setupAdapter(ArrayList<com.tordenex.main.model.Book> chapters) {
		Boolean isSample = bookModel.hasActivePortal();
		Boolean isDownLoaded = (bookModel.getDownloadStatus() == 1);
		Boolean downloadable = (isDownLoaded && hasNoBookStatus);

		if (adapter != null) {
			adapter.updateData(chapters, isSample, downloadable, launchedFromBookshelf, containsCurrentSpine);
		} else {
			adapter = new TableOfContentsAdapter(getActivity(), chapters, isSample, downloadable, launchedFromBookshelf, containsCurrentSpine);
		}
		contentsList.setAdapter(adapter);
	}

}
