/*
 * Shows a ChapterTopicAdapter in a list dialog and reports the tapped position to a
 * DialogInterface.OnClickListener such as CustomisedSpinner. Tablets hide the custom title,
 * divider and cancel button and use the window title; phones apply a light theme and show them.
 * The list starts at the given position, and the selection is applied again 10 ms later through
 * the handler. On gaining focus the dialog puts the adapter into simple mode, which the spinner
 * reverses when its own window regains focus.
 */
package com.tordenex.components;

import app.tabs.ChapterTopicAdapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.taldatra.openpage.R;

// global custom spinner dialog used in tab and phone
public class SpinnerDialog extends Dialog  implements AdapterView.OnItemClickListener , View.OnClickListener{

	public android.content.DialogInterface.OnClickListener selectionListener;
	String title;
	private ListView listView;
	private ChapterTopicAdapter adapter;
	TextView titleView;
	Button cancelButton;
	public Context context;
	private boolean tabletMode=false;
	View divider;
	private int selectedIndex=0;

	public SpinnerDialog(Context context, ChapterTopicAdapter adapter, android.content.DialogInterface.OnClickListener selectionListener, int selected, int spinnerType){
		super(context);
		this.adapter=adapter;
		
		if(context.getResources().getBoolean(R.bool.op2_isTablet)){
			tabletMode=true;
		} else {
			// The theme goes on the dialog's context before setContentView, so the inflated layout
			// picks it up.
			getContext().setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar);
			tabletMode=false;
		}
		setContentView(R.layout.op2_custom_spinner);
		cancelButton = (Button) findViewById(R.id.btnCancel);
		titleView = (TextView)findViewById(R.id.titleText);
		divider = findViewById(R.id.divider);
		cancelButton.setOnClickListener(this);
		this.selectionListener=selectionListener;
		// context must be set before setTitleForType, which reads it.
		this.context=context;
		setTitleForType(spinnerType);
		if(tabletMode){
			setTitle(title);
			setTitleVisibility(View.GONE);
			setButtonVisibility(View.GONE);
		} else {
			setTitleVisibility(View.VISIBLE);
			setButtonVisibility(View.VISIBLE);
		}

		listView=(ListView)findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setSelection(selected);
		listView.setOnItemClickListener(this);
		selectedIndex=selected;
		// handler and scrollRunnable are field initializers, so they exist by the time the
		// constructor body runs. The delayed call sets the selection again once the list has had a
		// chance to lay out.
		handler.postDelayed(scrollRunnable, 10);

	}

	private void setButtonVisibility(int visible) {
		if(cancelButton!=null)
		cancelButton.setVisibility(visible);
		
	}

	/**
	 * The divider follows the title's visibility, and the title text is refreshed even when
	 * hidden.
	 */
	private void setTitleVisibility(int visible) {
		if(titleView!=null){
			titleView.setVisibility(visible);
			divider.setVisibility(visible);
			titleView.setText(title);
		}
		
	}

	/**
	 * A value of 1 picks the select-book string and 2 the chapter header; any other type leaves
	 * title unchanged, which is null for a new dialog.
	 */
	public void setTitleForType(int chapter_type) {
		if(chapter_type==1){
			title = context.getResources().getString(R.string.op2_ANNOTATION_HYPERLINK_SELECT_BOOK);
		} else if(chapter_type==2){
			title = context.getResources().getString(R.string.op2_COMMON_CHAPTER_HEADER);
		}
		
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.btnCancel){
			dismiss();
		} else {
			// Any clicked view other than cancel reports position -1 to the listener.
			if(selectionListener!=null){
				selectionListener.onClick(this, -1);
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Forwards the list position; CustomisedSpinner selects it and dismisses the dialog.
		if(selectionListener!=null){
			selectionListener.onClick(this, position);
		}
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Switches the shared adapter into simple mode while the dialog holds focus;
		// CustomisedSpinner switches it back.
		if(hasFocus){
			if(adapter!=null){
				adapter.setSimpleMode(true);
				adapter.notifyDataSetChanged();
			}
		}
	}


	private Handler handler = new Handler();
	Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			scrollToSelected();
		}


	};
	public void scrollToSelected() {
		listView.setSelection(selectedIndex);
	}

}
