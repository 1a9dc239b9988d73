/*
 * Shows a list of Annotation objects as feed rows and wires each row's icons to annotation
 * actions. Each row view is created once, and its child views are cached in a FeedViewHolder
 * stored as the view tag, so recycled rows skip the lookups. The shared FeedAnnotationPopulator
 * does the type-specific work: inflating the container, building the creator text, setting the
 * role and type icons, enabling or disabling views, and controlling the player. Icon clicks come
 * back to this adapter's onClick, which picks an action hook by view id and reads the target from
 * the view's tag.
 */
package com.tordenex.reader.feeds.adapter;

import android.app.Activity;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.ReaderState;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.feeds.adapter.FeedAnnotationPopulator.FeedViewHolder;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * One listener instance serves every row: the clicked view's id selects the action, and its tag
 * carries either the Annotation or its id string.
 */
public class AnnotationFeedsAdapter extends BaseAdapter implements View.OnClickListener {

    private final Activity activity;
    /**
     * The constructor calls the static initialize with this activity, groups and mode, and then
     * reads getInstance; the adapter uses that populator for its whole life.
     */
    private FeedAnnotationPopulator helper;
    private ArrayList<Annotation> annotations;
    /**
     * Used in getView only to decide whether deleteIcon is active: a non-null, non-empty list
     * enables it, and anything else dims it.
     */
    private ArrayList<Group> books;

    public AnnotationFeedsAdapter(Activity activity, ArrayList<Annotation> annotations2, ArrayList<Group> allGroups, String mode) {
        FeedAnnotationPopulator.initialize(activity, allGroups, mode);
        helper = FeedAnnotationPopulator.getInstance();
        this.activity = activity;
        this.annotations = annotations2;
        this.books = allGroups;
    }

    public void onDestroy() {
        Log.d("reader", "Time onDestroy");
        helper.stopPlayer();
    }

    /**
     * Reads the avatar flag again on every bind. When the flag is off, the row gets fresh
     * WRAP_CONTENT params whose left and right margins both come from the right-margin dimension,
     * with a zero bottom margin; when it is on, only roleIcon is made visible.
     */
    private void applyAvatarLayout(FeedViewHolder holder) {
        boolean showAvatar = activity.getResources().getBoolean(R.bool.op2_showAnnotationAvatar);
        if (showAvatar) {
            if (holder.roleIcon != null) {
                holder.roleIcon.setVisibility(ImageView.VISIBLE);
            }
        } else {
            int leftPadding = (int) activity.getResources().getDimension(R.dimen.op2_common_elements_container_right_margin);
            int topPadding = (int) activity.getResources().getDimension(R.dimen.op2_common_elements_container_top_margin);
            int rightPadding = (int) activity.getResources().getDimension(R.dimen.op2_common_elements_container_right_margin);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(leftPadding, topPadding, rightPadding, 0);
            if (holder.roleIcon != null) {
                holder.roleIcon.setVisibility(ImageView.GONE);
            }
            if (holder.contentLayout != null) {
                holder.contentLayout.setLayoutParams(params);
            }
        }
    }

    /**
     * Only replaces the reference; it does not call notifyDataSetChanged.
     */
    public void setBooks(ArrayList<Group> allGroups) {
        this.books = allGroups;
    }

    @Override
    public int getCount() {

        // A null list counts as empty, so the list view shows no rows until setAnnotations
        // provides one.
        if (this.annotations == null) {
            return 0;
        }
        return this.annotations.size();
    }

