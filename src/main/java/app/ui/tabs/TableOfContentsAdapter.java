/*
 * Serves chapters as groups and their topics as children to an expandable list, and dims every row
 * that cannot be opened. Whether a row opens is worked out in isOpenable from the downloadable and
 * sample flags together with the chapter's own sample mark. The same rule also decides whether a
 * topic can be selected. updateData swaps in all the state at once and refreshes the list.
 */
package app.ui.tabs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldatra.openpage.R;
import com.tordenex.main.model.Book;

import java.util.ArrayList;

/**
 * Chapters of the table of contents with their topics. Rows that cannot be opened (chapters outside
 * the sample of a sample book, or every row of a book that cannot be read yet) are dimmed.
 */
public class TableOfContentsAdapter extends BaseExpandableListAdapter {
	private Context context;
	private ArrayList<Book> chapters;
	/**
	 * Boxed flags: both must be non-null by the time a row is bound or selected, or unboxing in
	 * isOpenable throws.
	 */
	private Boolean isSample;
	private Boolean downloadable;

	public TableOfContentsAdapter(Context context, ArrayList<Book> chapters, Boolean isSample,
			Boolean downloadable, boolean launchedFromBookshelf, boolean containsCurrentSpine) {
		this.context = context;
		updateData(chapters, isSample, downloadable, launchedFromBookshelf, containsCurrentSpine);
	}

	public void updateData(ArrayList<Book> chapters, Boolean isSample, Boolean downloadable,
			boolean launchedFromBookshelf, boolean containsCurrentSpine) {
		this.chapters = chapters;
		this.isSample = isSample;
		this.downloadable = downloadable;
		notifyDataSetChanged();
	}

	/** The number of chapters that have topics and so can expand. */
	public int getExpandableGroupCount() {
		int count = 0;
		// Each chapter's topics list must be non-null, because getChildrenCount reads its size.
		for (int i = 0; i < getGroupCount(); i++) {
			if (getChildrenCount(i) > 0)
				count++;
		}
		return count;
	}

	private boolean isOpenable(Book chapter) {
		// E.g. downloadable true, isSample true and a chapter not marked for the sample: the inner
		// part is true, so the result is false and the row is dimmed. Any row is dimmed when
		// downloadable is false.
		return downloadable && !(isSample && !chapter.isForSample());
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
		// Child ids repeat across chapters, which only works because hasStableIds reports false.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Dimmed topics also refuse selection, so the dimming and the clickability always agree.
		return isOpenable(chapters.get(groupPosition));
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.op2_adapter_header_content, parent, false);
		}
		Book chapter = chapters.get(groupPosition);
		((TextView) convertView.findViewById(R.id.txt_chapter_name)).setText(chapter.getTitle());
		ImageView arrow = (ImageView) convertView.findViewById(R.id.img_arrow);
		// INVISIBLE rather than GONE keeps the arrow's space, so chapter titles line up whether or
		// not they have topics.
		arrow.setVisibility(getChildrenCount(groupPosition) > 0 ? View.VISIBLE : View.INVISIBLE);
		arrow.setImageResource(isExpanded ? R.drawable.op2_ic_list_expanded : R.drawable.op2_ic_list_collapse_blue);
		// Half alpha dims the whole row; the child rows use the same rule, so a chapter and its
		// topics always match.
		convertView.setAlpha(isOpenable(chapter) ? 1f : 0.5f);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.op2_adapter_textview, parent, false);
		}
		((TextView) convertView.findViewById(R.id.custom_view)).setText(getChild(groupPosition, childPosition).getTitle());
		convertView.setAlpha(isOpenable(chapters.get(groupPosition)) ? 1f : 0.5f);
		return convertView;
	}
}
