/*
 * Builds tab indicator views from a themed layout and updates a button's label and background on
 * the UI thread of the activity it is given.
 */
package com.tordenex.overview;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taldatra.openpage.R;

public class TabHelper {

    private Activity activity;

    public TabHelper(Activity activity) {
        this.activity = activity;
    }


    public View createTabIndicator(String title) {
        View rootView = LayoutInflater.from(activity).inflate(R.layout.op2_apptheme_tab_indicator_holo, null);
        TextView tv = (TextView) rootView.findViewById(android.R.id.title);
        tv.setText(title);
        return rootView;
    }

    public void setButtonText(final Button button, final Activity activity, final String text, final int backgound) {
        // Posting through runOnUiThread lets callers on background threads update the button,
        // since view changes must happen on the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                button.setText(text);
                button.setBackgroundResource(backgound);
            }
        });
    }
}
