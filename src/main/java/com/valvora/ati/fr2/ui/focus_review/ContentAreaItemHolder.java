/*
 * View holder for one checkable assessment row: it finds the CheckedTextView once at construction,
 * shows the assessment name in it and hands it to the library as the row's check state.
 */
package com.valvora.ati.fr2.ui.focus_review;

import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;

import com.valvora.ati.fr2.R;
import com.thoughtbot.expandablecheckrecyclerview.viewholders.CheckableChildViewHolder;

public class ContentAreaItemHolder extends CheckableChildViewHolder {

    private CheckedTextView assessmentName;

    ContentAreaItemHolder(View itemView) {
        super(itemView);
        assessmentName = itemView.findViewById(R.id.assessment_name);
    }

    @Override
    public Checkable getCheckable() {
        return assessmentName;
    }

    public void setName(String name) {
        assessmentName.setText(name);
    }
}
