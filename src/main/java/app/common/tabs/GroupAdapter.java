package app.common.tabs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taldatra.openpage.R;
import com.tordenex.bookshelf.model.Group;

import java.util.ArrayList;

/**
 * Checkbox rows of group titles over the caller's selection of group ids. Checking or unchecking a
 * row reports the id through onItemSelected or onItemDeselected.
 */
public class GroupAdapter extends BaseAdapter implements View.OnClickListener {
	private Activity activity;
	private ArrayList<Group> groups;
	private ArrayList<String> items;

	public GroupAdapter(Activity activity, ArrayList<Group> groups, ArrayList<String> selected) {
		this.activity = activity;
		this.groups = groups;
		this.items = selected;
	}

	public void setItems(ArrayList<String> selected) {
		items = selected;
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
		TextView label = (TextView) convertView.findViewById(R.id.txtFeedsContent);
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.chkboxFeedsContent);
		label.setText(group.getTitle());
		checkBox.setTag(group.getId());
		checkBox.setChecked(items != null && items.contains(group.getId()));
		checkBox.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(View view) {
		CheckBox checkBox = (CheckBox) view;
		if (checkBox.isChecked())
			onItemSelected((String) checkBox.getTag());
		else
			onItemDeselected((String) checkBox.getTag());
	}

	public void onItemSelected(String id) {
	}

	public void onItemDeselected(String id) {
	}
}
