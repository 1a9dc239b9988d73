package com.taldatra.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Download progress shown on a list row's download button (0-100).
 */
public class ProgressButton extends ProgressBar {

	public ProgressButton(Context context) {
		this(context, null);
	}

	public ProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		setMax(100);
	}
}
