/*
 * Runs one book's detail screen: a header with cover, title and author, a row of tabs paged by a
 * ViewPager, and action buttons whose labels and visibility follow the book's download status and
 * subscription state. onCreate takes the current book from the library proxy, registers as its
 * observer, builds views, tabs and buttons, and then attaches to the overview presenter from the
 * application mediator. Download events that reach update() re-run the button layout and switch
 * tabs on or off, and a tab is only usable when the book holds entries for it. Reading and
 * bookmark choices end in onBookmarkPicked, which hands the location back as the activity result
 * and finishes.
 */
package com.tordenex.overview;

import app.events.NamedPayload;
import app.tabs.TabPagerAdapter;
import app.util.Analytics;
import app.util.StoragePaths;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;


import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;
import com.taldatra.util.DownloadManager2;
import com.taldatra.util.NetworkUtil;
import com.tordenex.bookshelf.mediator.BookshelfView;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Subscription2;
import com.tordenex.components.AccessCodeDialog;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.ReaderFlags;
import com.tordenex.main.ReaderState;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.mediator.ApplicationMediator;
import com.tordenex.main.model.BookshelfManager;
import com.tordenex.main.model.ContentItem;
import com.tordenex.overview.fragment.BookmarkFragment;
import com.tordenex.overview.fragment.EnrichmentFragment;
import com.tordenex.overview.fragment.OverviewDetailFragment;
import com.tordenex.overview.fragment.QuizListFragment;
import com.tordenex.overview.fragment.TableOfContentsFragment;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the callback the presenter calls into (refresh, library and book changes,
 * progress, host activity) and as an Observer of the current book model.
 */
public class ActivityOverview extends BaseActivity implements OverviewCallback, Observer {

	/**
	 * Created in onCreate after initViews, because it needs the TabHost after setup() and the
	 * pager. setupTabs adds pages through it, and getItem/getCurrentFragment are the only way this
	 * class reaches the fragments.
	 */
	private TabPagerAdapter tabAdapter;
	private TabHost tabHost;
	private ViewPager pager;
	
	/**
	 * Assigned near the end of onCreate, after setupTabs and updateButtons, so nothing on that
	 * startup path may call it.
	 */
	private BookmarkView presenter;
	
	/**
	 * Taken from AppFacade.getInstance(); used to look up the library proxy and the application
	 * mediator, and to send the two reset notifications in onDestroy.
	 */
	private c.a.a.a.c.b.a_2 mediator;
	/**
	 * The library's current book, observed for the life of the activity; every status, count and
	 * id decision reads from it.
	 */
	private Book bookModel;
	private ImageView coverImage;
	private StoragePaths coverPathHelper;

	private Button readButton;
	
	private ProgressBar overviewProgress, loaderProgress;
	private ImageView cancelImage;
	/**
	 * Tab tags from the launch extras. A tag's position here is also its child index in the
	 * TabWidget, because tabs are added in this order, and every index-based tab method relies on
	 * that.
	 */
	private String[] tabsList;
	
	private TextView titleView;
	private TextView authorView;
	private RelativeLayout progressLayout;
	
	private Button revokeButton;

	private Button downloadedRemoveButton;
	
	private TabHelper buttonStyler;

	/**
	 * When false, updateButtons hides the read and revoke buttons and onBookmarkPicked checks
	 * report-type bookmarks; when true, quizzes may be blocked by a resource flag.
	 */
	private boolean launchedFromBookshelf;

	private ImageView downloadImage;

	/**
	 * Scratch outputs of selectTabClass, read right after it inside the setupTabs loop.
	 */
	private Class<?> tabClass;

	private String tabTitle;

	private boolean redeemScreen; //set it true if user tries to redeem access code
	
	/**
	 * One listener shared by the read button, cover, cancel icon, both remove buttons and the
	 * close cross, dispatching on view id. Removing a revoked book deletes it through the
	 * presenter and closes the screen, while removing a downloaded book only passes its id to the
	 * presenter and the screen stays open.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();

			if (id == R.id.btn_read || id == R.id.img_book_cover) {
				onReadClicked();
			} else if (id == R.id.imgBtnCancel) {
				cancelDownload();
			} else if (id == R.id.btnRevokeBookRemove) {
				String bookId = bookModel.getBookId();
				presenter.deleteBook(bookId);
				finish();
			} else if (id == R.id.btnDownloadedBookRemove) {
				String bookId2 = bookModel.getBookId();
				presenter.showMessage(bookId2);
			} else if (id == R.id.img_btn_cross) {
				finish();
			}

		}
	};

	/**
	 * Precedence decides the result: book status 3 returns "revokedBook" before subscriptions are
	 * checked, an expired subscription beats an update flag, and update type 1 or 2 gives
	 * "outdated". For example, a book with status 3 and an expired subscription returns
	 * "revokedBook". An empty string means none of these apply, and callers test for exactly these
	 * strings.
	 */
	private String computeBookStatus() {
		
		if (bookModel.getBookStatus() == 3) {
			return "revokedBook";
		}		
	
		ArrayList<Subscription2> subscriptions = bookModel.getSubscriptions(); 
		for(int index  = 0; index < subscriptions.size(); index++) {
			
			Subscription2 sub = subscriptions.get(index);
			// Any expired subscription marks the book as expired.
			if (sub.getStatus().equals("expired")) { 
				return "expired";
			}
		}
		
		int updateStatus = bookModel.getUpdateRequiredOnType();
		
		if (updateStatus == 1 || updateStatus == 2) {
			return "outdated";
		}
		
		return "";
	}

