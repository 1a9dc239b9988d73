/*
 * Lets the user edit one group: rename it, mark members for removal or invite resend, filter the
 * member list by status, and open the invite screen. initViews fetches the shared
 * MyGroupsMediator, registers this activity with it and reads the selected group, then builds the
 * list header, the member adapter and the filter label. Pending edits live in three lists
 * (removedUsers, removedPending, resendPending), which updateSaveButton checks to enable Done.
 * onDoneClicked sends resends first and otherwise saves the name and removals through the
 * mediator. The public methods onGroupChanged, onResendSuccess, showNoInternet and applyFilters
 * clear the lists or refresh the rows and the status area.
 */
package com.tordenex.groups;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldatra.openpage.R;
import com.taldatra.util.ActivationChecker;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.groups.mediator.MyGroupsMediator;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.ResultListener;
import com.tordenex.main.facade.AppFacade;
import app.core.LoadingDialog;
import app.util.StoragePaths;

import java.util.ArrayList;

public class MyGroupEditActivity extends BaseActivity implements ResultListener, View.OnClickListener {

	/**
	 * Status values chosen in the filter popup; saved across recreation in onSaveInstanceState and
	 * replaced as a whole by setFilters.
	 */
	private ArrayList<String> selectedFilters = new ArrayList<String>();
	/**
	 * Ids of members marked for removal whose role is neither pending nor rejected; pending or
	 * rejected invites go to removedPending by email instead.
	 */
	private ArrayList<String> removedUsers = new ArrayList<String>();
	private ArrayList<String> removedPending = new ArrayList<String>();
	/**
	 * Emails marked for invite resend; while this is non-empty, Done resends invites instead of
	 * saving the group.
	 */
	private ArrayList<String> resendPending = new ArrayList<String>();

	private ImageView coverImage;
	private TextView titleText, authorText, codeText, statusText, filterText, inviteMembersText;
	private ListView memberList;
	private GroupInvitesAdapter memberAdapter;
	private RelativeLayout noInternetLayout;
	private MyGroupsMediator groupsMediator;
	private Button doneButton, cancelButton;
	private EditText groupNameEdit;
	private Group group;
	private LinearLayout filterLayout;

	/**
	 * Scales the collection's cover from local storage to the overview dimensions, falling back to
	 * the no-cover drawable; nothing happens if the header has no cover view.
	 */
	private void loadCover() {
		int coverWidth = getResources().getDimensionPixelSize(
				R.dimen.op2_overviewImageWidth);
		int coverHeight = getResources().getDimensionPixelSize(
				R.dimen.op2_overviewImageHeight);
		if (coverImage != null) {
			String bookId = groupsMediator.getGroupCollection().getBookId();
			coverImage.setImageBitmap(AppUtils
					.getInstance()
					.loadScaledBitmap(
							StoragePaths.getInstance().getBookCoverPath(bookId), this,
							R.drawable.op2_no_cover, coverWidth, coverHeight));
		}

	}

	private void setupList() {
		// Row action buttons carry their GroupDetails as the view tag; after the superclass
		// handles a click, a click with any other tag or none goes no further.
		memberAdapter = new GroupInvitesAdapter(this,
				groupsMediator.getGroupMembers()) {
			@Override
			public void onActionClick(View v) {
				super.onActionClick(v);
				Object tag = v.getTag();
				if (tag != null && tag instanceof GroupDetails) {
					GroupDetails details = (GroupDetails) tag;
					onMemberAction(v, details);
				}
			}
		};
		memberList.setAdapter(memberAdapter);
	}

