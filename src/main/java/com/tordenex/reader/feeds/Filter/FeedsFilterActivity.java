/*
 * Hosts the feeds filter as a popup with one tab per filter fragment, using a TabHost paired with
 * a non-swipeable pager. The FeedsModel comes from the feeds mediator and is handed to each tab
 * through a shared arguments Bundle. Each fragment calls back into getAnnotationNames,
 * getChapterList and getBookshelfItems for its list data. The fragments write working selections
 * into the chapter, book and topic id fields. Apply moves those into the pending, removed and
 * filter id fields before refreshing the feeds, while cancel or back clears them.
 */
package com.tordenex.reader.feeds.Filter;

import app.tabs.TabPagerAdapter;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.taldatra.customviews.NonSwipeableViewPager;
import com.taldatra.openpage.R;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.ResultListener;
import com.tordenex.main.ReaderState;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.Book;
import com.tordenex.overview.TabHelper;
import com.tordenex.reader.feeds.mediator.FeedsView;
import com.tordenex.reader.feeds.model.FeedsModel;
import app.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class FeedsFilterActivity extends BaseActivity implements ResultListener{

	private TabHelper tabIndicatorFactory;

	private TabHost tabHost;	
	private TabPagerAdapter tabManager;
	private NonSwipeableViewPager tabPager;
	
	private Button cancelButton;
	private Button applyButton;

	private FeedsView feedsViewMediator;
	private FeedsModel filterModel;
	
	private boolean isTablet;
	
	private String selectedTabTitle;
	/**
	 * configureTab fills this field and selectedTabTitle as scratch state, which setupTabs reads
	 * immediately afterwards for the same tab.
	 */
	private Class<?> selectedTabClass;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		applyPopupLayout(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The window layout is applied before setContentView so the popup sizing and dim are in
		// place when the content is laid out.
		applyPopupLayout(this);
		
		setContentView(R.layout.op2_activity_filter_feeds);
		
		// The model and views must exist before the tabs are built, and isTablet must be set
		// before setupTabs, because getVisibleTabs and the Groups check read it.
		loadFilterModel();
		initViews();
		
		isTablet = ReaderState.selectedTitle.equals("2");

		tabManager = new TabPagerAdapter(this, tabHost, tabPager);
		
		setupTabs();
	}	
	
	private void setupTabs(){
		
		String[] tabs = getVisibleTabs();
		int tabCount = tabs.length;
		
		Bundle args = new Bundle();
		// One Bundle instance holding the model is shared by every tab, so each fragment reads the
		// same key.
		args.putSerializable(Constants.feedsModelKey, filterModel);
		
		for (int i = 0; i < tabCount; i++)
		{				
			// configureTab must run first in each pass, because createTabIndicator and addTab read
			// the fields it just set.
			configureTab(tabs[i]);
			
			View tabIndicator = createTabIndicator(selectedTabTitle);
			
			// The custom indicator view is used when TabHelper returns one; otherwise the tab
			// falls back to a plain text title.
			if(tabIndicator != null)
				tabManager.addTab(tabHost.newTabSpec(tabs[i]).setIndicator(tabIndicator), selectedTabClass, args);
			else
				tabManager.addTab(tabHost.newTabSpec(tabs[i]).setIndicator(selectedTabTitle), selectedTabClass, args);
			
			// Styling runs after addTab because the tab's title view exists only once the tab has
			// been added.
			styleTabTitle(i);
		}

		// Disable the Groups tab when there are no groups
		if (isTablet && getBookshelfItems().size() == 0) {
			// Index 2 is the third tab, which is the Groups position in the order built by
			// getVisibleTabs.
			setTabEnabled(2, Boolean.valueOf(false));
		}

	}
	
	private void configureTab(String title) {
		
		selectedTabClass = null;
		// An unrecognised title leaves the class null and the title empty.
		selectedTabTitle = "";
		
		if(title.equals("Chapter/Topic")) {
			
			selectedTabClass = ChapterTopicFilterFragment.class;
			selectedTabTitle = getString(R.string.op2_FEEDS_FILTER_TOPIC_CHAPTER);
		} 
		else if(title.equals("Annotations")) {
			
			selectedTabClass = AnnotationFilterFragment.class;
			selectedTabTitle = getString(R.string.op2_COMMON_ANNOTATION);
		}
		else if(title.equals("Groups")) {
			
			selectedTabClass = GroupsFilterFragment.class;		
			selectedTabTitle = getString(R.string.op2_FEEDS_FILTER_GROUPS);
		}
	}
	
	private String[] getVisibleTabs() {
		
		List<String> tabs = new ArrayList<String>();
		 
		tabs.add("Chapter/Topic");
		tabs.add("Annotations");
		tabs.add("Groups");
	
		// Groups is shown only on a tablet where the op2_canShareAnnotation resource is true; in
		// every other case just two tabs remain.
		if (!isTablet || !getResources().getBoolean(R.bool.op2_canShareAnnotation)) 
			tabs.remove("Groups");
		
	    return tabs.toArray(new String[tabs.size()]);
	}

	public ArrayList<Group> getBookshelfItems() {
		return feedsViewMediator.getBooks();
	}
	
	public ArrayList<String> getAnnotationNames() {
		return feedsViewMediator.getFilters();
	}
	
	public ArrayList<Book> getChapterList() {
		return feedsViewMediator.getGroups();
	}

	@Override
	public void onBackPressed() {
		
		// Cancelling drops the working selections, so the fragments start again from the last
		// applied ids the next time they open.
		filterModel.setChapterIds(null);
		filterModel.setBookIds(null);
		filterModel.setTopicIds(null);
		
		super.onBackPressed();
	}
	
	private void loadFilterModel() {
		
		feedsViewMediator = (FeedsView) AppFacade.getInstance().retrieveMediator("FeedsViewMediator");
		filterModel = feedsViewMediator.getFeedsData();
	}
	
	private void initViews() {		
		tabPager = (NonSwipeableViewPager) findViewById(R.id.feeds_filter_pager);
		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();
		tabHost.getTabWidget().setStripEnabled(false);
		
		cancelButton = (Button) findViewById(R.id.btnCancelFilter);
		cancelButton.setOnClickListener(clickListener);
		
		applyButton = (Button) findViewById(R.id.btnApplyFilter);
		applyButton.setOnClickListener(clickListener);
		
		tabIndicatorFactory = new TabHelper(this);
	}
		
	private void setTabEnabled(final int index, 
							   final Boolean enabled) {

		TextView tv = (TextView) tabHost.getTabWidget().getChildAt(index).findViewById(android.R.id.title);
		final TextView titleView = tv;
		// The enable change and the text colour are posted to the UI thread together, so the tab's
		// state and its look change as one step.
		FeedsFilterActivity.this.runOnUiThread(new Runnable() {
			public void run() {			
				tabHost.getTabWidget().getChildTabViewAt(index).setEnabled(enabled);
				if(enabled)
					titleView.setTextColor(getResources().getColor(R.color.op2_overviewTitleColor));
				else
					titleView.setTextColor(getResources().getColor(R.color.op2_tabbing_disable));				
			}
		});
	}

	private View createTabIndicator(String title) {
		return tabIndicatorFactory.createTabIndicator(title);
		
	}

	private void styleTabTitle(int index) {
		
		TextView tv = (TextView) tabHost.getTabWidget().getChildAt(index).findViewById(android.R.id.title);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tv.setTextColor(getResources().getColor(R.color.op2_bookshelfTabColor));
		tv.setTypeface(null, Typeface.BOLD);
		
		tv.setAllCaps(false);
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			int id = v.getId();
			if(id == R.id.btnCancelFilter) {
				
				onBackPressed();
			}
			else if(id == R.id.btnApplyFilter) {
				
				// Apply promotes each working list that is non-null into its committed field and
				// then clears it. Lists that were never edited leave their committed value
				// unchanged.
				filterModel.setExpanded(true);
				
				ArrayList<String> selectedChapters = filterModel.getChapterIds();
				if(selectedChapters != null) {
					
					filterModel.setPendingIds(selectedChapters);
					filterModel.setChapterIds(null);
				}
				
				ArrayList<String> selectedAnnotations = filterModel.getBookIds();
				if(selectedAnnotations != null) {
					
					filterModel.setRemovedIds(selectedAnnotations);
					filterModel.setBookIds(null);
				}
				
				ArrayList<String> selectedGroups = filterModel.getTopicIds();
				if(selectedGroups != null) {
					
					filterModel.setFilterIds(selectedGroups);
					filterModel.setTopicIds(null);
				}
				
				
				// The popup is closed first, and then the mediator reloads the feeds using the
				// committed ids.
				FeedsFilterActivity.this.finish();
				feedsViewMediator.refreshFeeds();
			}
		}
	};
	
	@Override
	public void onResult(c.a.a.a.b.e annotation) {
		
		// Replaces the mediator with the object delivered to this listener, cast to FeedsView.
		feedsViewMediator = (FeedsView)annotation;
	}
		
	public static void applyPopupLayout(Activity activity) {
		
		// The dim flag is set on every device. Phones otherwise keep their window attributes
		// unchanged.
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		WindowManager.LayoutParams params = null;
		
		Resources res = activity.getResources();
		
		if(!activity.getResources().getBoolean(R.bool.op2_isTablet)) {

			//For phones
			params = activity.getWindow().getAttributes();
		}
		else {

			int orientation = activity.getResources().getConfiguration().orientation;
			
			params = activity.getWindow().getAttributes();		
			// Set your desired transparency 
			params.alpha = 1f;
			// Set your desired dim level
			params.dimAmount = 0.5f;
			
			// On a tablet in landscape the popup is full height with a fixed width. In portrait it
			// is full width with a fixed height, in both cases centred with the background dimmed
			// to half.
			if(orientation == Configuration.ORIENTATION_LANDSCAPE) {

				params.gravity = Gravity.CENTER;
				params.height = WindowManager.LayoutParams.MATCH_PARENT;
				params.width = res.getDimensionPixelSize(R.dimen.op2_feeds_filer_popup_width);
			}
			else {
				
				params.gravity = Gravity.CENTER;
				params.width = WindowManager.LayoutParams.MATCH_PARENT;
				params.height = res.getDimensionPixelSize(R.dimen.op2_feeds_filer_popup_height);
			}
			
		}
		
		activity.getWindow().setAttributes(params);
	}
}
