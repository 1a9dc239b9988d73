/*
 * Shows the groups for one book as a list under a header with cover, title, author, group count
 * and pending invites, and routes row actions to a MyGroupsActions proxy. onCreate registers a
 * command and this activity as listener for "INITIALIZE_MY_GROUP", then builds the screen.
 * groupProxy is set only in onResult, and loadData and the actions call it. Row taps are split
 * into a flag and a group id and lead to proxy calls, a popup menu or a yes/no dialog. Edits run
 * in MyGroupEditActivity under request code 7.
 */
package com.tordenex.groups;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldatra.openpage.R;
import com.taldatra.customviews.ContextMenuPopup;
import com.taldatra.util.ActivationChecker;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.components.JoinGroupDialog;
import com.tordenex.groups.command.ShowMyGroupsCommand;
import com.tordenex.groups.mediator.MyGroupsActions;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.ResultListener;
import com.tordenex.main.facade.AppFacade;
import app.core.LoadingDialog;
import app.util.Constants;
import app.util.StoragePaths;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * Activity to Display List of Existing Groups
 * Can Redirect to the Edit Group Page and open the join/create group dialogs from this Activity
 *
 */

public class MyGroupsActivity extends BaseActivity  implements  ResultListener,View.OnClickListener {
	private ListView 				groupList			=null;
	private Button      			joinCodeButton		=null;
	private Button					createButton		=null;		
	private TextView    			groupNumbers		=null;
	private TextView				pendingInvites		=null;
	private ImageView   			bookCover			=null;	
	private LinearLayout 			pendingLayout	    =null;
	private TextView    			bookTitle			=null;
	private TextView				bookAuthor			=null;
	private RelativeLayout			noInternetLayout	=null;
	private TextView				noDataText			=null;
	private Book  					book				=null;
	/**
	 * Role id from the launching intent. "2" shows the create button and gives Edit/Delete menus
	 * instead of Leave.
	 */
	private String groupRole;
	private MyGroupsAdapter groupAdapter;
	/**
	 * Popup currently shown for a row, or null. It is cleared both on item click and on dismiss.
	 */
	private PopupWindow popupWindow = null;
	/**
	 * ListView inside that popup. Its tag holds the group id the menu acts on.
	 */
	private ListView popupList = null;
	private	MyGroupsActions groupProxy;
	/**
	 * Obtained from AppFacade in initView, used here to register the command and listener and to
	 * remove entries in onDestroy.
	 */
	private c.a.a.a.c.b.a_2 mediator;
	/**
	 * Only constructs a JoinGroupDialog with true. showCreateDialog passes false, and that flag is
	 * the only difference between the two buttons' paths.
	 */
	private void showJoinDialog(){
		JoinGroupDialog joinDlg = new JoinGroupDialog(this,true);
	}
	
