// Stand-in for com.thoughtbot:expandablecheckrecyclerview / expandablerecyclerview 1.4 (not served for androidx): a small
// working replacement with the members ui/focus_review/* use.
package com.thoughtbot.expandablerecyclerview.listeners;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

public interface GroupExpandCollapseListener {

    void onGroupExpanded(ExpandableGroup group);

    void onGroupCollapsed(ExpandableGroup group);
}
