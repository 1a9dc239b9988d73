// Stand-in for com.thoughtbot:expandablecheckrecyclerview / expandablerecyclerview 1.4 (not served for androidx): a small
// working replacement with the members ui/focus_review/* use.
package com.thoughtbot.expandablecheckrecyclerview.models;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

/** A group whose children each carry a checked state. */
public abstract class CheckedExpandableGroup extends ExpandableGroup {

    public boolean[] selectedChildren;

    public CheckedExpandableGroup(String title, List items) {
        super(title, items);
        selectedChildren = new boolean[items == null ? 0 : items.size()];
    }

    public void checkChild(int childIndex) {
        selectedChildren[childIndex] = true;
    }

    public void unCheckChild(int childIndex) {
        selectedChildren[childIndex] = false;
    }

    public boolean isChildChecked(int childIndex) {
        return selectedChildren[childIndex];
    }

    public void clearSelections() {
        for (int i = 0; i < selectedChildren.length; i++) {
            selectedChildren[i] = false;
        }
    }

    /** Records the state a click on a child has just given it. */
    public abstract void onChildClicked(int childIndex, boolean checked);
}