	private void bindHeader() {

		// Added before the setText below, so setting the group title already runs updateSaveButton
		// and leaves Done disabled when nothing is marked.
		groupNameEdit.addTextChangedListener(nameWatcher);

		filterLayout.setOnClickListener(this);		
		inviteMembersText.setOnClickListener(this);
		doneButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		titleText.setText(groupsMediator.getGroupCollection()
				.getTitle());
		String authorName = groupsMediator.getGroupCollection().getAuthor();
		// The prefix is added only to a non-blank author; a null author is passed to setText as it
		// is.
		if (authorName != null && authorName.trim().length() > 0)
			authorName = getResources().getString(R.string.op2_COMMON_BY) + " " + authorName;
		authorText.setText(authorName);

		groupNameEdit.setText(group.getTitle());
		codeText.setText("(" + group.getGroupCode() + ")");
	}

	/**
	 * List.remove returning true means the email was already marked, so the mark is undone and the
	 * row's remove button re-enabled; otherwise the email is marked and remove is disabled, so one
	 * row cannot be marked for both resend and removal. The pending flag on the member mirrors the
	 * mark.
	 */
	private void toggleResend(GroupDetails user, View v) {
		Drawable img;
		if (resendPending.remove(user.getEmail())) {
			img = getResources().getDrawable(R.drawable.op2_ic_resend);
			// Unmarking may leave nothing changed, so Done is recomputed; marking always enables
			// it.
			updateSaveButton();
			setButtonEnabled(v, R.id.user_remove, true);
			user.setPending(false);
		} else {
			resendPending.add(user.getEmail());
			img = getResources().getDrawable(R.drawable.op2_ic_resend_filled);
			setViewEnabled(doneButton, true);
			setButtonEnabled(v, R.id.user_remove, false);
			user.setPending(true);
		}
		TextView btnText = (TextView) v;
		btnText.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
	}

	/**
	 * Maps a status key to its display string; any other key yields null.
	 */
	private String statusLabel(String status) {
		switch (status) {
		case "pending":
			return getString(R.string.op2_PENDING);
		case "joined":
			return getString(R.string.op2_JOINED);
		case "rejected":
			return getString(R.string.op2_REJECTED);
		}
		return null;
	}

	/**
	 * Copies are sent so that clearing the fields after a successful send does not empty the lists
	 * just handed to the mediator; on a false return the marks stay as they are.
	 */
	private void saveGroup(String name) {
		ArrayList<String> resend = new ArrayList<String>();
		resend.addAll(removedPending);
		ArrayList<String> remove = new ArrayList<String>();
		remove.addAll(removedUsers);
		if (groupsMediator.sendInvite(name, remove, resend)) {
			removedUsers.clear();
			removedPending.clear();
		}
	}

	/**
	 * Clears the pending flag on every member of the group, used after a resend when nothing else
	 * is left to save.
	 */
	private void resetSelections() {
		ArrayList<GroupDetails> members = group.getMembers();
		for (int i = 0; i < members.size(); i++) {
			GroupDetails details = members.get(i);
			if (details.isPending()) {
				details.setPending(false);
			}
		}
	}

	/**
	 * Joins the labels of the selected statuses after a leading space, e.g. pending and rejected
	 * give a space, the pending label, a comma and space, then the rejected label.
	 */
	private String filterSummary() {
		String txt = " ";
		for (int i = 0; i < selectedFilters.size(); i++) {
			if (i != 0)
				txt += ", ";
			String status = selectedFilters.get(i);
			txt += statusLabel(status);
		}
		return txt;
	}

	private void onDoneClicked() {

		// The name is trimmed, so an all-space name counts as blank and only shows the toast.
		String updatedGroupName = groupNameEdit.getText().toString().trim();
		if (updatedGroupName.length() > 0) {
			hideKeyboard();
			groupNameEdit.clearFocus();
			// Disabled to block repeat taps; only a later change through updateSaveButton or a new
			// mark enables it again.
			setViewEnabled(doneButton, false);
			hideStatus();
			// Update group
			if (resendPending.size() > 0) {
				// Resends take precedence: name and removal changes are not saved here but left
				// for onResendSuccess.
				submitInvites();
			} else if (!updatedGroupName.equals(group.getTitle())
					|| removedPending.size() > 0 || removedUsers.size() > 0) {
				saveGroup(updatedGroupName);
			}

		} else {
			AppUtils.showToast(this,
					getString(R.string.op2_MYGROUP_BLANK_GROUP_TILE_MESSAGE),
					Toast.LENGTH_SHORT);
		}

	}