	/**
	 * Passes true as the active flag, so each tab is still enabled only if the book has entries
	 * for it, and the overview tab is skipped. It runs after a finished download has loaded the
	 * book files.
	 */
	private void enableAllTabs() {
		
		int tabCount = tabsList.length;
		for (int index = 0; index < tabCount; index++) {
			updateTabState(index, tabsList[index], true);
		}

	}

	/**
	 * Does something only when the resource flag is set. It hides enrichment only if the adapter's
	 * first page is an OverviewDetailFragment, and does so on the UI thread whichever thread the
	 * observer callback arrives on.
	 */
	private void refreshEnrichmentFragment() {

		if (getResources().getBoolean(R.bool.op2_showEnrichmentInOverview)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					Fragment fragment = tabAdapter.getItem(0);
					if ( fragment instanceof OverviewDetailFragment) {
						OverviewDetailFragment detail = (OverviewDetailFragment) fragment;
						detail.hideEnrichment();
					}
				}
			});
		}
	}
	
	/**
	 * Must run after bookModel is set, because it reads hasActivePortal, and before the
	 * TabPagerAdapter is built. tabHost.setup() is required before tabs can be added to a TabHost
	 * that isn't hosted by a TabActivity.
	 */
	private void initViews() {
		
		coverPathHelper = StoragePaths.getInstance();
		
		pager = (ViewPager) findViewById(R.id.pager);
		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();
		tabHost.getTabWidget().setStripEnabled(false);
		tabHost.getTabWidget().setFocusableInTouchMode(false);

		coverImage = (ImageView) findViewById(R.id.img_book_cover);
		readButton = (Button) findViewById(R.id.btn_read);
		overviewProgress = (ProgressBar) findViewById(R.id.progressBarOverview);
		loaderProgress = (ProgressBar) findViewById(R.id.progressBarLoader);
		cancelImage = (ImageView) findViewById(R.id.imgBtnCancel);
		titleView = (TextView) findViewById(R.id.txt_book_title_overview);
		authorView = (TextView) findViewById(R.id.txt_book_author_overview);
		authorView = (TextView) findViewById(R.id.txt_book_author_overview);
		progressLayout = (RelativeLayout) findViewById(R.id.progressBarLayout);	
		ImageView bookTag = (ImageView) findViewById(R.id.sample_book_tag);
		downloadImage = (ImageView) findViewById(R.id.imgStartDownload);
		revokeButton = (Button) findViewById(R.id.btnRevokeBookRemove);
		downloadedRemoveButton = (Button) findViewById(R.id.btnDownloadedBookRemove);
		
		// The sample tag is only ever made visible here; otherwise it keeps its layout default.
		Boolean hasSpineId = bookModel.hasActivePortal();
		if (bookTag != null && hasSpineId == true) {
			bookTag.setVisibility(View.VISIBLE);
		}

		// The read and remove buttons may be missing from a layout and are null-checked, while the
		// cancel icon, cover and close cross are assumed present.
		if (readButton != null) {
			readButton.setOnClickListener(clickListener);
		}
		
		if (revokeButton != null) {
			revokeButton.setOnClickListener(clickListener);
		}
		if(downloadedRemoveButton != null) {
			downloadedRemoveButton.setOnClickListener(clickListener);
		}
		
		buttonStyler = new TabHelper(this);
		
		cancelImage.setOnClickListener(clickListener);
		coverImage.setOnClickListener(clickListener);
		findViewById(R.id.img_btn_cross).setOnClickListener(clickListener);
		
	}

	/**
	 * Builds the access-code dialog in redeem mode for this book, using the presenter for the code
	 * submission; onReadClicked reaches it on the redeem screen.
	 */
	private void showRegisterDialog() {
		AccessCodeDialog dialog = new AccessCodeDialog(this, R.layout.op2_dialog_register_access, presenter, bookModel.getBookId());
		dialog.setRedeemMode(true);
	}
	
	/**
	 * The launching intent must carry "tabsList" and "bookStatus", because both are dereferenced
	 * without checks. An empty status marks the book as new, so tabs start active, subject to
	 * their entry counts.
	 */
	private void setupTabs() {

		Bundle bundle = getIntent().getExtras();

		launchedFromBookshelf = bundle.getBoolean("isLaunchedFromBookshelf");
		String status = bundle.getString("bookStatus");
		Boolean isNewBook = status.equals("");

		tabsList = bundle.getStringArray("tabsList");

		// Quizzes stay launchable unless the resource flag is false and the screen came from the
		// bookshelf. For example, flag false with launchedFromBookshelf true gives false; flag
		// false when opened elsewhere gives true.
		boolean quiz = getResources().getBoolean(R.bool.op2_canLaunchQuizFromBookShelfOverview);
		Boolean canLaunchQuiz = true;
		if (!quiz && launchedFromBookshelf) {
			canLaunchQuiz = false;
		}

		Bundle extras = new Bundle();
		extras.putBoolean("canLaunchQuiz", canLaunchQuiz);
		extras.putBoolean("isLaunchedFromBookshelf", launchedFromBookshelf);

		int tabCount = tabsList.length;
		for (int index = 0; index < tabCount; index++) {

			String tabTag = tabsList[index];
			selectTabClass(tabTag);
			
			if (tabTag.equals("overview") || tabTag.equals("contents")) {
				extras.putString("bookStatus", status);
			}

			// Falls back to a plain text indicator when the helper returns no custom view.
			View tabView = createTabIndicator(tabTitle);
			if (tabView != null) {
				tabAdapter.addTab(tabHost.newTabSpec(tabsList[index]).setIndicator(tabView), tabClass, extras);
			} else {
				tabAdapter.addTab(tabHost.newTabSpec(tabsList[index]).setIndicator(tabTitle), tabClass, extras);
			}
			// Styles the TabWidget child at the same index as the tab just added.
			styleTab(index);
			updateTabState(index,  tabsList[index], isNewBook);
		}


	}

	/**
	 * Depends on the action-bar window feature requested in onCreate before setContentView; the up
	 * arrow is handled in onOptionsItemSelected.
	 */
	private void setupActionBar() {

		ActionBar actionBar = getActionBar();

		actionBar.setIcon(R.drawable.op2_blank_logo);
		actionBar.setTitle(getResources().getString(R.string.op2_OVERVIEW_TITLE_BOOK_INFO));  

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
	}
	
	/**
	 * Control Dark filter on cover image.
	 */
	private void updateCoverAlpha() {
		
		// Full opacity only when download status is 1 and computeBookStatus is empty. A status 1
		// book that is outdated, or any book in status 2, gets 0.2.
		if (bookModel.getDownloadStatus() == 1) {
	
			String status = computeBookStatus();
			if (status.equals("revokedBook") || status.equals("expired") || status.equals("outdated")) {
				
				coverImage.setAlpha(.2f);
			}
			else { 
				coverImage.setAlpha(1f);
			}
		}
		else {
			coverImage.setAlpha(.2f);
		}
	}

	/**
	 * The second line reads "<By label> <author>" when an author is present, and otherwise shows
	 * the test plan year value.
	 */
	private void setupHeader() {

		updateTitle();
		
		String bookAuthor = bookModel.getAuthor();
		String bookDate = bookModel.getTestPlanYear();

		if (bookAuthor != null && !bookAuthor.equals("")) {

			String label = getResources().getString(R.string.op2_COMMON_BY);
			bookDate = label + " " + bookAuthor;
		}

		authorView.setText(bookDate);
	}
	
	/**
	 * Disables the first bookmarks tab regardless of its count; a later enableAllTabs or
	 * updateTabState re-evaluates it.
	 */
	@Override
	public void onLibraryChanged() {
		int totalTabs = tabsList.length;
		for (int i = 0; i < totalTabs; i++) {
			if(tabsList[i].equals("bookmarks")) {
				setTabEnabled(i, false);
				break;
			}
		}
	}

	/**
	 * On phones, titles over 61 characters are cut to the first 61 plus "...", 64 characters in
	 * all, over three lines. Tablets keep the full text and let the TextView ellipsize at the end
	 * of the third line.
	 */
	public void updateTitle() {
		
		titleView.setText(bookModel.getTitle());
		boolean isTablet = getResources().getBoolean(R.bool.op2_isTablet);
		
		if(!isTablet) {
			if(titleView.getText().length()>61) {
				String titleTxt=titleView.getText().toString().substring(0,61)+"...";
				titleView.setText(titleTxt);					
				titleView.setLines(3);
			}
		} else {
			titleView.setLines(3);
			titleView.setEllipsize(TextUtils.TruncateAt.END);		
		}
		
	}
	
	public String getBookTitle() {
		return bookModel.getTitle();
	}

	/**
	 * Only hands code 101 and the book id to the presenter, which carries out the request.
	 */
	public void cancelDownload() {
		presenter.showMessage(101, bookModel.getBookId());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The action-bar feature must be requested before setContentView. The "isRedeemScreen" extra
	 * is read only when present, and the toast appears whenever the extra exists, even if it is
	 * false.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);

		setContentView(R.layout.op2_activity_overview);
		
		mediator = AppFacade.getInstance();
		BookshelfManager manager = (BookshelfManager) mediator.retrieveProxy("LIBRARY_PROXY");
		bookModel = manager.getCurrentBook();
		
		if(getIntent().hasExtra("isRedeemScreen")){
			redeemScreen = getIntent().getBooleanExtra("isRedeemScreen", false);
			AppUtils.showToast(this, getString(R.string.op2_MYGROUP_REDEEM_MESSAGE), Toast.LENGTH_LONG);
		}
		
		bookModel.addObserver(this);
		initViews();
		
		tabAdapter = new TabPagerAdapter(this, tabHost, pager);

		setupHeader();
		setupTabs();
		setupActionBar();
		updateButtons();
		
		ApplicationMediator appMediator = (ApplicationMediator) mediator.retrieveMediator("ApplicationMediator");
		presenter = appMediator.getOverview();
		presenter.attach(this);
		
		// Only a tablet layout outside the redeem screen loads the local cover directly. Phones,
		// after initialising DownloadManager2, and redeem screens ask the presenter to show its
		// dialog with the cover URL.
		if (!redeemScreen && ReaderFlags.isTabletLayout) {
			loadCoverImage(coverImage);
		} else {
			if(!ReaderFlags.isTabletLayout)	{
				DownloadManager2.init(this);
			}
			presenter.showDialog(bookModel.getBookId(), bookModel.getCoverUrl());
		}
	}

	/**
	 * Removing the observer stops the book model from calling back into a finished activity. The
	 * two notifications go to the mediator and the presenter's dialog is dismissed.
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();
		
		ReaderFlags.isDebugLogging=false;
		bookModel.deleteObserver(this);
		mediator.sendNotification("INITIALIZE_BOOKDETAIL");
		mediator.sendNotification("INITIALIZE_ANNOTATION");
		
		presenter.dismissDialog();
	}

	/**
	 * Consumes every item by returning true; only the home/up item acts, closing the screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();	
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Adds a fixed entry before super, so the saved Bundle never goes out empty.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Order matters. The redeem screen opens the access-code dialog first. Then any update type
	 * other than -1 wins over download status: offline shows a toast, online sends code 100. Only
	 * after that does status 1 open the reader, while 4, -1 and 0 go through the same network
	 * check; 2 and 3 do nothing. A network type below 1 counts as offline, so a downloaded book
	 * with update type 1 takes the update path, not the reader.
	 */
	public void onReadClicked() {

		if(redeemScreen) {
			showRegisterDialog();
			return ;
		} 
		
		
		int status = bookModel.getDownloadStatus();
		int updateType = bookModel.getUpdateRequiredOnType();
		
		if (updateType != -1) {
			int internetStatus = NetworkUtil.getNetworkType(ActivityOverview.this);
			
			if (internetStatus < 1) {
				AppUtils.showToast(this,getString(R.string.op2_COMMON_INTERNET_NOT_AVAILABLE), Toast.LENGTH_SHORT);
			}
			else {
				presenter.showMessage(100, bookModel.getBookId());
			}
			return;
		}
		
		if (status == 1) {
			launchReader(bookModel.getBookId());
		} else if (status == 4 || status == -1 || status == 0) {
			
			int networkStatus = NetworkUtil.getNetworkType(ActivityOverview.this);
			if(networkStatus < 1) {
				AppUtils.showToast(this,getString(R.string.op2_COMMON_INTERNET_NOT_AVAILABLE), Toast.LENGTH_SHORT);	
			}
			
			else {
				presenter.showMessage(100, bookModel.getBookId());
			}		
		}
	}

	/**
	 * First lays out buttons from the download status when opened from the bookshelf, and
	 * otherwise hides read and revoke. The launch extra "bookStatus", not computeBookStatus, then
	 * overrides this, so an expired book opened elsewhere still ends with revoke visible.
	 */
	public void updateButtons() {

		if (launchedFromBookshelf) {
			updateDownloadState(bookModel.getDownloadStatus());
		} else {
			readButton.setVisibility(View.GONE);
			revokeButton.setVisibility(View.GONE);
		}	
		
		Bundle extras = getIntent().getExtras();
		String status = extras.getString("bookStatus");
		
		if(redeemScreen) {
			buttonStyler.setButtonText(readButton, ActivityOverview.this,getString(R.string.op2_BOOKSHELF_REDEEM_ACCESS_TITLE), R.drawable.op2_selected_read_btn);			
		} else {
			
			if (status.equals("expired") || status.equals("revokedBook")) {
				readButton.setVisibility(View.GONE);
				revokeButton.setVisibility(View.VISIBLE);
			}
			else if (status.equals("outdated")) {
				revokeButton.setVisibility(View.GONE);
				buttonStyler.setButtonText(readButton, ActivityOverview.this, getString(R.string.op2_COMMON_UPDATE), R.drawable.op2_selected_read_btn);
			}
		}
	}

	/**
	 * The book model must send a NamedPayload, and for "downloadStatusChanged" its payload must be
	 * an Integer status.
	 */
	@Override
	public void update(Observable observable, Object data) {

		NamedPayload payload = (NamedPayload) data;
		String event = payload.name;

		if (event.equals("coverImageDownloaded")) {
			loadCoverImage(coverImage);
		} else if (event.equals("downloadStatusChanged")) {
			Integer downloadStatus = (Integer) payload.payload;
			updateDownloadState(downloadStatus);
			if(downloadStatus==1) {
				Analytics.sendEventWithLabel("Bookshelf", "Book Download Success", bookModel.getBookId());
				// Reports download success to analytics and sends presenter code 104 before the
				// book files are loaded.
				presenter.showMessage(104, bookModel.getBookId());
				// the tabs count what the downloaded book's files hold
				((BookshelfManager) mediator.retrieveProxy("LIBRARY_PROXY")).loadBookFiles(bookModel, "all", true);
				enableAllTabs();

				// Enrichment is shown only if the page currently visible is the overview detail
				// fragment, and its book-status line is hidden there.
				if (getResources().getBoolean(R.bool.op2_showEnrichmentInOverview)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							
							Fragment fragment = tabAdapter.getCurrentFragment();
							
							if ( fragment instanceof OverviewDetailFragment) {
								OverviewDetailFragment detail = (OverviewDetailFragment) fragment;
								detail.showEnrichment();
								detail.setBookStatusVisible(View.GONE);
							}
						}
					});	
				}
			}
			// The contents tab is disabled again through onRefresh, because
			// setAllTabsEnabled(false) still leaves contents enabled when it has more than one
			// entry.
			if (downloadStatus ==0) {
				setAllTabsEnabled(false);
				onRefresh();
				refreshEnrichmentFragment();	
			}
			
		}

	}

	/**
	 * Requires every tab indicator, custom or plain, to contain an android.R.id.title TextView.
	 */
	private void styleTab(int index) {

		TabWidget tabWidget = tabHost.getTabWidget();
		View currentTabView = tabWidget.getChildAt(index);
		TextView textView = (TextView) currentTabView.findViewById(android.R.id.title);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

		textView.setTextColor(getResources().getColor(R.color.op2_bookshelfTabColor));
		textView.setTypeface(null, Typeface.BOLD);
		textView.setAllCaps(false);
		textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
	}

	/**
	 * May return null, which setupTabs handles by using a text indicator.
	 */
	private View createTabIndicator(String tabTitle) {
		return buttonStyler.createTabIndicator(tabTitle);
	}

	/**
	 * Reads the last-read JSON: "positionPercent" 42 becomes "#pos_42", and "spineId" is taken as
	 * is. With no saved location, position stays null and spineId empty. A parse failure keeps
	 * whatever was read before it, so a missing spineId still leaves the position set.
	 */
	private void launchReader(String bookId) {

		String path = bookModel.getLastReadLocation();
		
		String spineId = "";
		String position = null;
		
		if (path != null && !path.equals("")) {
			JSONObject jsonTitle = null;
			try {
				 jsonTitle = new JSONObject(path);
				 
				 position = jsonTitle.getString("positionPercent");
				 position = '#'+"pos_"+position;
				 spineId = jsonTitle.getString("spineId");
				 
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
		
		launchReaderAt(bookId, position, spineId);
	}

	/**
	 * Both fields are reset first, so an unknown tag yields a null class and empty title instead
	 * of the previous tab's values.
	 */
	private void selectTabClass(String tabTag) {
	
		tabClass = null;
		tabTitle = "";
		
		if(tabTag.equals("overview")) {
			tabClass = OverviewDetailFragment.class;
			tabTitle = getString(R.string.op2_OVERVIEW);
		}
		else if (tabTag.equals("contents")) {
			tabClass = TableOfContentsFragment.class;
			tabTitle = getString(R.string.op2_COMMON_TAB_CONTENT);
		}
		else if(tabTag.equals("enrichments")) {
			tabClass = EnrichmentFragment.class;
			tabTitle = getString(R.string.op2_COMMON_TAB_ENRICHMENT);
		}
		else if(tabTag.equals("quizzes")) {
			tabClass = QuizListFragment.class;
			tabTitle = getString(R.string.op2_COMMON_TAB_QUIZZES);
		}
		else if (tabTag.equals("bookmarks")) {
			tabClass = BookmarkFragment.class;
			tabTitle = getString(R.string.op2_OVERVIEW_BOOKMARKS);
		}		
	}

	/**
	 * Same loop as enableAllTabs with a chosen flag; false still keeps contents enabled when it
	 * has more than one entry.
	 */
	private void setAllTabsEnabled(boolean enabled) {
		
		int tabCount = tabsList.length;
		for (int index = 0; index < tabCount; index++) {
			updateTabState(index, tabsList[index], enabled);
		}

	}

	/**
	 * Disables the first contents tab regardless of its entries, overriding the rule in
	 * updateTabState.
	 */
	@Override
	public void onRefresh() {
		int totalTabs = tabsList.length;
		for (int i = 0; i < totalTabs; i++) {
			if(tabsList[i].equals("contents")) {
				setTabEnabled(i, false);
				break;
			}
		}
	}
	
	/**
	 * Counts entries per tag from the book model; an unknown tag counts 0 and is disabled.
	 * Examples: contents with 1 entry and inactive gives disabled, contents with 2 entries and
	 * inactive gives enabled, quizzes with 3 topics and active gives enabled, and bookmarks with 0
	 * gives disabled.
	 */
	private void updateTabState(int index, String tabName, Boolean isActive) {

		if (tabName.equals("overview")) {
			return; // no need to disable overview tab
		}
		
		int itemCount = 0;
		if ( tabName.equals("contents") ) {
			itemCount = bookModel.getTocEntries().size();
		}
		else if (tabName.equals("enrichments") ) {
			itemCount = bookModel.getEnrichments().size();
		}
		else if (tabName.equals("quizzes") ) {
			itemCount = bookModel.getTopics().size();
		}
		else if (tabName.equals("bookmarks") ) {
			itemCount = bookModel.getAnnotations().size();
		}

		boolean enable = (itemCount >= 1) && isActive;
		
		// The contents tab stays enabled whenever it has more than one entry.
		if(tabName.equals("contents") && itemCount>1) {
			enable = true;
		}
		setTabEnabled(index, enable);
	}
	
	/**
	 * Forwards the bookmark as text with code 103.
	 */
	@Override
	public void onBookmarkOpened(JSONObject book) {
		presenter.showMessage(103, book.toString());
	}

	/**
	 * Opens the progress layer with status 3, which shows the progress bar and cancel icon, then
	 * sets the bar's value on the UI thread.
	 */
	private void showDownloadProgress(Integer data) {

		final Integer progress = data;

		// 0 is View.VISIBLE.
		showProgressLayer(0, 3); 
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				overviewProgress.setProgress(progress);
			}
		});
	}

	@Override
	public String getBookId() {
		return bookModel.getBookId();
	}

	/**
	 * Loads the cover saved for this book from local storage, scaled to the overview dimensions,
	 * together with the no-cover drawable. A null target does nothing.
	 */
	public void loadCoverImage(ImageView targetView) {
		
		int thumbnailWidth = (int) getResources().getDimensionPixelSize(	R.dimen.op2_overviewImageWidth);
		int thumbnailHeight = (int) getResources().getDimensionPixelSize(	R.dimen.op2_overviewImageHeight);

		if (targetView != null) {

			String bookId = bookModel.getBookId();
			String coverPath = coverPathHelper.getBookCoverPath(bookId);
			Bitmap albumBitmap = AppUtils.getInstance().loadScaledBitmap(coverPath, this, R.drawable.op2_no_cover,	thumbnailWidth, thumbnailHeight); 
			targetView.setImageBitmap(albumBitmap);
		}

	}

	/**
	 * The key holds the book id, and the origin is 1. org.json drops a key put with a null value,
	 * so a null position leaves out "href" altogether.
	 */
	private void launchReaderAt(String files, String position, String spineId) {
		
		JSONObject bookData = new JSONObject();
		
		try {
			bookData.put("key", files);
			bookData.put("href", position);
			bookData.put("idref", spineId);
			bookData.put("readerLaunchOrigin", 1);
			onBookmarkPicked(bookData);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The label is looked up at once, but enabling and recolouring run on the UI thread. The index
	 * must be an existing tab.
	 */
	private void setTabEnabled(final int index, final Boolean enabled) {
		
		TabWidget tabWidget = tabHost.getTabWidget();
		View currentTabView = tabWidget.getChildAt(index);
		final TextView tabLabel = (TextView) currentTabView.findViewById(android.R.id.title);
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tabHost.getTabWidget().getChildTabViewAt(index).setEnabled(enabled);
				if(enabled) {
					tabLabel.setTextColor(getResources().getColor(R.color.op2_overviewTitleColor));
				} else {
					tabLabel.setTextColor(getResources().getColor(R.color.op2_tabbing_disable));
				}
			}
		});
		
	}


	/**
	 * Outside the bookshelf, "HDLReports" bookmarks are refused with a toast while
	 * ReaderState.selectedTitle is "2". Then, if "idref" is itself JSON text holding a spineId, it
	 * is replaced by that spineId. Any JSON failure is only logged and the bookmark is still
	 * returned.
	 */
	@Override
	public void onBookmarkPicked(JSONObject bookmark) {
		try {
			
			if (!launchedFromBookshelf) {
				if (bookmark.has("type") && bookmark.getString("type").equals("HDLReports") && ReaderState.selectedTitle.equals("2")) {
					AppUtils.showToast(this, getString(R.string.op2_OVERVIEW_REPORT_VALIDATION_MSG), Toast.LENGTH_SHORT);
					return;
				}
			}
			
			String anchor = bookmark.getString("idref");
			JSONObject anchorObj;
			
			anchorObj = new JSONObject(anchor);		
			anchor = anchorObj.getString("spineId");
			bookmark.put("idref", anchor);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Intent data = new Intent();
		data.putExtra("data", bookmark.toString());
		// The result must be set before finish() for the caller to receive it.
		this.setResult(RESULT_FIRST_USER, data);
		this.finish();

		// On phone layouts the presenter also opens the reader, when it is a BookshelfView.
		if (!ReaderFlags.isTabletLayout) {
			if (presenter instanceof BookshelfView) {
				((BookshelfView) presenter).openReader(bookmark);
			}
		}
	}

	/**
	 * Status 1 shows read, revoke or update controls. Status 2 shows the loader, 3 shows the
	 * progress bar with cancel, and -1, 0 and 4 show the download button; any other value changes
	 * nothing. For example, status 1 with an empty book status hides the download icon, shows the
	 * remove-downloaded button and labels read as "read now".
	 */
	private void updateDownloadState(Integer downloadStatus) {

		Integer status = downloadStatus.intValue();

		if (status == 1) {

			showDownloadProgress(bookModel.getSortOrder());
			showProgressLayer(View.GONE, 1); 
			
			String bookStatus = computeBookStatus();
			updateCoverAlpha();
			
			downloadImage.setVisibility(View.GONE);
			revokeButton.setVisibility(View.GONE);
			
			if (bookStatus.equals("expired") || bookStatus.equals("revokedBook")) {
				readButton.setVisibility(View.GONE);
				revokeButton.setVisibility(View.VISIBLE);
				updateCoverAlpha();
			}
			else if (bookStatus.equals("outdated")) {
				downloadImage.setVisibility(View.VISIBLE);
				revokeButton.setVisibility(View.GONE);
				buttonStyler.setButtonText(readButton, ActivityOverview.this,getString(R.string.op2_COMMON_UPDATE), R.drawable.op2_selected_read_btn);
				updateCoverAlpha();
			}
			else {
			
				revokeButton.setVisibility(View.GONE);
				downloadedRemoveButton.setVisibility(View.VISIBLE);
				
				buttonStyler.setButtonText(readButton, ActivityOverview.this,getString(R.string.op2_OVERVIEW_BTN_READ_NOW), R.drawable.op2_selected_read_btn);			
			}
		
		} 
		else if (status == 2) {
			
			revokeButton.setVisibility(View.GONE);
			downloadedRemoveButton.setVisibility(View.GONE);
		
			showProgressLayer(0, 2); 
			
			downloadImage.setVisibility(View.GONE);
			buttonStyler.setButtonText(readButton, ActivityOverview.this, getString(R.string.op2_OVERVIEW_BTN_DOWNLOADING), R.drawable.op2_btn_downloading_overview);
			updateCoverAlpha();
		} 
		else if (status == 3) {
			
			downloadImage.setVisibility(View.GONE);
			revokeButton.setVisibility(View.GONE);
			downloadedRemoveButton.setVisibility(View.GONE);
			
			buttonStyler.setButtonText(readButton, ActivityOverview.this, getString(R.string.op2_OVERVIEW_BTN_DOWNLOADING), R.drawable.op2_btn_downloading_overview);			
			showDownloadProgress(bookModel.getSortOrder());
			updateCoverAlpha();
		} 
		
		else if (status == -1 || status == 0 || status == 4) {
			
			// The layer opened here is closed by the next call; both run in call order on the UI
			// thread, so only the progress value remains.
			showDownloadProgress(bookModel.getSortOrder());
			showProgressLayer(View.GONE, 0); 

			String bookStatus = computeBookStatus();
			
			downloadImage.setVisibility(View.VISIBLE);
			revokeButton.setVisibility(View.GONE);
			downloadedRemoveButton.setVisibility(View.GONE);
			
			if (bookStatus.equals("expired") || bookStatus.equals("revokedBook")) {
				
				readButton.setVisibility(View.GONE);
				downloadImage.setVisibility(View.GONE);
				revokeButton.setVisibility(View.VISIBLE);
	
			} else if (bookStatus.equals("outdated")) {
				
				buttonStyler.setButtonText(readButton, ActivityOverview.this, getString(R.string.op2_COMMON_UPDATE), R.drawable.op2_selected_read_btn);
			} else {
				downloadedRemoveButton.setVisibility(View.GONE);
				buttonStyler.setButtonText(readButton, ActivityOverview.this, getString(R.string.op2_OVERVIEW_BTN_DOWNLOAD), R.drawable.op2_selected_read_btn);		
			}
			updateCoverAlpha();			
		}
	}

	/**
	 * The first argument is a View visibility constant for the layout, and the second is the
	 * status handed to updateProgressVisibility. Cover opacity is reset to 1 and dimmed to 0.2
	 * only when the layer is visible.
	 */
	private void showProgressLayer(final Integer layerVisibility, final Integer status) {
		
		Integer visibility = progressLayout.getVisibility();
		Integer cancelBtnVisibility = cancelImage.getVisibility();
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressLayout.setVisibility(layerVisibility);
				updateProgressVisibility(status);
				coverImage.setAlpha(1.0f);
				if (layerVisibility == View.VISIBLE) {
					coverImage.setAlpha(.2f);
				}
			}
		});

	}

	// Shows the loader for status 2, the progress bar with cancel for status 3, and hides all otherwise.
	private void updateProgressVisibility(int visibility) {

		// Values outside -1 to 4 match no case and leave all three views as they were.
		switch (visibility) {
		case 0:
		case 1:
		case -1:
		case 4:
			overviewProgress.setVisibility(View.GONE);
			cancelImage.setVisibility(View.GONE);
			loaderProgress.setVisibility(View.GONE);
			break;
		case 2:
			overviewProgress.setVisibility(View.GONE);
			cancelImage.setVisibility(View.GONE);
			loaderProgress.setVisibility(View.VISIBLE);
			break;
		case 3:
			overviewProgress.setVisibility(View.VISIBLE);
			cancelImage.setVisibility(View.VISIBLE);
			loaderProgress.setVisibility(View.GONE);
			break;
		}

	}

	/**
	 * Byte counts reach the enrichment fragment only while it is the current page; otherwise they
	 * are dropped.
	 */
	@Override
	public void onProgressChanged(int bytesRead, int increment) {
		Fragment fragment = tabAdapter.getCurrentFragment();
		if(fragment instanceof EnrichmentFragment)
			((EnrichmentFragment) fragment).adjustDownloadedBytes(bytesRead, increment);
	}
	
	@Override
	public void onBookChanged(int notificationId, ContentItem item) {

		// Ids 7 and above go to showError with the book id and ignore the item. Lower ids need a
		// non-null item, which is sent as {"asset": item JSON, "bookId": id}; for example, id 3
		// calls showResult(3, that object).
		if (notificationId >= 7) {
			String id = bookModel.getBookId();
			presenter.showError(notificationId, id);
		} else {

			String notificationText = item.toJSON();
			try {
				JSONObject asset = new JSONObject(notificationText);
				JSONObject data = new JSONObject();
				data.put("asset", asset);
				data.put("bookId", bookModel.getBookId());

				presenter.showResult(notificationId, data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Gives the presenter this activity as its context.
     */
    @Override
    public Activity getHostActivity()
    {
        return this;
    }	
}
