/*
 * Lists one topic's bookmarks as numbered rows, each with a delete button that hands the
 * bookmark's id, chapter id and topic id to onDeleteBookmark and then refreshes the list. The list
 * is held by reference, so a subclass that removes from it in onDeleteBookmark shrinks what
 * getCount reports on the refresh. Rows are recycled through a ViewHolder stored in the row's tag.
 */
package app.tabs;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldatra.openpage.R;

import app.bookmark.Bookmark;

import java.util.ArrayList;

/**
 * This class used to display the list of bookmarks in overview screen.
 * 
 */
public class BookmarkListAdapter extends BaseAdapter {

	private int layoutResId;

	private Context context;

	ArrayList<Bookmark> bookmarks;

	public BookmarkListAdapter(Context context, int layoutResId, ArrayList<Bookmark> bookmark) {

		this.layoutResId = layoutResId;
		this.context = context;
		this.bookmarks = bookmark;
	}

	public int getCount() {
		// A null list is shown as an empty list.
		if (bookmarks == null) {
			return 0;
		}
		return bookmarks.size();
	}

	public Object getItem(int position) {
		return bookmarks.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int listPosition, View convertView, ViewGroup parent) {
		ViewHolder holder;
		int position = listPosition;
		if (convertView == null) {
			// The context must be an Activity, since its layout inflater is used here.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(layoutResId, parent, false);

			holder = new ViewHolder();
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.img_book_content);
			holder.label = (TextView) convertView.findViewById(R.id.txt_listcontent);
			holder.deleteButton = (ImageView) convertView.findViewById(R.id.delete_btn);
			holder.deleteButton.setVisibility(View.VISIBLE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Ids are read each time the row is bound and captured by the click listener below, so a
		// recycled row deletes the bookmark it currently shows.
		final String id = bookmarks.get(position).getId();
		final String chapterId = bookmarks.get(position).getChapterId();
		final String topicId = bookmarks.get(position).getTopicId();
		// tag the delete button with the bookmark id so it is unique
		holder.deleteButton.setTag("delete_" + id);

		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onDeleteBookmark(id, chapterId, topicId);
				notifyDataSetChanged();
			}
		});

		String titleText = "";
		titleText = context.getString(R.string.op2_COMMON_BOOKMARK);
		// Labels are 1-based: the row at position 0 shows the bookmark string followed by 1.
		position = listPosition + 1;
		holder.label.setText(titleText + (position));
		holder.thumbnail.setVisibility(View.GONE);
		return convertView;
	}

	// Expected to be overridden; the base implementation throws.
	public void onDeleteBookmark(String bookmarkId, String chapterId, String topicId) {
		throw null;
	}

	static class ViewHolder {

		ImageView thumbnail;

		TextView label;

		ImageView deleteButton;

	}
}
