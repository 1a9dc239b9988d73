// Stand-in for com.thoughtbot:expandablecheckrecyclerview / expandablerecyclerview 1.4 (not served for androidx): a small
// working replacement with the members ui/focus_review/* use.
package com.thoughtbot.expandablecheckrecyclerview;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablecheckrecyclerview.listeners.OnCheckChildClickListener;
import com.thoughtbot.expandablecheckrecyclerview.listeners.OnChildCheckChangedListener;
import com.thoughtbot.expandablecheckrecyclerview.models.CheckedExpandableGroup;
import com.thoughtbot.expandablecheckrecyclerview.viewholders.CheckableChildViewHolder;
import com.thoughtbot.expandablerecyclerview.listeners.GroupExpandCollapseListener;
import com.thoughtbot.expandablerecyclerview.listeners.OnGroupClickListener;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Lays the groups out flat: each group's row, followed by its children's rows while it is expanded. A click on a group row
 * toggles it; a click on a child row toggles its check and is passed to the child click listener.
 */
public abstract class CheckableChildRecyclerViewAdapter<GVH extends GroupViewHolder, CCVH extends CheckableChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnGroupClickListener, OnChildCheckChangedListener {

    private static final int GROUP_VIEW_TYPE = 2;
    private static final int CHECK_CHILD_VIEW_TYPE = 3;

    private final List<? extends ExpandableGroup> groups;
    /**
     * Expansion is tracked here by group object identity and is not saved when the adapter or
     * screen is recreated; the library keeps one flag per group index and restores it through
     * onSaveInstanceState and onRestoreInstanceState.
     */
    private final Set<ExpandableGroup> expanded = Collections.newSetFromMap(new IdentityHashMap<ExpandableGroup, Boolean>());
    private GroupExpandCollapseListener expandCollapseListener;
    private OnCheckChildClickListener childClickListener;

    public CheckableChildRecyclerViewAdapter(List<? extends CheckedExpandableGroup> groups) {
        this.groups = groups;
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CCVH onCreateCheckChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    public abstract void onBindCheckChildViewHolder(CCVH holder, int flatPosition, CheckedExpandableGroup group, int childIndex);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == GROUP_VIEW_TYPE) {
            GVH holder = onCreateGroupViewHolder(parent, viewType);
            holder.setOnGroupClickListener(this);
            return holder;
        }
        CCVH holder = onCreateCheckChildViewHolder(parent, viewType);
        holder.setOnChildCheckedListener(this);
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] pos = unflatten(position);
        ExpandableGroup group = groups.get(pos[0]);
        if (pos[1] < 0) {
            GVH groupHolder = (GVH) holder;
            onBindGroupViewHolder(groupHolder, position, group);
            if (isGroupExpanded(group)) {
                groupHolder.expand();
            } else {
                groupHolder.collapse();
            }
        } else {
            CCVH childHolder = (CCVH) holder;
            CheckedExpandableGroup checkedGroup = (CheckedExpandableGroup) group;
            childHolder.onBindViewHolder(position, checkedGroup.isChildChecked(pos[1]));
            onBindCheckChildViewHolder(childHolder, position, checkedGroup, pos[1]);
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (ExpandableGroup group : groups) {
            count += 1 + (isGroupExpanded(group) ? group.getItemCount() : 0);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return unflatten(position)[1] < 0 ? GROUP_VIEW_TYPE : CHECK_CHILD_VIEW_TYPE;
    }

    public List<? extends ExpandableGroup> getGroups() {
        return groups;
    }

    /** Whether the group at (or holding the child at) this flat position is expanded. */
    public boolean isGroupExpanded(int flatPos) {
        return isGroupExpanded(groups.get(unflatten(flatPos)[0]));
    }

    public boolean isGroupExpanded(ExpandableGroup group) {
        return expanded.contains(group);
    }

    /** Toggles the group at (or holding the child at) this flat position; returns true when it was expanded. */
    public boolean toggleGroup(int flatPos) {
        return toggleGroup(groups.get(unflatten(flatPos)[0]));
    }

    public boolean toggleGroup(ExpandableGroup group) {
        boolean wasExpanded = isGroupExpanded(group);
        int groupPos = flatPositionOf(group);
        int children = group.getItemCount();
        if (wasExpanded) {
            expanded.remove(group);
        } else {
            expanded.add(group);
        }
        notifyItemChanged(groupPos);
        if (children > 0) {
            if (wasExpanded) {
                notifyItemRangeRemoved(groupPos + 1, children);
            } else {
                notifyItemRangeInserted(groupPos + 1, children);
            }
        }
        if (expandCollapseListener != null) {
            if (wasExpanded) {
                expandCollapseListener.onGroupCollapsed(group);
            } else {
                expandCollapseListener.onGroupExpanded(group);
            }
        }
        return wasExpanded;
    }

    @Override
    public boolean onGroupClick(int flatPos) {
        return toggleGroup(flatPos);
    }

    @Override
    public void onChildCheckChanged(View view, boolean checked, int flatPos) {
        int[] pos = unflatten(flatPos);
        CheckedExpandableGroup group = (CheckedExpandableGroup) groups.get(pos[0]);
        // Only the model and the clicked row's own Checkable change here, and no other rows are
        // rebound; the library also refreshes the group's other child rows after a check change,
        // so an unchecked sibling in a single-check group is redrawn.
        group.onChildClicked(pos[1], checked);
        if (childClickListener != null) {
            childClickListener.onCheckChildCLick(view, checked, group, pos[1]);
        }
    }

    public void setOnGroupExpandCollapseListener(GroupExpandCollapseListener listener) {
        expandCollapseListener = listener;
    }

    public void setChildClickListener(OnCheckChildClickListener listener) {
        childClickListener = listener;
    }

    /** {group index, child index or -1 for the group's own row} of a flat position. */
    private int[] unflatten(int flatPos) {
        int remaining = flatPos;
        for (int i = 0; i < groups.size(); i++) {
            if (remaining == 0) {
                return new int[]{i, -1};
            }
            ExpandableGroup group = groups.get(i);
            int children = isGroupExpanded(group) ? group.getItemCount() : 0;
            if (remaining <= children) {
                return new int[]{i, remaining - 1};
            }
            remaining -= children + 1;
        }
        throw new IndexOutOfBoundsException("No row at flat position " + flatPos);
    }

    private int flatPositionOf(ExpandableGroup group) {
        int pos = 0;
        for (ExpandableGroup g : groups) {
            if (g == group) {
                return pos;
            }
            pos += 1 + (isGroupExpanded(g) ? g.getItemCount() : 0);
        }
        throw new IllegalArgumentException("Group not in this adapter: " + group.getTitle());
    }
}
