// Stand-in for com.thoughtbot:expandablecheckrecyclerview / expandablerecyclerview 1.4 (not served for androidx): a small
// working replacement with the members ui/focus_review/* use.
package com.thoughtbot.expandablerecyclerview.listeners;

public interface OnGroupClickListener {

    /** Toggles the group at this flat position; returns true when it was expanded (and is now collapsed). */
    boolean onGroupClick(int flatPos);
}
