/*
 * Replaces a Spinner's own dropdown with a SpinnerDialog built from a shared ChapterTopicAdapter,
 * and reports open and close through SpinnerEventsListener. performClick marks the spinner open
 * and shows the dialog on the last selection. The dialog's item clicks come back through onClick,
 * which selects the position and dismisses the dialog. Closing is detected in onWindowFocusChanged
 * when the spinner's window regains focus; that step also switches the adapter back out of the
 * simple mode the dialog turned on.
 */
package com.tordenex.components;

import app.tabs.ChapterTopicAdapter;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.taldatra.openpage.R;

// for tab to display custom spinner when button is clicked
// for phone to display custom spinner ovelay when button is clicked
public class CustomisedSpinner extends Spinner implements DialogInterface.OnClickListener{
	private ChapterTopicAdapter customAdapter;
	private SpinnerDialog spinnerDialog;
	private boolean open=false;
	private int selectedPosition=0;
	public Context context;
	private int spinnerType;
	private SpinnerEventsListener spinnerEventsListener;

	public CustomisedSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
	}
    /*Flag to indicate that the spinner is open*/
	public boolean isOpen() {
		return open;
	}

	/**
	 * Clears the open flag before notifying, so listener code sees isOpen() as false.
	 */
	public void onDismissed() {
		open=false;
		if (spinnerEventsListener != null) {
			spinnerEventsListener.onSpinnerClosed();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// setSelection also records the position, so the next dialog opens on it.
		setSelection(which);
		dialog.dismiss();
	}


@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus returning while open means the dialog has gone. Without an adapter, the open flag
		// stays set and no close event fires.
		if(isOpen() && hasFocus){
			if(customAdapter!=null){
				customAdapter.setSimpleMode(false);
				customAdapter.notifyDataSetChanged();
				onDismissed();
			}
		}
	}




	@Override
	public boolean performClick() {
		open=true;
		if (spinnerEventsListener != null) {
			spinnerEventsListener.onSpinnerOpened();
		}

		// A new dialog is built on every click, so it reflects the current adapter, selection and
		// type.
		spinnerDialog = new SpinnerDialog(context, customAdapter, this, selectedPosition,spinnerType);
		if(!context.getResources().getBoolean(R.bool.op2_isTablet))
		{
			spinnerDialog.getWindow().getAttributes().windowAnimations = R.style.op2_DialogAnimation;
		}
		if(spinnerDialog!=null){
			spinnerDialog.show();
		}
		return true;
	}

	public void setCustomAdapter(ChapterTopicAdapter simpleAdatpter) {
		this.customAdapter=simpleAdatpter;
	}

	@Override
	public void setSelection(int position) {
		selectedPosition=position;
		super.setSelection(position);
	}

	public void setSpinnerEventsListener(SpinnerEventsListener spinnerEventsListener) {
		this.spinnerEventsListener = spinnerEventsListener;
	}

	/**
	 * A value of 1 picks the select-book title in SpinnerDialog and 2 the chapter header; any
	 * other value leaves the dialog title null.
	 */
	public void setSpinnerType(int TYPE)
	{
		this.spinnerType = TYPE;
	}
	public interface SpinnerEventsListener {
		void onSpinnerOpened();
		void onSpinnerClosed();
	}
	
}
