/*
 * Hosts a two-tab feeds screen: a time tab backed by TimelineFragment and a contents tab backed by
 * AnnotationFeedsFragment, both held by a TabPagerAdapter over a NonSwipeableViewPager. onCreate
 * binds views, hands this activity to the application mediator and then builds the tabs from the
 * FeedsModel that the FeedsMediator supplies. setupTabs reads feedsView, so setFeedsMediator must
 * have run by the time initMediator returns. Filter badges are drawn from the model's id lists,
 * and their cancel buttons forward to the mediator. Annotation actions are passed to the
 * FeedsMediator or packed as JSON for the AnnotationMediator, and onDestroy resets model flags and
 * detaches from the mediator.
 */
package com.tordenex.reader.feeds;

import app.tabs.TabPagerAdapter;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.taldatra.customviews.NonSwipeableViewPager;
import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.components.PopupWindowBase;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.ReaderState;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.Book;
import com.tordenex.overview.TabHelper;
import com.tordenex.reader.annotation.GroupsDialog;
import com.tordenex.reader.annotation.mediator.AnnotationMediator;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.annotation.model.AudioAnnotation;
import com.tordenex.reader.feeds.Filter.FeedsFilterActivity;
import com.tordenex.reader.feeds.command.FeedsInitCommand;
import com.tordenex.reader.feeds.list.AnnotationFeedsFragment;
import com.tordenex.reader.feeds.list.TimelineFragment;
import com.tordenex.reader.feeds.mediator.FeedsMediator;
import com.tordenex.reader.feeds.model.FeedsModel;
import com.tordenex.reader.feeds.presenter.FeedsCallback;
import com.tordenex.reader.feeds.presenter.FeedsHost;
import com.tordenex.reader.feeds.presenter.FeedsView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feeds activity. Displays feeds items grouped by Timeline or Contents.
 */
public class FeedsActivity extends BaseActivity implements FeedsHost, FeedsView, View.OnClickListener {

    /* UI Elements */
    private ActionBar actionBar;

    /**
     * Only stored by setHighlightAnchor and returned by getHighlightAnchor; nothing else in this
     * class reads it.
     */
    private View highlightAnchor;
    /** The Contents and Time tab host */
    private TabHost tabHost;

    /**
     * Row holding the expand all and collapse all controls; setExpandCollapseVisibility keeps it
     * GONE whenever the time tab is current.
     */
    private RelativeLayout expandCollapseContainer;

    /**
     * Its text colour swaps with collapseAllView's to mark which of the two actions ran last.
     */
    private TextView expandAllView;

    private TextView collapseAllView;

    /**
     * Clicking it opens FeedsFilterActivity; on screens that are not large, the selector container
     * is laid out below it.
     */
    private TextView filtersView;
    /**
     * Each selector row is shown only while its badge count is above zero, and is hidden again
     * when its cancel button is clicked.
     */
    private LinearLayout chapterSelector;

    private LinearLayout annotationSelector;

    private LinearLayout groupSelector;

    /**
     * Badge texts read as the count, a space, then a label string.
     */
    private TextView chapterBadge;

    private TextView annotationBadge;

    private TextView groupBadge;

    /**
     * Clicks on the three cancel buttons go to this activity's own onClick, not to clickListener.
     */
    private ImageView cancelChapterBadge;

    private ImageView cancelAnnotationBadge;

    private ImageView cancelGroupBadge;

    private View filterSelectorContainer;

    /** The mediator. */
    private c.a.a.a.c.b.a_2 appMediator;

    /** The tab host helper */
    private TabHelper tabHelper;

    /** Class to be switched into the content tab */
    private Class<?> selectedTabClass;

    /** Title for the selected tab */
    private String selectedTabTitle;

    /** Tab adapter used to power two tabs (Timeline and Contents) */
    private TabPagerAdapter tabPagerAdapter;

    /** Pager for the tabs */
    private NonSwipeableViewPager feedsPager;

    /**
     * Starts as "time" to match the first tab added; the tab change listener updates it before
     * setExpandCollapseVisibility reads it.
     */
    private String currentTab = "time";

