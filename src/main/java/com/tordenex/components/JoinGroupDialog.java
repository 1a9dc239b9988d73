/*
 * Shows a dialog with a title, a code field and Done and Cancel buttons, and forwards a trimmed
 * code to the hosting MyGroupsActivity. The constructor builds the dialog and calls setupAndShow,
 * which binds the views, starts Done disabled, attaches the text watcher and shows the dialog at
 * once. The joinMode flag picks both the texts and the action. When true, the code's characters
 * are checked and acceptInvite is called; when false, joinGroup receives the text unchecked.
 */
package com.tordenex.components;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;
import com.tordenex.groups.MyGroupsActivity;

public class JoinGroupDialog {

	private TextView titleView;
	private EditText codeInput;
	private Button doneButton;
	private MyGroupsActivity bsActivity;
	private boolean joinMode;

	private Dialog dialog;

	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable arg0) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		// Done is enabled only while the trimmed text is non-empty, so a field holding only spaces
		// keeps it disabled.
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			String text = arg0.toString().trim();

			if (!(TextUtils.isEmpty(text))) 
				enableView(doneButton);
			else
				disableView(doneButton);
		}
	};
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			// Every click, Cancel included, closes the dialog first; only the Done button goes on
			// to act on the code.
			dialog.dismiss();
			if(arg0.getId() == R.id.btn_done) {
				String code = codeInput.getText().toString().trim();
				if(code.equals("")) {
					return;
				}
				if(joinMode ) {
					
					// The pattern matches when any character is outside letters, digits and
					// hyphen, so "AB-12" passes and "AB 12" shows the toast. Because '.' does not
					// cross a line break, a code with an inner newline would not match as a whole
					// string, which is why newlines are checked separately.
					if(code.matches(".*[^A-Za-z0-9-].*")||code.contains("\n"))
					{
						AppUtils.showToast(bsActivity, bsActivity.getResources().getString(R.string.op2_MYGROUP_INVALID_CHARACTER),Toast.LENGTH_SHORT);
					}
					else
					{
						bsActivity.acceptInvite(code);
					}
				} else {
					bsActivity.joinGroup(code);
				}
			}
		}
	};
	
	public JoinGroupDialog(Activity activity, boolean accept) {
		// Enter-key handler; created but never attached to the input
		new View.OnKeyListener() {

	        public boolean onKey(View paramView, int paramInt, KeyEvent paramKeyEvent)
	        {
	            if ((66 == paramInt) && (1 == paramKeyEvent.getAction()))
	            {
	                String code = codeInput.getText().toString().trim();
	                if(!code.equals(""))
	                {
	                	if (code.equals("")) {
	    					return false;
	    				}
	    				dialog.dismiss();
	    				if (joinMode) {
	    					
	    					if (code.matches(".*[^A-Za-z0-9-].*")
	    							|| code.contains("\n")) {
	    						AppUtils.showToast(bsActivity, bsActivity.getResources()
	    								.getString(R.string.op2_MYGROUP_INVALID_CHARACTER),
	    								Toast.LENGTH_SHORT);
	    					} else {
	    						bsActivity.acceptInvite(code);
	    					}
	    				} else {
	    					bsActivity.joinGroup(code);
	    				}
	                }
	               
	            }
	            return false;
	        }
	    };
		// The activity must be a MyGroupsActivity, otherwise this cast throws ClassCastException.
		this.bsActivity = (MyGroupsActivity) activity;
		this.joinMode = accept;
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.op2_dialog_join_group);
		// Constructing the object is enough to show the dialog.
		setupAndShow();
	}
	
	private void setupAndShow() {
		titleView = (TextView) dialog.findViewById(R.id.txt_title);
		codeInput = (EditText) dialog.findViewById(R.id.edt_code);
		doneButton = (Button) dialog.findViewById(R.id.btn_done);
		Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
		// Done starts disabled because the field starts empty and the watcher runs only on
		// changes.
		disableView(doneButton);
		doneButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		codeInput.addTextChangedListener(textWatcher);
		updateTexts();
		dialog.show();
	}

	private void updateTexts() {
		// joinMode false uses the create title and hint, and true uses the join ones.
		if(!joinMode) {
			titleView.setText(bsActivity.getString(R.string.op2_MYGROUP_CREATE));
			codeInput.setHint(bsActivity.getString(R.string.op2_MYGROUP_CREATE_HINT));
		} else {
			titleView.setText(bsActivity.getString(R.string.op2_MYGROUP_JOIN_GROUP));
			codeInput.setHint(bsActivity.getString(R.string.op2_BOOKSHELF_JOIN_GROUP_HINT));
		}
	}
	
	/**
	 * Alpha gives the visual cue while setEnabled blocks clicks; disableView dims the view to 0.5.
	 */
	public void enableView(View view) {
		view.setAlpha(1.0f);
		view.setEnabled(true);
	}
	
	public void disableView(View view) {
		view.setAlpha(0.5f);
		view.setEnabled(false);
	}
}
