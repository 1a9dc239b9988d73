/*
 * Shows a popup listing groups with checkboxes, a select-all box, and save and cancel buttons.
 * show or showAtPosition inflates the layout, looks up the views and wires the listeners, so one
 * of them must run before any click or selection callback. The adapter reports selection changes,
 * which recompute the select-all state by matching the selected ids against the books' ids. Saving
 * dismisses the popup and calls onGroupsUpdated only when the selection differs from the group
 * names given at construction.
 */
package com.tordenex.reader.annotation;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.tabs.GroupSelectionAdapter;
import com.taldatra.openpage.R;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.components.AnnotationPopup;
import com.tordenex.components.PopupWindowBase;

import java.util.ArrayList;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupsDialog extends Observable implements View.OnClickListener {
	private AnnotationPopup dialog;
	private Activity activity;
	private View anchorView;
	private Button cancelButton,saveButton;
	 ListView groupsList;
	 CheckBox selectAllBox;
	 GroupSelectionAdapter adapter;
	 ArrayList<String> groupNames;
	 ArrayList<Group> books;
	 /**
	  * The starting selection, built from the constructor's group names; onSave compares the new
	  * selection against it.
	  */
	 JSONArray selectedGroupsJson;
	 /**
	  * The last selected id that matched no book; the select-all box keeps it in the selection
	  * when toggled.
	  */
	 private String pendingGroup = "";
	 private boolean isTablet = true;
	public GroupsDialog(final Activity activity, final View anchorView, final ArrayList<String> groups, final ArrayList<Group> books) {
		this.activity = activity;
		dialog = new AnnotationPopup(activity);
		this.anchorView = anchorView;
		this.groupNames = groups;
		this.books = books;
		this.selectedGroupsJson = new JSONArray(groups);
		isTablet = activity.getResources().getBoolean(R.bool.op2_isTablet);
	}

	/**
	 * Collects each selected id that equals a book id, and records an unmatched one in
	 * pendingGroup, the last unmatched one winning. E.g. selections ["a","x"] with book ids a and
	 * b return ["a"] and set pendingGroup to "x". Null books give an empty result and leave
	 * pendingGroup unchanged.
	 */
	private JSONArray matchingGroups(final JSONArray selections) {
		final JSONArray matches = new JSONArray();
		if(books == null) {
			return matches;
		}
		boolean match = false;
		String g ="";
		for (int i = 0; i < selections.length(); i++) {
			match = false;
			for(int j = 0; j < books.size(); j++) {
				final String bg = books.get(j).getId();
				try {
					g = (String) selections.get(i);
				} catch (final JSONException ex) {
					ex.printStackTrace();
				}
				if (bg.equals(g)) {
					matches.put(bg);
					match = true;
				}
			}
			if (!match) {
				pendingGroup = g;
			}
		}
		return matches;
	}

	private void initAdapter() {
		// The adapter is created and attached only once, so later shows keep the same adapter and
		// its selection.
		if (adapter == null) {
			adapter = new GroupSelectionAdapter(activity, this.books, this.groupNames) {
				@Override
				public void onSelectionChanged() {
					updateSelectAllState();
				}
			};
			groupsList.setAdapter(adapter);
			groupsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		}
	}

	private void bindListeners() {
		// The layout may lack a cancel button.
		if (cancelButton != null)
			cancelButton.setOnClickListener(this);
		
		saveButton.setOnClickListener(this);
		selectAllBox.setOnClickListener(this);
	}

	private void onSave() {
		// The selection is read before dismissing so it reflects what was on screen.
		final JSONArray selections = adapter.getSelectedGroups();
		dismiss();
		if (!selectedGroupsJson.equals(selections)) {
			onGroupsUpdated(selections);
		}
	}
	

	/**
	 * Unchecking select-all leaves only the pending group selected.
	 */
	private void submitPendingGroup() {
		if (adapter != null) {
			final ArrayList<String> as = new ArrayList<String>();
			as.add(pendingGroup);
			adapter.setSelectedGroups(as);
		}
	}

	/**
	 * Checking select-all selects every book id plus the pending group, so an unmatched selection
	 * survives.
	 */
	private void submitAllWithPending() {
		if (adapter != null) {
			final ArrayList<String> as = new ArrayList<String>();
			for (int i = 0; i < books.size(); i++) {
				try {
					as.add(books.get(i).getId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			as.add(pendingGroup);
			adapter.setSelectedGroups(as);
		}
	}
	
	private void initViews() {
		cancelButton = (Button)dialog.findItemView(R.id.cancelGroups);
		saveButton = (Button)dialog.findItemView(R.id.saveGroups);
		groupsList = (ListView)dialog.findItemView(R.id.listView_groups);
		selectAllBox=(CheckBox)dialog.findItemView(R.id.chkBoxSelectAll);
		setup();
	}

	private void setup() {
		bindListeners();
		initAdapter();
	}
	
	public void showAtPosition(final JSONObject group, final int y) {
		dialog.setContentLayout(R.layout.op2_dialog_groups);
		initViews();
		positionDialog(y);
		setShareBackground(true);
	}
	
	/**
	 * E.g. with three books, three matching selected ids check the box, while two uncheck it.
	 */
	public void updateSelectAllState(){
				final JSONArray matchesGroup = matchingGroups(adapter.getSelectedGroups());
				if(matchesGroup.length() == this.books.size()){
					checkSelectAll();
				}else{
					uncheckSelectAll();
				}
	}
	
	public void checkSelectAll(){
		if(selectAllBox!=null){
			selectAllBox.setChecked(true);
		}
	}
	
	public void uncheckSelectAll(){
	if(selectAllBox!=null){
			selectAllBox.setChecked(false);
		}
	}

	@Override
	public void onClick(final View view) {
		final int id = view.getId();
		if (id == R.id.saveGroups) {
			onSave();
		}else if(id == R.id.chkBoxSelectAll){
			onCheckBoxToggled(view);
		} 
		else if (id == R.id.cancelGroups) {
			dismiss();
		}
	}

	public void show(final JSONObject group) {
		dialog.setContentLayout(R.layout.op2_dialog_groups);
		initViews();
		positionDialog(-1);
		setShareBackground(true);
	}

	/**
	 * On tablets, a y of -1, as passed by show, centers the popup and any other value places it at
	 * the anchor's top end; phones always pass y to showAtPosition.
	 */
	private void positionDialog(final int y) {
		if (isTablet) {
			if(y == -1) {
				dialog.showCentered(anchorView, 0, 0);
			}else {
				dialog.showAtTopEnd(anchorView, 0, y);
			}
		} else {
				dialog.showAtPosition(anchorView, 0, y);
		}
	}

	/**
	 * Greys the activity's share layout while the popup is open; color 0 resets it to a
	 * transparent background.
	 */
	private void setShareBackground(final boolean show) {
		final LinearLayout layout = (LinearLayout) activity.findViewById(R.id.shareRelativeLayout);
		if (layout != null) {
			if (show) {
				layout.setBackgroundColor(activity.getResources().getColor(R.color.op2_light_grey));
			}
			else {
				layout.setBackgroundColor(0);
			}
		}
	}
	
	public void onGroupsUpdated(final JSONArray groups) {
		// No handling at this level; always throws a NullPointerException
		throw null;
	}
	
	/**
	 * Resets the background before closing the popup.
	 */
	public void dismiss() {
		setShareBackground(false);
		dialog.dismissPopup();
	}
	private void onCheckBoxToggled(final View view) {
		final boolean checked = ((CheckBox) view).isChecked();
		if (checked) {
			submitAllWithPending();
		} else {
			submitPendingGroup();
		}
	}
	public PopupWindowBase getDialog() {
		return dialog;
	}
}