    /**
     * Set through setAnnotationMediator; receives the removal, deletion and update requests built
     * by this class.
     */
    private AnnotationMediator annotationMediator;

    /**
     * Holds a FeedsMediator, not a view; it supplies the FeedsModel and receives the clear, action
     * and launch calls.
     */
    private FeedsMediator feedsView;

    /**
     * Assigned in setupTabs; onResume and updateBadges read it, so both rely on setupTabs having
     * run first.
     */
    private FeedsModel feedsModel;

    /**
     * Copy of the model's expanded flag, refreshed on each resume.
     */
    private boolean hasContent;

    /**
     * Its foreground drawable's alpha dims the feeds while the groups dialog is open.
     */
    private FrameLayout feedsLayout;

    /**
     * Taken from the latest GroupsDialog; its dismiss listener resets the dim.
     */
    private PopupWindowBase popupWindow;

    private GroupsDialog groupsDialog;

    /**
     * Leaves multi-select mode and reloads the feeds so that selection state is dropped; does
     * nothing when multi-select is already off.
     */
    private void resetFeeds() {
        if (feedsModel.isMultiSelect()) {
            feedsModel.setMultiSelect(false);
            feedsView.reloadFeeds();
        }
    }

    /**
     * Order matters: a is called with the key and a new FeedsInitCommand only when b returns false
     * for "INITIALIZE_FEEDS_VIEW"; the unconditional call then passes this activity under the same
     * key.
     */
    private void initMediator() {

        appMediator = AppFacade.getInstance();
        if (!appMediator.b("INITIALIZE_FEEDS_VIEW")) {
            appMediator.a("INITIALIZE_FEEDS_VIEW", new FeedsInitCommand());
        }
        appMediator.a("INITIALIZE_FEEDS_VIEW", this);
    }

    /**
     * On screens that are not large, the selector container gets new params: full width, wrap
     * height, left and top margins from dimens, placed below filtersView.
     */
    private void bindBadgeViews() {
        if (!AppUtils.isLargeScreen(this)) {
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            relativeParams.setMargins((int) getResources().getDimension(R.dimen.op2_filter_left_margin),
                    (int) getResources().getDimension(R.dimen.op2_filter_top_margin), 0, 0);
            // BELOW uses filtersView's id, so bindViews must bind filtersView and
            // filterSelectorContainer before calling here.
            relativeParams.addRule(RelativeLayout.BELOW, filtersView.getId());

            filterSelectorContainer.setLayoutParams(relativeParams);
        }

        this.chapterSelector = (LinearLayout) findViewById(R.id.chapter_topic_selector);
        this.annotationSelector = (LinearLayout) findViewById(R.id.annotation_selector);
        this.groupSelector = (LinearLayout) findViewById(R.id.group_selector);
        this.chapterBadge = (TextView) findViewById(R.id.chapter_count_badge);
        this.annotationBadge = (TextView) findViewById(R.id.annotation_count_badge);
        this.groupBadge = (TextView) findViewById(R.id.group_count_badge);
        // close buttons
        this.cancelAnnotationBadge = (ImageView) findViewById(R.id.btn_cancel_annotation_badge);
        this.cancelChapterBadge = (ImageView) findViewById(R.id.btn_cancel_chapter_badge);
        this.cancelGroupBadge = (ImageView) findViewById(R.id.btn_cancel_group_badge);
        this.cancelChapterBadge.setOnClickListener(this);
        this.cancelAnnotationBadge.setOnClickListener(this);
        this.cancelGroupBadge.setOnClickListener(this);

    }

