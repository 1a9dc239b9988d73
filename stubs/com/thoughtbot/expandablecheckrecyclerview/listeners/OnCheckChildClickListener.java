// Stand-in for com.thoughtbot:expandablecheckrecyclerview / expandablerecyclerview 1.4 (not served for androidx): a small
// working replacement with the members ui/focus_review/* use.
package com.thoughtbot.expandablecheckrecyclerview.listeners;

import android.view.View;

import com.thoughtbot.expandablecheckrecyclerview.models.CheckedExpandableGroup;

public interface OnCheckChildClickListener {

    void onCheckChildCLick(View v, boolean checked, CheckedExpandableGroup group, int childIndex);
}
