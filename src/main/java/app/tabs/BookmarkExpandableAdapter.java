/*
 * Shows bookmarks as a two-level expandable list. Each group is a chapter map from the shared
 * chapters list, and each child is a topic map whose bookmarks are drawn by a nested
 * BookmarkListAdapter in a ListView sized to fit them all. Chapter maps carry "chapName",
 * "chapterId" and "topicsBookMark"; topic maps carry "topicName", "topicId" and "list_bookmark". A
 * delete tap in a nested list calls removeBookmark, which edits these same lists in place and
 * refreshes the groups, then reports through onBookmarkRemoved. A row tap reports through
 * openBookmark, so a subclass must override both callbacks.
 */
package app.tabs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taldatra.openpage.R;

import app.bookmark.Bookmark;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This adapter used to populate the bookmarks list view
 * 
 */
public class BookmarkExpandableAdapter extends BaseExpandableListAdapter {

	private Context context;
	/**
	 * Held by reference, not copied: removeBookmark changes the caller's list and the maps inside
	 * it.
	 */
	private ArrayList<HashMap<String, Object>> chapters;

	public BookmarkExpandableAdapter(Context context, ArrayList<HashMap<String, Object>> chapter) {
		this.context = context;
		chapters = chapter;
	}

	public Object getChild(int groupPosition, int childPosition) {
		// Children are the topic maps of the chapter, so childPosition indexes that chapter's
		// "topicsBookMark" list.
		return getTopics(groupPosition).get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		HashMap<String, Object> topics = (HashMap<String, Object>) getChild(groupPosition, childPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.op2_adapter_enrichment_row, null);
		}
		TextView item = (TextView) convertView.findViewById(R.id.txt_content);
		ListView listView = (ListView) convertView.findViewById(R.id.listview_);
		final View dividerView = convertView.findViewById(R.id.header_divider);
		// This is the same list object the nested adapter will show, so removals made by
		// removeBookmark reach it without any copy or re-set.
		final ArrayList<Bookmark> bookmarks = (ArrayList<Bookmark>) topics.get("list_bookmark");
		String topicName = (String) topics.get("topicName");
		// The nested ListView gets a fixed height of one item size per bookmark plus padding, so
		// every bookmark fits inside the child row; e.g. 48 px items, 16 px padding and three
		// bookmarks give 3 × 48 + 16 = 160 px.
		int resources = context.getResources().getDimensionPixelSize(R.dimen.op2_enrichmentListviewItemSize);
		resources = bookmarks.size() * resources;
		resources += context.getResources().getDimensionPixelSize(R.dimen.op2_paddingEnrichmentContentForMobile);
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources);
		listView.setLayoutParams(params);

		// Each call builds a fresh nested adapter over this topic's bookmarks. Its delete hook
		// edits the shared data first, then passes the number of chapters left after removal as
		// the second argument of onBookmarkRemoved.
		BookmarkListAdapter adapter = new BookmarkListAdapter(context, R.layout.op2_adapter_listcontent, bookmarks) {
			@Override
			public void onDeleteBookmark(String bookmarkId, String chapterId, String topicId) {
				removeBookmark(bookmarkId, chapterId, topicId);
				int chapterCount = chapters.size();
				onBookmarkRemoved(bookmarkId, chapterCount);
			}
		};
		listView.setAdapter(adapter);
		item.setText(topicName);
		// An empty topic name hides both the title and its divider, so the bookmarks sit directly
		// under the chapter header; the name must not be null.
		if (topicName.equals("")) {
			dividerView.setVisibility(View.GONE);
			item.setVisibility(View.GONE);
		} else {
			dividerView.setVisibility(View.VISIBLE);
			item.setVisibility(View.VISIBLE);
		}

		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bookmark is looked up by the clicked position in the captured list, so the
                // id matches the row as currently shown.
                String bookmarId = bookmarks.get(position).getId();
				openBookmark(bookmarId);
			}
		});

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getTopics(groupPosition).size();
	}

	/**
	 * Get the name of a chapter.
	 * 
	 * @param groupPosition
	 *            position of chapter
	 * @return the chapter name.
	 */
	public Object getGroup(int groupPosition) {
		// Groups are chapter names only; the cast assumes "chapName" holds a String.
		return (String) chapters.get(groupPosition).get("chapName");
	}

	@Override
	public int getGroupCount() {
		return chapters.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		String chapterName = (String) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.op2_adapter_header_content, null);
		}

		TextView item = (TextView) convertView.findViewById(R.id.txt_chapter_name);
		ImageView imgArrow = (ImageView) convertView.findViewById(R.id.img_arrow);
		item.setText(chapterName);
		// Both branches below set the background, text colour and arrow again, so a recycled
		// header view does not keep the look of its previous expanded state.
		convertView.setBackgroundResource(R.drawable.op2_list_enrichment_selector);
		item.setTextColor(context.getResources().getColor(R.color.op2_dark_grey));

		if (isExpanded) {
			convertView.setBackgroundColor(context.getResources().getColor(R.color.op2_overviewListSelected));
			item.setTextColor(context.getResources().getColor(R.color.op2_dark_grey));
			imgArrow.setBackgroundResource(R.drawable.op2_ic_list_expanded);
		} else {
			convertView.setBackgroundResource(R.drawable.op2_list_enrichment_selector);
			item.setTextColor(context.getResources().getColor(R.color.op2_dark_grey));
			imgArrow.setBackgroundResource(R.drawable.op2_ic_list_collapse_blue);
		}

		return convertView;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public ArrayList<HashMap<String, Object>> getTopics(int groupPosition) {
		ArrayList<HashMap<String, Object>> topics = (ArrayList<HashMap<String, Object>>) chapters.get(groupPosition)
				.get("topicsBookMark");
		return topics;
	}

	/**
	 * Removes the selected bookmark from the data list.
	 * 
	 */
	protected void removeBookmark(String bookmarkId, String chapterId, String topicId) {
		// Matches the chapter by "chapterId", then the topic by "topicId", then removes the first
		// bookmark with bookmarkId in that topic. A topic left with no bookmarks is removed from
		// its chapter, and a chapter left with no topics is removed from the list. If nothing
		// matches, the lists stay as they were but the adapter is still notified.
		for (int i = 0; i < chapters.size(); i++) {
			String id = (String) chapters.get(i).get("chapterId");
			if (id.equals(chapterId)) {
				ArrayList<HashMap<String, Object>> topics = (ArrayList<HashMap<String, Object>>) chapters.get(i).get(
						"topicsBookMark");
				for (int j = 0; j < topics.size(); j++) {
					String id1 = (String) topics.get(j).get("topicId");
					if (id1.equals(topicId)) {
						ArrayList<Bookmark> bookmark = (ArrayList<Bookmark>) topics.get(j).get("list_bookmark");
						for (int k = 0; k < bookmark.size(); k++) {
							if (bookmark.get(k).getId().equals(
									bookmarkId)) {
								bookmark.remove(k);
								break;
							}
						}
						if (bookmark.isEmpty()) {
							topics.remove(j);
						}
					}
				}
				if (topics.isEmpty()) {
					chapters.remove(i);
				}
			}
		}
		// Redraws groups and children so removed topics or chapters disappear and child row
		// heights are recomputed from the new bookmark counts.
		this.notifyDataSetChanged();
	}

	// Expected to be overridden; the base implementation throws.
	public void openBookmark(String bookmarkId) {
		throw null;
	}

	// Expected to be overridden; the base implementation throws.
	public void onBookmarkRemoved(String bookmarkId, int position) {
		throw null;
	}

}
