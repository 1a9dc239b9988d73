/*
 * Runs the bookshelf screen: it takes a membership JSONObject whose "membership" entry holds a
 * list of Subscription objects and whose other entries, keyed by tab key, hold book lists, and
 * shows the current tab's books in a BookshelfFragment. The fragment is either one page per
 * TabHost tab on a pager or, with tabs off, the single fragment in content_frame. Drawer clicks,
 * options menu items, search text, fragment events arriving through update and results from
 * started activities all become calls on the BookshelfView mediator kept in viewMediator.
 * setMembership and onMembershipLoaded take in new membership data and push it to the visible
 * fragment. Many methods share currentTabKey, tabNames, membershipJson and showTabs, and onDestroy
 * nulls them through releaseResources.
 */
package com.tordenex.bookshelf;

import app.core.LoadingDialog;
import app.events.NamedPayload;
import app.tabs.DrawerMenuAdapter;
import app.tabs.TabPagerAdapter;
import app.util.Analytics;
import app.util.Constants;
import c.a.a.a.b.e;
import c.a.a.a.c.b.a_2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.taldatra.customviews.NonSwipeableViewPager;
import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;
import com.taldatra.util.DebugLog;
import com.taldatra.util.DownloadManager2;
import com.tordenex.bookshelf.command.BookshelfCommand;
import com.tordenex.bookshelf.mediator.BookshelfMediator;
import com.tordenex.bookshelf.mediator.BookshelfView;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Subscription;
import com.tordenex.components.AccessCodeDialog;
import com.tordenex.datascheme.DeeplinkSelection;
import com.tordenex.login.FingerprintDialogFragment;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.ReaderFlags;
import com.tordenex.main.ResultListener;
import com.tordenex.main.UserInstructionOverlay;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.mediator.ApplicationMediator;
import com.tordenex.main.model.DeviceProfile;
import com.tordenex.main.model.UserProxy;
import com.tordenex.webview.WebviewActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ResultListener so onResult can hand it the mediator, Observer so update receives
 * named fragment events, the drawer list's item click listener, and the search view's query
 * listener.
 */
