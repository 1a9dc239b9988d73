/*
 * On each toggle, colours the text and the top compound drawable with colorSecondary when checked
 * or a gray otherwise, then tells an optional listener the new state; disabling the view dims it
 * to 75% opacity.
 */
package com.valvora.ati.fr2.ui.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.core.content.ContextCompat;

import com.valvora.ati.fr2.R;

public class TintedCheckedTextView extends AppCompatCheckedTextView {

    private OnToggleChangeListener toggleChangeListener;

    public TintedCheckedTextView(Context context) {
        super(context);
    }

    public TintedCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintedCheckedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setToggleChangeListener(OnToggleChangeListener listener) {
        toggleChangeListener = listener;
    }

    /**
     * Only toggle recolours; setChecked alone leaves the colours unchanged. A top compound
     * drawable must be set, since index 1 of getCompoundDrawables is the top one, and mutate keeps
     * the tint from reaching other views that share the drawable.
     */
    @Override
    public void toggle() {
        super.toggle();
        if (isChecked()) {
            int color = ContextCompat.getColor(getContext(), R.color.colorSecondary);
            setTextColor(color);
            getCompoundDrawables()[1].mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else {
            int color = ContextCompat.getColor(getContext(), R.color.drawable_tint_gray);
            setTextColor(color);
            getCompoundDrawables()[1].mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        // The listener runs after recolouring and receives the new checked state.
        if (toggleChangeListener != null) {
            toggleChangeListener.onToggled(this, isChecked());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            setAlpha(1.0f);
        } else {
            setAlpha(0.75f);
        }
    }


    public interface OnToggleChangeListener {
        void onToggled(final TintedCheckedTextView view, final boolean isChecked);
    }
}
