/*
 * Sets up the bookshelf activity's screen furniture. openBookshelf installs the drawer layout as
 * content, binds its views, fills the navigation list from the passed bundle and configures the
 * action bar; setupMenu later wires the view-mode icon and the search widget. The tab helpers
 * build and update tab views in the activity's TabHost, and several methods cast the activity to
 * BookshelfActivity, so it must be one. closeDrawer and the search listeners use the drawer layout
 * and action bar bound by openBookshelf, so openBookshelf must run first.
 */
package com.tordenex.bookshelf;

import app.tabs.DrawerMenuAdapter;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.util.Constants;

import com.taldatra.openpage.R;
import com.tordenex.datascheme.DeeplinkSelection;

import java.util.ArrayList;

/**
 * This class is used to change the user interface for
 * particular bookshelf.
 */
public class BookshelfUiController {

	private Bundle arguments;
	private Activity activity;
	private String title = "";
	private String viewMode = "";
	/**
	 * Menu item whose icon shows the view mode to switch to; it is looked up again on every
	 * setupMenu call.
	 */
	MenuItem viewItem = null;
	private SearchView searchView = null;
	private MenuItem searchItem = null;
	public DrawerMenuAdapter navigationAdapter;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private LinearLayout navListLayout;
	private ActionBar actionBar;
	private RelativeLayout drawerContainer;
	
	public BookshelfUiController(Activity activity) {
		this.activity = activity;
	}

	public void onConfigChanged(Configuration newConfig) {
	}
	
	public void onViewItemSelected(MenuItem item) {
	}

	public void onResumeView() {
	}
	
	public void onStopView() {
	}

	/**
	 * The layout must already be set, or every lookup returns null. The profile text shows title,
	 * so openBookshelf stores title before this runs.
	 */
	private void bindViews() {
		drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		drawerList = (ListView) activity.findViewById(R.id.left_drawer);
		navListLayout = (LinearLayout) activity.findViewById(R.id.navList);
		drawerContainer = (RelativeLayout) activity.findViewById(R.id.rl_drawer);

		((TextView)activity.findViewById(R.id.txt_profile)).setText(title);

		activity.getResources().getColor(R.color.op2_base_color);
		activity.getResources().getColor(R.color.op2_action_bar_title_page);
	}

	/**
	 * Expects arguments to hold an ArrayList under navigationList. The activity must implement
	 * AdapterView.OnItemClickListener, because it is cast to receive drawer item clicks.
	 */
	private void setupNavigation() {
		ArrayList menuItems = (ArrayList) arguments
				.getSerializable("navigationList");
		
		navigationAdapter = new DrawerMenuAdapter(activity, menuItems);
		drawerList.setAdapter(navigationAdapter);
		drawerList.setOnItemClickListener((AdapterView.OnItemClickListener)activity);
		// Setting a click listener, even a null one, marks the container clickable, so it consumes
		// taps on its own area.
		drawerContainer.setOnClickListener(null);
	}
	
	public void setProfileName (String profileName){
		((TextView)activity.findViewById(R.id.txt_profile)).setText(profileName);
	}
	
	public void clearSearchFocus() {
		if (searchView != null) {
			searchView.clearFocus();
		}
	}

	public void collapseSearch() {
		if (searchItem != null) {
			searchItem.collapseActionView();
		}
	}

	/**
	 * The content view must exist before bindViews looks up views, and setupNavigation uses the
	 * drawerList bound there.
	 */
	private void initDrawer() {
		activity.setContentView(R.layout.op2_activity_drawer_layout_bookshelf);
		bindViews();
		setupNavigation();
	}

	private void setupActionBar() {
		actionBar = activity.getActionBar();
		actionBar.setIcon(R.drawable.op2_blank_logo);
		actionBar.setTitle(activity
				.getString(R.string.op2_BOOKSHELF_MY_LIBRARY));

		actionBar.show();
	}

	/**
	 * Shows the icon of the other mode: grid mode gets the list icon, and any other value,
	 * including the initial empty string, gets the thumbnail icon.
	 */
	private void updateViewIcon() {
		if (viewItem != null) {
			if (viewMode.equals(Constants.viewGrid)) {
				viewItem.setIcon(R.drawable.op2_ic_list_view);
			} else {
				viewItem.setIcon(R.drawable.op2_ic_thumb_view);
			}
		}
	}

	/**
	 * arguments and title are stored before initDrawer because setupNavigation and bindViews read
	 * them. The drawer is then closed, so the shelf opens with it hidden.
	 */
	public void openBookshelf(String bookshelfTitle, Bundle bundle,
			DeeplinkSelection deeplinkSelection) {
		arguments = bundle;
		this.title = bookshelfTitle;

		initDrawer();
		setupActionBar();
		drawerLayout.closeDrawer(navListLayout);
	}

	public void closeDrawer(){
		drawerLayout.closeDrawer(navListLayout);
	}
	/**
	 * Maps the view-mode item to the key bookshelfView; any other item yields an empty string.
	 */
	public String viewKeyFor(MenuItem item) {
		if (item.getItemId() == R.id.bookshelf_view) {
			return "bookshelfView";
		}
		return "";
	}

	public void setViewMode(String viewMode) {
		this.viewMode = viewMode;
	}