	/**
	 * Done is enabled when the trimmed name differs from the group title or any of the three lists
	 * holds a mark; e.g. editing "Club" to "Club " with no marks leaves it disabled.
	 */
	private void updateSaveButton() {
		String updatedName = groupNameEdit.getText().toString().trim();
		if (!updatedName.equals(group.getTitle()) || removedPending.size() > 0
				|| removedUsers.size() > 0 || resendPending.size() > 0) {
			setViewEnabled(doneButton, true);
		} else {
			setViewEnabled(doneButton, false);
		}
	}

	/**
	 * Recomputes Done on each edit of the name field.
	 */
	TextWatcher nameWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			updateSaveButton();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Hides the status area and empties its text, so the next showStatus starts a fresh message
	 * instead of appending.
	 */
	private void hideStatus() {
		noInternetLayout.setVisibility(View.GONE);
		statusText.setText("");
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(groupNameEdit.getWindowToken(), 0);
	}

	/**
	 * Order matters: the mediator and selected group must be set before bindHeader and loadCover
	 * read them, findViews must run before any view is touched, and setupList must create the
	 * adapter before setFilters calls applyFilters, which notifies it.
	 */
	private void initViews() {
		setContentView(R.layout.op2_my_groups_edit_activity);

		groupsMediator = (MyGroupsMediator) AppFacade.getInstance().getMediator(
				"MyGroupsMediator");
		groupsMediator.setEditActivity(this);
		group = groupsMediator.getSelectedGroup();

		findViews();
		bindHeader();
		loadCover();

		setupActionBar();
		setupList();
		setFilters(selectedFilters);
	}

	private void findViews() {
		// Header views
		View view = null;
		// Portrait and landscape use different header layouts; in both cases the inflated header
		// is added to the member list, so it scrolls with the rows.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			view = getLayoutInflater().inflate(
					R.layout.op2_my_groups_edit_header_portrait, null);

