package app.common.tabs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.tordenex.bookshelf.model.Group;

import java.util.ArrayList;

/**
 * Checkbox rows of group titles over the caller's selection of group ids. Checking or unchecking a
 * row reports the id through onItemSelected or onItemDeselected.
 */
public class GroupAdapter extends SelectionAdapter {
	private ArrayList<Group> groups;

	public GroupAdapter(Activity activity, ArrayList<Group> groups, ArrayList<String> selected) {
		super(activity, null, selected);
		this.groups = groups;
	}

	@Override
	public int getCount() {
		return groups == null ? 0 : groups.size();
	}

	/** The group's id. */
	@Override
	public String getItem(int position) {
		return groups.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Group group = groups.get(position);
		return bindRow(convertView, group.getId(), group.getTitle());
	}
}