	/**
	 * Called from updateList once the adapter exists. It hides the shared loading dialog if there
	 * is one, then redraws rows from the list the adapter was built with (groupProxy.getGroups()).
	 */
	private void refreshBookshelf() {
		// Remove loading progress dialog
		if(LoadingDialog.getInstance() != null)
			LoadingDialog.getInstance().hide();
				// Notify the group list adapter that data has been changed.
		groupAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Reached only through onMenuAction after the user confirms. Without network it shows the
	 * offline layout and alert instead of calling the proxy.
	 */
	private void deleteGroup(String groupid){
		Boolean networkConnectivityAvailable 		= Boolean.valueOf(ActivationChecker.isNetworkAvailable(getBaseContext()));
		if (networkConnectivityAvailable) {
			groupProxy.leaveGroup(groupid);
		} else {
			showNoInternet();
		}
		
	}
	
	/**
	 * Selects the group in the proxy first, then starts MyGroupEditActivity with request code 7.
	 * onActivityResult refetches groups for that code, whatever the result code is.
	 */
	private void editGroup(String groupid){
		Boolean networkConnectivityAvailable 		= Boolean.valueOf(ActivationChecker.isNetworkAvailable(getBaseContext()));
		if (networkConnectivityAvailable) {
			groupProxy.selectGroup(groupid);
			Intent intent = new Intent(this,MyGroupEditActivity.class);
			startActivityForResult(intent, 7);
		} else {
			showNoInternet();
		}
	}
	
	/**
	 * Builds popup entries as maps with an Integer "id" (a string resource id that handleMenuItem
	 * matches) and a localized "label". The flag is the first part of the row tag. "true" gives
	 * Join and Reject; otherwise role "2" gives Edit and Delete, and any other role gives only
	 * Leave. For example, "true_42" yields two items, and "false_42" with role "1" yields one.
	 */
	private ArrayList<HashMap<String, Object>> buildMenuItems(String pending){
    	ArrayList<HashMap<String, Object>> menuItems = new ArrayList<HashMap<String,Object>>();
		if(pending!= null && pending.equals("true")){
    		HashMap<String, Object> menuItem = new HashMap<String, Object>();
        	menuItem.put("id",R.string.op2_MYGROUP_JOIN_GROUP);
        	menuItem.put("label", (getResources().getString(R.string.op2_MYGROUP_JOIN_GROUP)));
        	menuItems.add(menuItem);
    	
        	menuItem = new HashMap<String, Object>();
        	menuItem.put("id", R.string.op2_MYGROUP_REJECT_INVITE);
        	menuItem.put("label", (getResources().getString(R.string.op2_MYGROUP_REJECT_INVITE)));
        	menuItems.add(menuItem);
        	
    	}else if(groupRole.equals("2")){
    		HashMap<String, Object> menuItem = new HashMap<String, Object>();
        	menuItem.put("id", R.string.op2_MYGROUP_EDIT_ID);
        	menuItem.put("label", getResources().getString(R.string.op2_MYGROUP_EDIT));
        	menuItems.add(menuItem);
        	
        	menuItem = new HashMap<String, Object>();
        	menuItem.put("id", R.string.op2_MYGROUP_DELETE_ID);
        	menuItem.put("label", getResources().getString(R.string.op2_MYGROUP_DELETE));
        	menuItems.add(menuItem);
    	}else{
    		HashMap<String, Object> menuItem = new HashMap<String, Object>();
        	menuItem.put("id", R.string.op2_MYGROUP_LEAVE_GROUP);
        	menuItem.put("label", getResources().getString(R.string.op2_MYGROUP_LEAVE_GROUP));
        	menuItems.add(menuItem);
    	}
		return menuItems;
	}

	
	
	private void leaveGroup(String groupid){
		groupProxy.rejectInvite(groupid);
	}
	
	private void rejectInvite(String groupid){
		groupProxy.updateGroup(groupid,false, false);
	}
	
	
	/**
	 * Registration comes before loadData, which needs groupProxy, and only onResult assigns
	 * groupProxy.
	 */
	private void initView(){
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.op2_my_groups_activity);	
		mediator = AppFacade.getInstance();
        mediator.registerCommand("INITIALIZE_MY_GROUP", new ShowMyGroupsCommand());
        mediator.registerListener("INITIALIZE_MY_GROUP", this);
		loadData();
	}
	
	/**
	 * findViews must run first, because the binding, cover and list steps write into the views it
	 * looks up. book must already have been set through setBook, the only place it is assigned.
	 */
	private void loadData(){		
		findViews();
		bindHeaderData();
		loadCover();
		setupActionBar();
		groupProxy.reloadGroups();
		updateList();			
	}

