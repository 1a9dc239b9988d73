/*
 * Shows the user's books in one of two GridViews, a list layout and a grid layout, each inside its
 * own swipe-to-refresh wrapper, and builds a popup menu of actions for each book. Taps, menu picks
 * and row buttons do no work here: they become named NamedPayload events sent through a private
 * Observable to whatever observers were registered with addObserver. The host BookshelfActivity
 * supplies the view mode, tab key, profile id and search text, and takes direct calls for reload,
 * sorting, filter reset and membership actions. The books list handed in through setBooks,
 * showTabContent or updateBooks is shared state that the menu logic and findBookById read.
 * onCreateView builds the progress dialog and onActivityCreated wires fields and views, so
 * view-touching public methods rely on both having run.
 */
package com.tordenex.bookshelf;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import app.tabs.BookAdapter;
import app.util.Analytics;
import app.util.Constants;
import app.events.NamedPayload;
import app.core.LoadingDialog;

import com.taldatra.customviews.ContextMenuPopup;
import com.taldatra.openpage.R;
import com.taldatra.util.AppConstants2;
import com.taldatra.util.AppUtils;
import com.taldatra.util.DebugLog;
import com.taldatra.util.NetworkUtil;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Subscription2;
import com.tordenex.bookshelf.model.Subscription;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class BookshelfFragment extends Fragment {

	/**
	 * getInstance creates this once and never clears it, so every caller after the first gets the
	 * same fragment object.
	 */
	private static BookshelfFragment instance;

	/**
	 * Host activity: attachActivity can set it early, and initFields sets it again from
	 * getActivity(). Most actions call into it.
	 */
	private BookshelfActivity activity;
	private AppUtils settingsHelper;
	/**
	 * Both are GridViews. On tablets, onConfigurationChanged changes the column count of the list
	 * one only.
	 */
	private GridView libraryListView, libraryGridView;
	private RelativeLayout bookshelfLayout;
	private BookshelfOverlayPopup membershipBanner;
	/**
	 * currentAdapter holds whichever adapter createAdapter built last. After createAdapters that
	 * is the grid adapter, because it is built second.
	 */
	private BookAdapter listAdapter, gridAdapter, currentAdapter;
	private String currentTab;
	private Resources resources;
	/**
	 * Keeps the caller's list object itself. findBookById, showMoreMenu and updateMembership all
	 * read it.
	 */
	private ArrayList<Book> books;
	private ListView contextMenuList = null;
	/**
	 * The open per-book popup, or null. showMoreMenu opens nothing while this is non-null, and the
	 * popup's dismiss listener sets it back to null.
	 */
	private PopupWindow contextMenu = null;
	/**
	 * Tab key compared against "library", "portal", "organization" and "eReader 1.0".
	 * loadSourceType refreshes it, and updateMembership overwrites it with the subscription's
	 * type.
	 */
	private String sourceType = "";
	/**
	 * Created in initFields. addObserver, removeObserver and postEvent all go through it.
	 */
	private BookshelfObservable observable;
	private RelativeLayout tabsMessageLayout = null;
	private TextView tabsMessageText = null, subjectFilterText;
	private Button extendMembershipButton = null, sortByButton, clearFilterButton;
	private View separatorView = null;
	private SwipeRefreshLayout listRefreshLayout, gridRefreshLayout;
	/**
	 * Created in onCreateView. showProgress and hideProgress use it.
	 */
	ProgressDialog progressDialog;

	/**
	 * A network type below 1 counts as offline and anything from 1 up counts as online. For
	 * example, 0 gives false.
	 */
	private Boolean isOnline() {
		int connectivityStatus = NetworkUtil.getNetworkType(activity);
		if (connectivityStatus < 1) {
			return false;
		}
		return true;
	}

	/**
	 * Asks the activity for the tab key on every call, caches it in sourceType and also returns
	 * it.
	 */
	private String loadSourceType() {
		sourceType = activity.getCurrentTabKey();
		return sourceType;
	}

	// mirrors the grids on old RTL devices that lack proper RTL support
	private void applyRtlWorkaround() {
		if (Build.VERSION.SDK_INT <= 19 && settingsHelper.isRtl(activity)) {
			libraryListView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
			// A 180-degree turn about the Y axis flips the view horizontally, while the layout
			// direction itself stays LTR.
			libraryListView.setRotationY(180);
			libraryGridView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
			libraryGridView.setRotationY(180);
			DebugLog.debug("gridViewSupportRTLinLowerVersion ", Build.VERSION.SDK_INT + "");
		}
	}

	private void initFields() {
		observable = new BookshelfObservable();
		resources = getResources();
		activity = (BookshelfActivity) getActivity();
		// getViewMode reads activity.getDefaultView(), so this line must come after activity is
		// assigned.
		currentTab = getViewMode();
		settingsHelper = AppUtils.getInstance();
	}

	/**
	 * Reads getView(), so it only works after onCreateView has returned the inflated layout.
	 */
	private void initViews() {
		View root = getView();

		currentTab = getViewMode();

		// swipe to refresh
		listRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayoutListView);
		gridRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayoutGridView);
		gridRefreshLayout.setColorSchemeResources(R.color.op2_base_color, R.color.op2_red, R.color.op2_orange,R.color.op2_light_blue);
		listRefreshLayout.setColorSchemeResources(R.color.op2_base_color, R.color.op2_red, R.color.op2_orange,R.color.op2_light_blue);

		libraryListView = (GridView) root.findViewById(R.id.list_library);
		libraryGridView = (GridView) root.findViewById(R.id.grid_library);

		applyRtlWorkaround();

		// Any mode other than Constants.viewGrid, including an unexpected value, shows the list
		// pair and hides the grid pair.
		if (!currentTab.equals(Constants.viewGrid)) {
			libraryGridView.setVisibility(View.GONE);
			libraryListView.setVisibility(View.VISIBLE);
			gridRefreshLayout.setVisibility(View.GONE);
			listRefreshLayout.setVisibility(View.VISIBLE);
		} else {
			libraryListView.setVisibility(View.GONE);
			libraryGridView.setVisibility(View.VISIBLE);
			gridRefreshLayout.setVisibility(View.VISIBLE);
			listRefreshLayout.setVisibility(View.GONE);
		}

		separatorView = root.findViewById(R.id.viewSeprator);
		tabsMessageLayout = (RelativeLayout) root.findViewById(R.id.tabsMessageLayout);
		bookshelfLayout = (RelativeLayout) root.findViewById(R.id.activityBookshelfLayout);
		// Popup banner anchored on the shelf's root layout. showBanner and hideBanner drive it.
		membershipBanner = new BookshelfOverlayPopup(activity, bookshelfLayout);

		tabsMessageText = (TextView) tabsMessageLayout.findViewById(R.id.txtTabsMessage);
		extendMembershipButton = (Button) tabsMessageLayout.findViewById(R.id.btnExtendMembership);

		if (extendMembershipButton != null) {
			extendMembershipButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.performBookshelfAction("extendMembership", "");
				}
			});
		}

		sortByButton = (Button) root.findViewById(R.id.btnSortBy);
		clearFilterButton = (Button) root.findViewById(R.id.btnClearFilter);
		subjectFilterText = (TextView) root.findViewById(R.id.txtSubjectFilter);

		// Must run after sortByButton and tabsMessageLayout are looked up, since it reads both.
		positionSortButton();

		sortByButton.setOnClickListener(toolbarClickListener);
		clearFilterButton.setOnClickListener(toolbarClickListener);

		// Pulling either view asks the activity to reload. Within this class,
		// stopRefreshingDelayed is what clears the spinner.
		listRefreshLayout.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				activity.onSessionUpdated();
			}
		});

		gridRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				activity.onSessionUpdated();
			}
		});
	}

	/**
	 * Returns the same object on every call after the first.
	 */
	public static final BookshelfFragment getInstance() {
		if (instance == null) {
			instance = new BookshelfFragment();
		}
		return instance;
	}

	/**
	 * Acts only if the message strip is visible at the moment of the call. It then moves the sort
	 * button below the strip and against the right edge. initViews calls it once, so later
	 * visibility changes made by updateMembership do not move the button again.
	 */
	private void positionSortButton() {
		if (tabsMessageLayout.getVisibility() == View.VISIBLE) {
			// moves the sort by button to the right, below the membership message
			RelativeLayout.LayoutParams sortByButtonLayout = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			sortByButtonLayout.addRule(RelativeLayout.BELOW, tabsMessageLayout.getId());
			sortByButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			int right = getResources().getDimensionPixelSize(R.dimen.op2_library_list_margin);
			int margin = getResources().getDimensionPixelSize(R.dimen.op2_marginSortBy);
			sortByButtonLayout.setMargins(0, margin, right, margin);
			sortByButton.setPadding(10, 5, 10, 5);

			// Text size is 16sp on tablets and 12sp otherwise.
			if (getResources().getBoolean(R.bool.op2_isTablet))
				sortByButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			else
				sortByButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

			sortByButtonLayout.height = (int) resources.getDimension(R.dimen.op2_sortByBtnHeight);
			// The button is detached from bookshelfLayout before being re-added with the new
			// params, because a view can have only one parent.
			bookshelfLayout.removeView(sortByButton);
			bookshelfLayout.addView(sortByButton, sortByButtonLayout);
		}
	}

	/**
	 * Reads the saved subject name from the "subjectFilter" preferences, using "" if none is
	 * saved, and shows "<label> : <name>". With no saved name the text ends in " : ". The bar is
	 * visible only when the user has a plan id and the resource flag is on.
	 */
	public void updateSubjectFilter() {
		String text = getString(R.string.op2_BOOKSHELF_BOOKS_FILTER_TEXT);
		SharedPreferences settings = activity.getSharedPreferences("subjectFilter", Context.MODE_PRIVATE);
		String subjectName = settings.getString("subjectName", "");
		subjectFilterText.setText(text + " : " + subjectName);
		if (AppUtils.hasPlanId(activity) && activity.getResources().getBoolean(R.bool.op2_sarasSubjectFilter)) {
			setSubjectFilterVisibility(View.VISIBLE);
		} else
			setSubjectFilterVisibility(View.GONE);
	}

	/**
	 * One listener serves both the sort button and the clear-filter button, told apart by view id.
	 */
	OnClickListener toolbarClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == R.id.btnClearFilter) {
				activity.resetBookshelfView();
				setSubjectFilterVisibility(View.GONE);
			} else if (id == R.id.btnSortBy) {
				activity.showSortOptions();
			}
		}
	};

	/**
	 * Widens Observable's protected setChanged and clearChanged to public so the fragment can call
	 * them in postEvent. Without setChanged, notifyObservers delivers nothing.
	 */
	class BookshelfObservable extends Observable {
		@Override
		public void clearChanged() {
			super.clearChanged();
		}

		@Override
		public void setChanged() {
			super.setChanged();
		}
	}

	/**
	 * Shows a dialog the user cannot cancel. hideProgress is the only way it is dismissed here.
	 */
	public void showProgress() {
		progressDialog.setMessage("Loading...");
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * Returns true only when the adapter for the current mode exists and was notified. Returns
	 * false if that adapter is not built yet or the mode is neither viewGrid nor viewList.
	 */
	public boolean refreshCurrentAdapter() {
		if (currentTab.equals(Constants.viewGrid) && gridAdapter != null) {
			gridAdapter.notifyDataSetChanged();
			return true;
		}

		if (currentTab.equals(Constants.viewList) && listAdapter != null) {
			listAdapter.notifyDataSetChanged();
			return true;
		}
		return false;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// initFields must come before initViews, which uses activity, settingsHelper and resources
		// set by it. updateSubjectFilter then needs subjectFilterText, which initViews looks up.
		initFields();
		initViews();
		// a page laid out after the shelf resumed shows the saved plan's filter bar too
		updateSubjectFilter();
		// a tab page laid out after the shelf data arrived takes its books now
		activity.refreshTabs();
		setHasOptionsMenu(false);
		LoadingDialog.create(this.getActivity());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Orientation value 2 is Configuration.ORIENTATION_LANDSCAPE. On tablets the list grid
		// gets two columns in landscape and one otherwise. Any open popup menu is then dismissed.
		Integer mCurrentOrientation = this.resources.getConfiguration().orientation;

		if (getResources().getBoolean(R.bool.op2_isTablet)) {
			if (mCurrentOrientation == 2) {
				libraryListView.setNumColumns(2);
			} else {
				libraryListView.setNumColumns(1);
			}
		}
		if (contextMenu != null) {
			contextMenu.dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment manager attaches the returned view
		// itself.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.op2_activity_bookshelf, parent, false);
		// Built here, before onActivityCreated, so showProgress works as soon as the view exists.
		progressDialog = new ProgressDialog(this.getActivity());
		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// the page's words in the language now set: one picked on the language screen relabels
		// only the first page the shelf's lookup finds, and the tab pages lie over it
		sortByButton.setText(R.string.op2_BOOKSHELF_SORT_BY);
		// Same null check as in initViews, since the layout may lack this button.
		if (extendMembershipButton != null) {
			extendMembershipButton.setText(R.string.op2_BOOKSHELF_EXTEND_MEMBERSHIP);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("key", "key");
	}

	@Override
	public void onStop() {
		// Dismissing fires the popup's dismiss listener, which nulls contextMenu and
		// contextMenuList.
		if (contextMenu != null) {
			contextMenu.dismiss();
		}

		super.onStop();
	}

	/**
	 * Each label becomes one map with the same string under "id" and "label". A menu action is
	 * therefore identified by its visible, localized text, which handleMenuAction compares against
	 * the same resources. An empty input gives an empty list.
	 */
	private ArrayList<HashMap<String, Object>> buildMenuItems(ArrayList<String> items) {
		ArrayList<HashMap<String, Object>> menuItems = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < items.size(); i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("id", items.get(i));
			item.put("label", items.get(i));
			menuItems.add(item);
		}
		return menuItems;
	}

	/**
	 * Posts to the UI thread, so callers on other threads can use it. In that case listAdapter and
	 * gridAdapter still hold their old values right after this returns. Both adapters are rebuilt
	 * over the same list, and visibility follows the current view mode.
	 */
	private void createAdapters(final ArrayList<Book> bookList) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				listAdapter = createAdapter(R.layout.op2_adapter_bookshelf, libraryListView, bookList);
				gridAdapter = createAdapter(R.layout.op2_adapter_grid_bookshelf, libraryGridView, bookList);

				if (getViewMode().equals(Constants.viewGrid)) {
					libraryListView.setVisibility(View.GONE);
					libraryGridView.setVisibility(View.VISIBLE);
					gridRefreshLayout.setVisibility(View.VISIBLE);
					listRefreshLayout.setVisibility(View.GONE);
				} else {
					libraryGridView.setVisibility(View.GONE);
					libraryListView.setVisibility(View.VISIBLE);
					gridRefreshLayout.setVisibility(View.GONE);
					listRefreshLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Null checks cover calls made before initViews has created the banner.
	 */
	public void hideBanner() {
		if (membershipBanner != null) {
			membershipBanner.dismiss();
		}
	}

	public void showBanner() {
		if (membershipBanner != null) {
			membershipBanner.show();
		}
	}

	public void hideProgress() {
		progressDialog.dismiss();

	}

	/**
	 * After 2000 ms, clears the spinner on whichever wrapper is still refreshing. new Handler()
	 * binds to the calling thread's Looper, so it must be called from a thread that has one, such
	 * as the main thread.
	 */
	public void stopRefreshingDelayed() {

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {

				if (gridRefreshLayout != null) {
					if (gridRefreshLayout.isRefreshing()) {
						gridRefreshLayout.setRefreshing(false);
					}
				}

				if (listRefreshLayout != null) {
					if (listRefreshLayout.isRefreshing()) {
						listRefreshLayout.setRefreshing(false);
					}
				}
			}
		}, 2000);
	}

	/**
	 * Builds the option labels for one book from its download status, book status, update-required
	 * type and the subscription matching the current tab. It then may add a groups entry, wraps
	 * the labels into menu maps and shows the popup next to the tapped view.
	 */
	private void showMoreMenu(final String id, final View view) {
		sourceType = loadSourceType();

		// Only one popup may be open at a time. The dismiss listener in createContextMenu resets
		// contextMenu so a later tap can open a new one.
		if (contextMenu != null) {
			return;
		}
		Integer status = 0;
		String downloadOptionText = getResources().getString(R.string.op2_BOOKSHELF_DOWNLOAD);
		String updateOptionText = getResources().getString(R.string.op2_COMMON_UPDATE);

		Book book = findBookById(id);
		// book and book2 are the same object, since both come from the same lookup.
		Book book2 = findBookById(id);

		status = book.getDownloadStatus();
		int bookType = book2.getBookStatus();
		int loanStatus = book2.getUpdateRequiredOnType();
		ArrayList<Subscription2> subList = book2.getSubscriptions();
		String subStatus = "";
		String subOrderNo = "";
		String status2 = "";

		// When several subscriptions match the tab, the last one wins. When none match, status2
		// and subOrderNo stay "", so none of the "expired" or "active" branches below can apply.
		for (int i = 0; i < subList.size(); i++) {
			Subscription2 sub = (Subscription2) book2.getSubscriptions().get(i);
			if (sub.getType().equals(sourceType)) {
				status2 = sub.getStatus();
				subOrderNo = sub.getExpiry();
			}
		}

		boolean isFreebook;
		// isFreebook is false only when the expiry string contains "2599". An empty subOrderNo,
		// meaning no matching subscription, gives true.
		if (subOrderNo.contains("2599"))
			isFreebook = false;
		else
			isFreebook = true;

		// Download status 1 turns the second option into delete. Status 2 or 3 turns both the
		// download and update labels into cancel. Any other status keeps download and update.
		if (status == 1) {
			downloadOptionText = getResources().getString(R.string.op2_BOOKSHELF_DELETE_TITLE);
		} else if (status == 2 || status == 3) {
			downloadOptionText = getResources().getString(R.string.op2_BOOKSHELF_CANCEL_DOWNLOAD);
			updateOptionText = getResources().getString(R.string.op2_BOOKSHELF_CANCEL_DOWNLOAD);
		}
		// Branches are tried in order: book status 3, then expired, then update needed (loanStatus
		// 1 or 2), then active portal. On a portal tab with an active subscription, a book for
		// sale gets [Overview, download text, Buy]. The same book not for sale but with isFreebook
		// true gets Extend as its third item. Other cases get only two items.
		String[] options;
		Boolean availableForSale = book2.hasActivePortal();
		if (bookType == 3 && sourceType.equals("library")) {
			options = (new String[] { getResources().getString(R.string.op2_OVERVIEW),
					getResources().getString(R.string.op2_BOOKSHELF_RETURN_BOOK) });

		} else if (bookType == 3)
			options = (new String[] { getResources().getString(R.string.op2_OVERVIEW),
					getResources().getString(R.string.op2_BOOKSHELF_REMOVE) });

		// expired eBook from the online portal
		else if (status2.equals("expired") && sourceType.equals("portal")) {
			options = (new String[] { getResources().getString(R.string.op2_OVERVIEW),
					getResources().getString(R.string.op2_BOOKSHELF_BUY),
					getResources().getString(R.string.op2_BOOKSHELF_REMOVE) });

		}

		// expired eBook from library
		else if (status2.equals("expired") && sourceType.equals("library"))
			options = (new String[] { getResources().getString(R.string.op2_OVERVIEW),
					getResources().getString(R.string.op2_BOOKSHELF_RETURN_BOOK) });

		// other expired eBook
		else if (status2.equals("expired")) {
			options = (new String[] { getResources().getString(R.string.op2_OVERVIEW),
					getResources().getString(R.string.op2_BOOKSHELF_REMOVE) });
		}

		else if ((loanStatus == 1 || loanStatus == 2) && sourceType.equals("library")) {
			options = (new String[] { getResources().getString(R.string.op2_OVERVIEW), updateOptionText,
					getResources().getString(R.string.op2_BOOKSHELF_RETURN_BOOK) });
		}

		// for library user
		else if (loanStatus != 1 && loanStatus != 2 && sourceType.equals("library")) {
			options = (new String[] { getResources().getString(R.string.op2_OVERVIEW), downloadOptionText,
					getResources().getString(R.string.op2_BOOKSHELF_RETURN_BOOK) });
		} else if (loanStatus == 1 || loanStatus == 2) {
			options = (new String[] { getResources().getString(R.string.op2_OVERVIEW), updateOptionText,
					getResources().getString(R.string.op2_BOOKSHELF_REMOVE) });
		}

		else if (sourceType.equals("portal") && status2.equals("active") && availableForSale) {
			options = (new String[] { getResources().getString(R.string.op2_OVERVIEW), downloadOptionText,
					getResources().getString(R.string.op2_BOOKSHELF_BUY) });
		} else if (sourceType.equals("portal") && status2.equals("active") && isFreebook) {
			options = (new String[] { getResources().getString(R.string.op2_OVERVIEW), downloadOptionText,
					getResources().getString(R.string.op2_BOOKSHELF_EXTEND) });
		}

		else {
			options = (new String[] { getResources().getString(R.string.op2_OVERVIEW), downloadOptionText });
		}

		ArrayList<String> items = new ArrayList<String>();
		for (int i = 0; i < options.length; i++) {
			items.add(options[i]);
		}

		// The groups entry is added only when AppConstants2.version is 2, the book status is not
		// 3, the subscription is not expired and no update is needed. A pending count of 3 gives
		// "<label> (3)", which is why handleMenuAction matches this entry with startsWith.
		if (AppConstants2.version == 2 && bookType != 3 && !status2.equals("expired") && loanStatus != 1 && loanStatus != 2) {
			int groupCount = book.getPendingInvites();
			String myGroupsTitle = getResources().getString(R.string.op2_BOOKSHELF_MY_GROUPS_OPTION);
			if (groupCount > 0) {
				myGroupsTitle += " (" + groupCount + ")";

			}
			items.add(myGroupsTitle);
		}

		ArrayList<HashMap<String, Object>> menuItems = buildMenuItems(items);
		PopupWindow menu = createContextMenu(menuItems, id);
		showMenuAt(view, menu);
	}

	private void showToast(String message) {
		AppUtils.showToast(activity, message, Toast.LENGTH_SHORT);
	}

	/**
	 * Closes the menu first, then reads the book id from the list's tag and the action from the
	 * clicked row's tag. Overview is posted directly, and every other action goes through
	 * handleMenuAction.
	 */
	class ContextMenuItemListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapter, final View view, int position, long id) {
			if (contextMenu != null) {
				contextMenu.dismiss();
				contextMenu = null;
			}

			// the menu list is tagged "bookshelfContextMenu_<bookId>"
			String[] tags = ((String) ((View) view.getParent()).getTag()).split("_");
			// tags[1] keeps only the text between the first and second underscore.
			String bookId = tags[1];
			String menuAction = (String) view.getTag();
			if (menuAction.equals(getResources().getString(R.string.op2_OVERVIEW))) {
				postEvent("showOverview", bookId);
			} else {
				handleMenuAction(menuAction, bookId);
			}
		}
	}

	/**
	 * Notifies the adapter for the current mode, then setBooks rebuilds both adapters from the
	 * same list.
	 */
	public void refreshBooks() {
		if (currentTab.equals(Constants.viewList) && listAdapter != null) {
			listAdapter.notifyDataSetChanged();
			setBooks(books);
		}
		if (currentTab.equals(Constants.viewGrid) && gridAdapter != null) {
			gridAdapter.notifyDataSetChanged();
			setBooks(books);
		}
	}

	private void showMenuAt(View view, PopupWindow menu) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int offsetX = location[0], offsetY = location[1];

		Display disp = getActivity().getWindowManager().getDefaultDisplay();
		int screenHeight = disp.getHeight();
		int measuredHeight = view.getMeasuredHeight();
		// Example: view top 1500, view height 200 and popup height 400 give 2100. On a 1920-pixel
		// screen that exceeds the height, so the popup opens at 1500. Otherwise it opens at top
		// plus height minus 10, overlapping the view's bottom edge by 10 px.
		int counter = offsetY + measuredHeight + ContextMenuPopup.getPopupHeight();

		// show the menu at the top of the view when it would run past the screen bottom
		if (counter > screenHeight) {
			menu.showAtLocation(view, Gravity.NO_GRAVITY, offsetX, offsetY);
		} else {
			offsetY = (offsetY + measuredHeight + (-10));
			menu.showAtLocation(view, Gravity.NO_GRAVITY, offsetX, offsetY);
		}
	}

	private PopupWindow createContextMenu(ArrayList<HashMap<String, Object>> menuItems, String id) {
		// The list's tag carries the book id that ContextMenuItemListener later splits out.
		contextMenuList = new ListView(activity);
		contextMenu = ContextMenuPopup.createPopup(menuItems, activity, contextMenuList);
		contextMenuList.setTag("bookshelfContextMenu_" + id);
		contextMenuList.setOnItemClickListener(new ContextMenuItemListener());
		// Nulling both fields on dismiss is what lets showMoreMenu open the next menu.
		contextMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				contextMenu = null;
				contextMenuList = null;
			}
		});

		return contextMenu;
	}

	/**
	 * When offline, shows a toast and posts no event.
	 */
	private void startDownload(boolean onlineStatus, String bookId) {
		if (!onlineStatus) {
			showToast(getString(R.string.op2_COMMON_INTERNET_NOT_AVAILABLE));
		} else {
			postEvent("addBookForDownload", bookId);
			Analytics.sendEventWithLabel("Bookshelf", "Book Download Start", bookId);
		}
	}

	/**
	 * Packs the reader target into a JSON payload for the showReader event. JSONObject.put with a
	 * null value removes the key, so when href is null the payload carries no "href".
	 */
	private void openReader(String key, String href, String idref) {

		JSONObject data = new JSONObject();
		try {
			data.put("key", key);
			data.put("href", href);
			data.put("idref", idref);
			data.put("readerLaunchOrigin", 5);

			postEvent("showReader", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the list reference and rebuilds both adapters over it.
	 */
	public void setBooks(ArrayList<Book> books) {
		this.books = books;

		createAdapters(books);
	}

	/**
	 * The anonymous subclass routes adapter callbacks. A book selection posts loadCoverImage,
	 * action buttons go to handleButtonClick with the view's tag, and item taps go to
	 * onBookClicked. A download status of 1, -1, 0 or 4 closes any open menu. Each call overwrites
	 * currentAdapter.
	 */
	private BookAdapter createAdapter(int layout, GridView view, ArrayList<Book> bookList) {
		currentAdapter = new BookAdapter(activity, layout, bookList, loadSourceType()) {
			@Override
			public void onBookSelected(String uri) {
				postEvent("loadCoverImage", uri);
			}

			@Override
			public void onActionClick(View view) {
				String className = (String) view.getTag();
				handleButtonClick(className, view);
			}

			@Override
			public void onDownloadProgress(Integer status) {
				if (status == 1 || status == -1 || status == 0 || status == 4) {
					dismissContextMenu(status);
				}
			}

			@Override
			public void onItemClick(View view) {
				Log.d("", "BookshelfItemClicked************");
				onBookClicked(view);
			}
		};

		currentAdapter.notifyDataSetChanged();

		view.setAdapter(currentAdapter);

		return currentAdapter;
	}

	private void dismissContextMenu(Integer status) {
		// Runs the dismiss on the UI thread, so it can be called from any thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (contextMenu != null) {
					contextMenu.dismiss();
				}
			}
		});
	}

	/**
	 * The view's tag is the book id. On the "eReader 1.0" tab the book opens in the external
	 * reader by ISBN. A downloaded book (status 1) is re-downloaded if an update is required and
	 * otherwise opens at its last position. Any other book shows its overview.
	 */
	private void onBookClicked(View view) {
		String className = (String) view.getTag();
		Book book = findBookById(className);
		Integer status = 0;
		status = book.getDownloadStatus();

		String userId = activity.getProfileId();
		String bookType = loadSourceType();

		if (bookType.equals("eReader 1.0")) {
			openEReader(userId, book.getIsbn());
		} else if (status == 1) {
			int loanStatus = book.getUpdateRequiredOnType();
			if (loanStatus == 1 || loanStatus == 2)
				postEvent("reDownloadBook", className);
			else
				openLastPosition(className);
		} else {
			postEvent("showOverview", className);
		}

	}

	/**
	 * Compares the picked label with the same localized strings used to build the menu. The first
	 * match wins. Download, update, return, buy and extend need a connection, while delete,
	 * groups, cancel and remove do not. A label that matches nothing is ignored.
	 */
	private void handleMenuAction(String action, String bookId) {
		Boolean onlineStatus = isOnline();
		String downloadOptionText = getResources().getString(R.string.op2_BOOKSHELF_DOWNLOAD);

		if (action.equals(downloadOptionText)) {
			startDownload(onlineStatus, bookId);
		} else if (action.equals(getResources().getString(R.string.op2_BOOKSHELF_DELETE_TITLE))) {
			postEvent("deleteContent", bookId);
		}

		else if (action.startsWith(getResources().getString(R.string.op2_BOOKSHELF_MY_GROUPS_OPTION))) {
			postEvent("myGroups", bookId);
		}

		else if (action.equals(getResources().getString(R.string.op2_BOOKSHELF_CANCEL_DOWNLOAD))) {
			postEvent("cancelAnnotationDownload", bookId);
		}

		else if (action.equals(getResources().getString(R.string.op2_BOOKSHELF_REMOVE))) {
			postEvent("removeBook", bookId);
		}
		else if (action.equals(getResources().getString(R.string.op2_COMMON_UPDATE))) {
			if (!onlineStatus) {
				showToast(getString(R.string.op2_COMMON_INTERNET_NOT_AVAILABLE));
			} else {
				postEvent("reDownloadBook", bookId);
			}
		}
		else if (action.equals(getResources().getString(R.string.op2_BOOKSHELF_RETURN_BOOK))) {
			if (!onlineStatus) {
				showToast(getString(R.string.op2_COMMON_INTERNET_NOT_AVAILABLE));
			} else {
				postEvent("returnBook", bookId);
			}
		}

		else if (action.equals(getResources().getString(R.string.op2_BOOKSHELF_BUY))) {
			if (!onlineStatus) {
				showToast(getString(R.string.op2_COMMON_INTERNET_NOT_AVAILABLE));
			} else {
				postEvent("buyBook", bookId);
			}
		} else if (action.equals(getResources().getString(R.string.op2_BOOKSHELF_EXTEND))) {
			if (!onlineStatus) {
				showToast(getString(R.string.op2_COMMON_INTERNET_NOT_AVAILABLE));
			} else {
				postEvent("extendBook", bookId);
			}
		}
	}

	// button tags have the form "<buttonName>_<bookId>", or "0" for borrowing
	private void handleButtonClick(String className, View view) {
		Log.d("", "BookshelfButtonClicked************" + view);

		// The "0" tag posts borrowBook with "0" itself as the payload.
		if (className.equals("0")) {
			postEvent("borrowBook", className);
		} else {
			// Button names other than the three checked below do nothing.
			String[] parts = className.split("_");
			String buttonName = parts[0];
			String bookId = parts[1];

			if (buttonName.equals("moreBtn")) {
				showMoreMenu(bookId, view);
			} else if (buttonName.equals("cancelBtn")) {
				postEvent("cancelAnnotationDownload", bookId);
			} else if (buttonName.equals("downloadBtn")) {
				startDownload(isOnline(), bookId);
			}
		}
	}

	public void openEReader(String userId, String isbn) {
		try {
			String s = "exampleop1://view?isbn=" + isbn + "&userId=" + userId + "#Intent;end;";
			final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
			// NEW_TASK starts the other app in its own task.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setData(android.net.Uri.parse(s));
			i.addCategory(Intent.CATEGORY_BROWSABLE);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			startActivity(i);

		} catch (ActivityNotFoundException e) {
			// the reader app is not installed, open its store page instead
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + "air.com.example.ereader")));
			e.printStackTrace();
			return;
		}

	}

	/**
	 * The filter text and its clear button are always shown or hidden together.
	 */
	private void setSubjectFilterVisibility(int isVisible) {
		subjectFilterText.setVisibility(isVisible);
		clearFilterButton.setVisibility(isVisible);
	}

	/**
	 * The last read location is JSON with spineId and positionPercent. If it is null or empty, the
	 * reader opens with no href and an empty idref. A spineId of "0" also opens the reader without
	 * a position. Otherwise {"spineId":"ch3","positionPercent":"42"} gives href "#pos_42" and
	 * idref "ch3".
	 */
	private void openLastPosition(String bookId) {
		Book book = this.findBookById(bookId);
		String jsonStr = book.getLastReadLocation();
		String spineId = "";
		String positionPercent = null;
		if (jsonStr == null || jsonStr.equals("")) {
			this.openReader(bookId, positionPercent, spineId);
		} else {
			try {
				JSONObject jason = new JSONObject(jsonStr);
				spineId = jason.getString("spineId");
				if (spineId.equals("0")) {
					this.openReader(bookId, null, "");
					return;
				}
				positionPercent = jason.getString("positionPercent");
				positionPercent = "#pos_" + positionPercent;

			} catch (JSONException e) {
				e.printStackTrace();
			}
			this.openReader(bookId, positionPercent, spineId);

		}

	}

	/**
	 * Linear search comparing ids with equals. It returns the first match, or null when no book
	 * has that id, and requires books to be set.
	 */
	private Book findBookById(String className) {
		for (int i = 0; i < this.books.size(); i++) {
			Book book = books.get(i);
			String bookId = book.getBookId();
			if (bookId.equals(className)) {
				return book;
			}
		}
		return null;
	}

	/**
	 * The tag is compared with the view-mode constants. viewList fills the list adapter, and any
	 * other value fills the grid adapter. The adapter being filled must already exist, because a
	 * non-null list is passed straight to setBooks on it.
	 */
	public void showTabContent(String tag, ArrayList<Book> bookList) {
		this.currentTab = tag;
		this.books = bookList;

		if (resources.getBoolean(R.bool.op2_useLanguageOptionInBookshelf))
			settingsHelper.applySavedLanguage(getActivity());

		if (currentTab.equals(Constants.viewList)) {
			showGridBooks(View.GONE, null);
			showListBooks(View.VISIBLE, books);
		} else {
			showListBooks(View.GONE, null);
			showGridBooks(View.VISIBLE, books);
		}
	}

	/**
	 * Re-reads the view mode. If the adapter for that mode is missing, both adapters are built.
	 * Otherwise only that one is refilled and shown. A mode that is neither value only stores the
	 * list.
	 */
	public void updateBooks(ArrayList<Book> bookList) {
		this.books = bookList;
		currentTab = getViewMode();
		if (currentTab.equals(Constants.viewGrid)) {
			if (gridAdapter == null) {
				createAdapters(bookList);
			} else {
				showGridBooks(View.VISIBLE, bookList);
			}
		} else if (currentTab.equals(Constants.viewList)) {
			if (listAdapter == null) {
				createAdapters(bookList);
			} else {
				showListBooks(View.VISIBLE, bookList);
			}
		}
	}

	/**
	 * A null list only changes visibility and leaves the adapter's contents as they were.
	 */
	private void showGridBooks(int visible, ArrayList<Book> bookList) {
		libraryGridView.setVisibility(visible);
		gridRefreshLayout.setVisibility(visible);
		if (bookList != null) {
			gridAdapter.setBooks(bookList);
			gridAdapter.notifyDataSetChanged();
		}
	}

	public String getViewMode() {
		return activity.getDefaultView();
	}

	private void showListBooks(int visible, ArrayList<Book> bookList) {
		libraryListView.setVisibility(visible);
		listRefreshLayout.setVisibility(visible);
		if (bookList != null) {
			listAdapter.setBooks(bookList);
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Lets the activity be set before onActivityCreated. initFields later replaces it with
	 * getActivity().
	 */
	public void attachActivity(BookshelfActivity activity) {
		this.activity = activity;
	}

	public void addObserver(Observer observer) {
		observable.addObserver(observer);
	}

	/**
	 * notifyObservers delivers only when the changed flag is set, so setChanged must come first.
	 * Observers run synchronously on the calling thread before this returns.
	 */
	private void postEvent(String name, Object payload) {
		NamedPayload namedPayload = new NamedPayload(name, payload);
		observable.setChanged();
		observable.notifyObservers(namedPayload);
		observable.clearChanged();
	}

	/**
	 * Ignores a null subscription. It first shows the message strip with the info icon, then picks
	 * a message from product support, status, tab type and whether books are present. An
	 * unsupported product returns early, so the button, separator and click listener below are
	 * left unchanged.
	 */
	public void updateMembership(Subscription sub) {
		if (sub == null) {
			return;
		}
		String status = sub.getStatus();
		Boolean isProductSupported = sub.isActive();
		String sourceType = sub.getType();
		String expiryDate = sub.getExpiry();

		extendMembershipButton.setText(R.string.op2_BOOKSHELF_EXTEND_MEMBERSHIP);

		this.sourceType = sourceType;
		tabsMessageLayout.setVisibility(View.VISIBLE);
		tabsMessageText.setVisibility(View.VISIBLE);
		sortByButton.setVisibility(View.VISIBLE);
		tabsMessageText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.op2_info, 0, 0, 0);
		if (isProductSupported == false) {
			tabsMessageText.setText(getString(R.string.op2_BOOKSHELF_TAB_DISABLED));
			extendMembershipButton.setVisibility(View.GONE);
			separatorView.setVisibility(View.GONE);
			return;
		}
		// An active portal subscription with books hides the whole strip.
		if (status.equals("active") && books != null && books.size() > 0 && sourceType.equals("portal")) {
			tabsMessageLayout.setVisibility(View.GONE);
		} else if (status.equals("active") && books != null && books.size() > 0
				&& sourceType.equals("organization")) {
			if (!activity.getResources().getBoolean(R.bool.op2_op1Support)) {
				tabsMessageText.setText(sub.getName());
			} else
				tabsMessageText.setVisibility(View.GONE);
			tabsMessageText.setCompoundDrawables(null, null, null, null);
		} else if (sourceType.equals("library") && expiryDate.equals("-1") && status.equals("active")) {
			String noSubMessage = getString(R.string.op2_BOOKSHELF_NO_LIBRARY_MEMBERSHIP_SUBSCRIPTION);
			tabsMessageText.setText(noSubMessage);
			extendMembershipButton.setText(R.string.op2_BOOKSHELF_BUY_MEMBERSHIP);
		} else if (status.equals("active") && (books == null || books.size() == 0)) {
			sortByButton.setVisibility(View.GONE);
			if (activity.getSearchText().equals("")) {

				if (sourceType.equals("organization")) {
					tabsMessageText.setText(getString(R.string.op2_BOOKSHELF_NO_BOOKS_ASSIGNED));
					sortByButton.setVisibility(View.GONE);

				} else {
					String storeUrl = AppConstants2.defaultValue;

					String noInProductSub = getString(R.string.op2_BOOKSHELF_NO_BOOK_IN_MEMBERSHIP_SUBSCRIPTION);
					// The store text is appended underlined and coloured only when it is
					// non-empty.
					if (storeUrl.length() > 0) {

						noInProductSub += "<font color=\"#12A2E8\"> <u>" + storeUrl + "</u></font>";

					}
					tabsMessageText.setText(Html.fromHtml(noInProductSub));

				}

			} else
				tabsMessageLayout.setVisibility(View.GONE);
		} else if (status.equals("active") && sourceType.equals("library") && books != null
				&& books.size() > 0) {
			// Library with books: "[]" becomes the expiry date as dd MMM yyyy, "?" becomes the
			// notification count and "@" becomes the checkout limit. String.replace swaps every
			// occurrence. A library subscription with expiry "-1" was already caught above, so it
			// never gets here.
			String libraryExpiryInfo = getString(R.string.op2_BOOKSHELF_LIBRARY_EXPIRY_INFO);
			libraryExpiryInfo = libraryExpiryInfo.replace("[]", formatDate(AppUtils.getInstance().parseDate(sub.getExpiry())));
			libraryExpiryInfo = libraryExpiryInfo.replace("?", Integer.toString(activity.getNotificationCount()));
			int maxCheckouts = sub.getOrder();
			// An order of -1 falls back to Constants.maxRecentItems.
			if (maxCheckouts == -1) {
				maxCheckouts = Constants.maxRecentItems;
			}
			libraryExpiryInfo = libraryExpiryInfo.replace("@", Integer.toString(maxCheckouts));
			tabsMessageText.setText(libraryExpiryInfo);
		} else if (status.equals("expired") && sourceType.equals("library")) {
			tabsMessageText.setText(getString(R.string.op2_BOOKSHELF_LIBRARY_MEMBERSHIP_EXPIRED));
		}

		else if (status.equals("expired") && sourceType.equals("organization")) {
			activity.onOrganizationExpired();
		}

		else if (status.equals("expired")) {
			tabsMessageText.setText(getString(R.string.op2_BOOKSHELF_MEMBERSHIP_EXPIRED));
		}

		// The extend button and separator show only on the library tab. The eReader tab overrides
		// the message text instead. Any other type leaves the button and separator as they were.
		if (sourceType.equals("portal") || sourceType.equals("organization")) {
			extendMembershipButton.setVisibility(View.GONE);
			separatorView.setVisibility(View.GONE);
		} else if (sourceType.equals("library")) {
			extendMembershipButton.setVisibility(View.VISIBLE);
			separatorView.setVisibility(View.VISIBLE);
		} else if (sourceType.equals("eReader 1.0")) {
			if (books != null && books.size() > 0) {
				tabsMessageText.setText(getString(R.string.op2_op1SupportMessage));
			} else {
				sortByButton.setVisibility(View.GONE);
				tabsMessageText.setText(getString(R.string.op2_BOOKSHELF_NO_BOOKS_AVAILABLE));
			}
		}

		// Each call replaces the listener. It acts only when AppConstants2.defaultValue is non-empty and
		// appears in the current text.
		tabsMessageText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView tv = (TextView) v;
				String storeUrl = AppConstants2.defaultValue;
				if (tv.getText().length() > 0 && storeUrl.length() > 0 && tv.getText().toString().contains(storeUrl)) {
					activity.performBookshelfAction("url", storeUrl);
				}
			}
		});

	}

	/**
	 * Removing an observer that was never added has no effect in java.util.Observable.
	 */
	public synchronized void removeObserver(Observer observer) {
		observable.deleteObserver(observer);
	}

	/**
	 * A null date gives "". Month names follow the device's default locale.
	 */
	private String formatDate(Date date) {
		if (date != null) {
			return "" + new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(date);
		} else {
			return "";
		}
	}

	public void setSortButtonVisibility(int visibility) {
		// The null check lets this be called before initViews has looked up the button.
		if (sortByButton != null) {
			sortByButton.setVisibility(visibility);
		}

	}

}
