/*
 * Shows the reader's annotations in an expandable list, with one group for each chapter-plus-topic
 * key. On creation it takes the model, feed entries, books and current book from the host
 * activity, registers as an observer of the model and starts loadData through onChanged. loadData
 * fetches annotations in the background and keeps those matched to a feed chapter or topic,
 * setting each one's spine index; then, on the UI thread, it rebuilds the groups, creates or
 * refreshes the adapter and expands the non-empty groups. Observer events delete one item, prune
 * one group or reload everything. Adapter callbacks turn user actions into parameters and codes
 * passed to the controller's scrollToChapter.
 */
package com.tordenex.reader.feeds.list;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.taldatra.openpage.R;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.ReaderState;
import com.tordenex.main.model.Book;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.feeds.adapter.FeedsExpandableAdapter;
import com.tordenex.reader.feeds.model.FeedsModel;
import com.tordenex.reader.feeds.presenter.FeedsCallback;
import com.tordenex.reader.feeds.presenter.FeedsView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.events.NamedPayload;

public class AnnotationFeedsFragment extends Fragment implements
		FeedsCallback, Observer {
	private ExpandableListView expandableList;
	/**
	 * Keys already seen while rebuildGroups runs, kept in the same order as groups.
	 */
	ArrayList<String> groupKeys;
	FeedsActivity activity;
	/**
	 * allAnnotations holds everything the model returns; visibleAnnotations holds only those
	 * matched to a feed chapter or topic. Both are written in doInBackground and read later on the
	 * UI thread.
	 */
	ArrayList<Annotation> allAnnotations, visibleAnnotations;
	FeedsModel annotationStore;
	/**
	 * Each group map holds "chapterPlusTopicId", "isAnnotationReadOnly", "topicName", "chapName"
	 * and "feedsItem", a sorted ArrayList<Annotation>. This same list object is handed to the
	 * adapter.
	 */
	private ArrayList<HashMap<String, Object>> groups;
	FeedsExpandableAdapter adapter;
	private TextView emptyView, expandAllButton, collapseAllButton;
	private FeedsView controller;
	private ArrayList<Book> chapters;
	private ArrayList<Group> books;
	/**
	 * Read by matchesCurrentBook, so it must be set before the first load builds groups.
	 */
	private String bookId = "";

	public AnnotationFeedsFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host is not a FeedsActivity. The field is used for
		// runOnUiThread and for finding the expand/collapse buttons.
		this.activity = (FeedsActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		new ChangeNotifier();
		View rootView = inflater.inflate(R.layout.op2_fragment_feeds_contents,
				container, false);

		// Depends on onAttach having set activity, because the expand and collapse buttons are
		// looked up in the activity's layout.
		bindViews(rootView);
		// Any failure during setup is only printed and the view is still returned, so later fields
		// such as groups or controller may stay null.
		try {
			setController((FeedsView) getActivity());
			annotationStore = controller.getModel();
			chapters = controller.getFeedEntries();
			// Registered before the first load so model events that arrive while loading still
			// reach update.
			annotationStore.addObserver(this);
			groups = new ArrayList<HashMap<String, Object>>();
			new ArrayList<ArrayList<HashMap<String, Annotation>>>();
			groupKeys = new ArrayList<String>();
			books = controller.getBooks();
			// Set before onChanged because rebuildGroups reads bookId through
			// isAnnotationReadOnly.
			bookId = controller.getCurrentBook().getId();
			onChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		if (adapter != null) {
			adapter.release();
		}
		if (annotationStore != null) {
			// Unregistering stops the model from calling update on a fragment that is gone.
			annotationStore.deleteObserver(this);
		}
		super.onDestroy();
	}

	@Override
	public void update(Observable observable, Object data) {
		// data must be a NamedPayload; any other type throws ClassCastException.
		final NamedPayload event = (NamedPayload) data;
		String eventName = event.name;
		if (eventName.equals("deleteAnnotation")) {
			// List and adapter changes are posted to the main thread, whichever thread sent the
			// notification.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Annotation ann = (Annotation) event.payload;

					// Built the same way as rebuildGroups builds keys: chapter id "c1" followed by
					// topic id "t2" gives "c1t2".
					String key = ann.getChapterId().concat(ann.getTopicId());
					HashMap<String, Object> foundGroup = null;
					boolean removeGroup = false;
					for (int i = 0; i < groups.size(); i++) {
						HashMap<String, Object> grp = groups.get(i);
						if (grp.get("chapterPlusTopicId").equals(key)) {
							ArrayList<Annotation> items = (ArrayList<Annotation>) grp
									.get("feedsItem");
							// contains and remove rely on Annotation.equals. The emptied group is
							// remembered and only removed after the loop, so the list is not
							// changed while it is being indexed.
							if (items.contains(ann)) {
								items.remove(ann);
							}
							if (items.size() < 1) {
								foundGroup = grp;
								removeGroup = true;
							}
						}
					}
					if (removeGroup) {
						groups.remove(foundGroup);
					}
					updateEmptyState();
					adapter.setGroups(groups);
					adapter.notifyDataSetChanged();
				}
			});

		} else if (eventName.equals("updateAnnotationFeeds")) {
			final Annotation ann = (Annotation) event.payload;
			// Drops the registration added by onEditAnnotation, onHighlightClick or
			// onShareAnnotation, so a later change to the same annotation no longer reaches this
			// fragment.
			ann.deleteObserver(this);
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					refreshAnnotationGroup(ann);
					adapter.setGroups(groups);
					adapter.notifyDataSetChanged();
				}
			});
		} else if (eventName.equals("updatedData")) {
			// Full reload: groups are rebuilt from the model instead of patched.
			loadData();
		}

	}

	/**
	 * Orders by spine index when both annotations have one (-1 means no index was set), puts one
	 * with an index before one without, and falls back to start range when neither has one, or
	 * when the indexes are equal. For example, index 2 comes before index 5 whatever the ranges
	 * are, and two annotations with index 3 and start ranges 40 and 12 give 40 - 12 = 28, so the
	 * one at 12 comes first.
	 */
	private void sortAnnotations(ArrayList<Annotation> items) {
		try {
			Collections.sort(items, new Comparator<Annotation>() {

				@Override
				public int compare(Annotation ann1, Annotation ann2) {
					int pos1 = ann1.getStartRange();
					int pos2 = ann2.getStartRange();
					int idx1 = ann1.getIndex();
					int idx2 = ann2.getIndex();
					if (idx1 == -1 || idx2 == -1) {
						if (idx1 != idx2) {
							return idx1 == -1 ? 1 : -1;
						}
					} else {
						if (idx1 > idx2) {
							return 1;
						}
						if (idx1 < idx2) {
							return -1;
						}
					}
					return pos1 - pos2;

				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Cached count of expanded groups, recomputed by both listeners on every expand or collapse.
	 */
	private int expandedCount = 0;

	ExpandableListView.OnGroupExpandListener expandListener = new ExpandableListView.OnGroupExpandListener() {

		@Override
		public void onGroupExpand(int groupPosition) {
			int total = adapter.getGroupCount();
			// The counter is recounted from the list, so it never goes above the group count.
			expandedCount = countExpandedGroups();
			if (expandedCount == total) {
				disableExpandButton();
			} else {
				enableExpandCollapseButtons();
			}
		}
	};

	/**
	 * Asks the list about each adapter group in turn, so the cost is linear in the number of
	 * groups.
	 */
	private int countExpandedGroups() {
		int count = 0;
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			if (expandableList.isGroupExpanded(i)) {
				count++;
			}
		}
		return count;
	}
	ExpandableListView.OnGroupCollapseListener collapseListener = new ExpandableListView.OnGroupCollapseListener() {

		@Override
		public void onGroupCollapse(int groupPosition) {
			// The counter is recounted from the list, so it never goes below zero.
			expandedCount = countExpandedGroups();
			if (expandedCount == 0) {
				disableCollapseButton();
			} else {
				enableExpandCollapseButtons();
			}
		}
	};

	/**
	 * Both buttons are enabled and given the focus color; the two helpers below grey out one
	 * button and keep the other active.
	 */
	private void enableExpandCollapseButtons() {
		expandAllButton.setEnabled(true);
		collapseAllButton.setEnabled(true);
		expandAllButton.setTextColor(getResources().getColor(
				R.color.op2_overlay_dot_focus));
		collapseAllButton.setTextColor(getResources().getColor(
				R.color.op2_overlay_dot_focus));
	}

	private void disableExpandButton() {
		expandAllButton.setEnabled(false);
		collapseAllButton.setEnabled(true);
		expandAllButton.setTextColor(getResources().getColor(
				R.color.op2_settingDialogText));
		collapseAllButton.setTextColor(getResources().getColor(
				R.color.op2_overlay_dot_focus));
	}

	private void disableCollapseButton() {
		expandAllButton.setEnabled(true);
		collapseAllButton.setEnabled(false);
		expandAllButton.setTextColor(getResources().getColor(
				R.color.op2_overlay_dot_focus));
		collapseAllButton.setTextColor(getResources().getColor(
				R.color.op2_settingDialogText));

	}

	/**
	 * Same visibility toggle as in loadData. With no groups it shows the empty text and hides the
	 * activity's expand/collapse controls.
	 */
	private void updateEmptyState() {
		if (groups.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			expandableList.setVisibility(View.GONE);
			activity.setExpandCollapseVisibility(View.GONE);
		} else {
			activity.setExpandCollapseVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			expandableList.setVisibility(View.VISIBLE);
		}
	}

	private void createAdapter() {
		// Reads the current book from the controller again instead of using the bookId field.
		String currentBookId = controller.getCurrentBook().getId();
		adapter = new FeedsExpandableAdapter(getActivity(), groups, books,
				currentBookId) {
			@Override
			public void onEditAnnotation(Annotation ann) {
				// Registering the fragment and the controller's adapter lets the edited annotation
				// send "updateAnnotationFeeds" back to update.
				ann.addObserver(AnnotationFeedsFragment.this);
				ann.addObserver(controller.getAdapter());
				String jsonParams = buildOpenParams(ann, true, null);
				// Code 106 goes with the JSON built by buildOpenParams, 105 with a bare annotation
				// id, and 107 with a {"id": annId} object.
				controller.scrollToChapter(jsonParams, 106);
			}

			@Override
			public void onJumpTo(Annotation ann) {
				controller.scrollToChapter(ann.getAnnotationId(), 105);
			}

			@Override
			public void onOpenAnnotation(Annotation ann) {
				controller.showAnnotation(ann);
			}

			@Override
			public void onDeleteAnnotation(String annId) {
				JSONObject obj = new JSONObject();
				try {
					// If put fails, the exception is printed and nothing is sent to the
					// controller.
					obj.put("id", annId);
					String params = obj.toString();
					controller.scrollToChapter(params, 107);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onVoiceDownload(String text) {
				controller.showTitle(text);
			}

			@Override
			public void onHighlightClick(Annotation annotation,
					View anchorOffset) {
				annotation.addObserver(AnnotationFeedsFragment.this);
				annotation.addObserver(controller.getAdapter());
				String jsonParams = buildOpenParams(annotation, true,
						anchorOffset);
				// The anchor view is handed over before scrollToChapter is called with the same
				// code as onEditAnnotation.
				controller.setHighlightAnchor(anchorOffset);
				controller.scrollToChapter(jsonParams, 106);

			}

			@Override
			public void onShareAnnotation(final Annotation ann, View v) {
				controller.showAnnotationAt(ann,v);

				// Observers are registered after the annotation is shown, as in the edit path.
				ann.addObserver(AnnotationFeedsFragment.this);
				ann.addObserver(controller.getAdapter());

			}

			@Override
			public void onProgressClick(String id) {
				controller.setSelectedBook(id);
			}

		};
	}

	/**
	 * Clears and rebuilds groups in visibleAnnotations order. The first annotation seen for a key
	 * supplies the group's read-only flag, topicName (its text) and chapName (its note). For
	 * example, annotations keyed c1, c1t1 and c1 give two groups: "c1" with two items and "c1t1"
	 * with one.
	 */
	private void rebuildGroups() {
		if (groups != null) {
			groups.clear();
		}
		if (groupKeys != null) {
			groupKeys.clear();
		}
		for (int i = 0, length = visibleAnnotations.size(); i < length; i++) {
			// If building the key throws, for example on a null chapter id, groupKey stays "" and
			// the annotation joins a group keyed "".
			String groupKey = "";
			try {
				groupKey = visibleAnnotations.get(i)
						.getChapterId()
						.concat(visibleAnnotations.get(i).getTopicId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// groupKeys.contains is a linear search, so the rebuild is quadratic in the number of
			// annotations.
			if (!groupKeys.contains(groupKey)) {
				groupKeys.add(groupKey);
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("chapterPlusTopicId", groupKey);
				item.put("isAnnotationReadOnly", isAnnotationReadOnly(visibleAnnotations
						.get(i)));
				item.put("topicName", visibleAnnotations.get(i).getText());
				item.put("chapName", visibleAnnotations.get(i).getNote());
				item.put("feedsItem", new ArrayList<Annotation>());
				groups.add(item);
			}
			// The group always exists by now, because a missing key was added just above.
			addToGroup(groupKey, visibleAnnotations.get(i));
		}

	}

	public boolean isAnnotationReadOnly(Annotation annotation) {
		// Editable when the owner equals ReaderState.selectedPath, or when the annotation's groups
		// match the current book or a group owned by that path; otherwise read-only.
		return !(annotation.getOwner().equals(ReaderState.selectedPath) || matchesCurrentBook(annotation.getGroups()));
		
	}

	/**
	 * Checks bookId first. Otherwise it takes the first book whose owners include an entry with id
	 * ReaderState.selectedPath and tests only that book's id. For example, with books A and B both
	 * owned by that path and annotation groups [B], it returns containsId([B], A), which is false.
	 */
	private Boolean matchesCurrentBook(JSONArray groups) {
		Boolean containsBook = false;
		containsBook = containsId(groups, bookId);
		if (containsBook) {
			return containsBook;
		}
		for (int i = 0; i < this.books.size(); i++) {
			Group grp = books.get(i);
			JSONArray grpOwners = grp.getOwners();
			for (int j = 0; j < grpOwners.length(); j++) {
				JSONObject obj;
				try {
					// An owner entry that is not an object or has no "id" is printed and skipped.
					obj = grpOwners.getJSONObject(j);
					String id = obj.getString("id");
					if (id.equals(ReaderState.selectedPath)) {
						// check groups(struct) of annotation
						return containsId(groups, grp.getId());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
		return containsBook;
	}

	/**
	 * Returns true at the first entry equal to targetId; an empty array gives false.
	 */
	private Boolean containsId(JSONArray groups, String targetId){
		Boolean containsBook = false;
		String id = "";
		for(int k = 0; k < groups.length(); k++){
			try {
				id = groups.getString(k);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(id.equals(targetId)){
				containsBook = true;
				break;
			}
		}
		return containsBook;
	}
	/**
	 * onPreExecute shows a progress dialog, doInBackground filters the annotations, and
	 * onPostExecute rebuilds the groups and the list on the UI thread.
	 */
	private void loadData() {
		new AsyncTask<Void, Void, Void>() {
			ProgressDialog progressDialog = null;

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						rebuildGroups();
						if (progressDialog != null
								&& progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						if (groups.size() == 0) {
							emptyView.setVisibility(View.VISIBLE);
							expandableList.setVisibility(View.GONE);
							activity.setExpandCollapseVisibility(View.GONE);
						} else {
							activity.setExpandCollapseVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
							expandableList.setVisibility(View.VISIBLE);
							// The adapter is created only on the first load that finds groups;
							// later loads reuse it and swap in the new groups and books.
							if (adapter == null) {
								createAdapter();
								expandableList.setAdapter(adapter);
							} else {
								adapter.setGroups(groups);
								adapter.setBooks(books);
								adapter.notifyDataSetChanged();
							}
							// Expanding fires expandListener, which updates the enabled state of
							// the expand and collapse buttons.
							expandNonEmptyGroups();
						}

					}
				});

			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				try {
					// If the dialog cannot be created or shown, the error is printed; a null
					// dialog is allowed for in onPostExecute.
					progressDialog = new ProgressDialog(activity);
					progressDialog.setCancelable(false);
					progressDialog.setMessage("Loading...");
					progressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			protected Void doInBackground(Void... deleteMode) {
				allAnnotations = annotationStore.getAnnotations();
				// When the model returns null, visibleAnnotations is not reassigned and keeps the
				// list from the previous load.
				if (allAnnotations != null) {
					visibleAnnotations = new ArrayList<Annotation>();
					collectAnnotations();
				}

				return null;
			}
		}.execute();

	}

	/**
	 * For each feed entry, adds chapter-level annotations first and then each topic's annotations
	 * in turn, so group order follows the order of the feed entries.
	 */
	private void collectAnnotations() {
		for (int i = 0; i < chapters.size(); i++) {
			String chapterId = chapters.get(i).getId();
			addAnnotationsForChapter(chapterId, chapters.get(i).getSpines());
			ArrayList<Book.Topic> topics = chapters.get(i).getTopics();
			if (topics.size() > 0) {
				for (int j = 0; j < topics.size(); j++) {
					String topicId = topics.get(j).getId();
					String[] spines = topics.get(j).getSpines();
					addAnnotationsForTopic(chapterId, topicId, spines);
				}
			}
		}
	}

	/**
	 * Groups with no children stay collapsed.
	 */
	public void expandNonEmptyGroups() {
		// check for availability of data
		// expand if data exists
		if (adapter != null) {
			int total = adapter.getGroupCount();
			for (int i = 0; i < total; i++) {
				if (adapter.getChildrenCount(i) > 0) {
					expandableList.expandGroup(i);
				}
			}

		}
	}

	/**
	 * Requires groups to have been created in onCreateView.
	 */
	public boolean hasGroups() {
		return groups.size() > 0;
	}

	/**
	 * Widens setChanged and clearChanged from protected in Observable to public.
	 */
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
	 * Each spine entry is either JSON carrying "spineId" or a plain id string, used as is when
	 * parsing fails. On each match the index is overwritten, so the last matching position wins.
	 * For example, ["s0", "{\"spineId\":\"s3\"}"] with spine id s3 gives index 1. With no match
	 * the annotation keeps its index.
	 */
	private void applySpineIds(Annotation annotation, String[] spines) {
		String spineId = annotation.getSpineId();
		for (int i = 0; i < spines.length; i++) {
			String id = "";
			try {
				JSONObject mJSONObject = new JSONObject(spines[i]);
				id = mJSONObject.getString("spineId");
			} catch (JSONException e) {
				id = spines[i];
			}
			if (spineId.equals(id)) {
				annotation.setIndex(i);
			}
		}

	}

	private void bindViews(View rootView) {
		// Looked up in the activity rather than in rootView, because these buttons belong to the
		// activity's layout.
		expandAllButton = (TextView) activity.findViewById(R.id.txt_expand_all);
		collapseAllButton = (TextView) activity.findViewById(R.id.txt_collapse_all);
		expandableList = (ExpandableListView) rootView
				.findViewById(R.id.content_feeds);
		emptyView = (TextView) rootView.findViewById(R.id.txtNoFeedsFound);
		expandableList.setOnGroupExpandListener(expandListener);
		expandableList.setOnGroupCollapseListener(collapseListener);
	}

	public void collapseAllGroups() {
		if (adapter != null) {
			int total = adapter.getGroupCount();
			for (int i = 0; i < total; i++) {
				expandableList.collapseGroup(i);
			}
		}
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id= v.getId();
			// Unlike expandNonEmptyGroups, this expands every group, including empty ones.
			if (id==R.id.txt_expand){
				if(adapter != null){
					int total = adapter.getGroupCount();
					for (int i = 0; i < total; i++) {
						expandableList.expandGroup(i);
					}
				}
			}else if (id==R.id.txt_collapse){
				collapseAllGroups();
			}
			
		}
	};

	@Override
	public void onChanged() {
		loadData();

	}

	private void addAnnotationsForTopic(String chapterId, String topicId,
			String[] spines) {
		for (int i = 0; i < allAnnotations.size(); i++) {
			Annotation item = allAnnotations.get(i);
			// An empty topicId selects annotations whose getTopic() is empty; otherwise getTopic()
			// must equal topicId. Both cases also require a matching chapter id.
			if (topicId.equals("") && item.getChapterId().equals(chapterId)
					&& item.getTopic().equals("")) {
				visibleAnnotations.add(item);
				applySpineIds(item, spines);
			} else if (!topicId.equals("") && item.getChapterId()
					.equals(chapterId) && item.getTopic().equals(topicId)) {
				visibleAnnotations.add(item);
				applySpineIds(item, spines);
			}
		}

	}

	/**
	 * Prunes each group whose key matches. A group left empty stays in the list.
	 */
	private void refreshAnnotationGroup(Annotation ann) {
		String key = ann.getChapterId().concat(ann.getTopicId());
		for (int i = 0; i < groups.size(); i++) {
			HashMap<String, Object> grp = groups.get(i);
			if (grp.get("chapterPlusTopicId").equals(key)) {
				ArrayList<Annotation> items = (ArrayList<Annotation>) grp
						.get("feedsItem");
				if (!items.isEmpty()) {

					pruneAnnotations(items);
				}
			}
		}
	}

	private void addAnnotationsForChapter(String chapterId, String[] spines) {
		for (int i = 0; i < allAnnotations.size(); i++) {
			Annotation item = allAnnotations.get(i);
			String cid = item.getChapterId();
			String tid = item.getTopicId();
			// The null checks let annotations without chapter or topic ids be skipped instead of
			// throwing.
			if (cid != null && cid.equals(chapterId) && tid != null
					&& tid.equals("")) {
				applySpineIds(item, spines);
				visibleAnnotations.add(item);
			}
		}

	}

	/**
	 * Produces
	 * {"offset":{"x":..,"y":..},"openInEdit":..,"launchedFromPage":false,"annotations":[id]}. The
	 * offset defaults to the start and end range, for example 40 and 55 give x 40 and y 55. When a
	 * view is given, its on-screen coordinates replace them.
	 */
	private String buildOpenParams(Annotation ann, boolean isEdit,
			View annotationView) {
		JSONObject offsetObj = new JSONObject();
		JSONArray annotationArray = new JSONArray();
		try {
			int posX, posY;
			posX = ann.getStartRange();
			posY = ann.getEndRange();
			if (annotationView != null) {
				int[] location = new int[2];
				annotationView.getLocationOnScreen(location);
				posX = location[0];
				posY = location[1];
			}

			offsetObj.put("x", posX);
			offsetObj.put("y", posY);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		annotationArray.put(ann.getAnnotationId());
		JSONObject editParams = new JSONObject();
		try {
			editParams.put("offset", offsetObj);
			editParams.put("openInEdit", isEdit);
			editParams.put("launchedFromPage", false);
			editParams.put("annotations", annotationArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return editParams.toString();
	}


	

	/**
	 * Adds to the first group with this key and re-sorts the whole list, so each insert costs a
	 * full sort. If no group has the key, the annotation is not added.
	 */
	private void addToGroup(String groupKey, Annotation ann) {
		for (int i = 0; i < groups.size(); i++) {
			HashMap<String, Object> group = groups.get(i);
			String key = (String) group.get("chapterPlusTopicId");
			if (groupKey.equals(key)) {
				ArrayList<Annotation> items = (ArrayList<Annotation>) group
						.get("feedsItem");
				items.add(ann);
				sortAnnotations(items);
				break;
			}
		}
	}

	public void setController(FeedsView controller) {
		this.controller = controller;
	}

	/**
	 * With no filter ids nothing is removed. With filters, an annotation with no
	 * groups is dropped, and so is one that is missing any filter id. Each call removes at most
	 * one annotation, because the loop stops after a removal.
	 */
	private void pruneAnnotations(ArrayList<Annotation> items) {
		for (int i = 0; i < items.size(); i++) {
			Annotation annotation = items.get(i);
			// The filter ids are fetched again from the model for every annotation.
			ArrayList<String> groupIds = annotationStore.getFilterIds();
			int tot = groupIds.size();
			if (tot > 0) {
				if (annotation.getGroups().length() < 1) {
					items.remove(annotation);
					break;
				}
				int groupCount = annotation.getGroups().length();
				// Every filter id must be among the annotation's groups. For example, filters [g1,
				// g2] with groups [g1] miss g2, so the annotation is removed.
				for (int k = 0; k < tot; k++) {
					boolean found = false;
					for (int s = 0; s < groupCount; s++) {
						try {
							// Compares a filter id String with the raw JSONArray element, so only
							// a string element with the same text counts as a match.
							if (groupIds.get(k).equals(
									annotation.getGroups().get(s))) {
								found = true;
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if (!found) {
						items.remove(annotation);
						break;
					}
				}
			}
		}

	}

}
