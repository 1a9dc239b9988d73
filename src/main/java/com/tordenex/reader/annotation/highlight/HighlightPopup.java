/*
 * Shows a four-button colour picker in an AnnotationPopup anchored to a given view and reports the
 * chosen colour key to a ReaderViewMediator. show() sets the layout, looks up and wires the
 * buttons, then displays the popup, and dismiss closes it.
 */
package com.tordenex.reader.annotation.highlight;

import android.app.Activity;
import android.view.View;

import com.taldatra.openpage.R;
import com.tordenex.components.AnnotationPopup;
import com.tordenex.reader.mediator.ReaderViewMediator;

public class HighlightPopup implements View.OnClickListener {
	
	private ReaderViewMediator listener;
	private Activity activity;
	private View pinkButton;
	private View yellowButton;
	private View greenButton;
	private View blueButton;
	private AnnotationPopup popup;
	private View anchor;
	
	public HighlightPopup(Activity activity, View anchor) {
		this.activity = activity;
		this.popup = new AnnotationPopup(activity);
		this.anchor = anchor;
	}
	
	private void attachListeners() {
		yellowButton.setOnClickListener(this);
		greenButton.setOnClickListener(this);
		pinkButton.setOnClickListener(this);
		blueButton.setOnClickListener(this);
	}
	
	private void bindViews() {
		yellowButton = popup.findItemView(R.id.btnColor1);
		greenButton = popup.findItemView(R.id.btnColor2);
		pinkButton = popup.findItemView(R.id.btnColor3);
		blueButton = popup.findItemView(R.id.btnColor4);
		prepareColors();
		attachListeners();
	}
	
	public void show() {
		// The content layout is set before bindViews so the button ids are looked up in the layout
		// just shown.
		popup.setContentLayout(R.layout.op2_highlight_popup);
		bindViews();
		popup.showAnchoredTo(anchor);
		attachListeners();
	}
	
	@Override
	public void onClick(View v) {

		// A view with none of the four ids leaves color empty, and that empty string is still sent
		// to the listener; tapping btnColor2, for example, sends op_highlightGreen.
		String color = "";
		int id = v.getId();
		if (id == R.id.btnColor1) {
			color = "op_highlightYellow";
		} else if (id == R.id.btnColor2) {
			color = "op_highlightGreen";
		} else if (id == R.id.btnColor3) {
			color = "op_highlightPink";
		} else if (id == R.id.btnColor4) {
			color = "op_highlightBlue";
		}

		// The field is read once into a local so the null check and the call use the same
		// reference.
		ReaderViewMediator listener = this.listener;
		if (listener != null)
			listener.onHighlightColor(color);

	}
	
	public void setListener(ReaderViewMediator listener) {
		this.listener = listener;
	}
	public void dismiss() {
		// Posted through runOnUiThread so dismiss can be called from any thread.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (popup != null)
					popup.dismissPopup();
			}
		});
	}
	
	// Intentionally empty: the buttons keep the colors from the layout
	private void prepareColors() {
	}
	
}
