package app.tabs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taldatra.openpage.R;
import com.tordenex.bookshelf.model.Group;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Checkable rows of group titles. The selection holds group ids.
 */
public class GroupSelectionAdapter extends BaseAdapter implements View.OnClickListener {
	private Activity activity;
	private ArrayList<Group> groups;
	private ArrayList<String> selectedIds;

	public GroupSelectionAdapter(Activity activity, ArrayList<Group> groups, ArrayList<String> selectedIds) {
		this.activity = activity;
		this.groups = groups;
		this.selectedIds = new ArrayList<String>(selectedIds);
	}

	@Override
	public int getCount() {
		return groups == null ? 0 : groups.size();
	}

	@Override
	public Group getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.op2_adapter_feeds_annotation_filter_content, null);
		}
		Group group = groups.get(position);
		TextView title = (TextView) convertView.findViewById(R.id.txtFeedsContent);
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.chkboxFeedsContent);
		title.setText(group.getTitle());
		checkBox.setTag(group.getId());
		checkBox.setChecked(selectedIds.contains(group.getId()));
		checkBox.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(View view) {
		CheckBox checkBox = (CheckBox) view;
		String id = (String) checkBox.getTag();
		if (checkBox.isChecked()) {
			if (!selectedIds.contains(id))
				selectedIds.add(id);
		} else {
			selectedIds.remove(id);
		}
		onSelectionChanged();
	}

	/** Called after a row is checked or unchecked. */
	public void onSelectionChanged() {
	}

	public JSONArray getSelectedGroups() {
		return new JSONArray(selectedIds);
	}

	public void setSelectedGroups(ArrayList<String> ids) {
		selectedIds = new ArrayList<String>(ids);
		notifyDataSetChanged();
	}
}
