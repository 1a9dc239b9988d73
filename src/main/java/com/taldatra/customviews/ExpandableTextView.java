package com.taldatra.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Text shown on a few lines; a tap shows all of it, another tap folds it again.
 */
public class ExpandableTextView extends TextView implements View.OnClickListener {

	private static final int COLLAPSED_LINES = 3;
	private boolean expanded;

	public ExpandableTextView(Context context) {
		this(context, null);
	}

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setMaxLines(COLLAPSED_LINES);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		expanded = !expanded;
		setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
	}
}
