package com.taldatra.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that tells its listener when the soft keyboard shows or hides, judged by how much
 * the layout's height shrinks.
 */
public class CustomLayoutKeyboardListener extends LinearLayout {

	public interface OnSoftKeyboardListener {
		void onSoftKeyboardShown();

		void onSoftKeyboardHidden();
	}

	private OnSoftKeyboardListener listener;

	public CustomLayoutKeyboardListener(Context context) {
		super(context);
	}

	public CustomLayoutKeyboardListener(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSoftKeyboardListener(OnSoftKeyboardListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener == null || oldh == 0) {
			return;
		}
		if (h < oldh * 3 / 4) {
			listener.onSoftKeyboardShown();
		} else if (oldh < h * 3 / 4) {
			listener.onSoftKeyboardHidden();
		}
	}
}
