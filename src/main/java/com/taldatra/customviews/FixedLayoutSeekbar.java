package com.taldatra.customviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Page slider of the reader; exposes its thumb so a tooltip can follow it.
 */
public class FixedLayoutSeekbar extends SeekBar {

	public FixedLayoutSeekbar(Context context) {
		super(context);
	}

	public FixedLayoutSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Drawable getSeekBarThumb() {
		return getThumb();
	}
}
