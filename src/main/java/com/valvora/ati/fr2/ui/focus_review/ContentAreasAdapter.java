/*
 * Binds a list of ContentAreaGroup entries to a two-level RecyclerView, inflating a header layout
 * per group and a checkable row per assessment. Group headers go through ContentAreaGroupHolder
 * and children through ContentAreaItemHolder, and each child row gets top and bottom padding that
 * depends on its place in the group. The list can be replaced in place with clear then addAll,
 * each followed by a full redraw. Groups can be opened all at once or one at a time by index.
 */
package com.valvora.ati.fr2.ui.focus_review;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.utils.CommonUtils;
import com.thoughtbot.expandablecheckrecyclerview.CheckableChildRecyclerViewAdapter;
import com.thoughtbot.expandablecheckrecyclerview.models.CheckedExpandableGroup;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;
import java.util.Objects;

public class ContentAreasAdapter
        extends CheckableChildRecyclerViewAdapter<ContentAreaGroupHolder, ContentAreaItemHolder> {

    /**
     * Context used only to get the layout inflater when new holders are created.
     */
    private Context activity;

    ContentAreasAdapter(List<ContentAreaGroup> CONTENT_ATTEMPTS, Context activity) {
        super(CONTENT_ATTEMPTS);
        this.activity = activity;
    }

    @Override
    public ContentAreaGroupHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching to parent, because the RecyclerView adds the view itself;
        // requireNonNull fails at once if the context returns no inflater.
        View view = Objects.requireNonNull(inflater).inflate(R.layout.content_area_list_group, parent, false);
        return new ContentAreaGroupHolder(view);
    }

    @Override
    public ContentAreaItemHolder onCreateCheckChildViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = Objects.requireNonNull(inflater).inflate(R.layout.content_area_list_item, parent, false);
        return new ContentAreaItemHolder(view);
    }

    @Override
    public void onBindCheckChildViewHolder(ContentAreaItemHolder holder, int flatPosition, CheckedExpandableGroup group,
                                           int childIndex) {
        // childIndex is the position within the group, so this is that group's assessment at that
        // index.
        FocusedReviewAttempts assessment = (FocusedReviewAttempts) group.getItems().get(childIndex);
        CheckedTextView checkedTextView = holder.itemView.findViewById(R.id.assessment_name);
        // Padding gives a group's first and last rows extra space: in a three-row group, row 0
        // gets 16dp top and 8dp bottom, row 2 gets 8dp top and 16dp bottom, and row 1 gets 8dp on
        // both sides. A one-row group takes only the first branch, so 16dp top and 8dp bottom.
        // Left and right padding are kept, and dp values are converted to pixels and truncated to
        // int.
        if (childIndex == 0)
            checkedTextView.setPadding(checkedTextView.getPaddingLeft(),
                    (int) CommonUtils.convertDpToPixels(
                            checkedTextView.getContext(), 16f),
                    checkedTextView.getPaddingRight(),
                    (int) CommonUtils.convertDpToPixels(
                            checkedTextView.getContext(), 8f));
        else if (group.getItems() != null && childIndex == group.getItems().size() - 1)
            checkedTextView.setPadding(checkedTextView.getPaddingLeft(),
                    (int) CommonUtils.convertDpToPixels(
                            checkedTextView.getContext(), 8f),
                    checkedTextView.getPaddingRight(),
                    (int) CommonUtils.convertDpToPixels(
                            checkedTextView.getContext(), 16f));
        else
            checkedTextView.setPadding(checkedTextView.getPaddingLeft(),
                    (int) CommonUtils.convertDpToPixels(
                            checkedTextView.getContext(), 8f),
                    checkedTextView.getPaddingRight(),
                    (int) CommonUtils.convertDpToPixels(
                            checkedTextView.getContext(), 8f));

        holder.setName(assessment.getAssessmentName());
    }

    /**
     * Skips indices that are already expanded, because toggleGroup on an open group would collapse
     * it.
     */
    void expandAll() {
        for (int i = 0; i < getItemCount(); i++)
            if (!isGroupExpanded(i))
                toggleGroup(i);
    }

    /**
     * Opens one group by index; -1 and indices past the end are ignored, and an open group is left
     * alone because toggling would close it.
     */
    void expandPos(int pos) {
        if (pos != -1 && pos < getGroups().size() && !isGroupExpanded(getGroups().get(pos)))
            toggleGroup(getGroups().get(pos));
    }

    /**
     * Empties the group list in place and redraws everything; pair it with addAll to swap in new
     * data.
     */
    public void clear() {
        getGroups().clear();
        notifyDataSetChanged();
    }

    /**
     * Appends to that same group list and redraws; the cast matches the element type the
     * constructor accepted.
     */
    public void addAll(List<ContentAreaGroup> contentAreaGroups) {
        ((List<ContentAreaGroup>) getGroups()).addAll(contentAreaGroups);
        notifyDataSetChanged();
    }

    @Override
    public void onBindGroupViewHolder(ContentAreaGroupHolder holder, int flatPosition,
                                      ExpandableGroup group) {
        holder.setContentAreaName(group);
        // Sets the header title, then switches the header to its expanded look if that position is
        // open.
        if(isGroupExpanded(flatPosition))
            holder.expand();
    }
}