			coverImage = (ImageView) view.findViewById(R.id.img_book_cover);
			titleText = (TextView) view
					.findViewById(R.id.txt_book_title_overview);
			authorText = (TextView) view
					.findViewById(R.id.txt_book_author_overview);

		} else {
			view = getLayoutInflater().inflate(
					R.layout.op2_my_groups_edit_header_landscape, null);
			coverImage = (ImageView) findViewById(R.id.img_book_cover);
			titleText = (TextView) findViewById(R.id.txt_book_title_overview);
			authorText = (TextView) findViewById(R.id.txt_book_author_overview);

		}
		// Offline layout
		noInternetLayout = (RelativeLayout) findViewById(R.id.no_internet_layout);

		statusText = (TextView) findViewById(R.id.txt_request_status_info);

		memberList = (ListView) findViewById(R.id.list_invites);
		memberList.addHeaderView(view);

		LinearLayout listHeader = (LinearLayout) view
				.findViewById(R.id.layout_list_header);

		groupNameEdit = (EditText) view.findViewById(R.id.group_name);
		codeText = (TextView) view.findViewById(R.id.group_code);
		inviteMembersText = (TextView) view.findViewById(R.id.txt_invite_members);
		filterText = (TextView) view.findViewById(R.id.txt_selected_filterby);

		doneButton = (Button) findViewById(R.id.btn_done);
		cancelButton = (Button) findViewById(R.id.btn_cancel);

		// The list column header is shown only on tablets.
		if (!(getResources().getBoolean(R.bool.op2_isTablet))) {
			listHeader.setVisibility(View.GONE);
		}
		filterLayout = (LinearLayout) findViewById(R.id.filterLayout);
	}

	/**
	 * Opens the invite screen only when ActivationChecker reports activation; otherwise the
	 * offline status and alert are shown.
	 */
	private void onInviteClicked() {
		
		Boolean isActivated = ActivationChecker.isActivated(getApplicationContext());
		if (isActivated) {
			Intent intent = new Intent(this,
					MyGroupInviteMemberActivity.class);
			startActivity(intent);
		} else {
			showNoInternet();
		}
	}

	/**
	 * Sends a copy of the resend marks, so clearing resendPending in onResendSuccess leaves the
	 * sent list intact.
	 */
	private void submitInvites() {
		ArrayList<String> emails = new ArrayList<String>();
		emails.addAll(resendPending);
		groupsMediator.inviteMembers(emails);
	}

	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		
		actionBar.setIcon(R.drawable.op2_blank_logo);
		actionBar.setTitle(getResources().getString(R.string.op2_MYGROUP_EDIT));
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
	}

	/**
	 * Resets all pending edits after a group change: the three lists are emptied, the marks on
	 * members cleared and the name field reset to the group's title, which through nameWatcher
	 * disables Done again.
	 */
	public void onGroupChanged(String message) {
		resendPending.clear();
		removedPending.clear();
		removedUsers.clear();
		showStatus(message);
		ArrayList<GroupDetails> members = group.getMembers();
		for (int i = 0; i < members.size(); i++) {
			GroupDetails user = members.get(i);

			if (user.isPending()) {
				user.setPending(false);
			} else if (user.isJoined()) {
				user.setJoined(false);
			}
		}
		memberAdapter.notifyDataSetChanged();
		groupNameEdit.setText(group.getTitle());

	}

	@Override
	public void onResult(c.a.a.a.b.e annotation) {
	}

	/**
	 * Appends to any existing status text on a new line, so "Saved" followed by "Sent" shows both
	 * on two lines.
	 */
	public void showStatus(String status) {
		noInternetLayout.setVisibility(View.VISIBLE);
		String old = statusText.getText().toString();
		String text = status;
		if (old.length() > 0)
			text = old + "\n" + status;
		statusText.setText(text);
	}

	/**
	 * Unregisters from the mediator before finishing; cancel and the home button both come through
	 * here.
	 */
	@Override
	public void finish() {
		groupsMediator.setEditActivity(null);
		super.finish();
	}

	/**
	 * After a resend, the group is saved only if the name or the removal marks still differ;
	 * otherwise the pending flags are cleared and the list is invalidated so it redraws without
	 * marks.
	 */
	public void onResendSuccess() {
		resendPending.clear();
		showStatus(getString(R.string.op2_MYGROUP_RESEND_SUCCESS_MESSAGE));
		String name = groupNameEdit.getText().toString().trim();

		if (name.equals(group.getTitle()) && removedPending.size() <= 0
				&& removedUsers.size() <= 0) {
			resetSelections();
			memberAdapter.notifyDataSetInvalidated();
		} else {
			saveGroup(name);
		}
	}

	public void showNoInternet() {
		noInternetLayout.setVisibility(View.VISIBLE);
		statusText.setText(getString(R.string.op2_NO_INTERNET_MESSAGE));
		AppUtils.showAlertDialog(
				this,
				getString(R.string.op2_MYGROUP_NO_INTERNET),
				getResources().getString(
						R.string.op2_NO_INTERNET_ALERT_DIALOG_MESSAGE));
	}

	public void applyFilters() {
		if (LoadingDialog.getInstance() != null) {
			LoadingDialog.getInstance().hide();
		}
		// the rows shown are the selected group's, which a group list refresh may have replaced
		group = groupsMediator.getSelectedGroup();
		groupsMediator.filterMembers(selectedFilters);
		memberAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// Any click clears the status area first.
		hideStatus();
		switch (v.getId()) {
		case R.id.txt_invite_members:
			onInviteClicked();			
			break;

		case R.id.filterLayout:
			showFilterPopup(v);
			break;

		case R.id.btn_done:
			onDoneClicked();
			break;

		case R.id.btn_cancel:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The action bar feature must be requested before initViews sets the content view.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		LoadingDialog.create(this);

		// When recreated from saved state, the saved filters are restored and the group is not
		// fetched again; a fresh start asks the mediator to refresh the group once the views
		// exist.
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean("GROUP_DETAIL_FETCHED")) {
			selectedFilters = savedInstanceState
					.getStringArrayList("SELECTED_FILTER_LIST");
			initViews();
		} else {
			initViews();
			groupsMediator.refreshGroup();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		// Every item is reported as handled; only home acts, by finishing.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		hideKeyboard();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The flag tells onCreate that saved filters exist, so it restores them instead of
		// refreshing.
		outState.putBoolean("GROUP_DETAIL_FETCHED", true);
		outState.putStringArrayList("SELECTED_FILTER_LIST", selectedFilters);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Disabled views are drawn at half opacity as well as made unclickable.
	 */
	public void setViewEnabled(View view, boolean enabled) {
		view.setAlpha(enabled ? 1.0f : 0.5f);
		view.setEnabled(enabled);
	}
	
	/**
	 * The popup gets a copy, so its edits do not change selectedFilters directly.
	 */
	private void showFilterPopup(View v){
		ArrayList<String> selection = new ArrayList<String>();
		selection.addAll(selectedFilters);
		FilterPopup popup = new FilterPopup(this,selection);
		popup.showAt(v);
	}
	
	/**
	 * Takes the given list as the new selection, shows None for an empty one or else the joined
	 * labels, then reapplies the filter to the member rows.
	 */
	public void setFilters(ArrayList<String> list) {
		selectedFilters = list;
		if (selectedFilters.size() <= 0) {
			filterText.setText(getResources().getString(R.string.op2_MYGROUP_NONE));
		} else {
			filterText.setText(filterSummary());
		}
		applyFilters();
	}

	private void onMemberAction(View view, GroupDetails details) {
		hideStatus();
		int id = view.getId();
		switch (id) {
		case R.id.user_remove:
			onMemberRemoveOrResend(details, view);
			break;

		case R.id.user_resend:
			toggleResend(details, view);
			break;

		default:
			break;
		}
	}

	/**
	 * Pending and rejected invites are keyed by email in removedPending; every other role is keyed
	 * by id in removedUsers.
	 */
	private void onMemberRemoveOrResend(GroupDetails details, View v) {
		if (details.getRole().equals("pending")
				|| details.getRole().equals("rejected")) {
			String email = details.getEmail();
			toggleRemoval(details, removedPending, email, v);
		} else {
			String id = details.getId();
			toggleRemoval(details, removedUsers, id, v);
		}
	}

	/**
	 * Same toggle as toggleResend but for removal: marking disables the row's resend button and
	 * sets the joined flag, while unmarking reverses both and recomputes Done.
	 */
	private void toggleRemoval(GroupDetails details, ArrayList<String> list,
			String id, View v) {
		Drawable img;
		if (list.remove(id)) {
			img = getResources().getDrawable(R.drawable.op2_ic_remove);
			updateSaveButton();
			setButtonEnabled(v, R.id.user_resend, true);
			details.setJoined(false);
		} else {
			list.add(id);
			img = getResources().getDrawable(R.drawable.op2_ic_remove_filled);
			setViewEnabled(doneButton, true);
			setButtonEnabled(v, R.id.user_resend, false);
			details.setJoined(true);
		}
		TextView btnText = (TextView) v;
		btnText.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
	}

	/**
	 * Finds the sibling button by id in v's parent row; if v has no parent, nothing changes.
	 */
	private void setButtonEnabled(View v, int id, boolean enabled) {
		View parent = (View) v.getParent();
		if (parent != null) {
			TextView btn = (TextView) parent.findViewById(id);
			setViewEnabled(btn, enabled);
		}
	}
	
}
