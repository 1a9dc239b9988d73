/*
 * Shows a popup for reader settings (a font size seek bar with live preview, an annotation switch
 * and three orientation buttons) and reports the outcome to a SettingsCallback as JSON text. show
 * fills the controls from the given JSON before any change listeners are bound, so the initial
 * values never count as edits, and setListener must be called before the popup can be closed. User
 * edits set the changed flag. Saving, or dismissing on a tablet, runs applyAndClose, which passes
 * toJson's output to saveSettings only when changed and then always calls onCancel.
 */
package com.tordenex.reader.settings;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.taldatra.openpage.R;
import com.tordenex.components.AnnotationPopup;
import com.tordenex.main.ReaderState;

import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsDialog extends Observable implements CompoundButton.OnCheckedChangeListener {

    private SeekBar fontSizeSeekBar;
    private Switch showAnnotationsSwitch;
    private Button saveButton;
    private Button cancelButton;

    /**
     * Smallest font size in sp; seek bar progress is an offset from it, so progress 0 means this
     * size.
     */
    private int minFontSize;
    private Activity activity;
    private TextView previewText;
    private SettingsCallback listener;

    private JSONObject settings;
    /**
     * Set by any user edit that differs from the value at that moment and never reset, so changing
     * a value and then changing it back still saves.
     */
    private Boolean changed = false;

    private ImageButton orientationAutoButton;
    private ImageButton orientationPortraitButton;
    private ImageButton orientationLandscapeButton;

    private Integer orientation;
    private Boolean showAnnotations;
    /**
     * Seek bar position after initialize, compared when a drag ends to decide whether the font
     * size changed.
     */
    Integer initialProgress = 0;
    /**
     * Maximum seek bar progress, max minus min font size; for example, min 12 and max 30 give
     * progress 0..18, which maps to 12..30 sp.
     */
    private int fontSizeRange;
    private boolean isTablet;
    private View anchorView;
    private View separator;
    private AnnotationPopup popup;

    public SettingsDialog(Activity activity, View anchorView) {
        this.activity = activity;
        popup = new AnnotationPopup(activity);
        this.anchorView = anchorView;

        Resources resources = this.activity.getResources();

        isTablet = resources.getBoolean(R.bool.op2_isTablet);
        minFontSize = resources.getInteger(R.integer.minFontSize);
        fontSizeRange = resources.getInteger(R.integer.maxFontSize) - minFontSize;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Unboxes showAnnotations, so initialize must have set it before this listener can fire.
        if (isChecked != showAnnotations) {
            changed = true;
        }
        showAnnotations = isChecked;

    }

    private void bindListeners() {

        fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Checked only when a drag ends, so progress set in code, as initialize does,
                // never marks a change.
                if (initialProgress != fontSizeSeekBar.getProgress()) {
                    changed = true;
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The preview follows the bar live; for example, min 12 with progress 4 shows 16
                // sp.
                Integer newSize = minFontSize + progress;
                previewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, newSize);
            }
        });

        showAnnotationsSwitch.setOnCheckedChangeListener(this);

        orientationAutoButton.setOnClickListener(clickListener);
        orientationPortraitButton.setOnClickListener(clickListener);
        orientationLandscapeButton.setOnClickListener(clickListener);

        // The save listener is attached only when the layout has a cancel button, so a layout with
        // save but no cancel gets no save handler.
        if (cancelButton != null) {
            cancelButton.setOnClickListener(clickListener);
            saveButton.setOnClickListener(clickListener);
        }
    }

    private void applyAndClose() {

        popup.dismissPopup();
        popup = null;
        //listener will perform the save action
        if (changed) {
            // Sent only if changed, so an untouched dialog reports nothing but the final onCancel.
            JSONObject settings = toJson();
            listener.saveSettings(settings.toString());

        }

        // Called after a save as well, so the listener gets exactly one onCancel per close whether
        // or not settings were saved.
        listener.onCancel();
    }

    private void bindViews() {

        fontSizeSeekBar = (SeekBar) popup.findItemView(R.id.fontSizeSeekBar);

        showAnnotationsSwitch = (Switch) popup.findItemView(R.id.showHideAnnotations);

        orientationAutoButton = (ImageButton) popup.findItemView(R.id.orientation_auto);
        orientationPortraitButton = (ImageButton) popup.findItemView(R.id.orientation_portrait);
        orientationLandscapeButton = (ImageButton) popup.findItemView(R.id.orientation_landscape);

        ImageView smallFont = (ImageView)popup.findItemView(R.id.smallFont);
        ImageView largeFont = (ImageView)popup.findItemView(R.id.largeFont);

        cancelButton = (Button) popup.findItemView(R.id.btn_cancel);
        saveButton = (Button) popup.findItemView(R.id.btn_save);

        previewText = (TextView) popup.findItemView(R.id.txtPreview);
        separator = popup.findItemView(R.id.sepratorAnnotation);

        LinearLayout previewLayout = (LinearLayout) popup.findItemView(R.id.linearLayoutPreview);
        LinearLayout progressBarLayout = (LinearLayout) popup.findItemView(R.id.progressBar);

        // In fixed layout the preview, font size bar and separator are hidden, but the seek bar is
        // still initialized, so toJson still reports a font size.
        if (ReaderState.isFixedLayout) {
            previewLayout.setVisibility(View.GONE);
            progressBarLayout.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
        }
        // Runs after every view lookup because initialize writes into the seek bar, preview,
        // orientation buttons and switch.
        initialize();
    }

    /**
     * Shared by the three orientation buttons and, when present, cancel and save; cancel closes
     * without saving, and save goes through applyAndClose.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        // Kept between clicks; only orientation button clicks reach the comparison below.
        int selectedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        @Override
        public void onClick(View v) {

            int id = v.getId();

            // handle the Clicked button
            if (id == R.id.orientation_auto) {
                selectedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

            } else if (id == R.id.orientation_landscape) {
                selectedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

            } else if (id == R.id.orientation_portrait) {
                selectedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;

            } else if (id == R.id.btn_cancel) {
                popup.dismissPopup();
                listener.onCancel();
                return;
            } else if (id == R.id.btn_save) {
                applyAndClose();
                return;
            }

            // Runs for orientation button clicks only.
            if (selectedOrientation != orientation) {
                // Reached only when the pressed orientation differs by value from the current
                // Integer; pressing portrait while already in portrait leaves changed untouched.
                changed = true;
            }

            orientation = selectedOrientation;
            updateOrientationButtons(orientation);
        }
    };

    private void initialize() {
        fontSizeSeekBar.setMax(fontSizeRange);

        // Defaults used when settings is null: the minimum font size, annotations shown,
        // orientation unspecified.
        Integer fontSize = minFontSize;
        showAnnotations = true;
        orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

        try {
            if (settings != null) {
                // Keys are read in order, and a missing key throws, so values read before it are
                // kept and the rest stay at their defaults; for example, without "showAnnotations"
                // the font size is applied but orientation stays unspecified.
                fontSize = settings.getInt("fontSize");
                showAnnotations = settings.getBoolean("showAnnotations");
                orientation = settings.getInt("orientation");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        previewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        // Converts the size to a bar offset; for example, fontSize 18 with min 12 gives progress
        // 6.
        initialProgress = fontSize - minFontSize;
        fontSizeSeekBar.setProgress(initialProgress);

        updateOrientationButtons(orientation);
        setAnnotationsChecked(showAnnotations);
    }

    protected JSONObject toJson() {

        JSONObject settings = new JSONObject();
        // Inverse of initialize (progress 6 with min 12 gives 18), and the keys match the ones
        // initialize reads, so this output can be fed back into show.
        final Integer progress = minFontSize + fontSizeSeekBar.getProgress();

        try {
            settings.put("fontSize", progress);
            settings.put("showAnnotations", showAnnotations);
            settings.put("orientation", orientation);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return settings;
    }

    /**
     * The orientation argument only positions the popup; the orientation that is saved comes from
     * the settings JSON. The content layout must be set before bindViews looks up views, and
     * bindListeners runs last so the initial values are not treated as edits.
     */
    public void show(JSONObject settings, int orientation) {

        this.settings = settings;

        popup.setContentLayout(R.layout.op2_dialog_settings);
        bindViews();
        applyOrientation(orientation);

        // On tablets, dismissing the popup saves pending changes; on other devices it discards
        // them and only reports onCancel.
        popup.setDismissListener(new AnnotationPopup.PopupDismissListener() {
            @Override
            public void onDismiss() {
                //Only handle popup dismiss as "Save" action if we are on a tablet
                if (isTablet) {
                    applyAndClose();
                } else {
                    popup.dismissPopup();
                    listener.onCancel();
                }
            }
        });

        bindListeners();
    }

    private void applyOrientation(int orientation) {
        // Tablets anchor the popup at the top end of anchorView; other devices use showAtPosition
        // with the same arguments.
        if (isTablet) {
            popup.showAtTopEnd(anchorView, 0, orientation);
        } else {
            popup.showAtPosition(anchorView, 0, orientation);
        }
    }

    private void updateOrientationButtons(Integer orientation) {

        // Values other than the three handled leave the button backgrounds unchanged; the portrait
        // and landscape cases also write the value into the orientation field.
        switch (orientation) {

            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED: {

                orientationAutoButton.setBackgroundResource(R.drawable.op2_ic_auto_active);
                orientationPortraitButton.setBackgroundResource(R.drawable.op2_ic_settings_portrait_inactive);
                orientationLandscapeButton.setBackgroundResource(R.drawable.op2_ic_settings_landscape_inactive);
                break;
            }
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT: {
                orientationAutoButton.setBackgroundResource(R.drawable.op2_ic_auto_not_active);
                orientationPortraitButton.setBackgroundResource(R.drawable.op2_ic_settings_portrait_active);
                orientationLandscapeButton.setBackgroundResource(R.drawable.op2_ic_settings_landscape_inactive);
                this.orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                break;
            }
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE: {
                orientationAutoButton.setBackgroundResource(R.drawable.op2_ic_auto_not_active);
                orientationPortraitButton.setBackgroundResource(R.drawable.op2_ic_settings_portrait_inactive);
                orientationLandscapeButton.setBackgroundResource(R.drawable.op2_ic_settings_landscape_active);
                this.orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

                break;
            }
        }
    }

    public void setListener(SettingsCallback listener) {
        this.listener = listener;
    }

    /**
     * Once listeners are bound, changing the switch state here also runs onCheckedChanged and can
     * set changed.
     */
    public void setAnnotationsChecked(Boolean isChecked) {

        this.showAnnotationsSwitch.setChecked(isChecked);
    }

    /**
     * Closes the popup without calling saveSettings or onCancel itself.
     */
    public void dismiss() {

        popup.dismissPopup();
    }

}