public class BookshelfActivity extends BaseActivity implements ResultListener, Observer,
        AdapterView.OnItemClickListener, SearchView.OnQueryTextListener {
    private AppFacade appFacade;
    private BookshelfView viewMediator;
    private Resources resources;
    private AppUtils utils;
    private TabHost tabHost;
    private NonSwipeableViewPager viewPager;
    private List<String> tabNames;
    private BookshelfFragment currentFragment = null;
    private TabPagerAdapter tabManager = null;
    /**
     * Key of the shown tab; onTabChanged sets it to the tab id (a tabNames entry), and onCreate
     * sets it to "organization" when tabs are off.
     */
    private String currentTabKey = "portal";
    /**
     * Stays null until setMembership or onMembershipLoaded runs; refreshTabs and getBooks return
     * early while it is null.
     */
    private JSONObject membershipJson = null;
    /**
     * Starts from the op2_defaultBookshelfView resource in onCreate; the view menu item toggles it
     * between Constants.viewList and Constants.viewGrid.
     */
    public String defaultView = "";
    /**
     * onCreate sets it to true so the refreshTask run posted by the first onResume skips the
     * network refresh. That run resets it to false, so the runs after later resumes do refresh.
     */
    private Boolean skipRefresh = false;
    /**
     * The op2_showBookshelfTabs resource AND-ed with viewMediator.isAccessAllowed() in onCreate;
     * when false, initTabs never runs and tabNames stays null.
     */
    private Boolean showTabs = true;
    private DeviceProfile user;
    /**
     * Takes the drawer, menu, search and tab-indicator calls; onCreate creates it before
     * initFragment and initTabs, which depend on it.
     */
    private BookshelfUiController bookshelfAdapter;
    private TextView noResultText;
    private ImageView noResultImage;
    private Button redeemButton;
    private LinearLayout redeemLayout;
    /**
     * setupTabFragments sets it, and addTab passes it to tabManager as the page class of every
     * tab.
     */
    private Class<?> fragmentClass;
    /**
     * Book count of the current tab, set by refreshTabs and setMembership; setMembership passes it
     * to the help overlay as "books_count".
     */
    private int bookCount;
    /**
     * Keeps setMembership from starting the help overlay more than once for this activity
     * instance.
     */
    private boolean helpOverlayStarted;
    private MenuItem searchMenuItem = null;
    UserProxy userProxy;
    /**
     * Read again from userProxy in onCreate and in every onResume.
     */
    DeeplinkSelection dataScheme;
    /**
     * Read from a resource in onCreateOptionsMenu; showEmptyState shows the redeem layout only
     * while it is true, so it stays false until the menu has been built.
     */
    boolean showRedeemCode = false;
    /**
     * Read by onPrepareOptionsMenu to show or hide the search item; setSearchVisible sets it and
     * rebuilds the menu.
     */
    public boolean searchVisible = false;
    /**
     * Comes from the launching intent; while it is true, onResume hides the banner instead of
     * resuming the fragment, and resumeCurrentFragment clears it.
     */
    private boolean loadedFromDataScheme;
    /**
     * Set by onMembershipLoaded; while it is true, onPrepareOptionsMenu leaves the search item's
     * visibility unchanged.
     */
    private boolean offline;
    /**
     * Keeps checkFingerprintPrompt to a single dialog per activity instance, even though each
     * membership load calls it.
     */
    private boolean fingerprintPrompted;
    /**
     * Set only on API 23 and above, so it stays null on older devices.
     */
    private FingerprintManager fingerprintManager;
    /**
     * onResume posts it with a one-second delay.
     */
    Runnable refreshTask = new Runnable() {

        @Override
        public void run() {

            if (!skipRefresh) {
                // releaseResources nulls viewMediator, so a run that comes after onDestroy does
                // nothing.
                if (viewMediator != null) {
                    viewMediator.checkNetworkAndRefresh();
                }
            }

            // Reset whether or not the refresh ran, so only the first run after onCreate is
            // skipped.
            skipRefresh = false;
        }
    };

    /**
     * Calls bookshelfAdapter.loadTab once per entry in tabNames, with the entry's display title
     * and its index. Every call gets the same empty Bundle, and keys that getTabTitle doesn't know
     * get an empty title.
     */
    private void setupTabFragments(){
        Bundle args = new Bundle();
        int totalTabs = tabNames.size();
        // Set before the loop, because addTab reads it for each page it adds.
        fragmentClass = BookshelfFragment.class;
        for (int x = 0; x < totalTabs; x++) {
            String tabTitle = tabNames.get(x);
            String tabDisplay = getTabTitle(tabTitle);

            bookshelfAdapter.loadTab(tabDisplay, x, args, 0, false);
        }
    }

    private void initTabs() {
        viewPager = (NonSwipeableViewPager) findViewById(R.id.pager);
        tabHost = (TabHost) findViewById(R.id.tabhost);
        // A TabHost found with findViewById must have setup() called before any tab is added.
        tabHost.setup();
        tabHost.getTabWidget().setStripEnabled(true);
        tabHost.getTabWidget().setFocusableInTouchMode(false);
        // The subclass keeps currentTabKey in step with the selected tab. It then highlights the
        // tab's indicator and pushes that tab's books to its fragment through refreshTabs.
        tabManager = new TabPagerAdapter(this, tabHost, viewPager) {
            @Override
            public void onTabChanged(String tabId) {
                super.onTabChanged(tabId);

                currentTabKey = tabId;
                int index = tabHost.getCurrentTab();
                bookshelfAdapter.highlightTab(index);
                refreshTabs();
            }
        };
        // The starting tab keys come from a resource array. They are copied into an ArrayList
        // because Arrays.asList is fixed-size, and later code clears, adds to and removes from
        // tabNames.
        String[] tabs = resources.getStringArray(R.array.tabs);

        tabNames = new ArrayList<>(Arrays.asList(tabs));
        setupTabFragments();
    }

    private void sendSubjectFilter() {
        // Runs only when a plan id is stored and the op2_sarasSubjectFilter resource is true;
        // otherwise no filter is sent.
        if (AppUtils.hasPlanId(this)) {
            if (getResources().getBoolean(R.bool.op2_sarasSubjectFilter)) {
                JSONObject filter = new JSONObject();
                SharedPreferences prefs = getSharedPreferences("subjectFilter", Context.MODE_PRIVATE);
                String planId = prefs.getString("planId", "");
                String subjectName = prefs.getString("subjectName", "");
                String listOfBooks = prefs.getString("listOfBooks", "");
                JSONArray books = null;

                // A missing or unparsable listOfBooks value leaves books null. JSONObject.put with
                // a null value removes the key, so the filter then has no listOfBooks entry.
                try {
                    books = new JSONArray(listOfBooks);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    filter.put("planId", planId);
                    filter.put("subjectName", subjectName);
                    filter.put("listOfBooks", books);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The filter goes out even if one of the puts failed, with whatever entries were
                // added before the failure.
                viewMediator.applyPlan(filter);
            }
        }
    }

    private void updateEmptyMessage () {
        String loadingString = getString(R.string.op2_BOOKSHELF_NO_BOOKS_AVAILABLE);
        // The mediator's active text also serves as the search text (see getSearchText): empty
        // picks the plain no-books message, anything else picks the search message.
        String bookId = viewMediator.getActiveTab();
        loadingString = bookId.equals("") ?
                loadingString : getString(R.string.op2_BOOKSHELF_NO_BOOKS_AVAILABLE_ON_SEARCH);

        // The text is passed as bookName, so showEmptyState can put it in place of "[]" in the
        // message; for example, "chem" fills the placeholder of the search message.
        showEmptyState(loadingString, bookId);
    }

    private void initViewMediator() {
        try {
            e bookshelfView;
            a_2 appMediator = AppFacade.getInstance();
            String key = "BookshelfViewMediator";

            // When the facade already holds a mediator under this key, that one is cast to
            // BookshelfView and reused; otherwise a new BookshelfMediator is built around this
            // activity and handed to the facade.
            if (appMediator.c(key)) {

                BookshelfView existingView = (BookshelfView) appMediator.i(key);
                existingView.a();
                bookshelfView = existingView;

            } else {
                bookshelfView = new BookshelfMediator(this);
                appMediator.a(bookshelfView);

            }

            // onResult stores the chosen mediator in viewMediator; if anything above throws, the
            // exception is printed and viewMediator keeps its old value.
            onResult(bookshelfView);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshTabs () {
        // All fragment updates below are posted to the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                if (membershipJson == null) {
                    return;
                }

                BookshelfFragment shelfFragment = getFragmentForKey(currentTabKey);
                // getBooks returns null when the tab's subscription is missing or inactive; the
                // fragment is then not touched and keeps the books it already shows.
                ArrayList<Book> books = getBooks(currentTabKey);

                if (books != null) {
                    bookCount = books.size();
                    if (shelfFragment != null){
                        shelfFragment.attachActivity(BookshelfActivity.this);
                        shelfFragment.addObserver(BookshelfActivity.this);
                        shelfFragment.setBooks(books);
                        // Without tabs there are no membership indicators to update.
                        if (showTabs) {
                            shelfFragment.updateMembership(getShelfMembership(currentTabKey));
                        }
                    }
                }
            }
        });
    }

    private void initUser() {
        appFacade = AppFacade.getInstance();
        // The command and this activity as observer are registered under the same
        // "INITIALIZE_BOOKSHELF" name.
        appFacade.registerCommand("INITIALIZE_BOOKSHELF", new BookshelfCommand());
        appFacade.registerObserver("INITIALIZE_BOOKSHELF", this);
        userProxy = (UserProxy) appFacade.retrieveProxy("USER_PROXY");
        // onCreate reads the user name from this right after initUser, so the user proxy has to be
        // in the facade by then.
        user = userProxy.getUserInfo();
    }

    private void openAboutUs() {
        Intent intent = new Intent(this, WebviewActivity.class);
        intent.putExtra("url", Constants.aboutUsUrl);
        intent.putExtra("title", getString(R.string.op2_COMMON_ABOUT_US));
        startActivity(intent);
    }

    private void openSupport() {
        Intent supportIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(Constants.userGuideUrl));
        startActivity(supportIntent);
    }

    private void showRedeemDialog() {
        // viewMediator has to be a BookshelfMediator here, or the cast throws.
        new AccessCodeDialog(this, R.layout.op2_dialog_register_access, (BookshelfMediator)viewMediator);
    }


    private void releaseResources() {
        currentFragment = null;
        if(viewMediator != null) {
            // With search off, the mediator is dropped from the facade, so the next
            // initViewMediator builds a new one.
            if (!ReaderFlags.isSearchEnabled) {
                appFacade.removeMediator("BookshelfViewMediator");
            } else {
                // the kept mediators hand shelf data to the next shelf, not to this closed one
                viewMediator.setContext(getApplicationContext());
                ((ApplicationMediator) appFacade.retrieveMediator("ApplicationMediator")).setContext(getApplicationContext());
            }
        }

        // All references are dropped so the closed activity's views and data are not kept alive
        // through these fields.
        appFacade = null;
        viewMediator = null;
        utils = null;
        resources = null;
        tabManager = null;
        tabHost = null;
        viewPager = null;
        tabNames = null;
        currentTabKey = null;
        membershipJson = null;
        defaultView = null;
        user = null;
        bookshelfAdapter = null;
        fragmentClass = null;

    }

    private void initFragment() {
        int id = R.id.content_frame;
        FragmentManager manager = getSupportFragmentManager();

        // Reuses a fragment that is already in content_frame, for example one restored after the
        // activity was recreated.
        currentFragment = (BookshelfFragment) manager.findFragmentById(id);

        if (currentFragment == null) {
            FragmentTransaction trans = manager.beginTransaction();
            trans.replace(id, BookshelfFragment.getInstance());
            // commit() only schedules the transaction, so the lookup right after it may still
            // return null; getFragmentForKey looks the fragment up again whenever it is needed.
            trans.commit();
            currentFragment = (BookshelfFragment) manager.findFragmentById(id);
        }
    }

    public void reloadTabsFromMembership () {

        ArrayList<Subscription> shelfMembership;
        try {
            // The "membership" entry holds a Java ArrayList of Subscription objects, not a parsed
            // JSONArray, so it is cast directly.
            shelfMembership = (ArrayList<Subscription>) membershipJson.get("membership");
        } catch (JSONException e) {
            shelfMembership = null;
            e.printStackTrace();
        }

        // Selecting tab 0 before clearAllTabs resets the TabHost's current index before the tabs
        // are removed.
        tabHost.setCurrentTab(0);
        tabHost.clearAllTabs();

        tabNames.clear();

        int totalItems = shelfMembership.size();

        // Tabs are rebuilt in the membership's order, one per Subscription type; for example,
        // types portal, library, organization give tabs 0, 1 and 2.
        for (int x = 0; x < totalItems; x++) {
            Subscription group = shelfMembership.get(x);
            tabNames.add(group.getType());
        }

        setupTabFragments();
    }

    public void pauseCurrentFragment () {
        BookshelfFragment fragment = getFragmentForKey(currentTabKey);
        if (fragment == null) {
            return;
        }

        // Only the fragment of the current tab is stopped; other tab pages are left as they are.
        fragment.stopRefreshingDelayed();
    }

    public void resumeCurrentFragment () {
        // Cleared here so the next onResume resumes the fragment instead of hiding its banner.
        loadedFromDataScheme = false;
        BookshelfFragment shelfFragment = getFragmentForKey(currentTabKey);
       if (shelfFragment != null) {
            shelfFragment.showBanner();
        }
    }

    public void checkFingerprintPrompt () {
        // The three stored flags together decide which dialog, if any, to show.
        boolean isPopupAlreadyTriggered = AppUtils.getDefaultBoolean(this, "FINGERPRINT_BUTTON_CLICK_PREFERNCE_VALUE", false);
        boolean isSuccessfullyEnrolled = AppUtils.getDefaultBoolean(this, "FINGERPRINT_POPUP_SUCCESSFULLY_ENROLLED_PREFERNCE_VALUE", false);
        boolean isFingerprintValueUpdatedOnServer = AppUtils.getDefaultBoolean(this, "FINGERPRINT_POPUP_PREFERNCE_VALUE", false);

        if (fingerprintManager != null) {
            if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()) {

                // Nothing is shown once enrollment has succeeded. With the button-click flag set,
                // the login dialog opens; with both the button-click and server flags unset, the
                // enable popup opens. For example, after the user answers No in the popup, the
                // server flag is true and the button-click flag false, so neither branch runs
                // again.
                if (!isSuccessfullyEnrolled) {
                    if (isPopupAlreadyTriggered && !fingerprintPrompted) {
                        fingerprintPrompted = true;
                        showFingerprintLogin();
                    } else if (!isPopupAlreadyTriggered && !isFingerprintValueUpdatedOnServer && !fingerprintPrompted) {
                        fingerprintPrompted = true;
                        showFingerprintPopup();
                    }
                }
            }
        }
    }

    public void showFingerprintLogin () {
        FingerprintDialogFragment fingerprintDialogFragment = new FingerprintDialogFragment();
        // Uses the platform fragment manager, not the support manager that the shelf fragments
        // use.
        fingerprintDialogFragment.show(getFragmentManager(), "myFragment");
    }

    public void refreshMenu() {
        // Passes the mediator's current active text to the adapter before the menu is rebuilt.
        bookshelfAdapter.onSearchTextChanged(viewMediator.getActiveTab());
        // the menu's titles in the language now set
        invalidateOptionsMenu();
    }

    public void resetCurrentTab() {
        BookshelfFragment fragment = getFragmentForKey(currentTabKey);
        // a tab page exists only once the pager has laid it out
        if (fragment == null) {
            return;
        }
        fragment.refreshCurrentAdapter();
    }
    public void refreshCurrentTabBooks() {
        BookshelfFragment fragment = getFragmentForKey(currentTabKey);
        if (fragment == null) {
            return;
        }
        // Reloads the current fragment's books, and with tabs on also refreshes that tab's
        // membership state.
        fragment.refreshBooks();

        if(showTabs){
            fragment.updateMembership(getShelfMembership(currentTabKey));
        }
    }

    public void updateUserMenu() {
        // Covers calls made before onCreate set these fields or after releaseResources cleared
        // them.
        if(bookshelfAdapter == null || user == null){
            return;
        }

        bookshelfAdapter.setProfileName(user.getUserName());
    }

    public @Override
    void finish() {
        super.finish();

        // Mirrors releaseResources: the mediator is removed only while search is off.
        if (!ReaderFlags.isSearchEnabled) {
            appFacade.removeMediator("BookshelfViewMediator");
        }
    }

    public void showFingerprintPopup() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // fingerprintManager is set only on API 23 and above, which matches the version check
            // above.
            if(fingerprintManager.isHardwareDetected()){
                if(fingerprintManager.hasEnrolledFingerprints()){
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                    alertBuilder.setTitle(R.string.op2_bookshelf_Enable_fingerprint_popup);
                    alertBuilder.setMessage(R.string.op2_bookshelf_Enable_fingerprint_popup_content);
                    // The dialog can't be dismissed with Back or an outside tap; only Yes or No
                    // closes it.
                    alertBuilder.setCancelable(false);
                    alertBuilder.setPositiveButton(R.string.op2_alertdialog_btn_YES, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showFingerprintLogin();
                            dialog.cancel();
                        }
                    });

                    alertBuilder.setNegativeButton(R.string.op2_alertdialog_btn_NO, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Recording the server flag as true and the click flag as false means
                            // checkFingerprintPrompt never shows this popup again.
                            AppUtils.putDefaultBoolean(BookshelfActivity.this, "FINGERPRINT_POPUP_PREFERNCE_VALUE", true);
                            AppUtils.putDefaultBoolean(BookshelfActivity.this, "FINGERPRINT_BUTTON_CLICK_PREFERNCE_VALUE", false);
                            dialog.cancel();
                        }
                    });
                    alertBuilder.show();
                }
            }
        }
    }

    public void showNoBooksState () {
        if(showTabs){
            // Called with false, updateTabCounts puts title badges on the tabs instead of counts.
            updateTabCounts(false);
        }

        // Clears any search first, so the empty state shows the plain no-books message.
        viewMediator.clearSearch();
        showEmptyState(getString(R.string.op2_BOOKSHELF_NO_BOOKS_AVAILABLE), "");
    }

    public void onSessionUpdated () {
        viewMediator.syncBookshelf();
    }


    /**
     * Request codes 1 and 2 ignore resultCode. Codes 5 and 6 act only on RESULT_OK. A missing or
     * invalid "data" extra passes null to openReader.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            Bundle extras = data.getExtras();
            JSONObject bundle = null;

            try {
                if (extras.containsKey("data")) {
                    bundle = new JSONObject(extras.getString("data"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Code 1 opens the book returned by the started activity; code 2 acts on the "action"
            // extra that the reader returns.
            if(requestCode == 1) {
                viewMediator.openReader(bundle);

            } else if(requestCode == 2) {
                String action = extras.getString("action");
                // Any action other than these two is ignored.
                if("launchCrossBookHyperlink".equals(action)) {
                    viewMediator.openReader(bundle);
                } else if("userLoggedOut".equals(action)) {
                    // the reader logged out: same as the drawer's Logout
                    viewMediator.logout();
                    finish();
                }

            } else if(requestCode == 5) {
                if(resultCode == RESULT_OK) {
                    String titleKey = data.getStringExtra("language");
                    // The "language" extra is passed to the mediator as a key.
                    viewMediator.onLanguageSelected(titleKey);
                }
            } else if(requestCode == 6) {
                if(resultCode == RESULT_OK) {
                    String selectedBook = data.getStringExtra("sortData");
                    // The "sortData" extra goes to the mediator as the chosen sort.
                    viewMediator.onSortSelected(selectedBook);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        DebugLog.debug("Configuration called", "newConfig");
        bookshelfAdapter.onConfigChanged(newConfig);
        // The saved language is applied again after the adapter has handled the new configuration.
        utils.applySavedLanguage(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and saved language are applied before super.onCreate so that the views created
        // there use them.
        setTheme(R.style.op2_BaseStyle);
        Log.d("deeplinking", "-----onCreate called of Bookshelf Activity-----");

        // Makes the first delayed refresh after creation skip its network check.
        skipRefresh = true;

        AppUtils.createInstance();
        utils = AppUtils.getInstance();
        resources = getResources();
        if (resources.getBoolean(R.bool.op2_useLanguageOptionInBookshelf)) {
            utils.applySavedLanguage(this);
        }
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        //check for intent data
        Intent intent = getIntent();
        loadedFromDataScheme = intent.getBooleanExtra("loadedFromDataScheme", false);
        // a shelf is hosted however it opens (link, login, fingerprint): the one it replaces, or the one
        // closed at logout, cleared the flag on closing
        ReaderFlags.isTabletLayout = true;
        if (loadedFromDataScheme) {
            if (intent.hasExtra("isbn")) {
                String isbn = intent.getStringExtra("isbn");
            }
            if (intent.hasExtra("bookId")) {
                String bookId = intent.getStringExtra("bookId");
            }
        }

        // The download manager is initialised before initUser and anything that may start a
        // download.
        DownloadManager2.init(this);
        initUser();
        // Used right after initUser, so viewMediator must be set by then.
        viewMediator.setContext(this);
        dataScheme = userProxy.getDataScheme();

        bookshelfAdapter = new BookshelfUiController(this);
        Bundle data = viewMediator.getNavigationItems();
        // The drawer is built from the user name, the mediator's navigation items and the
        // deep-link selection.
        bookshelfAdapter.openBookshelf(user.getUserName(), data, dataScheme);

        // The shelf fragment is set up before the tab decision below.
        initFragment();

        AppUtils.putDefaultBoolean(this, "IS_APP_LAUNCHED_FIRST_TIME_PREFERNCE_VALUE", false);

        showTabs = getResources().getBoolean(R.bool.op2_showBookshelfTabs);

        // Tabs show only when both the resource and the mediator allow them; for example, resource
        // true and isAccessAllowed() false gives showTabs false.
        if (showTabs) {
            showTabs = viewMediator.isAccessAllowed();
        }
        defaultView = resources.getString(R.string.op2_defaultBookshelfView);
        if (showTabs){
            initTabs();
        } else {
            // Without tabs, the single fragment shows the "organization" entry, so getBooks and
            // showEmptyState work with that key.
            currentTabKey = "organization";
        }

        noResultText = (TextView) findViewById(R.id.txtNoResultFound);
        noResultImage = (ImageView) findViewById(R.id.imgNoResultFound);

        // Runs after the mediator and fragment exist, because applyPlan is called on viewMediator.
        sendSubjectFilter();

        DebugLog.debug("called", "oncreate");

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            fingerprintManager = getSystemService(FingerprintManager.class);
        }
        if (ReaderFlags.isSearchEnabled) {
            // With search on, a deep-link selection that is still pending is handled once the
            // screen is set up.
            viewMediator.handlePendingDataScheme();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.op2_menu_bookshelf, menu);
        bookshelfAdapter.setViewMode(defaultView);
        bookshelfAdapter.setupMenu(menu, "");
        // The item is fetched before removeItem so that setVisible still has an object to act on
        // after removal.
        MenuItem item = menu.findItem(R.id.register_code);
        showRedeemCode = getResources().getBoolean(R.bool.op2_showRedeemAccessCode);
        if (!showRedeemCode) {
            menu.removeItem(R.id.register_code);
            item.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        Log.d("deeplinking", "-----onDestroy called of Bookshelf Activity-----");
        super.onDestroy();
        // Cleared after super.onDestroy and before the fields are released.
        ReaderFlags.isTabletLayout = false;
        releaseResources();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        DrawerMenuAdapter adapter = getTabAdapter();
        String item = adapter.getItem(position);

        // Drawer entries are matched by exact key string, and keys not listed here are ignored.
        if(item.equals("Logout")) {
            viewMediator.logout();
            // Logging out also closes the shelf, which removes the mediator when search is off
            // (see finish).
            finish();

        } else if(item.equals("aboutUs")) {
            openAboutUs();

        } else if(item.equals("language")) {
            viewMediator.openLanguageSettings();

        } else if(item.equals("Help")) {
            viewMediator.openHelp();

        } else if(item.equals("Support")) {
            openSupport();
        } else if(item.equals("report")) {
            viewMediator.openXapiReport();
        } else if(item.equals("Help Overlay")) {
            // These two entries close the drawer first, so the overlay or ticket screen is not
            // shown under an open drawer.
            bookshelfAdapter.closeDrawer();
            viewMediator.showHelpOverlay();
        } else if(item.equals("Raise Tickets")) {
            bookshelfAdapter.closeDrawer();
            viewMediator.raiseTicket();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        BookshelfFragment shelfFragment = getFragmentForKey(currentTabKey);
        // With no fragment for the current tab, no item is handled at all, including the redeem
        // item, and the call returns false.
        if (shelfFragment == null) {
            return false;
        }

        ArrayList<Book> books = getBooks(currentTabKey);

        // The adapter maps the menu item to a key; items with other keys fall through to the
        // register_code check.
        String key = bookshelfAdapter.viewKeyFor(item);

        if(key.equals("userMenu")) {
            bookshelfAdapter.onStopView();
            viewMediator.showProfilePopup(bookshelfAdapter.getSelectedTab());

        } else if(key.equals("bookshelfView")) {
            // Toggles the layout; for example, a list view becomes grid, and the fragment is
            // redrawn with the current tab's books.
            if(defaultView.equals(Constants.viewList)) {
                shelfFragment.showTabContent(Constants.viewGrid, books);
                defaultView = Constants.viewGrid;
            } else {
                shelfFragment.showTabContent(Constants.viewList, books);
                defaultView = Constants.viewList;
            }
            bookshelfAdapter.setViewIcon(item, defaultView);
            bookshelfAdapter.closeDrawer();
        } else if (item.getItemId() == R.id.register_code) {
            showRedeemDialog();
        }

        // Every handled selection, whichever branch ran, is also passed to the adapter.
        bookshelfAdapter.onViewItemSelected(item);
        return true;
    }

    @Override
    protected void onPause() {
        LoadingDialog dialog = LoadingDialog.getInstance();
        if(dialog != null) {
            // The loading dialog is a shared instance, so it is hidden before the activity leaves
            // the foreground.
            dialog.hide();
        }

        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate and its restore steps are complete, once per creation.
        bookshelfAdapter.onResumeView();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        searchMenuItem = menu.findItem(R.id.action_search);

        if (searchMenuItem !=null) {
            // Offline, the search item keeps the visibility it already had.
            if(!offline) {
                if (searchVisible) {
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }
            SearchView searchView = (SearchView) searchMenuItem.getActionView();

            // The listener is set on every menu preparation because each rebuild of the menu
            // creates a new action view.
            searchView.setOnQueryTextListener(this);
            // Without a max width, the SearchView would not stretch across the action bar.
            searchView.setMaxWidth(Integer.MAX_VALUE);
            }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        String query = null;

        if(newText != null) {
            // Searches on every change with trimmed text, so "  art " searches "art"; null text
            // skips the search.
            query = newText.trim();
            viewMediator.searchBookshelf(query);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        // Submit only drops focus, because the search already ran as the text changed.
        bookshelfAdapter.clearSearchFocus();

        return true;
    }

    @Override
    protected void onResume() {
        Log.d("deeplinking", "-----onResume called of Bookshelf Activity-----");
        // The mediator is notified before super.onResume.
        viewMediator.onActivityResume();
        super.onResume();

        // A Handler created on the main thread posts refreshTask to that thread, one second after
        // each resume.
        Handler handler = new Handler();
        handler.postDelayed(refreshTask, 1 * 1000);

        BookshelfFragment fragment = getFragmentForKey(currentTabKey);
        dataScheme = userProxy.getDataScheme();

        if (fragment != null) {
            // A selection with a category shows progress, no selection hides it, and a selection
            // without a category leaves progress as it is.
            if(dataScheme!=null) {
                if(dataScheme.getCategory()!=null) {
                    fragment.showProgress();
                }
            } else {
                fragment.hideProgress();
            }

            fragment.updateSubjectFilter();

            // A screen opened by a deep link keeps its banner hidden until resumeCurrentFragment
            // clears the flag.
            if (loadedFromDataScheme) {
                fragment.hideBanner();
            } else {
                resumeCurrentFragment();
            }
        }

    }

    public void showSortOptions() {
        viewMediator.openSortOptions();
    }

    /**
     * An expired organization membership hides that tab's books.
     */
    public void onOrganizationExpired() {
        // Looks the fragment up by key, so with tabs on it finds nothing when there is no
        // "organization" tab.
        BookshelfFragment fragment = getFragmentForKey("organization");
        if (fragment != null) {
            fragment.setBooks(null);
        }
    }

    /**
     * Adds or removes the "organization" tab; the other tabs are rebuilt as they are.
     */
    public void showOrganizationTab(boolean show) {
        // Returns early when tabs are off or the tab is already in the wanted state; for example,
        // show true with "organization" already listed changes nothing.
        if (!showTabs || show == tabNames.contains("organization")) {
            return;
        }
        tabHost.setCurrentTab(0);
        tabHost.clearAllTabs();
        if (show) {
            tabNames.add("organization");
        } else {
            tabNames.remove("organization");
        }
        // The tabs are rebuilt from the updated tabNames, so "organization" ends up last when it
        // is added.
        setupTabFragments();
    }

    public void hideLoading() {
        // Hides both the current fragment's progress and the shared loading dialog.
        BookshelfFragment fragment = getFragmentForKey(currentTabKey);
        if (fragment != null) {
            fragment.hideProgress();
        }
        LoadingDialog dialog = LoadingDialog.getInstance();
        if (dialog != null) {
            dialog.hide();
        }
    }

    public void clearMenuSelection () {
        bookshelfAdapter.collapseSearch();
    }

    public int getNotificationCount() {
        return viewMediator.getBorrowedBookCount();
    }

    public String getDefaultView() {
        return defaultView;
    }

    public DrawerMenuAdapter getTabAdapter() {
        // Gives the drawer's list adapter, which onItemClick uses to turn a position into a key.
        return bookshelfAdapter.navigationAdapter;
    }

    public String getSearchText() {
        // Returns the mediator's active text, used as the current search text.
        return viewMediator.getActiveTab();
    }

    public String getCurrentTabKey() {
        return currentTabKey;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Every notification must carry a NamedPayload; a null payload becomes an empty string
        // value.
        NamedPayload payload = (NamedPayload) data;
        String name = payload.name;
        Object obj = payload.payload;
        String value;

        if(obj != null) {
            value = obj.toString();
        }else{
            value = "";
        }

        // The mediator is created lazily when an event comes in after it was cleared or before it
        // was set.
        if(viewMediator == null) {
            initViewMediator();
        }

        try {
            if(name.equals("loadCoverImage")) {
                viewMediator.downloadCover(value);
            } else if(name.equals("showOverview")) {
                // The flag works as a guard: an overview opens only while it is false, and opening
                // one sets it, so repeat events are ignored while it stays set.
                if (!ReaderFlags.isDebugLogging) {
                    ReaderFlags.isDebugLogging = true;
                    viewMediator.openOverview(value);
                }
            } else if(name.equals("addBookForDownload")) {
                viewMediator.downloadBook(value);
            } else if(name.equals("deleteContent")) {
                viewMediator.showMessage(value);
            } else if(name.equals("myGroups")) {
                viewMediator.openMyGroups(value, false);
            } else if(name.equals("cancelAnnotationDownload")) {
                viewMediator.cancelDownload(value);
            } else if(name.equals("showReader")) {
                // Invalid JSON leaves book null, and openReader then receives null.
                JSONObject book = null;

                try {
                    book = new JSONObject(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                viewMediator.openReader(book);

            } else if(name.equals("reDownloadBook")) {
                // A re-download starts the book download with true as its flag.
                viewMediator.startBookDownload(value, Boolean.valueOf(true));
            } else if(name.equals("returnBook")) {
                viewMediator.returnBook(value);
            } else if(name.equals("buyBook")) {
                viewMediator.buyBook(value);
            } else if(name.equals("extendBook")) {
                viewMediator.extendBook(value);
            } else if(name.equals("launchExtendedMembership")) {
                viewMediator.openWebPage("extendMembership", "");
            } else if(name.equals("borrowBook")) {
                viewMediator.borrowLibraryBook();
            } else if(name.equals("removeBook")) {
                viewMediator.removeFromShelf(value);
            } else if(name.equals("performBookshelfSearch")) {
                viewMediator.searchBookshelf(value);
            } else if(name.equals("clearBookshelfSearch")) {
                viewMediator.clearSearch();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every event, handled or not, ends by showing the empty state with the plain message and
        // no name.
        showEmptyState(getString(R.string.op2_BOOKSHELF_NO_BOOKS_AVAILABLE), "");

    }

    public TabHost getTabHost() {
        return tabHost;
    }

    public List<String> getTabNames() {
        return tabNames;
    }

    public String getProfileId() {
        if (user != null) {
            // Null before the user is loaded and after releaseResources.
            return user.getId();
        } else {
            return null;
        }
    }

    public Boolean isDataSchemeLoaded() {
        return loadedFromDataScheme;
    }

    /**
     * Resets the BookshelfView
     */
    public void resetBookshelfView () {
        viewMediator.clearSubjectFilter();
    }

    private BookshelfFragment getFragmentForKey(String key) {
        // Tab pages are found by position; a key that is not in tabNames gives -1 and so no
        // fragment.
        int position = tabNames != null ? tabNames.indexOf(key) : 0;

        FragmentManager fragmentManager = getSupportFragmentManager();
        // tab pages carry the pager's tags; without tabs the shelf is the content_frame fragment
        if (tabNames != null) {
            // Builds the tag a FragmentPagerAdapter gives its pages; for example, key "library" at
            // index 1 looks up "android:switcher:" plus the pager id plus ":1".
            return (BookshelfFragment) fragmentManager.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        }

        return (BookshelfFragment) fragmentManager.findFragmentById(R.id.content_frame);
    }

    private String getTabTitle (String key) {

        String title = "";
        // Maps the four known keys to display strings; any other key gets an empty title.
        if (key.equals("portal")) {
            title = getString(R.string.op2_BOOKSHELF_TAB_BOUGHT);
        } else if (key.equals("library")) {
            title = getString(R.string.op2_BOOKSHELF_TAB_BORROWED);
        } else if (key.equals("organization")) {
            title = getString(R.string.op2_BOOKSHELF_TAB_ASSIGNED);
        } else if (key.equals("eReader 1.0")) {
            title = getString(R.string.op2_BOOKSHELF_TAB_OP1);
        }

        return title;
    }

    public void setMembership (JSONObject membershipJson) {

        this.membershipJson = membershipJson;

        try {
            // A null or missing "membership" entry skips adding tabs, but the tabs are still
            // refreshed.
            if (!this.membershipJson.isNull("membership")) {
                ArrayList<Subscription> shelfMembership = (ArrayList<Subscription>) this.membershipJson.get("membership");

                if(showTabs){
                    addMembershipTabs(shelfMembership);
                }
            }

            refreshTabs();

            if(viewMediator == null) {
                initViewMediator();
            }

            // Ensures a mediator exists before clearing its selection.
            viewMediator.clearSelection();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The help overlay starts only when the resource enables it, it hasn't been shown before,
        // and this instance hasn't started it yet.
        if(getResources().getBoolean(R.bool.op2_useNativeHelpOverlay) &&
                !AppUtils.isBookshelfHelpShown(this) && !helpOverlayStarted) {
            helpOverlayStarted = true;
            ArrayList<Book> books = getBooks(currentTabKey);

            //get the book (total count of assigned books to the device),
            // use it in overlay logic

            if (books == null){
                // No active books for the current tab counts as zero for the overlay.
                bookCount = 0;
            } else {
                bookCount = books.size();
            }

            Intent intent = new Intent(this, UserInstructionOverlay.class).
                    putExtra("books_count", bookCount).
                    putExtra("bookshelf_overlay_key", true).
                    putExtra(Constants.viewGrid, defaultView.equals(Constants.viewGrid));

            startActivity(intent);
        }
    }

    public Subscription getShelfMembership(String bookType) {
        if(viewMediator == null) {
            initViewMediator();
        }
        try {
            // Any exception from the mediator gives a null subscription, which callers treat as an
            // inactive tab.
            return viewMediator.getSubscription(bookType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * show the error message if all books are filtered out.
     *
     * @param errorMessage error message to be shown
     */
    private void showEmptyState(String errorMessage, String bookName) {

        // The views are looked up on every call, and without the result layout the method does
        // nothing.
        noResultText = (TextView) findViewById(R.id.txtNoResultFound);
        noResultImage = (ImageView) findViewById(R.id.imgNoResultFound);

        if(noResultText == null) {
            return;
        }

        //initialize the button and linear-layouts only if they are null
        if (redeemButton == null) {
            TextView txtRedeemAvailablebooks = (TextView) findViewById(R.id.txtRedeemNoBooksAvaible);
            redeemLayout = (LinearLayout) findViewById(R.id.layoutRedeemNoBooks);
            redeemButton = (Button) findViewById(R.id.btnRedeem);
            // The redeem views are looked up once, on the first call that gets this far, and the
            // button opens the access-code dialog.
            redeemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    showRedeemDialog();
                }
            });
        }

        BookshelfFragment fragment = getFragmentForKey(currentTabKey);
        // The search item is shown by default. It is hidden only on the organization tab outside
        // selection mode. The menu is rebuilt (after this pass) only when the item comes back.
        if (!searchVisible) {
            // Search shows by default; the organization branch below may hide it again.
            setSearchVisible(true);
        }

        // Only the organization tab shows an empty-state message; other tabs just hide the text
        // and the redeem layout.
        if ("organization".equals(currentTabKey)) {
            // With a filter active, the sort button stays and the empty-state text, image and
            // redeem layout are hidden.
            if (viewMediator.isFilterActive()) {
                if (fragment != null){
                    fragment.setSortButtonVisibility(View.VISIBLE);
                }
                noResultImage.setVisibility(View.GONE);
                redeemLayout.setVisibility(View.GONE);
                noResultText.setVisibility(View.GONE);
            } else {
                searchVisible = false;
                if (fragment != null){
                    fragment.setSortButtonVisibility(View.GONE);
                }
                // A message containing "[]" is the search form: bookName takes the placeholder's
                // place, and the image and redeem layout are left as they were.
                if (errorMessage.contains("[]")) {
                    errorMessage = errorMessage.replace("[]", bookName);
                } else {
                    noResultImage.setVisibility(View.VISIBLE);
                    // The redeem prompt appears only when the menu resource enabled redeeming.
                    if(showRedeemCode){
                        redeemLayout.setVisibility(View.VISIBLE);
                    }
                }

                // Html.fromHtml lets the message string carry simple markup.
                noResultText.setText(Html.fromHtml(errorMessage));
                noResultText.setVisibility(View.VISIBLE);
            }
        } else {
            noResultText.setVisibility(View.GONE);
            redeemLayout.setVisibility(View.GONE);
        }
    }

    public void performBookshelfAction(String action, String value) {
        viewMediator.openWebPage(action, value);
    }

    @Override
    public void onResult(e mediator) {

        // Any mediator passed in must implement BookshelfView, or the cast throws.
        viewMediator = (BookshelfView) mediator;

    }

    public void setSearchVisible(boolean visible){
        // Rebuilding the menu runs onPrepareOptionsMenu, which applies this flag to the search
        // item.
        searchVisible = visible;

        invalidateOptionsMenu();
    }

    public void addTab(String tabTitle, int index, Bundle arg, int id, boolean indicatorVisibility) {
        //adding tabs in UI

        View indicator = bookshelfAdapter.createTabView(tabTitle, id, indicatorVisibility);

        // The tab id is tabNames.get(index), so tabNames must already hold that entry;
        // onTabChanged later stores this id in currentTabKey.
        TabHost.TabSpec menuTab = tabHost.newTabSpec(tabNames.get(index)).setIndicator(indicator);

        tabManager.addTab(menuTab, fragmentClass, arg);
        // The pager is told about each page right after it is added.
        tabManager.notifyDataSetChanged();

    }

    private void addMembershipTabs(ArrayList<Subscription> shelfMembership) {
        // A null list adds no tabs and triggers no rebuild.
        if (shelfMembership == null) {
            return;
        }
        int totalItems = shelfMembership.size();

        for (int x = 0; x < totalItems; x++) {
            Subscription group = shelfMembership.get(x);
            String key = group.getType();

            int tabIndex = tabNames.indexOf(key);

            if (tabIndex == -1) {
                String tabTitle = getTabTitle(key);
                String status = group.getStatus();

                // only non-expired organization memberships get their own tab
                if (key.equals("organization") && !status.equals("expired")) {
                    tabNames.add(key);
                    bookshelfAdapter.loadTab(tabTitle, tabNames.size() - 1, new Bundle(), 0, false);
                }
            }
        }

        // When tab count and membership count differ, all tabs are rebuilt in membership order.
        // For example, tabs portal and library with membership portal, library and expired
        // organization give 2 against 3, so the rebuild lists all three types.
        if (tabNames.size() != shelfMembership.size()){
            reloadTabsFromMembership();
        }
    }

    public void onMembershipLoaded(final JSONObject membershipJson, Boolean offline) {

        this.offline = offline;

        this.membershipJson = membershipJson;

        ArrayList<Subscription> shelfMembership = null;

        // Offline, the stored membership tabs are kept and no tabs are added.
        if(!offline) {
            try {
                shelfMembership = (ArrayList<Subscription>) this.membershipJson.get("membership");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (showTabs){
                addMembershipTabs(shelfMembership);
            }
        }

        // The fragment is looked up before the posted work runs, so that work uses the fragment
        // current at this point.
        final BookshelfFragment fragment = getFragmentForKey(currentTabKey);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (fragment != null) {
                    fragment.attachActivity(BookshelfActivity.this);
                    fragment.addObserver(BookshelfActivity.this);
                }

                Subscription tabMembership = getShelfMembership(currentTabKey);
                Boolean isActive = tabMembership != null && tabMembership.isActive();

                // An active tab gets its books: the library tab has them replaced through
                // setBooks, and other tabs get them through updateBooks. An inactive or missing
                // subscription clears the fragment.
                if (isActive && fragment != null) {

                    if (!currentTabKey.equals("library")){
                        fragment.updateBooks(getBooks(currentTabKey));
                    } else {
                        fragment.setBooks(getBooks(currentTabKey));
                    }
                } else {
                    if (fragment != null) {
                        fragment.setBooks((ArrayList<Book>) null);
                    }
                }

                if (fragment != null && showTabs) {
                    fragment.updateMembership(tabMembership);
                }
            }
        });

        String userSortType = AppUtils.getInstance().getSortType(this);
        // A saved sort type is applied on each membership load; null or empty means no sort.
        if (userSortType != null && !userSortType.equals("")) {
            viewMediator.sortBooks(userSortType);
        }

        viewMediator.handleDataSchemeLaunch();

        // The search text comes from the mediator's active text; when it is not empty and tabs
        // show, the tabs get book counts.
        String bookId = getSearchText();

        //call to check the access and update it on tabs
        if (!bookId.equals("") && showTabs) {
            updateTabCounts(true);
        }

        updateEmptyMessage();

        Analytics analytics = null;
        analytics.sendEvent("Bookshelf", "Bookshelf Refreshed");

        /**
         * FINGER PRINT
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The fingerprint check runs on API 23 and above, and only when the resource enables
            // it.
            if(getResources().getBoolean(R.bool.op2_enableFingerprint)){
                checkFingerprintPrompt();
            }
        }
    }

    public ArrayList<Book> getBooks(String type) {
        // Returns null when there is no membership, no subscription for the type, or an inactive
        // subscription; an active type with no book entry gives an empty list.
        if (membershipJson == null){
            return null;
        }
        ArrayList<Book> books = new ArrayList<Book>();
        Boolean isActive = false;

        Subscription tabMembership = getShelfMembership(type);

        if (tabMembership == null) {
            return null;
        } else {
            isActive = tabMembership.isActive();
        }

        if (!isActive) {
            return null;
        }

        try {
            if (!membershipJson.isNull(type)) {
                // Book entries are stored as Java ArrayList objects under the tab key, so they are
                // cast directly.
                books = (ArrayList<Book>) membershipJson.get(type);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return books;
    }

    private void updateTabCounts(Boolean updateCount) {

        // Tabs whose getBooks result is null get no count or badge.
        for (int x = 0; x < tabNames.size(); x++) {
            String key = tabNames.get(x);
            ArrayList<Book> books = getBooks(key);
            if (books != null) {
                int bookCount = books.size();
                String tabTitle = getTabTitle(key);

                if(updateCount) {
                    // The library count is shown one lower; for example, five library books show
                    // as 4.
                    if(key.equals("library")) {
                        bookCount--;
                    }
                    bookshelfAdapter.updateTabCount(x, bookCount, updateCount);
                } else {
                    bookshelfAdapter.updateTabBadge(x, updateCount, tabTitle);
                }
            }
        }
    }

    public void setLoadedFromDataScheme (Boolean value) {
        loadedFromDataScheme = value;
    }

}
