package app.common.tabs;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import app.ui.tabs.TableOfContentsAdapter;

import com.tordenex.main.model.Book;

import java.util.ArrayList;

/**
 * Chapters with their topics (as the table of contents has them) as checkbox rows over the caller's
 * selection of chapter and topic ids. Checking or unchecking a row reports the id through
 * onItemSelected or onItemDeselected; a chapter's row reports its topics' ids with its own.
 */
public class ChapterTopicAdapter extends TableOfContentsAdapter {
	private ArrayList<String> items;
	private final SelectionAdapter rows;

	public ChapterTopicAdapter(Activity activity, ArrayList<Book> chapters, ArrayList<String> selected) {
		super(activity, chapters, false, true, false, false);
		this.items = selected;
		rows = new SelectionAdapter(activity, null, selected) {
			@Override
			public void onItemSelected(String id) {
				changed(id, true);
			}

			@Override
			public void onItemDeselected(String id) {
				changed(id, false);
			}
		};
	}

	public void setItems(ArrayList<String> selected) {
		items = selected;
		rows.setItems(selected);
		notifyDataSetChanged();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		Book chapter = getGroup(groupPosition);
		return rows.bindRow(convertView, chapter.getId(), chapter.getTitle());
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		Book.Topic topic = getChild(groupPosition, childPosition);
		return rows.bindRow(convertView, topic.getId(), topic.getTitle());
	}

	/** The row's id reported; a chapter's topics go with it. */
	private void changed(String id, boolean checked) {
		for (int i = 0; i < getGroupCount(); i++) {
			if (!getGroup(i).getId().equals(id))
				continue;
			for (Book.Topic topic : getGroup(i).getTopics()) {
				if (items.contains(topic.getId()) != checked)
					report(topic.getId(), checked);
			}
		}
		report(id, checked);
	}

	private void report(String id, boolean checked) {
		if (checked)
			onItemSelected(id);
		else
			onItemDeselected(id);
	}

	public void onItemSelected(String id) {
	}

	public void onItemDeselected(String id) {
	}
}
