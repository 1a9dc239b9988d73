/*
 * Titled expandable group of FocusedReviewAttempts children, any number of which can be checked at
 * once.
 */
package com.valvora.ati.fr2.ui.focus_review;

import com.thoughtbot.expandablecheckrecyclerview.models.MultiCheckExpandableGroup;

import java.util.List;

class ContentAreaGroup extends MultiCheckExpandableGroup {

    ContentAreaGroup(String title, List<FocusedReviewAttempts> items) {
        super(title, items);
}
}