    /**
     * Looks up every view the other setup methods use, so onCreate calls it before
     * setOverlayAlpha, setupTabs or any listener wiring.
     */
    private void bindViews() {
        actionBar = getActionBar();
        feedsPager = (NonSwipeableViewPager) findViewById(R.id.feeds_pager);
        expandCollapseContainer = (RelativeLayout) findViewById(R.id.expand_collapse_container);
        expandAllView = (TextView) findViewById(R.id.txt_expand_all);
        collapseAllView = (TextView) findViewById(R.id.txt_collapse_all);
        tabHost = (TabHost) findViewById(R.id.tabhost);
        // A TabHost obtained by findViewById must have setup() called before tabs are added to it.
        tabHost.setup();
        tabHost.getTabWidget().setStripEnabled(false);
        RelativeLayout filterLayout = (RelativeLayout) findViewById(R.id.filter_layout);
        feedsLayout = (FrameLayout) findViewById(R.id.feedsLayout);
        filterSelectorContainer = findViewById(R.id.filter_selector_container);
        filtersView = (TextView) findViewById(R.id.txt_filters);

        // setupTabs calls createTabIndicator, which uses this helper, so it must exist before the
        // tabs are built.
        tabHelper = new TabHelper(this);
        bindBadgeViews();
        filtersView.setOnClickListener(clickListener);
        setupActionBar();
    }

    /**
     * Shared handler for filters, expand all and collapse all. The expand and collapse actions act
     * only when the current fragment is an AnnotationFeedsFragment, so those clicks do nothing on
     * the time tab.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            FeedsCallback adapter = (FeedsCallback) tabPagerAdapter.getCurrentFragment();
            AnnotationFeedsFragment annotationAdapter = null;
            if (adapter instanceof AnnotationFeedsFragment) {
                annotationAdapter = (AnnotationFeedsFragment) adapter;
            }
            int id = v.getId();
            // Starts the filter screen, then refreshes the timeline fragment if it has been
            // created; getAdapter reads cached position 0.
            if (id == R.id.txt_filters) {
                openFilter();
                TimelineFragment timelineAdapter = getAdapter();
                if (timelineAdapter != null) {
                    timelineAdapter.refresh();
                }
            } else if (id == R.id.txt_expand_all) {
                if (annotationAdapter != null) {
                    // Expand all sets expand to the dialog text colour and collapse to the focus
                    // colour; collapse all sets the reverse.
                    expandAllView.setTextColor(getResources().getColor(R.color.op2_settingDialogText));
                    collapseAllView.setTextColor(getResources().getColor(R.color.op2_overlay_dot_focus));
                    ((AnnotationFeedsFragment) annotationAdapter).expandNonEmptyGroups();
                }
            } else if (id == R.id.txt_collapse_all) {
                if (annotationAdapter != null) {
                    expandAllView.setTextColor(getResources().getColor(R.color.op2_overlay_dot_focus));
                    collapseAllView.setTextColor(getResources().getColor(R.color.op2_settingDialogText));
                    ((AnnotationFeedsFragment) annotationAdapter).collapseAllGroups();
                }
            }
        }
    };

    /**
     * Starts the filter screen with no extras and expects no result; returning from it runs
     * onResume, which redraws the badges when the model is expanded.
     */
    private void openFilter() {
        Intent intent = new Intent(FeedsActivity.this, FeedsFilterActivity.class);
        startActivity(intent);
    }

