package app.common.tabs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.taldatra.openpage.R;
import com.tordenex.main.model.Book;

import java.util.ArrayList;

/**
 * Chapters with their topics as checkbox rows over the caller's selection of chapter and topic
 * ids. Checking or unchecking a row reports the id through onItemSelected or onItemDeselected.
 */
public class ChapterTopicAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
	private Activity activity;
	private ArrayList<Book> chapters;
	private ArrayList<String> items;

	public ChapterTopicAdapter(Activity activity, ArrayList<Book> chapters, ArrayList<String> selected) {
		this.activity = activity;
		this.chapters = chapters;
		this.items = selected;
	}

	public void setItems(ArrayList<String> selected) {
		items = selected;
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return chapters == null ? 0 : chapters.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return chapters.get(groupPosition).getTopics().size();
	}

	@Override
	public Book getGroup(int groupPosition) {
		return chapters.get(groupPosition);
	}

	@Override
	public Book.Topic getChild(int groupPosition, int childPosition) {
		return chapters.get(groupPosition).getTopics().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		Book chapter = getGroup(groupPosition);
		return bindRow(convertView, chapter.getId(), chapter.getTitle());
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		Book.Topic topic = getChild(groupPosition, childPosition);
		return bindRow(convertView, topic.getId(), topic.getTitle());
	}

	private View bindRow(View convertView, String id, String title) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.op2_adapter_feeds_annotation_filter_content, null);
		}
		TextView label = (TextView) convertView.findViewById(R.id.txtFeedsContent);
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.chkboxFeedsContent);
		label.setText(title);
		checkBox.setTag(id);
		checkBox.setChecked(items != null && items.contains(id));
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
