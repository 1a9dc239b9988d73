/*
 * Shows a full-screen popup listing three fixed status filters and hands the caller's selection
 * list to a FeedsFilterAdapter. Apply passes that same list to MyGroupEditActivity.setFilters and
 * closes the popup; Cancel only closes it. The constructor must inflate, then bind views, then
 * attach listeners, because each step uses fields the step before it fills. Display goes through
 * the inner PopupWindow held in popup, which showAt, Apply and Cancel all use instead of this
 * instance.
 */
package com.tordenex.groups;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.taldatra.openpage.R;

import java.util.ArrayList;

public class FilterPopup extends PopupWindow {

	private ArrayList<String> selectedFilters = null;
	private PopupWindow popup = null;
	private ViewGroup contentView = null;
	private ListView filterList = null;
	private Button cancelButton = null;
	private Button applyButton = null;
	private MyGroupEditActivity editActivity = null;
	private LayoutInflater inflater = null;
	
	/**
	 * Dispatches by view id; Cancel leaves the edit activity's filters unchanged.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View clicked) {
			int viewId = clicked.getId();
			if (viewId == R.id.btn_apply) {
				applyFilter();
			} else if (viewId == R.id.btn_cancel) {
				popup.dismiss();
			}
		}

	};
	
	public FilterPopup(MyGroupEditActivity context, ArrayList<String> selectedFilters) {
		this.selectedFilters = selectedFilters;
		this.editActivity = context;
		
		inflateLayout();
		bindViews();
		cancelButton.setOnClickListener(clickListener);
		applyButton.setOnClickListener(clickListener);
	}

	private void applyFilter() {
		// This is the same list object the adapter was given, so whatever the adapter put in it is
		// what gets applied.
		editActivity.setFilters(selectedFilters);
		popup.dismiss();
	}
	
	private void inflateLayout() {
		inflater = (LayoutInflater) editActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with no parent; the popup then sizes it to match the parent in
		// both directions.
		contentView = (ViewGroup) inflater.inflate(R.layout.op2_my_group_filter, null);
		popup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popup.setContentView(contentView);
	}
	
	private void bindViews() {
		filterList = (ListView) contentView.findViewById(R.id.listview_filter);
		cancelButton = (Button) contentView.findViewById(R.id.btn_cancel);
		applyButton = (Button) contentView.findViewById(R.id.btn_apply);
		
		ArrayList<String> filters = new ArrayList<String>();
		addFilterItems(filters);
		
		FeedsFilterAdapter adapter = new FeedsFilterAdapter(editActivity, filters, this.selectedFilters);
		filterList.setAdapter(adapter);
		
	}
	
	/**
	 * Fixed filter keys, listed in display order.
	 */
	private void addFilterItems(ArrayList<String> filters) {
		filters.add("pending");
		filters.add("joined");
		filters.add("rejected");
	}
	
	public void showAt(View anchorView) {
		// Centers the inner popup in the window of anchorView, with zero offsets.
		popup.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
	}

}
