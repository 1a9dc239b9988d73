/*
 * Renders feed annotations as an expandable list. Each group is a HashMap whose "feedsItem" entry
 * holds an ArrayList of Annotation children, with a "chapName" string and an optional "topicName"
 * string for the header. getChildView builds or reuses a child row, fills its FeedViewHolder, and
 * hands the type-specific layout and role-icon work to the FeedAnnotationPopulator instance. The
 * row's icons all use this adapter as their click listener, and onClick routes by view id to the
 * on* hooks, so each icon's tag type must match what its branch casts to. setGroups and setBooks
 * swap the backing data without notifying the list.
 */
package com.tordenex.reader.feeds.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.ReaderState;
import com.tordenex.reader.annotation.model.Annotation;

import java.util.ArrayList;
import java.util.HashMap;

public class FeedsExpandableAdapter extends BaseExpandableListAdapter
		implements OnClickListener {
	private FeedAnnotationPopulator controller;
	private Activity activity;
	private ArrayList<HashMap<String, Object>> groups;
	private ArrayList<Group> books;

	public FeedsExpandableAdapter(Activity activity,
			ArrayList<HashMap<String, Object>> groups, ArrayList<Group> books,
			String currentBookId) {
		// The populator is held by a static instance, and initialize runs only when none exists
		// yet. A later adapter reuses the existing instance, so its activity, books and
		// currentBookId are not passed on.
		controller = FeedAnnotationPopulator.getInstance();
		if (controller == null) {
			FeedAnnotationPopulator.initialize(activity, books, currentBookId);
			controller = FeedAnnotationPopulator.getInstance();
		}
		this.activity = activity;
		this.groups = groups;
		this.books = books;

	}

	/**
	 * Driven by the op2_showAnnotationAvatar boolean resource. When it is true, the role icon is
	 * shown. When it is false and a role icon exists, the icon is hidden, and the header layout
	 * and the icon get one shared LayoutParams carrying the no-avatar left and top margins.
	 */
	private void applyAvatarVisibility(FeedAnnotationPopulator.FeedViewHolder holder) {
		if (activity.getResources().getBoolean(R.bool.op2_showAnnotationAvatar)) {
			if (holder.roleIcon != null) {
				holder.roleIcon.setVisibility(View.VISIBLE);
			}
		} else {
			LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParam.setMargins(
					(int) activity.getResources().getDimension(
							R.dimen.op2_content_common_elements_left_margin),
					(int) activity
							.getResources()
							.getDimension(
									R.dimen.op2_content_common_elements_without_avataar_top_margin),
					0, 0);
			if (holder.roleIcon != null) {
				holder.roleIcon.setVisibility(View.GONE);
				holder.headerLayout.setLayoutParams(layoutParam);
				holder.roleIcon.setLayoutParams(layoutParam);
			}
		}
	}

	/**
	 * Maps the type string to a view type in 0..5, matching the six types in getChildTypeCount:
	 * "file" 5, "highlight" 1, "hyperlink" 3, "weblink" 2, "voice" 4, and both "note" and any
	 * unrecognized string 0. Example: "weblink" matches only the fifth check, so 2 is returned.
	 */
	private int annotationType(Annotation annotation) {
		String annotationType = annotation.getType();
		final int HIGHLIGHT = 1;
		final int WEB_LINK = 2;
		final int HYPER_LINK = 3;
		final int VOICE_NOTE = 4;
		final int ATTACHMENT = 5;
		int noteCode = 0;
		if (annotationType.equals("file")) {
			noteCode = ATTACHMENT;
		}
		if (annotationType.equals("note")) {
			noteCode = 0;
		}
		if (annotationType.equals("highlight")) {
			noteCode = HIGHLIGHT;
		}
		if (annotationType.equals("hyperlink")) {
			noteCode = HYPER_LINK;
		}
		if (annotationType.equals("weblink")) {
			noteCode = WEB_LINK;
		}
		if (annotationType.equals("voice")) {
			noteCode = VOICE_NOTE;
		}
		return noteCode;
	}

	public void setBooks(ArrayList<Group> books) {
		this.books = books;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return ((ArrayList<Annotation>) groups.get(groupPosition).get(
				"feedsItem")).get(childPosition);
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		Annotation annotation = (Annotation) getChild(groupPosition,
				childPosition);
		return annotationType(annotation);
	}

	/**
	 * Must stay above the largest code annotationType returns (5), because the list recycles child
	 * views per getChildType value within this many types.
	 */
	@Override
	public int getChildTypeCount() {
		return 6;
	}

	/**
	 * Packs the group position into the high 32 bits and the child position into the low 32 bits.
	 * The child is masked so a negative value cannot spill into the group bits. Example: group 2,
	 * child 5 gives (2 << 32) | 5 = 8589934597.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return ((long) groupPosition << 32) | (childPosition & 0xFFFFFFFFL);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Views are looked up and setTypeIcon is called only when a row is first inflated. A recycled
	 * row reuses the holder stored in its tag, which fits because rows are recycled only within
	 * the same child type. The per-annotation values below are reassigned on every call.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final Annotation annotation = (Annotation) getChild(groupPosition,
				childPosition);
		String annotationId = annotation.getAnnotationId();
		String annotationType = annotation.getType();

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(
					R.layout.op2_adapter_feeds_contents_child, null);
			FeedAnnotationPopulator.FeedViewHolder holder = new FeedAnnotationPopulator.FeedViewHolder();
			holder.containerLayout = (LinearLayout) convertView
					.findViewById(R.id.annotation_container);
			holder.iconLabel = (TextView) convertView.findViewById(R.id.user);
			holder.roleIcon = (ImageView) convertView
					.findViewById(R.id.img_user);
			holder.headerLayout = (RelativeLayout) convertView
					.findViewById(R.id.common_elements_container_parent);
			if (controller != null) {
				controller.setTypeIcon(holder, annotationType);
			}
			holder.metaText = (TextView) convertView
					.findViewById(R.id.txt_groups_count);
			holder.headerText = (TextView) convertView
					.findViewById(R.id.txt_time_updated);
			holder.coverIcon = (ImageView) convertView
					.findViewById(R.id.img_jumpto);
			holder.actionIcon = (ImageView) convertView
					.findViewById(R.id.img_edit_annotation);
			holder.shareIcon = (ImageView) convertView
					.findViewById(R.id.img_delete_annotation);
			holder.deleteIcon = (ImageView) convertView
					.findViewById(R.id.img_share_annotation);
			holder.footerLayout = (RelativeLayout) convertView
					.findViewById(R.id.highlight_container);
			holder.dividerView = (View) convertView
					.findViewById(R.id.filter_border);
			holder.highlightColorView = (ImageView) convertView
					.findViewById(R.id.img_highlight_color);
			convertView.setTag(holder);
		} else {
			convertView.getTag();
		}
		// When true, shareIcon and actionIcon are disabled through the populator further down; the
		// Boolean is unboxed there.
		Boolean isSharedAnnotation = controller
				.isSharedAnnotation(annotation);

		Spanned userName = null;
		userName = controller.buildCreatedByText(annotation.getLocation(),
				annotationType);

		String str_timeUpdated = AppUtils.getTimeAgo(
				annotation.getLastModified(), activity);

		// One less than the annotation's group count, shown as "<n> <group label>" only when
		// positive. Example: three groups give 2; one or zero groups leave the label hidden.
		int counter_group_names = annotation.getGroups().length() - 1;
		// The holder is read from the tag after the if/else so that the new path and the recycled
		// path use the same object.
		final FeedAnnotationPopulator.FeedViewHolder holder = (FeedAnnotationPopulator.FeedViewHolder) convertView.getTag();
		holder.setAnnotation(annotation);
		applyAvatarVisibility(holder);
		// downloadIcon, progressLayout, hyperlinkChapterText and weblinkUrl are never assigned in
		// this method, so the null checks below decide whether their listeners are attached.
		controller.bindRoleIcon(holder, annotation);
		controller.inflateContainer(holder, annotationType, annotation);
		holder.iconLabel.setText(userName);
		// An empty result from getTimeAgo is replaced by the zero-seconds string; either way the
		// "ago" string is appended after a space.
		if (str_timeUpdated.equals("")) {
			str_timeUpdated = activity.getResources().getString(
					R.string.op2_FEEDS_0_SECONDS);
		}

		holder.headerText.setText(str_timeUpdated + " "
				+ activity.getResources().getString(R.string.op2_COMMON_AGO));

		holder.metaText.setVisibility(View.GONE);
		if (counter_group_names > 0) {
			holder.metaText.setVisibility(View.VISIBLE);
			holder.metaText.setText(counter_group_names
					+ " "
					+ activity.getResources()
							.getString(R.string.op2_COMMON_GROUP));
		}
		// onClick casts the tag by view id. shareIcon (found by id img_delete_annotation) carries
		// the annotation id string for onDeleteAnnotation. coverIcon and actionIcon carry the
		// Annotation object for onJumpTo and the edit branch.
		holder.shareIcon.setTag(annotation.getAnnotationId());
		holder.shareIcon.setOnClickListener(this);
		holder.coverIcon.setTag(annotation);
		holder.coverIcon.setOnClickListener(this);
		holder.actionIcon.setTag(annotation);
		holder.actionIcon.setOnClickListener(this);

		// The progress layout and download icon carry the id string, matching the String casts in
		// onClick's progress and voice-download branches.
		if (holder.downloadIcon != null) {
			holder.progressLayout.setTag(annotation.getAnnotationId());
			holder.downloadIcon.setTag(annotation.getAnnotationId());
			holder.progressLayout.setOnClickListener(this);
			holder.downloadIcon.setOnClickListener(this);
		}
		holder.deleteIcon.setVisibility(View.VISIBLE);
		// Highlights show the footer with the colour swatch and hide actionIcon and deleteIcon;
		// all other types do the reverse. The footer's tag is set to the annotation id.
		if (holder.footerLayout != null && holder.actionIcon != null) {
			holder.footerLayout.setTag(annotationId);
			if (annotationType.equals("highlight")) {
				holder.footerLayout.setVisibility(View.VISIBLE);
				holder.actionIcon.setVisibility(View.GONE);
				holder.deleteIcon.setVisibility(View.GONE);
			} else {
				holder.footerLayout.setVisibility(View.GONE);
				holder.actionIcon.setVisibility(View.VISIBLE);
				holder.deleteIcon.setVisibility(View.VISIBLE);
			}
		}
		// The anonymous listener captures this call's holder and annotation, so a recycled row
		// gets a new listener bound to its current annotation.
		holder.footerLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				ImageView imgHighlight = holder.highlightColorView;
				onHighlightClick(annotation, imgHighlight);
			}
		});
		if (holder.hyperlinkChapterText != null) {
			holder.hyperlinkChapterText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {

					onOpenAnnotation(annotation);

				}
			});
		}
		if (holder.weblinkUrl != null) {
			holder.weblinkUrl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {
					onOpenAnnotation(annotation);

				}
			});
		}
		if (isSharedAnnotation) {
			controller.disableView(holder.shareIcon);
			controller.disableView(holder.actionIcon);
		} else {
			controller.enableView(holder.shareIcon);
			controller.enableView(holder.actionIcon);
		}
		holder.shareIcon.setTag(annotationId);
		holder.shareIcon.setOnClickListener(this);
		// deleteIcon (found by id img_share_annotation, routed to onShareAnnotation) stays visible
		// only when ReaderState.selectedTitle is "2" and op2_canShareAnnotation is true. It is
		// then active only if books is non-empty; otherwise it is dimmed to half alpha with its
		// tag and listener cleared. In any other case it is hidden, and metaText is hidden too,
		// overriding the group count set above.
		if (ReaderState.selectedTitle.equals("2")
				&& activity.getResources().getBoolean(
						R.bool.op2_canShareAnnotation)) {
			if (books != null && books.size() > 0) {
				holder.deleteIcon.setAlpha(1f);
				holder.deleteIcon.setTag(annotation);
				holder.deleteIcon.setOnClickListener(this);
			} else {
				holder.deleteIcon.setAlpha(0.5f);
				holder.deleteIcon.setTag(null);
				holder.deleteIcon.setOnClickListener(null);
			}

		} else {
			holder.deleteIcon.setVisibility(View.GONE);
			holder.metaText.setVisibility(View.GONE);
		}
		// The divider is reset to VISIBLE first because rows are recycled. The last child's
		// divider becomes INVISIBLE rather than GONE, so it keeps its space.
		holder.dividerView.setVisibility(View.VISIBLE);
		if (isLastChild) {
			holder.dividerView.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int getChildrenCount(int groupPosition) {
		// Like getChild, this requires every group map to hold an ArrayList of Annotation under
		// "feedsItem".
		return ((ArrayList<Annotation>) groups.get(groupPosition).get(
				"feedsItem")).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return (HashMap<String, Object>) groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		@SuppressWarnings("unchecked")
		HashMap<String, Object> group = (HashMap<String, Object>) getGroup(groupPosition);
		String topicName = (String) group.get("topicName");
		String chapterName = (String) group.get("chapName");
		// Only the layout is reused across calls; the child views are looked up again on every
		// call because no holder is kept for headers.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(
					R.layout.op2_adapter_feeds_contents_group, null);
		}

		TextView txt_chapterName = (TextView) convertView
				.findViewById(R.id.txt_chapter);
		TextView txt_topicName = (TextView) convertView
				.findViewById(R.id.txt_topic);
		ImageView img_arrow = (ImageView) convertView
				.findViewById(R.id.img_arrow);

		txt_chapterName.setTypeface(null, Typeface.BOLD);
		txt_chapterName.setText(chapterName);
		// topicName is hidden first and shown only when the map has one, so a recycled header
		// cannot keep a previous group's topic.
		txt_topicName.setVisibility(View.GONE);
		if (topicName != null) {
			txt_topicName.setVisibility(View.VISIBLE);
			txt_topicName.setText(topicName);
		}
		// There are three header states: expanded with children (selected colour, expanded arrow),
		// collapsed with children (selector background, collapse arrow), and childless (selector
		// background, arrow hidden). Text colours are set only in the first two branches.
		if (isExpanded && getChildrenCount(groupPosition) != 0) {
			convertView.setBackgroundColor(activity.getResources().getColor(
					R.color.op2_overviewListSelected));
			img_arrow.setVisibility(View.VISIBLE);
			img_arrow.setBackgroundResource(R.drawable.op2_ic_list_expanded);
			txt_chapterName.setTextColor(activity.getResources().getColor(
					R.color.op2_dark_grey));
			txt_topicName.setTextColor(activity.getResources().getColor(
					R.color.op2_dark_grey));
		} else if (isExpanded == false && getChildrenCount(groupPosition) != 0) {
			convertView.setBackgroundResource(R.drawable.op2_list_enrichment_selector);
			img_arrow.setVisibility(View.VISIBLE);
			img_arrow.setBackgroundResource(R.drawable.op2_ic_list_collapse_blue);
			txt_chapterName.setTextColor(activity.getResources().getColor(
					R.color.op2_dark_grey));
			txt_topicName.setTextColor(activity.getResources().getColor(
					R.color.op2_dark_grey));
		} else {
			convertView.setBackgroundResource(R.drawable.op2_list_enrichment_selector);
			img_arrow.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are derived from positions, so they change whenever groups or children are
		// reordered.
		return false;
	}

	// call back methods

	@Override
	public void onClick(View view) {
		// Dispatches by view id, and each branch casts the view's tag, so the tag types set in
		// getChildView must match. The edit branch first reports the annotation as toggled on to
		// the populator, then calls onEditAnnotation.
		int id = view.getId();
		if (id == R.id.img_jumpto) {
			onJumpTo((Annotation) view.getTag());
		} else if (id == R.id.img_edit_annotation) {
			Annotation annotation = (Annotation) view.getTag();
			controller.onAnnotationToggled(annotation, true);
			onEditAnnotation(annotation);
		} else if (id == R.id.img_delete_annotation) {
			onDeleteAnnotation((String) view.getTag());
		} else if (id == R.id.img_share_annotation) {
			onShareAnnotation((Annotation) view.getTag(), view);
		} else if (id == R.id.progressBarLayout) {
			onProgressClick((String) view.getTag());
		} else if (id == R.id.img_voice_download) {
			onVoiceDownload((String) view.getTag());
		}
	}

	public void setGroups(ArrayList<HashMap<String, Object>> groups) {
		this.groups = groups;
	}

	public void onEditAnnotation(Annotation annotation) {
		throw null;

	}

	public void onHighlightClick(Annotation annotation, View view) {
		throw null;
	}

	public void onJumpTo(Annotation annotation) {
		throw null;
	}

	public void onProgressClick(String voiceURL) {
		throw null;
	}

	public void onShareAnnotation(Annotation annotation, View view) {
		throw null;
	}

	public void onDeleteAnnotation(String annotationIds) {
		throw null;
	}

	public void onOpenAnnotation(Annotation annotationId) {
		throw null;
	}

	public void onVoiceDownload(String annotationIds) {
		throw null;
	}

	/**
	 * Stops playback through the shared populator.
	 */
	public void release() {
		Log.d("reader", "Content onDestroy");
		controller.stopPlayer();
	}

}
