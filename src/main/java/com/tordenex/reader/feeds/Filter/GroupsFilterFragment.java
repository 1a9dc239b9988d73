/*
 * Lists bookshelf groups for the feeds filter and keeps the working selection of group ids in
 * FeedsModel through setTopicIds. Groups come from FeedsFilterActivity. The selection starts from
 * the working topic ids, or else from the filter ids saved by the last apply. Adapter callbacks
 * and the select-all checkbox edit selectedGroups and write it back to the model after each
 * change. The checkbox is ticked when every listed group id is in the selection and cleared on any
 * deselect.
 */
package com.tordenex.reader.feeds.Filter;

import app.common.tabs.GroupAdapter;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.Constants;
import com.taldatra.openpage.R;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.reader.feeds.model.FeedsModel;

import java.util.ArrayList;

public class GroupsFilterFragment extends Fragment {
	
	private FeedsModel feedsFilterModel;
	
	private Typeface headerTypeface;
	
	private CheckBox selectAllCheckBox;
	
	private TextView headerView;
	
	private ListView groupList;

	/**
	 * Starts as an empty list in initViews and is replaced by the activity's groups in loadGroups.
	 */
	ArrayList<Group> bookshelves;
	ArrayList<String> selectedGroups;
		
	private GroupAdapter groupAdapter;
	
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
				
		View view = inflater.inflate(R.layout.op2_fragment_filter_groups, container, false);
		
		// The typeface is created before initViews because initViews applies it to the header. The
		// model is read before loadGroups, and the adapter is built last because it needs both
		// lists.
		headerTypeface = Typeface.createFromAsset(GroupsFilterFragment.this.getActivity().getAssets(), "fonts/Roboto-Bold_A.ttf");
		
		initViews(view);		
		
		feedsFilterModel = (FeedsModel) getArguments().getSerializable(Constants.feedsModelKey);
		
		loadGroups();
		
		setupAdapter();
		
		
		return view;
	}

	@Override
	public void onResume() {
				
		super.onResume();

		// Restores the select-all tick when the fragment is shown again with every group selected.
		if(sameSize(bookshelves, selectedGroups)) {
			
			checkSelectAll();
		}
		
	}
	
	private void initViews(View view) {
		

		groupList = (ListView) view.findViewById(R.id.listGroups);
		
		bookshelves = new ArrayList<Group>();
		
		TextView selectAllText = (TextView) view.findViewById(R.id.txtSelectAllGroups);
	    selectAllCheckBox = (CheckBox) view.findViewById(R.id.chkbox_select_all);
	    
	    headerView = (TextView) view.findViewById(R.id.txtGroupsHeader);
	    headerView.setTypeface(headerTypeface);
	    
		
		selectAllCheckBox.setOnClickListener(selectAllListener);
	}
	

	private void loadGroups() {

		bookshelves = ((FeedsFilterActivity) getActivity()).getBookshelfItems();
	 
		// A non-null topic-id list means an edit from this session is still open. Otherwise the
		// dialog starts from the filter ids kept by the last apply.
		if(feedsFilterModel.getTopicIds()!=null)
			selectedGroups = new ArrayList<String>(feedsFilterModel.getTopicIds());
		
		else
			selectedGroups = new ArrayList<String>(feedsFilterModel.getFilterIds());
	}
			
	private void setupAdapter() {
		
		groupAdapter = new GroupAdapter(getActivity(), bookshelves, selectedGroups) {
			
			@Override
			public void onItemSelected(String name) {
				
				selectedGroups.add(name);
				
				feedsFilterModel.setTopicIds(selectedGroups);
				
				// Select-all is ticked when every listed group is selected.
				if(sameSize(bookshelves, selectedGroups)) {
					
					checkSelectAll();
				}
				
			}
			
			@Override
			public void onItemDeselected(String name) {
				
				// This removes one occurrence of the id, and then the select-all tick is cleared
				// because not every group is selected any more.
				selectedGroups.remove(name);
				
				feedsFilterModel.setTopicIds(selectedGroups);
				
				if(selectAllCheckBox.isChecked()) {
					
					selectAllCheckBox.setChecked(false);
				}
			}
		};
		
		groupList.setAdapter(groupAdapter);
	}
	
	/**
	 * Checks that the id of every listed group is selected.
	 */
	private boolean sameSize(ArrayList<Group> books, ArrayList<String> selections) {
		
		// With no groups the loop does not run and the method returns true, so onResume ticks
		// select-all for an empty list.
		for (Group book : books) {
			if (!selections.contains(book.getId())) {
				return false;
			}
		}
		return true;
	}
	
	private void onSelectAllClicked(View v) {
		
		boolean checked =((CheckBox)v).isChecked();

		if(checked) {
			
			selectAll();
		}
		else {
			
			deselectAll();
		}
		
	}
	
	private void deselectAll() {
		
		String id;
		
		int size = bookshelves.size();
		for (int i=0; i<size; i++) {
			
			// Each group is identified in the selection by its getId value, the same id that
			// sameSize checks for.
			id = bookshelves.get(i).getId();
			
			if (selectedGroups.contains(id)) {
				selectedGroups.remove(id);
			}
			
			// The model is written on every pass of the loop, but the list it receives ends up the
			// same as after the loop.
			feedsFilterModel.setTopicIds(selectedGroups);
		}
		
		groupAdapter.notifyDataSetChanged();	
	}
	
	private void selectAll() {

		String id;
		
		int count = bookshelves.size();
		for (int i=0; i<count; i++) {
			
			id = bookshelves.get(i).getId();
				
			// Only missing ids are added, so ticking select-all twice does not create duplicates.
			if (!selectedGroups.contains(id)) {
				selectedGroups.add(id);
			}
		}
		
		feedsFilterModel.setTopicIds(selectedGroups);
	
		groupAdapter.notifyDataSetChanged();
	}
	
	public void checkSelectAll() {
		
		// Guarded because this public method can run before initViews has set the checkbox.
		if(selectAllCheckBox!=null) {
			
			selectAllCheckBox.setChecked(true);
		}
	}
}