    @Override
    public android.view.View getView(int position, android.view.View paramView, android.view.ViewGroup paramViewGroup) {

        FeedViewHolder holder = null;
        final Annotation annotation = annotations.get(position);

        String annotationId = annotation.getAnnotationId();
        String type = annotation.getType();
        String note = annotation.getNote();
        String location = annotation.getLocation();
        String lastModified = annotation.getLastModified();
        String time_ago = AppUtils.getTimeAgo(lastModified, activity);

        JSONArray groupList = annotation.getGroups();

        // One less than the JSON array length: with 3 groups the count is 2, and with 0 or 1
        // groups it is at most 0, so the label further down stays hidden.
        int groups_count = (groupList.length() - 1);

        // A new row is inflated only when there is no recycled view; the view lookups below run
        // once per row view, not once per bind.
        if (paramView == null) {

            holder = new FeedViewHolder();

            paramView = activity.getLayoutInflater().inflate(R.layout.op2_adapter_feeds_time, null);

            holder.containerLayout = (LinearLayout) paramView.findViewById(R.id.annotation_container);

            holder.contentLayout = (RelativeLayout) paramView.findViewById(R.id.common_elements_container);
            holder.roleIcon = (ImageView) paramView.findViewById(R.id.img_user);
            holder.iconLabel = (TextView) paramView.findViewById(R.id.user);
            holder.subtitleText = (TextView) paramView.findViewById(R.id.txt_time_updated);
            holder.metaText = (TextView) paramView.findViewById(R.id.txt_groups_count);
            holder.dateText = (TextView) paramView.findViewById(R.id.txt_chapter);
            holder.authorText = (TextView) paramView.findViewById(R.id.txt_topic);

            // pageText is found by the same id as subtitleText, so the time label written through
            // pageText appears in that view.
            holder.pageText = (TextView) paramView.findViewById(R.id.txt_time_updated);

            holder.coverIcon = (ImageView) paramView.findViewById(R.id.img_jumpto);

            holder.actionIcon = (ImageView) paramView.findViewById(R.id.img_edit_annotation);

            holder.footerLayout = (RelativeLayout) paramView.findViewById(R.id.highlight_container);

            // shareIcon holds img_delete_annotation and deleteIcon holds img_share_annotation;
            // since onClick dispatches by id, a click on shareIcon takes the delete branch and a
            // click on deleteIcon takes the share branch.
            holder.shareIcon = (ImageView) paramView.findViewById(R.id.img_delete_annotation);
            holder.deleteIcon = (ImageView) paramView.findViewById(R.id.img_share_annotation);

            holder.highlightColorView = (ImageView) paramView.findViewById(R.id.img_highlight_color);

            paramView.setTag(holder);
        }

        // Reading the tag after the if gives the holder for both fresh and recycled views.
        holder = (FeedViewHolder) paramView.getTag();
        holder.setAnnotation(annotation);

        helper.inflateContainer(holder, type, annotation);

        Spanned userText = helper.buildCreatedByText(annotation.getLocation(), type);

        applyAvatarLayout(holder);

        helper.bindRoleIcon(holder, annotation);

        holder.iconLabel.setText(userText);
        helper.setTypeIcon(holder, type);

        String time_updated = "";

        // An empty relative time becomes the zero-seconds string, and the "ago" string is then
        // appended after a space: "" becomes "<zero-seconds> <ago>".
        if (time_ago.equals("")) {
            time_ago = activity.getResources().getString(R.string.op2_FEEDS_0_SECONDS);
        }

        time_updated = time_ago + " " + activity.getResources().getString(R.string.op2_COMMON_AGO);

        holder.pageText.setText(time_updated);
        // The label is hidden first because a recycled row may still show the count from its
        // previous annotation; it is shown again only for a positive count. authorText below
        // follows the same reset-then-set pattern.
        holder.metaText.setVisibility(View.GONE);

        if (groups_count > 0) {
            holder.metaText.setVisibility(View.VISIBLE);
            String groupsCountText = groups_count + " " + activity.getResources().getString(R.string.op2_COMMON_GROUP);
            holder.metaText.setText(groupsCountText);
        }
        holder.dateText.setText(note);
        holder.authorText.setVisibility(View.GONE);

        // A null or empty location leaves the chapter text hidden.
        if (location != null && !location.equals("")) {
            holder.authorText.setVisibility(View.VISIBLE);
            holder.authorText.setText(location);
        }

        // These tags let the shared onClick recover which annotation's icon was pressed.
        holder.coverIcon.setTag(annotation);
        holder.coverIcon.setOnClickListener(this);
        holder.actionIcon.setTag(annotation);
        holder.actionIcon.setOnClickListener(this);

        // Here the tag is the annotation id string, which onClick casts to String for openAudio
        // and downloadVoiceNote.
        if (holder.downloadIcon != null) {
            holder.progressLayout.setTag(annotation.getAnnotationId());
            holder.downloadIcon.setTag(annotation.getAnnotationId());
            holder.progressLayout.setOnClickListener(this);
            holder.downloadIcon.setOnClickListener(this);
        }
        holder.deleteIcon.setVisibility(View.VISIBLE);

        // Highlights show the footer and hide the action icon and deleteIcon; every other type
        // does the reverse. Both branches run on each bind, so recycled rows do not keep the
        // previous row's state.
        if (holder.footerLayout != null && holder.actionIcon != null) {
            holder.footerLayout.setTag(annotationId);
            if (type.equals("highlight")) {
                holder.footerLayout.setVisibility(View.VISIBLE);
                holder.actionIcon.setVisibility(View.GONE);
                holder.deleteIcon.setVisibility(View.GONE);
            } else {
                holder.deleteIcon.setVisibility(View.VISIBLE);
                holder.footerLayout.setVisibility(View.GONE);
                holder.actionIcon.setVisibility(View.VISIBLE);

            }

            // A new listener is set on every bind so that a recycled footer opens the current
            // row's annotation; this is why annotation is final.
            holder.footerLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View paramView) {
                    openAnnotation(annotation, paramView);
                }
            });
        }

        if (holder.hyperlinkChapterText != null) {

            holder.hyperlinkChapterText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showAnnotationDetails(annotation);
                }
            });
        }

        if (holder.weblinkUrl != null) {

            holder.weblinkUrl.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showAnnotationDetails(annotation);
                }
            });
        }

        holder.shareIcon.setTag(annotation);
        holder.shareIcon.setOnClickListener(this);

        // deleteIcon stays usable only when ReaderState.selectedTitle is "2" and the share flag is
        // true. Even then it is dimmed to half alpha, with its tag and listener cleared, when
        // there are no books. In every other case it is hidden, along with the group count label
        // set above.
        if (ReaderState.selectedTitle.equals("2") && activity.getResources().getBoolean(R.bool.op2_canShareAnnotation)) {
            if (books != null && books.size() > 0) {
                holder.deleteIcon.setAlpha(1f);
                holder.deleteIcon.setTag(annotation);
                holder.deleteIcon.setOnClickListener(this);
            } else {
                holder.deleteIcon.setTag(null);
                holder.deleteIcon.setOnClickListener(null);
                holder.deleteIcon.setAlpha(0.5f);
            }
        } else {
            holder.deleteIcon.setVisibility(View.GONE);
            holder.metaText.setVisibility(View.GONE);
        }
        // Both branches run on every bind, so a recycled row never keeps another annotation's
        // enabled or disabled state.
        if (helper.isSharedAnnotation(annotation)) {
            helper.disableView(holder.shareIcon);
            helper.disableView(holder.actionIcon);
        } else {
            helper.enableView(holder.shareIcon);
            helper.enableView(holder.actionIcon);
        }
        return paramView;
    }

    @Override
    public void onClick(View view) {
        // The jump branch calls its hook before notifying the populator, while the edit, delete
        // and share branches notify first. Only the edit branch passes true. The last two branches
        // expect a String tag.
        int v = view.getId();
        Annotation annotation;
        if (v == R.id.img_jumpto) {
            annotation = (Annotation) view.getTag();
            jumpToAnnotation(annotation);
            helper.onAnnotationToggled(annotation, false);
        } else if (v == R.id.img_edit_annotation) {
            annotation = (Annotation) view.getTag();
            helper.onAnnotationToggled(annotation, true);
            editAnnotation(annotation);
        } else if (v == R.id.img_delete_annotation) {
            annotation = (Annotation) view.getTag();
            helper.onAnnotationToggled(annotation, false);
            deleteAnnotation(annotation.getAnnotationId());
        } else if (v == R.id.img_share_annotation) {
            annotation = (Annotation) view.getTag();
            helper.onAnnotationToggled(annotation, false);
            shareAnnotation(annotation, view);
        } else if (v == R.id.progressBarLayout) {
            openAudio((String) view.getTag());
        } else if (v == R.id.img_voice_download) {
            downloadVoiceNote((String) view.getTag());
        }
    }

    public void release() {
        helper.pause();
    }

    @Override
    public Annotation getItem(int paramInt) {
        return (Annotation) this.annotations.get(paramInt);
    }

    @Override
    public long getItemId(int paramInt) {
        // The position doubles as the id, so ids change when the list is reordered or replaced.
        return paramInt;
    }

    /**
     * Like setBooks, this only swaps the reference and does not refresh the list.
     */
    public void setAnnotations(ArrayList<Annotation> paramAnnotations) {
        this.annotations = paramAnnotations;
    }

    // Action hooks; this class does not implement them.
    public void editAnnotation(Annotation annotation) {
        throw null;
    }

    public void jumpToAnnotation(Annotation annotation) {
        throw null;
    }

    public void openAudio(String path) {
        throw null;
    }

    public void deleteAnnotation(String annotationId) {
        throw null;
    }

    public void shareAnnotation(Annotation annotation, View paramView) {
        throw null;
    }

    public void downloadVoiceNote(String path) {
        throw null;
    }

    public void openAnnotation(Annotation annotation, View paramView) {
        throw null;
    }

    public void showAnnotationDetails(Annotation annotation) {
        throw null;
    }
}