	/**
	 * @Method : initLandscapeHeader
	 * @Params : None
	 * @Description : Initialize Header UI for landscape mode
	 * @Return : Void
	 */
	private void initLandscapeHeader(){
		LayoutInflater inflater = getLayoutInflater();
		View header = inflater.inflate(R.layout.op2_my_groups_header_landscape, null);
		// The header is added as a selectable list item with an empty String as its data, so it
		// scrolls with the groups.
		groupList.addHeaderView(header, new String(), true);		
		groupNumbers = (TextView) header.findViewById(R.id.txtGroupNumbers);
		joinCodeButton = (Button) header.findViewById(R.id.btn_haveAGroupCode);
		createButton = (Button) header.findViewById(R.id.btn_createGroup);
		// In landscape only the count and the two buttons live in the header. Cover, title, author
		// and invite views are looked up in the activity layout instead.
		bookCover = (ImageView) findViewById(R.id.img_book_cover);
		bookTitle = (TextView)findViewById(R.id.txt_book_title_overview);
		bookAuthor = (TextView)findViewById(R.id.txt_book_author_overview);
		pendingInvites = (TextView) findViewById(R.id.txtPendingInvites);
		pendingLayout = (LinearLayout)findViewById(R.id.pendingInvitesLayout);
		noInternetLayout = (RelativeLayout) findViewById(R.id.no_internet_layout);
	}
	
	private void initPortraitHeader(){
		LayoutInflater inflater = getLayoutInflater();
		View header = inflater.inflate(R.layout.op2_my_groups_header_portrait, null);
		groupList.addHeaderView(header, new String(), true);		
		bookCover = (ImageView) header.findViewById(R.id.img_book_cover);   // portrait.
		bookTitle = (TextView)header.findViewById(R.id.txt_book_title_overview);
		bookAuthor = (TextView)header.findViewById(R.id.txt_book_author_overview);
		groupNumbers = (TextView)header.findViewById(R.id.txtGroupNumbers);
		pendingInvites  =(TextView)header.findViewById(R.id.txtPendingInvites);
		pendingLayout = (LinearLayout)header.findViewById(R.id.pendingInvitesLayout);
		joinCodeButton = (Button) header.findViewById(R.id.btn_haveAGroupCode);
		createButton = (Button) header.findViewById(R.id.btn_createGroup);
	}
	
