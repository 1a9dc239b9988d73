/*
 * Collects email addresses to invite into the selected group and hands them to the shared
 * MyGroupsMediator. onCreate registers the activity with the mediator and builds the list, whose
 * adapter shares the emails list, so adding or removing there changes the rows after
 * notifyDataSetChanged. Done is enabled only while the list has entries; cancel asks for
 * confirmation when entries would be lost, and finish unregisters the activity from the mediator.
 */
package com.tordenex.groups;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;
import com.tordenex.groups.mediator.MyGroupsMediator;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.facade.AppFacade;

import java.util.ArrayList;

public class MyGroupInviteMemberActivity extends BaseActivity implements
		View.OnClickListener {
	private Button addButton, doneButton, cancelButton;
	private EditText emailEdit;
	private EmailListAdapter inviteAdapter;
	private ArrayList<String> emails = new ArrayList<String>();
	private ActionBar actionBar;
	private MyGroupsMediator groupsMediator;

	/**
	 * Trims the input and validates it against Patterns.EMAIL_ADDRESS; an address already in the
	 * list only shows a toast. The check compares exact strings, so addresses that differ only in
	 * case are both added.
	 */
	private void addEmail() {
		String email = emailEdit.getText().toString().trim();
		if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			if (emails.contains(email)) {
				AppUtils.showToast(this,
						getString(R.string.op2_MYGROUP_EMAIL_ADDED),
						Toast.LENGTH_SHORT);
			} else {
				emails.add(email);
				// Clears the field for the next address and enables Done now that the list is
				// non-empty.
				emailEdit.setText("");
				inviteAdapter.notifyDataSetChanged();
				setViewEnabled(doneButton, true);
			}
		} else {
			AppUtils.showToast(
					this,
					getResources().getString(
							R.string.op2_COMMON_INVALID_EMAIL),
					Toast.LENGTH_SHORT);
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
	}

	private void setupViews() {		
		actionBar = getActionBar();
		if (actionBar != null) {
			setupActionBar();
		}
		addButton = (Button) findViewById(R.id.btn_add_members);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		doneButton = (Button) findViewById(R.id.btn_done);
		emailEdit = (EditText) findViewById(R.id.edt_invite_id);

		addButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		doneButton.setOnClickListener(this);

		// Removing a row also drops the address from the shared list and disables Done once the
		// list is empty.
		inviteAdapter = new EmailListAdapter(this, emails) {
			@Override
			public void removeMember(String email) {
				super.removeMember(email);
				if (emails.remove(email)) {
					inviteAdapter.notifyDataSetChanged();
					if (emails.size() <= 0) {
						setViewEnabled(doneButton, false);
					}
				}
			}
		};
		ListView memberList = (ListView) findViewById(R.id.listView_invite_members);
		memberList.setAdapter(inviteAdapter);

		// Starts disabled because no address is listed yet.
		setViewEnabled(doneButton, false);
	}

	/**
	 * Passes the live list, not a copy.
	 */
	private void sendInvites() {
		groupsMediator.inviteMembers(emails);
	}

	private void setupActionBar() {
		actionBar.setTitle(getString(R.string.op2_MYGROUP_EDIT));
		actionBar.setIcon(null);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
	}

	/**
	 * Discard closes the dialog and finishes; Cancel only closes the dialog and keeps the entered
	 * addresses.
	 */
	private void confirmDiscard() {
		String msg = getResources().getString(
				R.string.op2_ANNOTATION_COMMON_SAVE_CHANGE_CONFIRMATION);
		String title = getResources().getString(
				R.string.op2_ANNOTATION_HYPERLINK_DISCARD_CHANGES);
		new AlertDialog.Builder(this).setMessage(msg).setTitle(title)
				.setNegativeButton(R.string.op2_COMMON_CANCEL, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						}).setPositiveButton(R.string.op2_ANNOTATION_COMMON_DISCARD, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						MyGroupInviteMemberActivity.this.finish();
					}
				}).show();
	}

	@Override
	public void finish() {
		groupsMediator.setInviteActivity(null);
		super.finish();
	}

	public void showNoInternet() {
		AppUtils.showAlertDialog(
				this,
				getString(R.string.op2_MYGROUP_NO_INTERNET),
				getResources().getString(
						R.string.op2_NO_INTERNET_ALERT_DIALOG_MESSAGE));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_add_members:
			addEmail();
			break;

		case R.id.btn_cancel:
			hideKeyboard();
			// Confirmation is asked only when addresses would be lost.
			if (emails.size() > 0) {
				confirmDiscard();
			} else {
				finish();
			}
			break;

		case R.id.btn_done:
			hideKeyboard();
			sendInvites();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Touches outside the window do not finish the activity.
		setFinishOnTouchOutside(false);
		setContentView(R.layout.op2_my_groups_invite_member_activity);
		groupsMediator = (MyGroupsMediator) AppFacade.getInstance().getMediator(
				"MyGroupsMediator");
		// Registered before the views are set up; finish removes the registration.
		groupsMediator.setInviteActivity(this);
		setupViews();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
		}
		return true;
	}

	/**
	 * Disabled views are drawn at half opacity as well as made unclickable.
	 */
	public void setViewEnabled(View view, boolean enabled) {
		view.setAlpha(enabled ? 1.0f : 0.5f);
		view.setEnabled(enabled);
	}
}
