/*
 * Shows the annotation names as a checkable list and keeps the user's working selection in the
 * shared FeedsModel through setBookIds. onCreateView loads the names from FeedsFilterActivity and
 * seeds the selection from the model: it uses the working book ids when present, and otherwise the
 * removed ids kept by the last apply. Single-item callbacks from the adapter and the select-all
 * checkbox both edit selectedAnnotations and write it back to the model. They also keep the
 * checkbox ticked only while the selection count matches the name count.
 */
package com.tordenex.reader.feeds.Filter;

import app.common.tabs.SelectionAdapter;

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
import com.tordenex.reader.feeds.model.FeedsModel;

import java.util.ArrayList;

public class AnnotationFilterFragment extends Fragment {
	
	/**
	 * Filter state passed in the fragment arguments; the selection is written to it after every
	 * change.
	 */
	private FeedsModel feedsFilterModel;
	
	private Typeface headerTypeface;
	
	/**
	 * Its ticked state is kept in step with the list: it is unticked on any deselect and ticked
	 * when the counts match.
	 */
	private CheckBox selectAllCheckBox;
	
	private TextView headerView;
	
	private ListView annotationList;

	/**
	 * Names supplied by FeedsFilterActivity.getAnnotationNames; select-all and deselect-all
	 * iterate over this list.
	 */
	private ArrayList<String> annotationNames;
		
	private SelectionAdapter annotationAdapter;

	/**
	 * Working selection, built as a fresh list in loadAnnotations; every callback here edits this
	 * one list.
	 */
	private ArrayList<String> selectedAnnotations;
	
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
				
		// The typeface is created before initViews because initViews applies it to the header. The
		// model is read before loadAnnotations, which needs it, and the adapter is built last
		// because it needs both lists.
		View view = inflater.inflate(R.layout.op2_fragment_filter_annotation, container, false);
		
		headerTypeface = Typeface.createFromAsset(AnnotationFilterFragment.this.getActivity().getAssets(), "fonts/Roboto-Bold_A.ttf");
		
		initViews(view);		
		
		feedsFilterModel = (FeedsModel) getArguments().getSerializable(Constants.feedsModelKey);
		
		loadAnnotations();
		
		setupAdapter();
		
		return view;
	}

	@Override
	public void onResume() {
		
		super.onResume();

		// Restores the select-all tick when the fragment is shown again with every name selected,
		// because the checkbox state itself is not restored from the model.
		if(sameSize(annotationNames, selectedAnnotations)) {
			
			checkSelectAll();
		}
	}
	
	private void initViews(View view) {
		

		annotationList = (ListView) view.findViewById(R.id.listAnnotation);
		
		TextView selectAllText = (TextView) view.findViewById(R.id.txtSelectAllAnnotation);
	    selectAllCheckBox = (CheckBox) view.findViewById(R.id.chkbox_select_all);
	    
	    headerView = (TextView) view.findViewById(R.id.txtAnnotationHeader);
	    headerView.setTypeface(headerTypeface);
		
		selectAllCheckBox.setOnClickListener(selectAllListener);
	}

	private void loadAnnotations() {

		annotationNames = ((FeedsFilterActivity) getActivity()).getAnnotationNames();
	
		// A non-null book-id list means an edit from this session is still open. Otherwise the
		// dialog starts from the removed ids saved by the last apply.
		if(feedsFilterModel.getBookIds()!=null)
			selectedAnnotations = new ArrayList<String>(feedsFilterModel.getBookIds());
		
		else
			selectedAnnotations = new ArrayList<String>(feedsFilterModel.getRemovedIds());
	}
			
	private void setupAdapter() {
		
		annotationAdapter = new SelectionAdapter(getActivity(), annotationNames, selectedAnnotations) {
			
			@Override
			public void onItemSelected(String name) {
				
				// The contains check keeps a repeated selection of the same name from adding a
				// duplicate, which would inflate the count that sameSize compares.
				if(!selectedAnnotations.contains(name))
					selectedAnnotations.add(name);
				
				feedsFilterModel.setBookIds(selectedAnnotations);
				
				if(sameSize(annotationNames, selectedAnnotations)) {
					
					checkSelectAll();
				}
				
			}
			
			@Override
			public void onItemDeselected(String name) {
				
				if(selectedAnnotations.contains(name)) {
					
					selectedAnnotations.remove(name);
				}
				
				feedsFilterModel.setBookIds(selectedAnnotations);
				
				// Any single deselection means not everything is selected, so the select-all tick
				// is cleared.
				if(selectAllCheckBox.isChecked()) {
					
					selectAllCheckBox.setChecked(false);
				}
			}
		};
		
		annotationAdapter.setItems(selectedAnnotations);
		annotationAdapter.setExpanded(feedsFilterModel.isExpanded());
		
		annotationList.setAdapter(annotationAdapter);
	}
	
	/**
	 * Compares counts only, not contents. For example, names [a, b] and selection [a, x] give 2 ==
	 * 2, which is true.
	 */
	private boolean sameSize(ArrayList<String> annotations, ArrayList<String> filters) {
		
		return annotations.size()==filters.size();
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
		
		int size = annotationNames.size();
		for (int i=0; i<size; i++) {
			
			String name = annotationNames.get(i);
			
			// Removes only the names in annotationNames; any other ids in the selection remain.
			if (selectedAnnotations.contains(name)) {
				selectedAnnotations.remove(name);
			}
		}
		
		feedsFilterModel.setBookIds(selectedAnnotations);
		
		// The adapter is given the updated list and then redrawn, so every row's checkbox matches
		// the new selection.
		annotationAdapter.setItems(selectedAnnotations);
		annotationAdapter.notifyDataSetChanged();
		
	}
	
	private void selectAll() {

		int size = annotationNames.size();
		for (int i=0; i<size; i++) {
			
			String name = annotationNames.get(i);
				
			if (!selectedAnnotations.contains(name)) {
				selectedAnnotations.add(name);
			}
		}
		
		feedsFilterModel.setBookIds(selectedAnnotations);
		
		annotationAdapter.setItems(selectedAnnotations);
		annotationAdapter.notifyDataSetChanged();
	}
	
	public void checkSelectAll() {
		
		// Guarded because this public method can run before initViews has set the checkbox.
		if(selectAllCheckBox!=null) {
			
			selectAllCheckBox.setChecked(true);
		}
	}
}