	/**
	 * The search widget is configured once per menu (a rebuilt menu brings a new one). Later
	 * calls refresh the view icon and clear focus.
	 */
	public void setupMenu(Menu menu, String menuKey) {
		viewItem = menu.findItem(R.id.bookshelf_view);
		updateViewIcon();

		// Compares by reference with the menu's current action view, so a rebuilt menu carrying a
		// new SearchView is configured again.
		if (searchView != menu.findItem(R.id.action_search).getActionView()) {
			 
			searchView = (SearchView) menu.findItem(R.id.action_search)
					.getActionView();
			searchView.setIconifiedByDefault(true);
			searchView.setMaxWidth(java.lang.Integer.MAX_VALUE);
			searchView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			// Get the text view
	        int searchTextVId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
	        final EditText searchText = (EditText) searchView.findViewById(searchTextVId);

		    int closeButtonId = searchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
	            ImageView closeButtonImage = ((ImageView) searchView.findViewById(closeButtonId));
	            closeButtonImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// This listener replaces SearchView's own close handling. It only empties the
					// query and lets BookshelfActivity show its no-books state.
					searchText.setText("");
					((BookshelfActivity)activity).showNoBooksState();
					}
				});
	            
			searchItem = menu.findItem(R.id.action_search);
			bindSearchExpandListener(searchItem, menu);
		}

		searchView.clearFocus();

	}

	private void setOtherItemsVisible(Menu menu, MenuItem item, boolean b) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);
			if (menuItem != item) {
				menuItem.setVisible(b);
			}
		}
	}

	/**
	 * Expanding search hides the action bar's custom view and every other menu item; collapsing
	 * restores them and resets the activity to its no-books state. Returning true lets each expand
	 * or collapse go ahead.
	 */
	private void bindSearchExpandListener(MenuItem item, final Menu menu) {
		item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				actionBar.setDisplayShowCustomEnabled(true);
				setOtherItemsVisible(menu, searchItem, true);
				((BookshelfActivity)activity).showNoBooksState();
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				searchView.clearFocus();
				actionBar.setDisplayShowCustomEnabled(false);
				setOtherItemsVisible(menu, searchItem, false);
				return true;
			}
		});
	}

	/**
	 * Unlike updateViewIcon, this tests for list mode: list gets the thumbnail icon, and any other
	 * value, including empty, gets the list icon.
	 */
	public void setViewIcon(MenuItem viewIconl, String viewMode) {
		if (viewMode.equals(Constants.viewList)) {
			viewIconl.setIcon(R.drawable.op2_ic_thumb_view);
		} else {
			viewIconl.setIcon(R.drawable.op2_ic_list_view);
		}
	}

	public void onSearchTextChanged(String searchText) {
		
	}

	public void loadTab(String selectedTabFlag, int tabPosition, Bundle selectedTabData, int count, boolean hasChildShelves){
		((BookshelfActivity)activity).addTab(selectedTabFlag, tabPosition, selectedTabData, count, hasChildShelves);
	}
	public int getSelectedTab() {
		return 0;
	}

	/**
	 * Inflates a tab label with a count badge. For example, count 0 shows "0" on the zero-count
	 * colour and count 3 shows "3" on red. The badge is visible only when hasChildShelves is true,
	 * whatever the count.
	 */
	public View createTabView(String tabText, int count,boolean hasChildShelves){
		View tabView = LayoutInflater.from(activity).inflate(R.layout.op2_tabs_badges, null);
		((TextView)tabView.findViewById(R.id.tabsText)).setText(tabText);
		TextView textView = (TextView) tabView.findViewById(R.id.badgesText);
		textView.setText(""+count);
		if(count <=0 ){
			textView.setBackgroundColor(activity.getResources().getColor(R.color.op2_resultCountZeroTextColor));
		}else{
			 textView.setBackgroundColor(activity.getResources().getColor(R.color.op2_red));
		}
		if(hasChildShelves){
			textView.setVisibility(View.VISIBLE);
		}
		else{
			textView.setVisibility(View.GONE);
		}
		return tabView;
		
	}
	
	/**
	 * Shows the strip image only on the tab at tabIndex. The other tabs use INVISIBLE, so they
	 * keep their layout space, and an index outside the range hides every strip.
	 */
	public void highlightTab(int tabIndex){
		
		TabHost tabHost = ((BookshelfActivity)activity).getTabHost();
		
		for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
			View view = tabHost.getTabWidget().getChildAt(i);
			ImageView imageViewTabStip = (ImageView) view.findViewById(R.id.imageViewTabStrip);
			if(i == tabIndex){
				imageViewTabStip.setVisibility(View.VISIBLE);
			}else{
				imageViewTabStip.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Renames the tab at index and shows or hides its badge, leaving the badge count and colour
	 * unchanged.
	 */
	public void updateTabBadge(int index,boolean hasChildShelves,String tabName){
		TabHost tabHost = ((BookshelfActivity)activity).getTabHost();
		TextView textView = (TextView)tabHost.getTabWidget().getChildAt(index).findViewById(R.id.badgesText);
		TextView tabTextView = (TextView)tabHost.getTabWidget().getChildAt(index).findViewById(R.id.tabsText);
		tabTextView.setText(""+tabName);
		if(hasChildShelves){
			textView.setVisibility(View.VISIBLE);
		}
		else{
			textView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The count text is updated even when the badge ends up hidden. Colour follows createTabView's
	 * rule: a count of 0 or below gets the zero-count colour.
	 */
	public void updateTabCount(int index, int count, boolean hasChildShelves){
		TabHost tabHost = ((BookshelfActivity)activity).getTabHost();
		Resources resources = activity.getResources();
		TextView textView = (TextView)tabHost.getTabWidget().getChildAt(index).findViewById(R.id.badgesText);
		textView.setText(""+count);
		
		if(hasChildShelves){
			if(count <=0){
				textView.setBackgroundColor(resources.getColor(R.color.op2_resultCountZeroTextColor));
			}else{
				 textView.setBackgroundColor(resources.getColor(R.color.op2_red));
			}
			textView.setVisibility(View.VISIBLE);
		}
		else{
			textView.setVisibility(View.GONE);
		}
}
}
