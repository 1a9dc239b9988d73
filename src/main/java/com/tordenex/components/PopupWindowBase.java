/*
 * Wraps a PopupWindow with a content view, an outside-touch close and a fixed show-time setup for
 * subclasses such as AnnotationPopup. A subclass first supplies content through setContentView or
 * setContentLayout, then calls prepareWindow before each showAtLocation call. prepareWindow runs
 * the beforeShow hook and reapplies the background, size, touch and focus settings. The
 * outside-touch interceptor clears the share layout's background in the hosting activity before
 * dismissing.
 */
package com.tordenex.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.taldatra.openpage.R;

public class PopupWindowBase {
	
	protected PopupWindow popupWindow;
	protected Context context;
	protected WindowManager windowManager;
	protected Drawable background = null;
	protected View contentView;

	public PopupWindowBase(Context context) {
		this.context = context;
		this.popupWindow = new PopupWindow(context);
		// On a touch outside the window, the share layout's background is cleared and the popup
		// dismissed; returning false lets the event continue.
		this.popupWindow.setTouchInterceptor(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE)
				{
					clearShareBackground();
					popupWindow.dismiss();
				}

				return false;
			}
		});
		this.windowManager =  (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);	
	}
	private void clearShareBackground() {
		// The context must be an Activity, or this cast throws ClassCastException on the first
		// outside touch; an activity without that view is left alone.
		RelativeLayout layout = (RelativeLayout)((Activity)context).findViewById(R.id.shareRelativeLayout);
		if(layout!=null) {
			layout.setBackgroundColor(Color.TRANSPARENT);
			}
	}

	protected void prepareWindow() {
		// Fails fast when no content view was given, before any window setting is touched.
		if (contentView == null) {
			throw new IllegalStateException("setContentView was not called with a view to display.");
		}
		beforeShow();
		// A background is set in every case, an empty BitmapDrawable when none was supplied,
		// because PopupWindow relies on a background for outside-touch dismissal on older platform
		// versions.
		if (background == null) {
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		} else {
			popupWindow.setBackgroundDrawable(background);
		}
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT); 
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);	
		
		// Reapplied on every show, so the window uses the latest content view.
		popupWindow.setContentView(contentView);
		popupWindow.setFocusable(true);
	}
	
	/**
	 * Called just before the popup is displayed. This is a good place to update the contents. 
	 */
	protected void beforeShow() {
	}
	
	/**
	 * Explicity declare the view that will be shown in the popup window. 
	 */
	public void setContentView(View view) {
		this.contentView = view;
		popupWindow.setContentView(view);
		popupWindow.setFocusable(true);
		
	}

	/**
	 * Inflates the layout id and sets it at the popup content.
	 */
	public void setContentLayout(int layoutId) {
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContentView(inflater.inflate(layoutId, null));
	}
	
	public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
		popupWindow.setOnDismissListener(listener);
	}

	public void dismissPopup() {
		popupWindow.dismiss();
	}
	
}
