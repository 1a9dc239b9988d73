/*
 * Shows chapters and their topics in an expandable list whose group headers stay open, and keeps
 * the working selection of chapter and topic ids in FeedsModel through setChapterIds. The
 * selection is seeded from the working chapter ids, or else from the pending ids saved by the last
 * apply. Selection and deselection come from the adapter callbacks and the select-all checkbox.
 * The static selectedCount records how many ids were selected the last time select-all was ticked.
 * allSelected compares against that count to decide when the checkbox should appear ticked.
 */
package com.tordenex.reader.feeds.Filter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.common.tabs.ChapterTopicAdapter;
import app.util.Constants;
import com.taldatra.openpage.R;
import com.tordenex.main.model.Book;
import com.tordenex.main.model.Book.Topic;
import com.tordenex.reader.feeds.model.FeedsModel;

import java.util.ArrayList;

public class ChapterTopicFilterFragment extends Fragment {
	
	/**
	 * Static, so its value is shared by every instance of this fragment and outlives any single
	 * one. It is set only in loadChapterTopics, so until select-all has been ticked it stays 0 and
	 * allSelected returns false.
	 */
	private static int selectedCount;
	
	private FeedsModel feedsFilterModel;
	
	private CheckBox selectAllCheckBox;
	
	private ArrayList<String> selectedChapters;

	private ArrayList<Book> chapterGroups;
	
	private ExpandableListView chapterList;

	private ChapterTopicAdapter chapterAdapter;
	
	
	View.OnClickListener selectAllListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			int viewId = v.getId();
			 
			switch(viewId) {
			
				case R.id.chkbox_select_all :
					onSelectAllClicked(v);
					break;
				default :
					break;
			}
		}

	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.op2_fragment_feeds_filter, container, false);
		
		initViews(view);		
		
		// Order matters here. The selection must exist before setupList builds the adapter with
		// it, and expandGroups needs the adapter already attached.
		feedsFilterModel = (FeedsModel) getArguments().getSerializable(Constants.feedsModelKey);

		loadSelection();
		
		setupList();
		
		expandGroups();
		
		return view;
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		if(allSelected(selectedChapters)) {
			
			checkSelectAll();
		}
		
	}
	

	private void initViews(View view) {
		
		chapterList = (ExpandableListView) view.findViewById(R.id.chapter_topic_list);
		
		TextView selectAllText = (TextView) view.findViewById(R.id.txt_select_all);
	    selectAllCheckBox = (CheckBox) view.findViewById(R.id.chkbox_select_all);
	    
	    selectAllCheckBox.setOnClickListener(selectAllListener);
	    
	    // Group clicks are consumed so the headers cannot be collapsed by tapping; expandGroups
	    // opens them once instead.
	    disableGroupClick();
	}


	private void setupList() {
						
		chapterGroups = ((FeedsFilterActivity) getActivity()).getChapterList();
		
		createAdapter();
		 
		chapterList.setAdapter(chapterAdapter);
	}
	
	private void createAdapter() {
						
		
		chapterAdapter = new ChapterTopicAdapter(getActivity(), chapterGroups, selectedChapters) {
		
			
			@Override
			public void onItemSelected(String id) {
				
				// No contains check is made here, so this list relies on the adapter not reporting
				// an already selected id again.
				selectedChapters.add(id);
				feedsFilterModel.setChapterIds(selectedChapters);
				chapterAdapter.notifyDataSetChanged();
				
				if(allSelected(selectedChapters)) {
					
					checkSelectAll();
				}
			}
			
			@Override
			public void onItemDeselected(String id) {
								
				selectedChapters.remove(id);
				
				feedsFilterModel.setChapterIds(selectedChapters);
				
				chapterAdapter.notifyDataSetChanged();
				
				// Any single deselection means not everything is selected, so the select-all tick
				// is cleared.
				if(selectAllCheckBox.isChecked()) {
					
					selectAllCheckBox.setChecked(false);
				}
			}
		};
	}
	
	private void disableGroupClick () {
		 
		chapterList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
					long id) {
				// Returning true marks the click as handled, which stops the list's default
				// expand/collapse behaviour.
				return true;
			}
		}); 
	 }
	
	private void loadSelection() {
		
		// A non-null chapter-id list means an edit from this session is still open. Otherwise the
		// dialog starts from the pending ids kept by the last apply.
		if(feedsFilterModel.getChapterIds()!=null)
			selectedChapters = new ArrayList<String>(feedsFilterModel.getChapterIds());
		
		else
			selectedChapters = new ArrayList<String>(feedsFilterModel.getPendingIds());
		
	}
	
	/**
	 * Runs when select-all is ticked. It adds each chapter id and each of its topic ids that is
	 * not already selected, then records the total size. For example, two chapters with 3 and 0
	 * topics and an empty starting selection give 2 + 3 = 5 ids, so selectedCount becomes 5.
	 */
	private void loadChapterTopics() {
		
		String id;
		
		for(int i=0; i < chapterGroups.size(); i++) {
			
			id = chapterGroups.get(i).getId();

			if(!selectedChapters.contains(id)){
				
				selectedChapters.add(id);
			}

			ArrayList<Topic> topics = chapterGroups.get(i).getTopics();
			int topicCount = topics.size();
			for (int j=0; j<topicCount; j++) {
				
				id = topics.get(j).getId();
				
				if(!selectedChapters.contains(id)){
					
					selectedChapters.add(id);
				}				
			}
		}
		
		// This size becomes the target that allSelected later compares against. It includes any
		// other ids that were already in the list.
		selectedCount = selectedChapters.size();
		
		feedsFilterModel.setChapterIds(selectedChapters);
		chapterAdapter.setItems(selectedChapters);
	}
	
	private void deselectAllChapters() {
		
		String id;
		
		for(int i=0; i < chapterGroups.size(); i++) {
			
			id = chapterGroups.get(i).getId();

			// Only ids belonging to the listed chapters and topics are removed; anything else in
			// the selection stays.
			if(selectedChapters.contains(id)){
				
				selectedChapters.remove(chapterGroups.get(i).getId());
			}

			ArrayList<Topic> topics = chapterGroups.get(i).getTopics();
			int topicCount = topics.size();
			for (int j=0; j<topicCount; j++) {
				
				
				id = topics.get(j).getId();
				if(selectedChapters.contains(id)){
					
					selectedChapters.remove(topics.get(j).getId());
				}
				
			}
		}
		
		feedsFilterModel.setChapterIds(selectedChapters);
		chapterAdapter.setItems(selectedChapters);
	}
	
	public void checkSelectAll() {
		
		if(selectAllCheckBox!=null) {
			
			selectAllCheckBox.setChecked(true);
		}
	}
	
	private boolean allSelected(ArrayList<String> selections) {
		
		// Matches when the selection has exactly as many ids as it had after the last select-all.
		// The selectedCount>0 part keeps an empty list from matching while no select-all has been
		// recorded.
		return selections.size()==selectedCount && selectedCount>0;
	}
	
	private void onSelectAllClicked(View v) {
		
		boolean checked =((CheckBox)v).isChecked();

		if(checked) {
			
			loadChapterTopics();
		}
		else {
			
			deselectAllChapters();
		}
		
	}
	
	private void expandGroups() {
		
		int groupCount = chapterAdapter.getGroupCount();
		for(int i=0; i<groupCount; i++) {
			
			// Chapters without topics are left collapsed, since there is nothing to show under
			// them.
			if(chapterAdapter.getChildrenCount(i) == 0) 
				continue;
			
			chapterList.expandGroup(i);
		}
	}
}
