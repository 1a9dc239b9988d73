package com.tordenex.bookshelf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.taldatra.openpage.R;

public class BookshelfOverlayPopup {
	private PopupWindow popup;
	private Activity activity;
	private View anchorView;
	private LayoutInflater inflater;

	/**
	 * Constructor
	 * 
	 * @param activity
	 *            : activity hosting the popup
	 * @param anchor
	 *            : view the popup is shown over
	 */
	public BookshelfOverlayPopup(Activity activity, View anchor) {
		this.activity = activity;
		this.anchorView = anchor;
		this.activity.getResources();
	}

	/**
	 * A new window is built on every show. onDismiss clears the field, so a later dismiss does
	 * nothing.
	 */
	private void createPopup() {
		popup = new PopupWindow(activity);
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		popup.setHeight(LayoutParams.MATCH_PARENT);
		// the overlay lies over the whole shelf: touches go through to the books beneath
		popup.setTouchable(false);
		popup.setOutsideTouchable(true);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				popup = null;
			}
		});
		// A non-null background lets outside touches and the back key dismiss the popup on older
		// platform versions.
		popup.setBackgroundDrawable(new BitmapDrawable());

	}

	public void show() {
		dismiss();
		createPopup();
		popup.setWidth(LayoutParams.MATCH_PARENT);
		popup.setHeight(LayoutParams.MATCH_PARENT);
		View layout = inflater.inflate(
				R.layout.op2_full_screen_bookshelf_overlay, null);

		popup.setContentView(layout);
		final PopupWindow window = popup;

		// Show the popup centered over the anchor view.
		anchorView.post(new Runnable() {

			@Override
			public void run() {
				// Posting defers display until the anchor is attached, because showAtLocation
				// needs its window token.
				if (popup == window) {
					window.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
				}
			}
		});
	}

	public void dismiss() {
		if (popup != null) {
			popup.dismiss();
			popup = null;
		}
	}
}
