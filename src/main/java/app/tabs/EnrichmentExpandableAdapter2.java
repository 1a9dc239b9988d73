/*
 * Shows enrichment content as an expandable list. Each group is a chapter map and each child is a
 * topic map whose "list_enrichment" items are drawn by a nested EnrichmentListAdapter in a
 * ListView sized to fit them. Chapters whose "isSample" flag is false are dimmed and their nested
 * lists disabled; download clicks and item taps are wired only when the flag is true. Download
 * actions from the nested adapter go to the host activity's OverviewCallback.onBookChanged, and
 * item taps go to openTopic, which a subclass must override.
 */
package app.tabs;

import android.app.Activity;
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

import com.tordenex.main.model.ContentItem;
import com.tordenex.overview.OverviewCallback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This adapter used to populate the enrichments list view
 * 
 */
public class EnrichmentExpandableAdapter2 extends BaseExpandableListAdapter {
	private Activity activity;

	private ArrayList<HashMap<String, Object>> chapters;

	private OverviewCallback callback;

	public EnrichmentExpandableAdapter2(Activity activity, ArrayList<HashMap<String, Object>> chapter) {
		this.activity = activity;
		chapters = chapter;
		// The activity must implement OverviewCallback, or this cast fails at construction.
		callback = (OverviewCallback) activity;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getTopics(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {

		HashMap<String, Object> topics = (HashMap<String, Object>) getChild(groupPosition, childPosition);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.op2_adapter_enrichment_row, null);
		}
		// Read as a Boolean and unboxed below, so every chapter map needs a non-null "isSample"
		// entry.
		Boolean isSample = (Boolean) chapters.get(groupPosition).get("isSample");
		TextView item = (TextView) convertView.findViewById(R.id.txt_content);
		ListView listView = (ListView) convertView.findViewById(R.id.listview_);
		final View dividerView = convertView.findViewById(R.id.header_divider);

		final ArrayList<ContentItem> enrichments = (ArrayList<ContentItem>) topics.get("list_enrichment");
		String topicName = (String) topics.get("topicName");
		// Fixed list height of one item size per enrichment plus an inner padding; e.g. 48 px
		// items, 12 px padding and four enrichments give 4 × 48 + 12 = 204 px.
		int resources = activity.getResources().getDimensionPixelSize(R.dimen.op2_enrichmentListviewItemSize);
		resources = enrichments.size() * resources;
		resources += activity.getResources().getDimensionPixelSize(R.dimen.op2_innerSizeEnrichment);
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources);
		listView.setLayoutParams(params);
		// isSample becomes the nested adapter's editable flag, so download and progress clicks are
		// wired only in sample chapters. The action hook keeps the base behaviour and then
		// forwards the action and item to the activity.
		EnrichmentListAdapter adapter = new EnrichmentListAdapter(activity, R.layout.op2_adapter_enrichment_listcontent,
				enrichments, topicName, isSample) {
			@Override
			public void onItemAction(int action, ContentItem contentItem) {
				super.onItemAction(action, contentItem);
				callback.onBookChanged(action, contentItem);
			}
		};
		listView.setAdapter(adapter);

		item.setText(topicName);
		if (topicName.equals("")) {
			dividerView.setVisibility(View.GONE);
			item.setVisibility(View.GONE);
		} else {
			dividerView.setVisibility(View.VISIBLE);
			item.setVisibility(View.VISIBLE);
		}
		// Alpha and enabled state are set in both branches because convertView may be a recycled
		// row from a chapter with the other flag value.
		if (isSample) {
			listView.setAlpha(1f);
			listView.setEnabled(true);
			listView.setOnItemClickListener(new ListView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Topic and chapter ids come from the tapped enrichment itself, not from the
                    // group and child positions.
                    String topicId = enrichments.get(position).getTopicId();
                    String chapterId = enrichments.get(position).getChapterId();	
					openTopic(topicId, chapterId);
				}
			});
		} else {
			listView.setAlpha(0.5f);
			listView.setEnabled(false);
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getTopics(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return (String) chapters.get(groupPosition).get("chapName");
	}

	@Override
	public int getGroupCount() {
		return chapters.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		String chapterName = (String) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.op2_adapter_header_content, null);
		}
		TextView item = (TextView) convertView.findViewById(R.id.txt_chapter_name);
		ImageView imgArrow = (ImageView) convertView.findViewById(R.id.img_arrow);
		item.setText(chapterName);
		convertView.setBackgroundResource(R.drawable.op2_list_enrichment_selector);
		item.setTextColor(activity.getResources().getColor(R.color.op2_dark_grey));

		Boolean isSample = (Boolean) chapters.get(groupPosition).get("isSample");
		if (isExpanded) {
			convertView.setBackgroundColor(activity.getResources().getColor(R.color.op2_overviewListSelected));
			item.setTextColor(activity.getResources().getColor(R.color.op2_dark_grey));
			imgArrow.setBackgroundResource(R.drawable.op2_ic_list_expanded);
		} else {
			convertView.setBackgroundResource(R.drawable.op2_list_enrichment_selector);
			item.setTextColor(activity.getResources().getColor(R.color.op2_dark_grey));
			imgArrow.setBackgroundResource(R.drawable.op2_ic_list_collapse_blue);
		}

		// Only the chapter title is dimmed, and it is set back to full opacity otherwise so
		// recycled headers do not stay dimmed.
		if (!isSample) {
			// dim the group item
			item.setAlpha(0.5f);
		} else {
			item.setAlpha(1f);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private ArrayList<HashMap<String, Object>> getTopics(int groupPosition) {
		// Topics are stored under the "topics" key of each chapter map; getChild and
		// getChildrenCount both read them through here.
		return (ArrayList<HashMap<String, Object>>) chapters.get(groupPosition)
				.get("topics");
	}

	// Expected to be overridden; the base implementation throws.
	public void openTopic(String topicId, String chapterId) {
		throw null;
	}
}
