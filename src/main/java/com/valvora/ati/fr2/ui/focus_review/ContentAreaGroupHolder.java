/*
 * View holder for a content area's header row in an expandable list. It fills in the group title
 * and switches the arrow icon as the group opens or closes.
 */
package com.valvora.ati.fr2.ui.focus_review;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvora.ati.fr2.R;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

/**
 * Header row of one content area: its name and Show, or Hide while expanded.
 */
public class ContentAreaGroupHolder extends GroupViewHolder {

    private TextView contentAreaName;
    private ImageView arrow;

    /**
     * Package-private, so only code in this package can create the holder.
     */
    ContentAreaGroupHolder(View itemView) {
        super(itemView);
        contentAreaName = itemView.findViewById(R.id.content_area_title);
        arrow = itemView.findViewById(R.id.content_area_arrow);
    }

    /**
     * Sets only the title; the arrow keeps whatever state expand or collapse last set.
     */
    public void setContentAreaName(ExpandableGroup group) {
        contentAreaName.setText(group.getTitle());
    }

    @Override
    public void expand() {
        arrow.setImageResource(R.drawable.ic_baseline_collapse);
    }

    @Override
    public void collapse() {
        arrow.setImageResource(R.drawable.ic_baseline_expand);
    }
}
