/*
 * Keeps its own copy of the selected group ids and updates it from each checkbox callback. The
 * same list is handed to the rows through setItems, so a later bind shows the changed selection.
 */
package app.tabs;

import android.app.Activity;

import app.common.tabs.GroupAdapter;

import com.tordenex.bookshelf.model.Group;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Checkable rows of group titles. The selection holds group ids.
 */
public class GroupSelectionAdapter extends GroupAdapter {
	private ArrayList<String> selectedIds;

	public GroupSelectionAdapter(Activity activity, ArrayList<Group> groups, ArrayList<String> selectedIds) {
		super(activity, groups, null);
		// Copying leaves the caller's list unchanged; the argument must not be null.
		this.selectedIds = new ArrayList<String>(selectedIds);
		setItems(this.selectedIds);
	}

	@Override
	public void onItemSelected(String id) {
		// The check keeps each id in the list once, even if the same row reports being selected
		// twice.
		if (!selectedIds.contains(id))
			selectedIds.add(id);
		onSelectionChanged();
	}

	@Override
	public void onItemDeselected(String id) {
		selectedIds.remove(id);
		onSelectionChanged();
	}

	/** Called after a row is checked or unchecked. */
	public void onSelectionChanged() {
	}

	public JSONArray getSelectedGroups() {
		return new JSONArray(selectedIds);
	}

	public void setSelectedGroups(ArrayList<String> ids) {
		// The new copy must also reach the rows through setItems, or they would keep reading the
		// old list.
		selectedIds = new ArrayList<String>(ids);
		setItems(selectedIds);
		notifyDataSetChanged();
	}
}
