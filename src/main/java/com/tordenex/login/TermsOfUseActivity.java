/*
 * Shows the terms of use as a dialog-styled activity and reports the user's choice to the caller
 * through the activity result. Agreeing stores a TermsOfService flag in private preferences and
 * returns RESULT_OK; disagreeing, or leaving any other way, returns RESULT_CANCELED.
 * applyDialogWindowStyle dims what lies behind and, on tablets, sizes the window by orientation.
 */
package com.tordenex.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.taldatra.openpage.R;

public class TermsOfUseActivity extends Activity {
    public Button agreeButton, disagreeButton;
    TextView tvlink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The phone theme is set before any view is inflated, since setTheme has no effect on
        // views created earlier.
        if (!this.getResources().getBoolean(R.bool.op2_isTablet)) {
            this.setTheme(R.style.op2_BaseStyle);
        }
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        applyDialogWindowStyle(this);
        setContentView(R.layout.op2_terms_of_use);

        // Preset so that back or any other exit reports cancellation unless the agree button
        // replaces it.
        setResult(Activity.RESULT_CANCELED, new Intent());

        agreeButton = (Button) findViewById(R.id.btn_agree);
        disagreeButton = (Button) findViewById(R.id.btn_disagree);
        tvlink = (TextView) findViewById(R.id.txtLink);


        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor;
                SharedPreferences settings = getSharedPreferences(
                        "TermsOfService", MODE_PRIVATE);
                editor = settings.edit();
                editor.putBoolean("TermsOfService", true);
                // commit writes synchronously, so the flag is stored before the result reaches the
                // caller.
                editor.commit();
                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });

        disagreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, resultIntent);
                finish();
            }
        });

        tvlink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Perform action on click
                Intent browserIntent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.vendor.example/terms-conditions.aspx"));
                // ACTION_VIEW lets the system pick an app able to open the fixed terms web
                // address.
                startActivity(browserIntent);
            }
        });
    }

    /**
     * Apply the window style for popups to the activity.
     * context of the screen in which the activity is opened is used to support
     * both landscape and portrait mode.
     *
     * @param activity activity whose window is styled
     */
    public static void applyDialogWindowStyle(final Activity activity) {
        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        Resources resources = activity.getResources();
        WindowManager.LayoutParams windowParam = null;
        // Only tablets get explicit sizing; phones reapply their current attributes unchanged.
        if (activity.getResources().getBoolean(R.bool.op2_isTablet)) {
            int orientation = activity.getResources().getConfiguration().orientation;
            windowParam = activity.getWindow().getAttributes();
            // Opaque window, with the area behind dimmed to half strength.
            windowParam.alpha = 1.0f;
            windowParam.dimAmount = 0.5f;

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Landscape way.
                windowParam.gravity = Gravity.CENTER;
                // Landscape fills the height and takes a fixed width; portrait below mirrors this
                // with full width and a fixed height.
                windowParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
                windowParam.width = resources
                        .getDimensionPixelSize(R.dimen.op2_feeds_filer_popup_width);
            } else {
                // portrait way
                windowParam.gravity = Gravity.CENTER;
                windowParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
                windowParam.height = resources
                        .getDimensionPixelSize(R.dimen.op2_feeds_filer_popup_height);
            }
        } else {
            windowParam = activity.getWindow().getAttributes();
        }
        // setAttributes is needed for the changed fields to take effect, since they were edited on
        // the object returned by getAttributes.
        activity.getWindow().setAttributes(windowParam);
    }
}