	private void findViews() {
		noInternetLayout = (RelativeLayout) findViewById(R.id.no_internet_layout);
		groupList = (ListView)findViewById(R.id.list_groups);
		noDataText = (TextView) findViewById(R.id.txt_no_data_found);
		// Orientation picks which header layout is inflated. Both paths assign the same fields, so
		// later code works either way.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			initPortraitHeader();		
		} else {
			initLandscapeHeader();
		}
	}
	
	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.op2_blank_logo);
		actionBar.setTitle(getResources().getString(R.string.op2_MYGROUP_ACTIONBAR_TITLE));
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
	}
	
	private void loadCover() {		
		int width = getResources().getDimensionPixelSize(R.dimen.op2_overviewImageWidth);
		int height = getResources().getDimensionPixelSize(R.dimen.op2_overviewImageHeight);
		// Skipped when no cover view was found. The bitmap is scaled to the overview dimension
		// sizes, with op2_no_cover passed as the fallback drawable.
		if(bookCover != null){
			String bookId = book.getBookId();
			String bookCoverPath = StoragePaths.getInstance().getBookCoverPath(bookId);
			Bitmap bookCover = AppUtils.getInstance().loadScaledBitmap(bookCoverPath, this, R.drawable.op2_no_cover, width, height);
			this.bookCover.setImageBitmap(bookCover);
		}
	}
	
	/**
	 * The count comes from the proxy and the invites from the book. With 3 groups the label reads
	 * "<groups text> (3)". With 2 invites the row shows "2 <pending text>", while 0 or less hides
	 * the row but keeps its space (INVISIBLE).
	 */
	private void updateHeader(){
		int groups = groupProxy.getGroupCount();
		groupNumbers.setText(getResources().getString(R.string.op2_FEEDS_FILTER_GROUPS)+" ("+groups+")");
		int invites = book.getPendingInvites();
		if(invites <=0){
			pendingLayout.setVisibility(View.INVISIBLE);
		}
		else{
			pendingLayout.setVisibility(View.VISIBLE);
			pendingInvites.setText(invites +" "+getResources().getString(R.string.op2_MYGROUP_PENDING_INVITES));
		}
	}
	
	private void setupAdapter() {
		groupAdapter = new MyGroupsAdapter(this, groupProxy.getGroups(), groupRole) {
			@Override
			public void onActionClick(View clicked) {
				Object tagObject = clicked.getTag();
				if(tagObject != null && tagObject instanceof String) {
					String tag = (String) tagObject;
					// Tags have the form "<flag>_<groupId>". "true_42" gives flag "true" and id
					// "42". A tag with no "_" fails isValidTag and is ignored, and for "true_4_2"
					// only "4" is used as the id.
					String[] tags = tag.split("_");
					if(!isValidTag(tags)) 
						return;
					onTagClick(clicked, tags);
				}
			}
		};
		groupList.setAdapter(groupAdapter);
	}
	
	private void bindHeaderData(){
		bookTitle.setText(book.getTitle());
		String authorname = book.getAuthor();
		// A non-blank author gets the localized "by" prefix. A null or blank author is set
		// unchanged.
		if((authorname != null) && (authorname.trim().length() >0)){
			authorname = getResources().getString(R.string.op2_COMMON_BY) +" "+authorname;
		}
		bookAuthor.setText(authorname);
		joinCodeButton.setOnClickListener(this);
		// Role "2" shows the create button and greys the join button; other roles hide create and
		// make join orange.
		if(createButton != null) {
			if(groupRole.equals("2")) {
				createButton.setVisibility(View.VISIBLE);
				createButton.setOnClickListener(this);
				joinCodeButton.setBackgroundColor(getResources().getColor(R.color.op2_dark_grey));
			}
			else {
				createButton.setVisibility(View.GONE);
				joinCodeButton.setBackgroundColor(getResources().getColor(R.color.op2_orange));
			}
		}		
	}
	
    private void showCreateDialog(){
    	JoinGroupDialog joinDlg = new JoinGroupDialog(this,false);
	}
    

	public void joinGroup(String groupId) {
		groupProxy.deleteGroup(groupId);
	}
    
    public void acceptInvite(String groupId){
    	groupProxy.acceptInvite(groupId);
    }
    
    
    public void refreshGroups(){
    	groupProxy.fetchGroupDetails();
    }
    
	/**
	 * The first call only creates the adapter. Later calls hide the loading dialog, redraw the
	 * rows and show the empty-list text when the count is 0. The header is refreshed on both
	 * paths.
	 */
	public void updateList() {
		if(groupAdapter != null){
			refreshBookshelf();
			int size  = groupProxy.getGroupCount();
		    if(size > 0){
		    	noDataText.setVisibility(View.GONE);
		    }
		    else{
		    	noDataText.setVisibility(View.VISIBLE);
		    }
		}else{
			setupAdapter();
		}		
		updateHeader();	
	}
    
    /**
     * Makes the offline layout visible; nothing in this class hides it again.
     */
    public void showNoInternet(){
    	noInternetLayout.setVisibility(View.VISIBLE);
  		AppUtils.showAlertDialog(this, 
  				this.getString(R.string.op2_MYGROUP_NO_INTERNET), 
  				getResources().getString(R.string.op2_NO_INTERNET_ALERT_DIALOG_MESSAGE));
  	}
	
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		if(requestCode == 7){
			refreshGroups();
		}
	}
	
    @Override
	public void onClick(View clicked) {
		int brnId = clicked.getId();
		if (brnId == R.id.btn_haveAGroupCode) {
            showJoinDialog();
		} else if (brnId == R.id.btn_createGroup) {
			showCreateDialog();
		}
	}
    
    @Override
    protected void onCreate(Bundle instance) {
    	super.onCreate(instance);
    	// groupRole must be read before initView, because the header binding compares it with "2".
    	groupRole = getIntent().getStringExtra(Constants.roleIdKey);
    	    	
    	initView();
    	
    	// A deep link fetches the named group with forGroupDetails true, then removes the marker
    	// extra so a later check of this intent skips this branch. Otherwise groups are refetched
    	// unless saved state records that they were already fetched.
    	if(getIntent().hasExtra("isFromDeeplinking")) {
    		String groupId = getIntent().getStringExtra("groupId");
    		fetchGroup(groupId, true);
    		getIntent().removeExtra("isFromDeeplinking");
    	}
    	else if(instance == null || (!instance.getBoolean("GROUP_DATA_FETCHED"))) {
    		refreshGroups();
    	}
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Unregisters, by name, the command registered in initView along with the proxy and
    	// mediator entries.
    	mediator.removeCommand("INITIALIZE_MY_GROUP");
		mediator.removeProxy("MY_GROUP_PROXY");
		mediator.removeMediator("MyGroupsMediator");
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation finishes the activity. Every item is reported as handled, because true is
        // returned for all ids.
        if (id == android.R.id.home) {
        	this.finish();
        }
        return true;
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	Log.d("", "inside of ONResume()*********************************************");
    }
    
    @Override
    protected void onSaveInstanceState(Bundle icicle) {
    	// Marks the data as fetched, so onCreate skips refreshGroups when the activity is
    	// recreated from this state.
    	icicle.putBoolean("GROUP_DATA_FETCHED", true);
    	super.onSaveInstanceState(icicle);
    }
    
    /**
     * At least two parts are required because onTagClick reads tags[1]. A null array also counts
     * as invalid.
     */
    protected boolean isValidTag(String[] tags) {
    	boolean isValid = true;
    	if(tags == null || tags.length < 2) {
    		isValid = false;
    	}
    	return isValid;
    }


	private void showPopup(View moreBtnView, PopupWindow poput) {
		int[] pos = new int[2];
		moreBtnView.getLocationOnScreen(pos);
		int offsetx = pos[0];
		int offsety = pos[1];
		
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();	
		int height = moreBtnView.getMeasuredHeight();
		int popupHeight = ContextMenuPopup.getPopupHeight();
		int gap = 10;
		// The popup opens just below the button, overlapping it by 10 px, unless it would run past
		// the screen bottom; then it opens at the button's top. With a 1920 px screen, button top
		// 1700, height 100 and popup 300: 2100 > 1920, so y = 1700. With top 500 it is 500 + 100 -
		// 10 = 590.
		if(offsety+height+popupHeight > screenHeight) {
			poput.showAtLocation(moreBtnView, Gravity.NO_GRAVITY, offsetx,offsety);
		}	
		else {
			poput.showAtLocation(moreBtnView, Gravity.NO_GRAVITY, offsetx, offsety+height-gap);
		}
	}

	private PopupWindow createPopup(ArrayList<HashMap<String, Object>> menuList, String groupid) {
		// The new ListView is kept in popupList and tagged with the group id, which onItemClick
		// reads from the clicked row's parent. The dismiss listener clears both fields once the
		// popup closes.
		popupWindow = ContextMenuPopup.createPopup(menuList, this, popupList = new ListView(this));
		popupList.setTag(groupid);
		popupList.setOnItemClickListener(new GroupMenuClickListener());
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {			
			@Override
			public void onDismiss() {
				popupWindow = null;
				popupList = null;
			}
		});
		
		return popupWindow;
	}

	class GroupMenuClickListener implements AdapterView.OnItemClickListener
	{
		
		/**
		 * Leave and Delete go through a confirmation dialog, while Reject, Join and Edit act at
		 * once.
		 */
		private void handleMenuItem(int menuID, String itemTag) {
			if(menuID == R.string.op2_MYGROUP_LEAVE_GROUP){ 
				confirmDialog(menuID,
						getString(R.string.op2_MYGROUP_LEAVE_GROUP_MESSAGE),
						getString(R.string.op2_COMMON_LEAVE_TITLE), itemTag);
			}else if(menuID == R.string.op2_MYGROUP_REJECT_INVITE){ 
				rejectInvite(itemTag);
			}else if(menuID == R.string.op2_MYGROUP_JOIN_GROUP){ 
				fetchGroup(itemTag,false);
			}else if(menuID == R.string.op2_MYGROUP_EDIT_ID){ 
				editGroup(itemTag);
			}else if(menuID == R.string.op2_MYGROUP_DELETE_ID){ 
				confirmDialog(menuID,
						getString(R.string.op2_MYGROUP_DELETE_GROUP_MESSAGE),
						getString(R.string.op2_COMMON_DELETE_TITLE), itemTag);
			}
		}
		@Override
		public void onItemClick(AdapterView<?> adapterView, View clickedItem, int arg2,
				long arg3) {
			// The menu is closed before acting on the choice.
			if(popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
			}
			// The popup list holding the clicked item carries the group id as its tag
			View buttonsviews = (View)clickedItem.getParent();
			String itemTag =(String) buttonsviews.getTag();
			// The row tag is cast to Integer and matched against the ids stored by buildMenuItems.
			Integer value = (Integer)clickedItem.getTag();
			handleMenuItem(value, itemTag);
		}
		
	}
	
	@Override
	public void onResult(c.a.a.a.b.e res) {
		// The only place groupProxy is assigned. The result is cast to MyGroupsActions and given
		// the current role through onInviteReceived.
		groupProxy = (MyGroupsActions) res;

		groupProxy.onInviteReceived(groupRole);
	}
	
	public void setBook(Book book){
		this.book = book;
	}
	
	/**
	 * Passes true as the second argument to updateGroup, where rejectInvite passes false.
	 * forGroupDetails is true only on the deep-link path from onCreate.
	 */
	private void fetchGroup(String itemTag, boolean forGroupDetails) {
		groupProxy.updateGroup(itemTag,true, forGroupDetails);
	}
	
	/**
	 * Yes cancels the dialog and then passes the original id to onMenuAction; No only cancels.
	 */
	private void confirmDialog(final int menuID, String message, String title,
			final String itemTag) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setTitle(title)
				.setNegativeButton(R.string.op2_COMMON_BTN_NO,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						})
				.setPositiveButton(R.string.op2_COMMON_BTN_YES,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int whichButton) {
								dialog.cancel();
								onMenuAction(menuID, itemTag);
							}
						}).show();
	}
	
	/**
	 * Accepts both the row button view ids from onTagClick and the menu string ids from
	 * handleMenuItem, because confirmDialog is reached from both with different kinds of id.
	 */
	private void onMenuAction(int menuId, String groupId) {
		if (menuId == R.id.txt_leave_btn || menuId == R.string.op2_MYGROUP_LEAVE_GROUP) {
			leaveGroup(groupId);
		} else if (menuId == R.id.txt_delete_btn || menuId == R.string.op2_MYGROUP_DELETE_ID) {
			deleteGroup(groupId);
		}
	}

	/**
	 * The tapped view's id chooses the action. The more button builds a popup from the flag in
	 * tags[0], while the inline buttons act on tags[1] directly, with Delete and Leave confirmed
	 * first.
	 */
	private void onTagClick(View clicked, String[] tags) {
		String groupId = tags[1];
		int viewId = clicked.getId();
		if (viewId == R.id.img_popupwindow) {
			ArrayList<HashMap<String, Object>> menuList = buildMenuItems(tags[0]);
			PopupWindow createPopup = createPopup(menuList, groupId);
			showPopup(clicked, createPopup);
		} else if (viewId == R.id.txt_joinGroup_btn) {
			fetchGroup(groupId,false);
		} else if (viewId == R.id.txt_reject_btn) {
			rejectInvite(groupId);
		} else if (viewId == R.id.txt_edit_btn) {
			editGroup(groupId);
		} else if (viewId == R.id.txt_delete_btn) {
			confirmDialog(viewId, 
					getString(R.string.op2_MYGROUP_DELETE_GROUP_MESSAGE), 
					getResources().getString(R.string.op2_COMMON_DELETE_TITLE), groupId);
		} else if (viewId == R.id.txt_leave_btn) {
			confirmDialog(viewId, 
					getString(R.string.op2_MYGROUP_LEAVE_GROUP_MESSAGE), 
					getResources().getString(R.string.op2_COMMON_LEAVE_TITLE), groupId);
		}
		
	}

}