    /**
     * When the popup closes, dismissPopup runs and the overlay alpha goes back to 0, undoing the
     * 150 set in showAnnotationAt.
     */
    private void setupDialogDismiss() {
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                popupWindow.dismissPopup();
                setOverlayAlpha(0);
            }
        });
    }

    /** Sets up the tabs' behavior */
    private void setupTabs() {

        // The model must be fetched before resetFeeds reads its multi-select flag.
        this.feedsModel = feedsView.getFeedsData();
        resetFeeds();
        tabPagerAdapter = new TabPagerAdapter(this, tabHost, feedsPager);

        // The order fixes the positions: index 0 is time and index 1 is contents. getAdapter,
        // getAnnotationAdapter and styleTabTitle(i) depend on this order.
        String[] TABS = { "time", "contents" };

        // One empty Bundle is passed to both tabs.
        Bundle args = new Bundle();
        for (int i = 0; i < TABS.length; i++) {

            // configureTab writes selectedTabClass and selectedTabTitle, which the next lines
            // read.
            configureTab(TABS[i]);
            // A custom indicator view is used when the helper returns one; when it returns null,
            // the plain title text is used instead.
            View tabIndicator = createTabIndicator(selectedTabTitle);

            // Set up new tab
            if (tabIndicator != null) {
                tabPagerAdapter.addTab(tabHost.newTabSpec(TABS[i]).setIndicator(tabIndicator), selectedTabClass, args);
            } else {
                // Use regular text tab
                tabPagerAdapter.addTab(tabHost.newTabSpec(TABS[i]).setIndicator(selectedTabTitle), selectedTabClass,
                        args);
            }

            // Runs after addTab so that tab widget child i exists.
            styleTabTitle(i);
        }

    }

    /** Sets up the expand all and collapse all listeners. */
    private void setupExpandCollapseListeners() {
        // Runs on every switch to the contents tab; setting the same listener again replaces the
        // earlier one.
        if (expandAllView != null)
            expandAllView.setOnClickListener(clickListener);

        if (collapseAllView != null)
            collapseAllView.setOnClickListener(clickListener);
    }

    /** Shows or hides the filter badges with their counts. */
    private void updateBadges() {
        // Badge sources: chapters use pending ids, annotations use removed ids and groups use
        // filter ids. For example, 3 pending ids show the chapter row with "3 " plus the chapter
        // label, while 0 hides it.
        int chapterBadgeCount = feedsModel.getPendingIds().size();
        int annotationBadgeCount = feedsModel.getRemovedIds().size();
        int groupBadgeCount = feedsModel.getFilterIds().size();

        if (chapterBadgeCount > 0) {

            chapterSelector.setVisibility(View.VISIBLE);

            String overviewLabel = getString(R.string.op2_FEEDS_CHAPTER_BADGE);

            chapterBadge.setText(String.valueOf(chapterBadgeCount) + " " + overviewLabel);

        } else
            chapterSelector.setVisibility(View.GONE);

        if (annotationBadgeCount > 0) {
            annotationSelector.setVisibility(View.VISIBLE);
            String annotationLabel = getString(R.string.op2_FEEDS_ANNOTAION_BADGE);
            annotationBadge.setText(String.valueOf(annotationBadgeCount) + " " + annotationLabel);
        } else
            annotationSelector.setVisibility(View.GONE);

        if (groupBadgeCount > 0) {

            groupSelector.setVisibility(View.VISIBLE);

            String groupLabel = getString(R.string.op2_COMMON_GROUP);

            groupBadge.setText(String.valueOf(groupBadgeCount) + " " + groupLabel);

        } else
            groupSelector.setVisibility(View.GONE);

    }

    /** Sets up the action bar. */
    private void setupActionBar() {
        // Blank logo, feeds title and an up arrow; the up press is handled in
        // onOptionsItemSelected.
        actionBar.setIcon(R.drawable.op2_blank_logo);
        actionBar.setTitle(R.string.op2_COMMON_FEEDS);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.show();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public Group getCurrentBook() {
        // Delegates to the FeedsMediator, as getFeedEntries and getBooks do.
        return feedsView.getCurrentBook();
    }

    @Override
    public ArrayList<Book> getFeedEntries() {
        return feedsView.getGroups();
    }

    /** Returns the annotation tab adapter. */
    @Override
    public AnnotationFeedsFragment getAnnotationAdapter() {
        // Position 1 is the contents tab, as fixed by the order in setupTabs.
        return (AnnotationFeedsFragment) tabPagerAdapter.getCachedFragment(1);
    }

    public View getHighlightAnchor() {
        return highlightAnchor;
    }

    /** Refreshes the Feed list. */
    public void refreshFeeds() {
        // Posts to the UI thread so callers on any thread can trigger it; only the currently shown
        // fragment is told onChanged, and only if it is not null.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FeedsCallback feedsCallback = (FeedsCallback) tabPagerAdapter.getCurrentFragment();
                if (feedsCallback != null)
                    feedsCallback.onChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // Each cancel button hides its own row and calls its own clear: chapter calls clearFeeds,
        // annotation calls clearAnnotations and group calls clearGroupFeeds.
        if (id == R.id.btn_cancel_chapter_badge) {
            chapterSelector.setVisibility(View.GONE);
            feedsView.clearFeeds();
        } else if (id == R.id.btn_cancel_annotation_badge) {
            annotationSelector.setVisibility(View.GONE);
            feedsView.clearAnnotations();
        } else if (id == R.id.btn_cancel_group_badge) {
            groupSelector.setVisibility(View.GONE);
            feedsView.clearGroupFeeds();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.op2_activity_feeds);
        // bindViews must come first because setOverlayAlpha needs feedsLayout; initMediator
        // precedes setupTabs, which reads feedsView.
        bindViews();
        setOverlayAlpha(0);
        initMediator();
        setupTabs();

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // The adapter is told first so the pager follows the tab. currentTab is stored
                // before setExpandCollapseVisibility reads it, and on contents the row shows only
                // when the annotation fragment has groups.
                tabPagerAdapter.onTabChanged(tabId);
                currentTab = tabId;
                if (tabId.equals("time")) {
                    setExpandCollapseVisibility(View.GONE);
                } else {
                    setupExpandCollapseListeners();
                    if (getAnnotationAdapter().hasGroups())
                        setExpandCollapseVisibility(View.VISIBLE);
                    else
                        setExpandCollapseVisibility(View.GONE);
                }

            }
        });
    }

    @Override
    protected void onDestroy() {

        // Clears both model flags, detaches this activity from the mediator and removes every
        // model observer before the base teardown.
        feedsModel.setMultiSelect(false);
        feedsModel.setExpanded(false);
        feedsView.setFeedsActivity((FeedsActivity) null);
        feedsModel.deleteObservers();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only home is handled, by closing; every item returns true regardless.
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
        // Badges are redrawn only while the model's expanded flag is set; otherwise they keep
        // their last state.
        hasContent = feedsModel.isExpanded();
        if (hasContent) {
            updateBadges();
        }

    }

    @Override
    public void setHighlightAnchor(View v) {
        highlightAnchor = v;
    }

    /** Creates the tab indicator for the tabs */
    private View createTabIndicator(String tabName) {
        return tabHelper.createTabIndicator(tabName);

    }

    /** Configure the tab */
    private void configureTab(String tabName) {

        // Reset first, so a name other than "time" or "contents" leaves a null class and an empty
        // title.
        selectedTabClass = null;
        selectedTabTitle = "";

        // Configure the selected tab
        if (tabName.equals("time")) {
            selectedTabClass = TimelineFragment.class;
            selectedTabTitle = getString(R.string.op2_FEEDS_TAB_TIME);
        } else if (tabName.equals("contents")) {
            selectedTabClass = AnnotationFeedsFragment.class;
            selectedTabTitle = getString(R.string.op2_COMMON_TAB_CONTENT);
        }

    }

    @Override
    public void setSelectedBook(String id) {

        // Looks up the annotation as an AudioAnnotation and builds a voice JSON object with its
        // id, the current book id from ReaderState and the download url, then passes the string to
        // removeAnnotation.
        AudioAnnotation audioAnnotation = (AudioAnnotation) annotationMediator.getAnnotation(id);

        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("id", id);
            obj.put("bookId", ReaderState.currentBookId);
            obj.put("url", audioAnnotation.getDownloadUrl());
            obj.put("fileId", "");
            obj.put("type", "voice");
        } catch (JSONException e) {

            e.printStackTrace();
        }

        annotationMediator.removeAnnotation(obj.toString());
    }

    @Override
    public ArrayList<Group> getBooks() {
        return feedsView.getBooks();
    }

    private void styleTabTitle(int i) {

        // Finds the standard title TextView inside tab child i and styles it at 14sp, bold, in the
        // bookshelf tab colour and without all caps.
        TextView tabTitle = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);

        // Set the tab style
        tabTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tabTitle.setTextColor(getResources().getColor(R.color.op2_bookshelfTabColor));
        tabTitle.setTypeface(null, Typeface.BOLD);
        tabTitle.setAllCaps(false);
    }

    @Override
    public TimelineFragment getAdapter() {
        // Position 0 is the time tab.
        return (TimelineFragment) tabPagerAdapter.getCachedFragment(0);
    }

    @Override
    public void showTitle(String id) {

        // Builds the same voice JSON as setSelectedBook, but with the annotation's label in place
        // of the book id, and passes it to deleteAnnotation.
        AudioAnnotation audioAnnotation = (AudioAnnotation) annotationMediator.getAnnotation(id);

        JSONObject obj = null;
        try {
            obj = new JSONObject();
            obj.put("id", id);
            obj.put("label", audioAnnotation.getLabel());
            obj.put("url", audioAnnotation.getDownloadUrl());
            obj.put("fileId", "");
            obj.put("type", "voice");
        } catch (JSONException e) {

            e.printStackTrace();
        }
        annotationMediator.deleteAnnotation(obj.toString());
    }

    @Override
    public void setAnnotationMediator(c.a.a.a.b.e mediator) {
        // The parameter is cast, so only an AnnotationMediator can be passed in.
        annotationMediator = (AnnotationMediator) mediator;
    }

    @Override
    public FeedsModel getModel() {
        // Asks the mediator again instead of returning the cached feedsModel field.
        return feedsView.getFeedsData();
    }

    /**
     * Sets the alpha for the foreground overlay.
     * 
     * @param alpha - the alpha to set
     */
    private void setOverlayAlpha(int alpha) {
        // Drawable alpha runs from 0, fully transparent, to 255, fully opaque; this class uses 0
        // when idle and 150 while the groups dialog is shown. It requires feedsLayout to have a
        // foreground drawable.
        feedsLayout.getForeground().setAlpha(alpha);
    }

    @Override
    public void setFeedsMediator(c.a.a.a.b.e mediator) {
        feedsView = (FeedsMediator) mediator;
    }

    /**
     * Passes the action for the given id to the mediator; action 105 also closes this screen.
     * 
     * @param topicId - the topic id
     * @param what - the action code
     */
    @Override
    public void scrollToChapter(String topicId, int what) {
        // Every action is forwarded to the mediator; code 105 also closes this screen afterwards.
        feedsView.onAnnotationAction(topicId, what);
        if (what == 105)
            finish();
    }

    @Override
    public void showAnnotation(Annotation annotation) {
        feedsView.launchAnnotation(annotation);
    }

    /** Sets the visibility for the expand and collapse view. */
    public void setExpandCollapseVisibility(int visibility) {
        // On the time tab the argument is ignored; for example, passing VISIBLE while "time" is
        // current still gives GONE.
        if (!currentTab.equals("time"))
            expandCollapseContainer.setVisibility(visibility);
        else
            expandCollapseContainer.setVisibility(View.GONE);
    }

    /**
     * Shows the group selection dialog for the given annotation.
     * 
     * @param v - the requesting view
     */
    @Override
    public void showAnnotationAt(Annotation annotation, View v) {
        // The dialog receives the annotation's groups as strings plus the book list. Its
        // onGroupsUpdated is routed to updateGroups with this same annotation; then the dialog is
        // shown, the screen is dimmed to 150 and the dismiss listener is attached.
        groupsDialog = new GroupsDialog(this, v, toStringList(annotation.getGroups()), getBooks()) {

            @Override
            public void onGroupsUpdated(JSONArray jsonArray) {
                updateGroups(jsonArray, annotation);

            }
        };

        popupWindow = groupsDialog.getDialog();
        groupsDialog.show((JSONObject) null);
        setOverlayAlpha(150);
        setupDialogDismiss();

    }

    /**
     * Update group ids for the annotation.
     * 
     * @param jsonArray - the selected group ids
     */
    private void updateGroups(JSONArray jsonArray, Annotation annotation) {
        // Drops the dialog reference, applies the new groups and sends the serialised annotation
        // with "update". If setGroups or toJson throws, the empty JSONObject created here is what
        // gets sent.
        groupsDialog = null;
        JSONObject obj = new JSONObject();
        try {
            annotation.setGroups(jsonArray);
            obj = annotation.toJson();

        } catch (Exception e) {
            e.printStackTrace();
        }
        annotationMediator.sendAnnotation("", obj, "update");

    }

    /**
     * Converts each element with getString. An element that getString rejects is logged and
     * skipped, so the list can be shorter than the array, and an empty array gives an empty list.
     */
    private ArrayList<String> toStringList(JSONArray array) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            try {
                list.add(array.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;

    }

}
