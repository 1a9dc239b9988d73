/*
 * Runs the book reader screen: a WebView loads a reader HTML page from the MediaProxy base URL,
 * and ReaderWebViewClient answers the page's requests from the book's EncryptedArchive, app assets
 * or local files. The GroupPicker controller arrives through onResult and the ReaderCallback
 * bridge through attachView after initMediators registers with AppFacade; initWebView and most
 * handlers dereference both, so they must be set before onCreate reaches initWebView. Annotation
 * menu clicks come in through update, pass through the controller, open annotation activities, and
 * come back in onActivityResult, which hands the result to bridge.sendAnnotation. The
 * annotationMode, annotationType, annotationId and pendingMenuAction fields carry one annotation
 * through that round trip. setNavBarVisibility and toggleSystemUi show or hide the action bar,
 * bottom bar and chapter title, shifting the webview to match.
 */
package com.tordenex.reader;

import app.util.StoragePaths;
import app.util.TypefaceCache;
import app.events.NamedPayload;
import app.core.LoadingDialog;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;


import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;
import com.taldatra.util.EncryptedArchive;
import com.taldatra.util.NetworkUtil;
import com.taldatra.util.SwipeListener;
import com.tordenex.components.AnnotationPopup;
import com.tordenex.components.PopupMenuItem;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.ReaderFlags;
import com.tordenex.main.ReaderState;
import com.tordenex.main.SmartPhoneUserReaderInstructionOverlay;
import com.tordenex.main.UserInstructionOverlay;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.reader.annotation.FileAnnotationActivity;
import com.tordenex.reader.annotation.HyperLinkActivity;
import com.tordenex.reader.annotation.NoteActivity;
import com.tordenex.reader.annotation.VoiceAnnotationActivity;
import com.tordenex.reader.annotation.WeblinkActivity;
import com.tordenex.reader.command.ReaderMediatorRegistrar;
import com.tordenex.reader.webbridge.JsBridge;
import com.tordenex.reader.mediaproxy.MediaProxy;
import com.tordenex.reader.search.SearchActivity;
import com.tordenex.reader.search.mediator.SearchViewMediator;
import com.tordenex.webview.WebviewActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the webview that renders the book, together with the reader chrome
 * (action bar, chapter title and bottom bar).
 */
public class ReaderActivity extends BaseActivity implements
		AnnotationsListener, Observer {

	/** Registry of observers interested in app events. */
	private AppFacade mediatorRegistry;

	/**
	 * Book controller, assigned only in onResult; most menu, touch and request-interception paths
	 * call it without a null check.
	 */
	private GroupPicker readerController;

	/**
	 * Webview-side callback, assigned only in attachView; annotation results and chrome toggling
	 * are sent through it.
	 */
	private ReaderCallback bridge;

	/**
	 * mainContent and customViewContainer swap visibility while the webview shows a full-screen
	 * custom view, such as fullscreen video.
	 */
	private FrameLayout mainContent, customViewContainer;

	/**
	 * Bottom bar container; the slide animations' listeners make it visible at slide-up start and
	 * hide it at slide-down end.
	 */
	private FrameLayout bottomBarLayout;
	private ActionBar actionBar;

	/**
	 * Its measured height feeds getContentTopOffset and getTotalHeightDp, so those values are 0
	 * until it has been laid out.
	 */
	private RelativeLayout chapterTitleContainer;

	/**
	 * Same view as bottomBarLayout, looked up by the same id in setupListeners.
	 */
	private View bottomBar;

	/**
	 * Callback handed over by onShowCustomView and invoked when the custom view is hidden.
	 */
	private WebChromeClient.CustomViewCallback customViewCallback;
	/**
	 * Book key from the launch intent's "key" extra, persisted in onTrimMemory.
	 */
	private String readerKey = "";
	/**
	 * True while the chrome is shown; onConfigurationChanged rebuilds the chrome only in that
	 * state.
	 */
	private boolean navBarVisible = true;
	/**
	 * Menu action remembered by handleAnnotationMenuClick and read later by
	 * commitAnnotationSelection.
	 */
	private String pendingMenuAction;
	/**
	 * Boxed so onDestroy can tell it apart from unset (null) when onCreate failed before reading
	 * the resource.
	 */
	private Boolean useNativeComponents;

	public ExtendedWebView webView;
	private FrameLayout mainReaderLayout;
	/**
	 * Non-null only while a full-screen custom view is shown; onBackPressed closes that view
	 * first.
	 */
	private View customView = null;
	/**
	 * contentLoaded is set true at the end of onCreate and gates the xAPI events in onResume;
	 * launchingActivity is raised before starting a child activity so the next onPause skips
	 * saveXapiSession once.
	 */
	private boolean contentLoaded, launchingActivity;

	View decorView;
	/**
	 * System UI flags built in setNavBarVisibility; the delayed hide runnable reads the field when
	 * it runs, not when it was posted.
	 */
	int systemUiFlags;

	/** Resources. */
	private Resources resources;

	private Typeface boldTypeface, regularTypeface;

	/**
	 * Helper singleton used to reapply the saved language after configuration changes.
	 */
	private AppUtils deviceHelper;

	/**
	 * State of the annotation dialog in flight; annotationMode takes values such as "create",
	 * "preview", "edit", "readOnly", "update", "delete", "updatePreview" and "savePreview" as the
	 * round trip progresses.
	 */
	private String annotationMode, annotationType, annotationId;
	/**
	 * Kept so onBackPressed can call onHideCustomView directly.
	 */
	private ReaderWebChromeClient chromeClient;

	/** Back button in the footer. */
	private ImageButton backButton;
	/** Context menu button in the footer. */
	private ImageButton contextMenuButton;
	/** The view before context menu button in the footer. */
	private View viewBeforeContextMenu;

	private TextView chapterTitleView;
	private TextView bookTitleView;


	/** Screen density, read at startup. */
	private float density;

	/**
	 * From the "readerLaunchOrigin" extra, default 0; values 3 and 4 stop the help overlay from
	 * opening on its own.
	 */
	private int launchOrigin = 0;

	/**
	 * Overview tabs configurable as build parameters.
	 * 
	 * @return A list of tabs supported by the Overview component.
	 */
	private String[] getOverviewTabs() {
		// Starts from the full tab order and removes the tabs whose build flags are off; the
		// remaining order is kept. Example: only op2_showQuizTab false gives contents, bookmarks,
		// enrichments. Removing a name that is not in the list leaves the list unchanged.
		List<String> tabs = new ArrayList<String>();
		tabs.add("contents");
		tabs.add("bookmarks");
		tabs.add("enrichments");
		tabs.add("quizzes");

		if (!getResources().getBoolean(R.bool.op2_showOverviewTab)) {
			tabs.remove("overview");
		}

		if (!getResources().getBoolean(R.bool.op2_showQuizTab)) {
			tabs.remove("quizzes");
		}

		if (!getResources().getBoolean(R.bool.op2_showEnrichmentInOverview)) {
			tabs.remove("enrichments");
		}

		if (!getResources().getBoolean(R.bool.op2_showBookmarkTab)) {
			tabs.remove("bookmarks");
		}

		return tabs.toArray(new String[tabs.size()]);
	}

	/**
	 * Chosen per type in launchAnnotationActivity; an unmatched type keeps whatever class was set
	 * before.
	 */
	Class<?> annotationActivityClass = null;

	/**
	 * Registers the reader command and this activity for INITIALIZE_READER.
	 */
	private void initMediators() {

		// The command and observer registered here are removed under the same names in onDestroy.
		mediatorRegistry = AppFacade.getInstance();
		mediatorRegistry.registerCommand("INITIALIZE_READER",
				new ReaderMediatorRegistrar());

		mediatorRegistry.registerObserver("INITIALIZE_READER", this);
	}

	private void initViews() {

		// Cached for showDeleteBubble and cleared again in releaseReferences.
		resources = getResources();

		boldTypeface = TypefaceCache.getTypeface(this,
				"fonts/Roboto-Medium.ttf");
		regularTypeface = TypefaceCache.getTypeface(this,
				"fonts/Roboto-Regular.ttf");

		deviceHelper = AppUtils.getInstance();

		actionBar = getActionBar();
		setupActionBar();

		chapterTitleView = (TextView) findViewById(R.id.txtChapterTitle);
		bookTitleView = (TextView) findViewById(R.id.txtBookTitle);
		// Offline mode hides the book title and pads the chapter title down by a margin so it does
		// not sit against the top edge.
		if (ReaderFlags.isOfflineMode) {
			bookTitleView.setVisibility(View.GONE);
			chapterTitleView.setPadding(0, getResources().getDimensionPixelSize(
					R.dimen.op2_8dpMargin), 0, 0);


		} else {
			bookTitleView.setVisibility(View.VISIBLE);

		}
		bookTitleView.setTypeface(boldTypeface);
		chapterTitleView.setTypeface(regularTypeface);

		bottomBarLayout = (FrameLayout) findViewById(R.id.bottom_bar);
		backButton = (ImageButton) findViewById(R.id.hyperlink_back);
		// Starts disabled and dimmed until the controller enables it.
		setBackButtonEnabled(false);

		contextMenuButton = (ImageButton) findViewById(R.id.img_reader_context_menu);
		viewBeforeContextMenu = findViewById(R.id.view_before_reader_context);


		mainContent = (FrameLayout) findViewById(R.id.main_content);
		customViewContainer = (FrameLayout) findViewById(R.id.target_view);

		chapterTitleContainer = (RelativeLayout) findViewById(R.id.readerChapterTitle);

		mainReaderLayout = (FrameLayout) findViewById(R.id.main_reader);
		// The animations must be loaded before setupListeners, which attaches listeners to them.
		slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
		slideDownAnimation = AnimationUtils
				.loadAnimation(this, R.anim.slide_down);

		setupListeners();
	}

	/**
	 * Slides the webview from 0 down to getContentTopOffset over 500 ms so the content starts
	 * below the action bar and chapter title; the heights computed first are only logged.
	 */
	private void animateWebViewDown() {


		int actionBarHeight = getActionBarHeight();
		int bottombarHeight = getResources().getDimensionPixelSize(R.dimen.op2_heightBottomBarReader);

		int totalHeight = actionBarHeight + getStatusBarHeight();
		Log.d("actionBarHeight ", actionBarHeight + " totalHeight " + totalHeight + " bottomheight " + bottombarHeight);
		ObjectAnimator animator = ObjectAnimator.ofFloat(webView,
			"translationY", 0, getContentTopOffset());
		animator.setDuration(500);
		animator.start();
	}

	/**
	 * Reverse of animateWebViewDown, over 400 ms, returning the content to the top when the chrome
	 * hides.
	 */
	private void animateWebViewUp() {
		ObjectAnimator animator = ObjectAnimator.ofFloat(webView,
			"translationY", getContentTopOffset(), 0);
		animator.setDuration(400);
		animator.start();
	}

	private void launchSearch() {

		// Reads the top task's top activity and starts SearchActivity with request code 3 unless
		// that activity's short class name equals SearchActivity's full class name.
		@SuppressWarnings("deprecation")
		ActivityManager mActivityManager = (ActivityManager) ReaderActivity.this
				.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningTaskInfo> taskInfo = mActivityManager
				.getRunningTasks(1);

		ComponentName componentInfo = taskInfo.get(0).topActivity;

		String shortClassName = taskInfo.get(0).topActivity
				.getShortClassName();

		Log.d("JSLog", "CURRENT Activity ::" + shortClassName);


		if (!shortClassName.equals(SearchActivity.class.getName())) {
			Log.d("JSLog", "launch search activity---");
			Intent launchSearchIntent = new Intent(ReaderActivity.this,
					SearchActivity.class);
			Bundle bundle = new Bundle();
			launchSearchIntent.putExtras(bundle);
			startActivityForResult(launchSearchIntent, 3);
		}
	}

	/** Releases references on destroy. */
	private void releaseReferences() {
		readerKey = null;
		if (readerController != null) {
			readerController.e();
			mediatorRegistry.removeMediator("ReaderViewMediator");
		}
		readerController = null;
		mediatorRegistry = null;
		annotationId = null;
		annotationMode = null;
		annotationType = null;
		if (bridge != null)
			bridge.e();

		bridge = null;
		resources = null;
		actionBar = null;
		deviceHelper = null;
		customViewCallback = null;
		customView = null;
		chromeClient = null;
	}

	/**
	 * Density converts pixel heights to dp in getTotalHeightDp and JSON coordinates to pixels in
	 * showDeleteBubble; at density 2.0, 100 becomes 200 px.
	 */
	private void readDisplayDensity() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		density = metric.density;
	}

	/**
	 * Offline mode uses a blank icon in place of the back-to-library icon; home-as-up lets the
	 * icon reach onOptionsItemSelected as android.R.id.home.
	 */
	private void setupActionBar() {
		actionBar.setTitle("");
		if (ReaderFlags.isOfflineMode) {
			actionBar.setIcon(R.drawable.op2_blank_logo);
		} else {
			actionBar.setIcon(R.drawable.op2_ic_back_to_library);
		}
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
	}

	private void launchTableOfContents() {
		// Opens the overview with request code 1; its result goes through handleReturnedIntent.
		Intent intent = new Intent(this, ActivityOverview.class);
		String[] overviewTabs = getOverviewTabs();
		intent.putExtra("tabsList", overviewTabs);
		intent.putExtra("isLaunchedFromBookshelf", false);
		intent.putExtra("bookStatus", "");
		startActivityForResult(intent, 1);
	}
	
	private int getActionBarHeight() {
		int actionBarHeight = 0;
		// Resolves the theme's actionBarSize attribute; returns 0 when the theme does not define
		// it.
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources()
							.getDisplayMetrics());

		return actionBarHeight;
	}

	@Override
	public void finish() {

		// The webview is torn down before finishing; destroyWebView nulls the field, so onDestroy
		// skips a second teardown.
		if (webView != null)
			destroyWebView();

		super.finish();
	}

	/**
	 * 
	 * @return Measured position below AppBar and chapter title views.
	 */
	public int getContentTopOffset() {
		// Status bar plus action bar plus chapter title height in pixels; for example 48 + 112 +
		// 80 = 240 px.
		return getTopChromeHeight() + chapterTitleContainer.getHeight();
	}

	/**
	 * @return height of the bottom bar, chapter title, action bar and status
	 *         bar, in dp.
	 */
	public int getTotalHeightDp() {
		// Sums bottom bar, chapter title and top chrome pixels, then divides by density and
		// truncates. Example at density 2.0: 96 + 80 + 160 = 336 px gives 168 dp.
		int totalHeightPx = getResources().getDimensionPixelSize(
				R.dimen.op2_heightBottomBarReader)
				+ chapterTitleContainer.getHeight() + getTopChromeHeight();
		final int groupheight = (int) (totalHeightPx / getDensity());

		return groupheight;
	}

	public int getTopChromeHeight() {
		return getActionBarHeight() + getStatusBarHeight();
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		// Empties the menu of each action mode that starts, so the selection toolbar shows no
		// items.
		Menu m = mode.getMenu();
		m.clear();

		super.onActionModeStarted(mode);
	}

	/**
	 * Handles results of the annotation, overview and search activities.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The switch is keyed on resultCode, not requestCode. Annotation activities return
		// RESULT_CANCELED with an "actionType" extra. Example: previewing note "n1" sets mode
		// "preview"; a "save" result then gets id n1 and type note added, mode becomes "update",
		// and bridge.sendAnnotation("note", json, "update") is called.
		super.onActivityResult(requestCode, resultCode, data);

		switch (resultCode) {
		case RESULT_CANCELED:
			if (data != null) {
				Bundle bundle = data.getExtras();
				String actionType = bundle.getString("actionType");
				JSONObject returnJsonObject = new JSONObject();
				try {
					// "Cancel" and "savePreview" return early; every other action, including an
					// unknown one that leaves an empty JSON object, reaches sendAnnotation with
					// the current type and mode.
					if (actionType.equals("save")) {
						returnJsonObject = new JSONObject(
								bundle.getString("data"));
						if (annotationMode.equals("preview")) {
							returnJsonObject.put("id", annotationId);
							returnJsonObject.put("type", annotationType);
							annotationMode = "update";
						}
					} else if (actionType.equals("delete")) {
						String id = bundle.getString("data");
						annotationId = id;
						returnJsonObject.put("id", id);
						annotationMode = "delete";
						bridge.openUrl(annotationId);
					} else if (actionType.equals("preview")) {
						returnJsonObject = new JSONObject(
								bundle.getString("data"));
						annotationMode = "preview";
					} else if (actionType.equals("Cancel")) {
						readerController.removeSelection();
						return;
					} else if (actionType.equals("savePreview")) {
						String jsonObject = bundle.getString("data");
						savePreviewAnnotation(jsonObject);
						return;
					}

					bridge.sendAnnotation(annotationType, returnJsonObject,
							annotationMode);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			break;

		// Result code 1 carries the overview's choice of topic, bookmark or report.
		case 1:
			handleReturnedIntent(data);
			break;
		// Result code 3 carries the search hit as a JSON string in the "data" extra.
		case 3:
			String jsonString = (String) data.getExtras().get("data");
			handleSearchResult(jsonString);
			break;
		// Result code 9 closes the reader as well.
		case 9:
			finish();
			break;
		default:
			// nothing to do
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// An open custom view takes priority: Back closes it and nothing else happens.
		if (customView != null) {
			chromeClient.onHideCustomView();
			return;
		}
		// Once the webview has made any request, Back goes to the controller; before that it only
		// toggles the chrome.
		if (webRequestsStarted) {
			if (readerController != null)
				readerController.onBackPressed();
		} else
			toggleChrome();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// Runs the bridge, language, resize and popup steps before super; the progress spacer is
		// sent only for reflowable books, as the dp string from getTotalHeightDp, such as "168".
		bridge.onClose();
		deviceHelper.applySavedLanguage(this);
		readerController.onWindowResized();

		if (readerController != null && !ReaderState.isFixedLayout) {
			int heightDp = getTotalHeightDp();
			readerController.setProgressSpacer("" + heightDp);
		}

		if (useNativeComponents && navBarVisible) {
			setupActionBar();
			setNavBarVisibility(true);
		}

		readerController.dismissAnnotationPopup();

		Log.d("reader", "Device was rotated!" + newConfig.orientation);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedBundle) {
		super.onCreate(savedBundle);

		// requestWindowFeature must precede setContentView, so the overlay action bar is requested
		// first; any exception in this block finishes the activity, and contentLoaded is still set
		// afterwards.
		Log.d("deeplinking", "-----onCreate called of Reader Activity-----");
		try {
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

			decorView = getWindow().getDecorView();

			setContentView(R.layout.op2_activity_reader);

			useNativeComponents = getResources().getBoolean(
					R.bool.op2_useNativeComponents);
			LoadingDialog.create(ReaderActivity.this);
			StoragePaths.getInstance();

			ReaderState.isFixedLayout = false;
			String loadingMsg = getString(R.string.op2_READER_LOADING_CONTENT);
			LoadingDialog.getInstance().showMessage(loadingMsg, "",
					false);

			webView = (ExtendedWebView) findViewById(R.id.webView);
			StoragePaths.getInstance();

			useNativeComponents = getResources().getBoolean(
					R.bool.op2_useNativeComponents);
			webView.addObserver(this);

			// data to initialize
			Bundle bundle = getIntent().getExtras();
			// Launch extras: "key" for the book, "readerLaunchOrigin" (default 0), and
			// "href"/"idref" for the starting location passed to the controller.
			readerKey = bundle.getString("key");

			launchOrigin = bundle.getInt("readerLaunchOrigin", 0);

			// Views first, then mediator registration, then density; initWebView depends on all
			// three.
			initViews();
			initMediators();
			readDisplayDensity();

			String href = bundle.getString("href");
			String idref = bundle.getString("idref");
			initWebView(href, idref);

		} catch (Exception ex) {
			ex.printStackTrace();
			finish();
		}
		contentLoaded = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i("Menu called", "onCreateOptionsMenu");

		MenuInflater inflater = getMenuInflater();
		if (useNativeComponents) {
			inflater.inflate(R.menu.op2_menu_reader, menu);
			configureMenu(menu);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		Log.d("deeplinking", "-----onDestroy called of reader activity------");
		ReaderState.isFixedLayout = false;
		JsBridge jsBridge = JsBridge.getInstance();
		if(jsBridge != null){
			jsBridge.notifyJSObservers("stopMedia", "");
			jsBridge.destroy();
		}

		if (readerController != null) {
			EncryptedArchive archive = readerController.getGroupInfo();
			if(archive != null)
			archive.close();
			readerController.onGroupPicked();

			mediatorRegistry.removeMediator("ReaderViewMediator");
		}

		if (mediatorRegistry != null) {
			if (useNativeComponents != null && !useNativeComponents)
				mediatorRegistry.removeMediator("SearchViewMediator");
			mediatorRegistry.removeMediator("AnnotationsMediator");
			mediatorRegistry.removeMediator("FeedsViewMediator");
			mediatorRegistry.removeCommand("INITIALIZE_READER");
			mediatorRegistry.removeProxy("SEARCH_PROXY");
		
		
			mediatorRegistry.removeCommand("INITIALIZE_FEEDS_VIEW");
			mediatorRegistry.removeMediator("FeedsViewMediator");
			mediatorRegistry.removeProxy("FEEDS_PROXY");
		}

		releaseReferences();

		if (webView != null)
			destroyWebView();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While search mode is active, every item except home shows the unavailable message and is
		// consumed.
		if (ReaderState.isSearchEnabled
				&& (item.getItemId() != android.R.id.home)) {

			showToast(getString(R.string.op2_READER_FEATURE_NOT_AVAILABLE));
			return true;
		}
		
		final int id = item.getItemId();

		if (id == R.id.item_toc) {
			// launchingActivity is raised for items that start another activity, so the pause they
			// cause does not save the xAPI session.
			launchingActivity = true;
			launchTableOfContents();
		} else if (id == R.id.item_search) {
			launchingActivity = true;
			launchSearch();
		} else if (id == R.id.item_create_bookmark) {

			readerController.renderBookmark();
		} else if (id == R.id.item_bookmarks) {

			readerController.openBookmarks();
		} else if (id == R.id.item_glossary) {
			readerController.showGlossary();
		} else if (id == R.id.item_help) {
			// The help overlay depends on screen size: phones get the smartphone overlay, large
			// screens the general one with the bookshelf flag off; with op2_useNativeHelpOverlay
			// off neither opens.
			launchingActivity = true;
			if (!AppUtils.isLargeScreen(ReaderActivity.this)
					&& getResources().getBoolean(R.bool.op2_useNativeHelpOverlay)) {

				Intent help = new Intent(ReaderActivity.this,SmartPhoneUserReaderInstructionOverlay.class);
				boolean glosarryStatus = readerController.hasGlossary();
				help.putExtra("showGlossary", glosarryStatus);
				startActivity(help);
			} else if (AppUtils.isLargeScreen(ReaderActivity.this)
					&& getResources().getBoolean(R.bool.op2_useNativeHelpOverlay)) {
				Intent help = new Intent(ReaderActivity.this,
						UserInstructionOverlay.class);
				boolean glosarryStatus = readerController.hasGlossary();
				help.putExtra("showGlossary", glosarryStatus);
				help.putExtra("bookshelf_overlay_key", false);
				startActivity(help);
			}
		} else if (id == R.id.item_report_xapi) {
			launchingActivity = true;
			readerController.openXapiReport();
		} else if (id == R.id.item_save_sync) {
			// Save/sync is handed to the bridge as onPageReady.
			bridge.onPageReady();
		} else if (id == R.id.item_setting) {
			readerController.showWidgetPopup();

		} else if (id == R.id.item_feed) {
			readerController.openFeeds();

		} else if (id == android.R.id.home) {
			toggleChrome();
		}
		
		
		return true;
	}

	@Override
	protected void onPause() {
		// The first pause after launching a child activity only clears the flag; any other pause
		// saves the xAPI session.
		if (launchingActivity) {
			launchingActivity = false;
		} else if (readerController != null)
			readerController.saveXapiSession();

		super.onPause();
		// Hides the loading dialog shown in onCreate and tells the page to stop media whenever the
		// reader leaves the foreground.
		if (LoadingDialog.getInstance() != null)
			LoadingDialog.getInstance().hide();
		JsBridge jsBridge = JsBridge.getInstance();
		if(jsBridge != null){
			jsBridge.notifyJSObservers("stopMedia", "");
		}

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.i("Menu called", "onPrepareOptionsMenu");

		// Hides the glossary item when the controller exists and the glossary is disabled, absent,
		// or the app is offline; with no controller the menu is left as it is.
		if (readerController != null && 
				(!(getResources().getBoolean(R.bool.op2_showGlossary) && readerController.hasGlossary()) || ReaderFlags.isOfflineMode)) {
			menu.findItem(R.id.item_glossary).setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Rebinds on every resume; contentLoaded is false only after setContentLoaded(false), and
		// then xAPI events 1 and 2 are sent and the stored data id is cleared.
		readerController.bindApplicationMediator();

		if (!contentLoaded) {
			readerController.sendXapiEvent(1);
			readerController.sendXapiEvent(2);

			clearXapiDataId();

		}

	}

	@Override
	public void onTrimMemory(int level) {

		// Only at TRIM_MEMORY_COMPLETE is the book key written to the "bookId" preferences; commit
		// writes synchronously.
		if (level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
			SharedPreferences sharedPrefs = getSharedPreferences("bookId",
					MODE_PRIVATE);

			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putString("id", readerKey);
			editor.commit();
		}

		super.onTrimMemory(level);
	}

	@Override
	public ActionMode onWindowStartingActionMode(ActionMode.Callback callback,int mode) {
		 // Ignores the callback and mode passed in and always starts a primary action mode with
		 // the webview's own callback.
		 return super.onWindowStartingActionMode(webView.getCallback(), 0);
	}

	public float getDensity() {
		return density;
	}

	public int getStatusBarHeight() {
		int result = 0;
		// Looks up the platform dimension by name; returns 0 if the resource is missing.
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0)
			result = getResources().getDimensionPixelSize(resourceId);

		return result;
	}

	/**
	 * Dismisses the annotation menu of the webview on devices before 4.4.
	 */
	public void resetWebViewOnLegacy() {
		// Runs on the UI thread because callers may be on another thread; only SDK levels below 19
		// dismiss the menu.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (android.os.Build.VERSION.SDK_INT < 19)
					webView.dismissAnnotationMenu();
			}
		});
	}

	@JavascriptInterface
	public void resize(float height) {

		ReaderActivity.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {

			}
		});
	}

	/**
	 * Loaded in initViews; slide-up shows the bottom bar when it starts, slide-down hides it when
	 * it ends.
	 */
	Animation slideUpAnimation = null;
	Animation slideDownAnimation = null;
	/**
	 * Becomes true on the first intercepted webview request and is never reset here; onBackPressed
	 * reads it.
	 */
	private Boolean webRequestsStarted = false;

	/**
	 * Must run after initViews loads both animations, since it attaches listeners to them.
	 */
	public void setupListeners() {

		// region Animation Listeners
		slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				bottomBarLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});

		slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bottomBarLayout.setVisibility(View.GONE);

			}
		});

		int y = (int) (mainContent.getY());
		Log.d("animation-y", "" + y);

		// endregion

		// region Click Listeners
		backButton.setOnClickListener(clickListener);
		// All three views share clickListener; a click on the bottom bar itself matches neither
		// case and does nothing.
		contextMenuButton.setOnClickListener(clickListener);

		bottomBar = findViewById(R.id.bottom_bar);
		bottomBar.setOnClickListener(clickListener);

		// endregion
	}

	public boolean isContentLoaded() {
		return contentLoaded;
	}

	public void destroyWebView() {
		// Looks the container up again because the field is nulled at the end of each call;
		// pauseTimers affects every webview in the process, which is why initWebView calls
		// resumeTimers.
		mainReaderLayout = (FrameLayout) findViewById(R.id.main_reader);
		mainReaderLayout.removeAllViews();
		webView.removeAllViews();
		webView.pauseTimers();
		webView.destroy();
		webView = null;
		mainReaderLayout = null;
	}

	/**
	 * The back button navigates back through the controller; the context button opens the
	 * go-to-page dialog.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.hyperlink_back:
				readerController.navigateBack();
				break;

			case R.id.img_reader_context_menu:
				readerController.showGotoPageDialog();
				break;
			}
		}

	};

	@Override
	public void update(Observable observable, Object data) {
		final NamedPayload theEvent = (NamedPayload) data;
		final String eventName = theEvent.name;

		if (eventName.equals("ANNOTATION_MENU_CLICKED")) {

			if (ReaderState.isSearchEnabled) {

				showToast(getString(R.string.op2_READER_FEATURE_NOT_AVAILABLE));
				return;
			}
			String menuAction = (String) theEvent.payload;

			handleAnnotationMenuClick(menuAction);

		}

	}

	public void clearXapiDataId() {
		SharedPreferences sharedPref = getSharedPreferences("bookId",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// Putting null for a key in SharedPreferences removes it.
		editor.putString("xapi_data_id", null);
		editor.commit();
	}

	public void restoreChromeState() {
		// Native components get the full chrome; otherwise the bottom bar is hidden and the chrome
		// is hidden.
		if (useNativeComponents) {
			setupActionBar();
			setNavBarVisibility(true);
		} else {
			bottomBarLayout.setVisibility(View.GONE);
			setNavBarVisibility(false);
		}
	}

	/** Loads the reader page into the webview. */
	public void loadReaderPage() {
		// The page name is "reader_cup" when the theme string is "cup", else "reader", and the URL
		// becomes base + "/android_asset/web/" + name + ".html". Session cookies are cleared and
		// the authToken cookie is set and synced before loadUrl, so the first request carries it.
		webView.clearCache(true);
		StringBuilder stringBuilder = new StringBuilder(30);

		if (getString(R.string.op2_readerPathTheme).equals("cup"))
			stringBuilder.append("reader_"
					+ getString(R.string.op2_readerPathTheme));
		else
			stringBuilder.append("reader");

		MediaProxy mediaProxy = MediaProxy.getInstance();
		String baseUrl = mediaProxy.getBaseUrl();


		StringBuilder sb = new StringBuilder(60);
		sb.append(baseUrl).append("/android_asset/web/");
		sb.append(stringBuilder.toString()).append(".html");

		String readerUrl = sb.toString();
		CookieManager cookieManager = CookieManager.getInstance();

		cookieManager.removeSessionCookie();
		cookieManager.setCookie(MediaProxy.getInstance().getBaseUrl() + "/",
				"authToken=" + MediaProxy.getInstance().getAuthToken());
		CookieSyncManager.getInstance().sync();

		webView.loadUrl(readerUrl);


	}
	
	public void toggleChrome() {
		// Chrome toggling is handed to the bridge as setLoading(true).
		bridge.setLoading(true);
	}

	/**
	 * Removes query and fragment elements from a url.
	 * 
	 * @param strUrl
	 * @return the url without query and fragment
	 */
	private String stripQueryAndFragment(String strUrl) {
		// Keeps the text before the first "?" and then before the first "#". Example:
		// "a/ch1.html#p?q=1" becomes "a/ch1.html#p", then "a/ch1.html". StringTokenizer skips
		// leading delimiters, so "?x" yields "x".
		String resourceURL1 = strUrl;

		if (resourceURL1.indexOf("?") != -1) {
			StringTokenizer strToken = new StringTokenizer(resourceURL1, "?");
			resourceURL1 = strToken.nextToken();
		}

		if (resourceURL1.indexOf("#") != -1) {
			StringTokenizer strToken = new StringTokenizer(resourceURL1, "#");
			resourceURL1 = strToken.nextToken();
		}

		return resourceURL1;
	}

	private InputStream openAssetStream(String strURL) {
		InputStream inStream = null;
		MediaProxy proxy = MediaProxy.getInstance();
		// Turns base + "/android_asset/web/reader.html" into the asset path "web/reader.html"; on
		// failure null is returned and the webview gets an empty body.
		String assetFile = strURL.replace(proxy.getBaseUrl() + "/android_asset/",
				"");
		AssetManager assetManager = getAssets();
		try {

			inStream = assetManager.open(assetFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return inStream;
	}

	/**
	 * Opens a local file as a stream.
	 * 
	 * @param strURL
	 * @return the stream, or null if the file is not found
	 */
	private InputStream openFileStream(String strURL) {

		// The URL is used as a file path unchanged, so the caller must strip any prefix first; a
		// missing file yields null.
		File file = new File (strURL);
		try {
			return new FileInputStream (file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return null;
	}

	private void handleAnnotationMenuClick(String menuAction) {
		// Mode "create" is set before anything else, so a later dialog result is treated as a new
		// annotation.
		annotationMode = "create";
		if (readerController == null)
			return;
		// "done" only clears the selection; other actions are remembered, and highlights with
		// colour choice open the colour popup while the rest go to the overlap check.
		if (menuAction.equals("done")) {
			readerController.removeSelection();
		} else {

			pendingMenuAction = menuAction;

			Boolean showHighlightColor = getResources().getBoolean(
					R.bool.op2_showHighlightColor);

			// decide the flow based on the annotation type
			boolean handleHighlightPopup = false;
			if (pendingMenuAction.equals("highlight") && showHighlightColor)
				handleHighlightPopup = true;

			if (handleHighlightPopup)
				readerController.setupAnnotationPopup();
			else
				readerController.checkSelectionOverlap();

		}
	}

	private void handleSearchResult(String jsonString) {
		try {
			// Annotation hits are shown by id through the bridge; every other search type goes to
			// the controller with the whole JSON. A missing key is logged and ignored.
			JSONObject jsonObject = new JSONObject(jsonString);
			String searchType = jsonObject.getString("searchType");
			if (searchType.equals("annotations")) {
				String id = jsonObject.getString("id");
				bridge.showMessage(id);
			} else {
				readerController.navigateFromSearch(jsonString);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void savePreviewAnnotation(String jsonString) {
		// Adds the current type; a preview or edit keeps its id and becomes "updatePreview",
		// anything else gets an empty id and becomes "savePreview". Example: mode "edit", id "n1"
		// sends id n1 with mode updatePreview.
		JSONObject returnJsonObject = new JSONObject();
		try {
			returnJsonObject = new JSONObject(jsonString);
			returnJsonObject.put("type", annotationType);

			if (annotationMode.equals("preview")
					|| annotationMode.equals("edit")) {
				returnJsonObject.put("id", annotationId);
				annotationMode = "updatePreview";
			} else {
				returnJsonObject.put("id", "");
				annotationMode = "savePreview";
			}

			bridge.sendAnnotation(annotationType, returnJsonObject,
					annotationMode);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the chapter title shown in the activity.
	 * 
	 * @param pChapterTitle
	 *            - This is the current chapter title.
	 */
	public void setChapterTitle(String pChapterTitle) {
		chapterTitleView.setText(pChapterTitle);
	}

	/**
	 * Shows or hides the action bar, the bottom bar and the chapter title.
	 * 
	 * @param bVisible
	 */
	public void setNavBarVisibility(final boolean bVisible) {

		Log.d("reader", "setNavBarVisibility:" + bVisible);

		// Both paths start from stable, layout-fullscreen flags so the content is laid out behind
		// the system bars.
		systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

		if (!bVisible) {

			// Fixed-layout books do not move the webview; reflowable ones slide it back to the
			// top.
			if (!ReaderState.isFixedLayout)
				animateWebViewUp();

			// Runs 100 ms later on this thread, after the flags below have been added, so the
			// decor receives all four flags together.
			new android.os.Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					navBarVisible = false;
					bottomBarLayout.startAnimation(slideDownAnimation);

					getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);

					actionBar.hide();
					decorView.setSystemUiVisibility(systemUiFlags);
				}
			}, 100);

			animateChapterTitle(false);

			systemUiFlags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
			systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;

		} else {

			// Showing clears fullscreen and applies only the layout flags, bringing the status bar
			// back before the bars slide in.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			decorView.setSystemUiVisibility(systemUiFlags);
			bottomBarLayout.setVisibility(View.VISIBLE);
			bottomBarLayout.startAnimation(slideUpAnimation);
			actionBar.show();
			navBarVisible = true;

			if (!ReaderState.isFixedLayout)
				animateWebViewDown();

			// The chapter title appears 100 ms after the bars so its margin can use the restored
			// chrome height.
			new android.os.Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					animateChapterTitle(true);
				}
			}, 100);

		}
		// The controller is told the new state on both paths.
		if (readerController != null) {
			Log.d("reader", "visible:" + bVisible);
			readerController.setVisibleFlag(bVisible);
		}
	}

	public void setContextButtonsVisible(final boolean bVisible) {

		// Runs on the UI thread; after toggling the context buttons, the help overlay opens once
		// per install unless launchOrigin is 3 or 4, and the shown flag is then set whether or not
		// an overlay opened.
		runOnUiThread(new Runnable() {
			public void run() {
				if (bVisible) {

					contextMenuButton.setVisibility(View.VISIBLE);
					
					viewBeforeContextMenu.setVisibility(View.VISIBLE);
				} else {

					contextMenuButton.setVisibility(View.GONE);
					
					viewBeforeContextMenu.setVisibility(View.GONE);
				}

				if (!AppUtils.isLargeScreen(ReaderActivity.this)
						&& getResources().getBoolean(
								R.bool.op2_useNativeHelpOverlay)) {

					if (!AppUtils.isHelpOverlayShown(ReaderActivity.this) 
							&& launchOrigin != 3 && launchOrigin != 4) {

						launchingActivity = true;
						Intent helpIntent = new Intent(
								ReaderActivity.this,
								SmartPhoneUserReaderInstructionOverlay.class);
						boolean glosarryStatus = readerController
								.hasGlossary();
						helpIntent.putExtra("showGlossary", glosarryStatus);
						startActivity(helpIntent);

					}

				} else if (AppUtils.isLargeScreen(ReaderActivity.this)
						&& getResources().getBoolean(
								R.bool.op2_useNativeHelpOverlay)) {

					if (!AppUtils.isHelpOverlayShown(ReaderActivity.this) 
							&& launchOrigin != 3 && launchOrigin != 4) {

						launchingActivity = true;
						Intent helpIntent = new Intent(ReaderActivity.this,
								UserInstructionOverlay.class);
						boolean glosarryStatus = readerController
								.hasGlossary();
						helpIntent.putExtra("showGlossary", glosarryStatus);
						helpIntent.putExtra("bookshelf_overlay_key", false);

						startActivity(helpIntent);
					}

				}
				if (!AppUtils.isHelpOverlayShown(ReaderActivity.this)) {
					AppUtils.setHelpOverlayShown(ReaderActivity.this,
							true);
				}
			}
		});

	}

	/**
	 * Enables the back button in the footer, or disables and dims it.
	 * 
	 * @param isEnabeld
	 *            Whether the back button is enabled.
	 */
	public void setBackButtonEnabled(boolean isEnabeld) {
		// A zero-duration alpha animation with fillAfter holds the button at full or half opacity.
		if (isEnabeld) {
			backButton.setEnabled(true);
			AlphaAnimation alpha = new AlphaAnimation(1F, 1F);
			alpha.setDuration(0); // disable animation
			alpha.setFillAfter(true);
			backButton.startAnimation(alpha);

		} else {

			backButton.setEnabled(false);
			AlphaAnimation alpha = new AlphaAnimation(0.5F, 0.5F);
			alpha.setDuration(0); // disable animation
			alpha.setFillAfter(true);
			backButton.startAnimation(alpha);
		}
	}

	/**
	 * Sets the book title shown in the activity.
	 * 
	 * @param bookTitle
	 *            - This is the current book title.
	 */
	public void setBookTitle(String bookTitle) {
		bookTitleView.setText(bookTitle);
	}

	/**
	 * Opens the url of the given JSON in a WebviewActivity.
	 * 
	 * @param jsonData
	 *            JSON with the url.
	 */
	public void openExternalLink(JSONObject jsonData) {

		if (NetworkUtil.getNetworkType(this) < 1) { // no network available
			showToast(getString(R.string.op2_COMMON_INTERNET_NOT_AVAILABLE));
		} else {
			String sUrl = "";
			try {
				sUrl = jsonData.getString("url");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Intent intent = new Intent(ReaderActivity.this,
					WebviewActivity.class);

			if (sUrl.indexOf("http://") < 0 && sUrl.indexOf("https://") < 0)
				sUrl = "http://" + sUrl;

			intent.putExtra("url", sUrl);
			startActivity(intent);
		}
	}

	private void launchAnnotationActivity(String type, String mode,
			String data, String bookList) {

		// Picks the activity per type; request code 0 means the result arrives with
		// RESULT_CANCELED handling in onActivityResult. Mode and type are stored here, and the id
		// is read from data when data is present.
		if (type.equals("note")) {
			annotationActivityClass = NoteActivity.class;
		} else if (type.equals("weblink")) {
			annotationActivityClass = WeblinkActivity.class;
		} else if (type.equals("hyperlink")) {
			annotationActivityClass = HyperLinkActivity.class;
		} else if (type.equals("voice")) {
			annotationActivityClass = VoiceAnnotationActivity.class;
		} else if (type.equals("file")) {
			annotationActivityClass = FileAnnotationActivity.class;
		}

		Intent launchIntent = new Intent(ReaderActivity.this,
				annotationActivityClass);
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		bundle.putString("mode", mode);
		bundle.putString("data", null);
		annotationMode = mode;
		annotationType = type;
		try {
			if (data != null) {
				bundle.putString("data", data);
				JSONObject jsonObject = new JSONObject(data);
				annotationId = jsonObject.getString("id");
			}
			if (bookList != "" && bookList != null)
				bundle.putString("booksList", bookList);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Raised so the pause caused by the dialog does not save the xAPI session.
		launchingActivity = true;
		launchIntent.putExtras(bundle);
		startActivityForResult(launchIntent, 0);
	}

	private void animateChapterTitle(boolean show) {

		FrameLayout.LayoutParams parameters = (FrameLayout.LayoutParams) chapterTitleContainer
				.getLayoutParams();

		if (show) {
			// The top margin equals status bar plus action bar height, so the title sits just
			// under the chrome.
			parameters.setMargins(0, getTopChromeHeight(), 0, 0);
			chapterTitleContainer.setLayoutParams(parameters);

			Animation fadein = AnimationUtils
					.loadAnimation(ReaderActivity.this, R.anim.fadein);
			chapterTitleContainer.startAnimation(fadein);
			chapterTitleContainer.setVisibility(View.VISIBLE);
			chapterTitleContainer.bringToFront();
		} else {

			Animation fadeout = AnimationUtils.loadAnimation(
					ReaderActivity.this, R.anim.fadeout);
			chapterTitleContainer.startAnimation(fadeout);
			chapterTitleContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Attaches the ReaderCallback.
	 * 
	 * @param view
	 */
	@Override
	public void attachView(c.a.a.a.b.e view) {
		// Stores the argument as the ReaderCallback used throughout.
		bridge = (ReaderCallback) view;
	}

	/** Sets whether the content has loaded. */
	public void setContentLoaded(boolean isLoaded) {
		contentLoaded = isLoaded;
	}

	private void handleReturnedIntent(final Intent data) {

		// Checks run in order: type "HDLReports" goes to launchSarasContent, any other type is a
		// bookmark id, and otherwise an "href" selects a topic. Any exception, including a missing
		// extra, is logged.
		Bundle bundle = data.getExtras();
		try {
			String jsonDataToPassURL = bundle.getString("data");
			JSONObject jObjectWithData = new JSONObject(jsonDataToPassURL);

			if (jObjectWithData.has("type")
					&& jObjectWithData.getString("type").equals("HDLReports"))

				readerController.launchSarasContent(jObjectWithData);

			else if (jObjectWithData.has("type")) {

				String id = jObjectWithData.getString("id");
				readerController.renderBookmark(id);

			} else if (jObjectWithData.has("href")) {
				                                                 
				String href = jObjectWithData.getString("href");
				readerController.navigateToTopic(href);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Closes the page's search box; it exists only when search is not native.
	 */
	public void hideSearch() {
		if (!useNativeComponents)
			((SearchViewMediator) mediatorRegistry.i("SearchViewMediator")).closeSearchBox();
	}

	public void showToast(String message) {
		AppUtils.showToast(this, message, Toast.LENGTH_SHORT);
	}

	/**
	 * Configures the webview, its clients and listeners.
	 */
	private void initWebView(String href, String idref) {

		// Resumes the process-wide timers that a previous destroyWebView paused.
		webView.resumeTimers();

		// The controller and bridge must already be set; the starting href and idref go to the
		// controller here.
		readerController.attachWebView(webView);
		bridge.onPageUpdated();
		readerController.putValue(href, idref);

		webView.getSettings().setJavaScriptEnabled(true);

		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setDatabaseEnabled(false);
		// Turn on DOM Storage
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setGeolocationEnabled(false);
		// From Jelly Bean on, file URLs cannot reach other files or origins; older versions route
		// long press to the controller and start the action mode manually.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		} else {
			// before Jelly Bean, long click is handled here
			webView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					readerController.handleLongPress();
					webView.startActionMode(null);

					return true;
				}
			});
		}
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// Set Webview Client
		webView.setWebViewClient(new ReaderWebViewClient());
		// Chrome client
		chromeClient = new ReaderWebChromeClient();
		webView.setWebChromeClient(chromeClient);

		webView.setLongClickable(true);

		// Remote debugging is turned on only for debuggable builds on KitKat and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
			WebView.setWebContentsDebuggingEnabled(true);

		// touch
		webView.setOnTouchListener(new SwipeListener(this) {
			// Horizontal swipes on the webview go to the controller.
			@Override
			public void onSwipeLeft() {
				readerController.onSwipeLeft();
			}

			@Override
			public void onSwipeRight() {
				readerController.onSwipeRight();
			}

		});
	}

	/**
	 * Reads the html and puts the given style attribute on its body tag.
	 * 
	 * @param strHref
	 * @return
	 */
	private InputStream injectStyledHtml(String strHref, EncryptedArchive cache,
			String style) {
		// Replaces the style attribute inside the first body tag with the given text, which must
		// include its own style= and quotes. Example: <body class="x" style="a"> with
		// style="margin:0" becomes <body class="x" style="margin:0">. Without a style attribute
		// the text is inserted after every "<body".
		String html = cache.readText(strHref);

		// find the body tag
		String bodyTagRegex = "<body([\\s\\S])+?>";
		Pattern bodyTagPattern = Pattern.compile(bodyTagRegex);
		Matcher bodyTagMatcher = bodyTagPattern.matcher(html);

		String bodyTag = "";
		if (bodyTagMatcher.find()) {
			bodyTag = bodyTagMatcher.group();
		}

		// replacing text
		String regex = "style=('|\")([\\s\\S])+?('|\")";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(bodyTag);
		if (matcher.find()) {
			html = html.replace(bodyTag, bodyTag.substring(0, matcher.start())
					+ style + bodyTag.substring(matcher.end()));
			Log.d("reader", "matches:");
		} else {

			html = html.replace("<body", "<body " + style);
			Log.d("reader", "not matches:");
		}

		ByteArrayInputStream bis = null;
		try {
			// UTF-8 is always available, so the catch branch does not run in practice.
			bis = new ByteArrayInputStream(html.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return bis;
	}

	/**
	 * Lock, unlock orientation.
	 * 
	 * @param nRequestedOrientation
	 */
	public void setOrientation(Integer nRequestedOrientation) {
		setRequestedOrientation(nRequestedOrientation);
	}

	/**
	 * Launch the appropriate annotation activity when an annotation is
	 * selected.
	 * 
	 * @param jsonData
	 *            The annotation to open.
	 * @param openInReadOnlyMode
	 *            Should an annotation editing be restricted?
	 */
	public void showAnnotation(JSONObject jsonData, Boolean openInReadOnlyMode) {
		// Read-only wins over "openInEdit", which wins over the default "preview"; hyperlinks get
		// the bridge title as book list, highlights open the remove bubble at their offset, and
		// others carry the readOnly flag into the activity.
		String mode = "";
		try { 
			String type = jsonData.getString("type");
			if (openInReadOnlyMode)
				mode = "readOnly";
			else if (jsonData.has("openInEdit")
					&& jsonData.getBoolean("openInEdit"))
				mode = "edit";
			else
				mode = "preview";

			if (type.equals("hyperlink")) {
				String bookList = bridge.getTitle();
				launchAnnotationActivity(type, mode, jsonData.toString(),
						bookList);
			} else if (type.equals("highlight")) {
				JSONObject jsonObject = jsonData.getJSONObject("offset");
				String id = jsonData.getString("id");

				showDeleteBubble(jsonObject, id, type);
			} else {
				jsonData.put("readOnly", openInReadOnlyMode);
				launchAnnotationActivity(type, mode, jsonData.toString(), null);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void showDeleteBubble(JSONObject jsonObject, final String key,
			final String action) {

		Rect touchPoint = new Rect();
		try {
			// Page coordinates are scaled by density to pixels; x 120 at density 2.0 anchors at
			// 240. The rectangle is zero-sized, a single point.
			touchPoint.right = touchPoint.left = (int) (jsonObject.getInt("x") * density);
			touchPoint.bottom = touchPoint.top = (int) (jsonObject.getInt("y") * density);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		AnnotationPopup popup = new AnnotationPopup(this);
		PopupMenuItem item = new PopupMenuItem();
		// The title depends on the action: highlight or bookmark removal text, otherwise empty.
		item.setTitle(action.equals("highlight") ? getString(R.string.op2_ANNOTATION_HIGHLIGHT_REMOVE) : action
				.equals("bookmark") ? getString(R.string.op2_OVERVIEW_BOOKMARK_REMOVE) : "");
		item.setItemId(0);
		item.setIcon(resources.getDrawable(R.drawable.op2_ic_close_icon));
		popup.addItem(item);
		popup.showAnchoredToRect(webView, touchPoint);

		// The popup has one item, so any click deletes.
		popup.setItemClickListener(new AnnotationPopup.PopupItemClickListener() {

			@Override
			public void onItemClick(AnnotationPopup popup, int position,
					int itemId) {

				deleteAnnotation(action, key, "delete");
			}

		});

	}

	protected void deleteAnnotation(String action, String key, String type) {

		// Highlights are removed through the bridge with only their id; bookmarks go to the
		// controller as menu action 103 with type and id.
		if (action.equals("highlight")) {
			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put("id", key);
				bridge.onAnnotationSaved(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (action.equals("bookmark")) {
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("type", action);
				jObject.put("id", key);
			} catch (JSONException e) {

				e.printStackTrace();
			}

			readerController.handleMenuAction(103, jObject.toString());
		}

	}

	private void configureMenu(Menu menu) {
		// Without native search, the search item is hidden and save/sync becomes an icon shown in
		// the bar when room allows.
		if (!getResources().getBoolean(R.bool.op2_useNativeSearch)) {
			MenuItem menuItem = menu.findItem(R.id.item_search);
			menuItem.setVisible(false);

			menuItem = menu.findItem(R.id.item_save_sync);
			menuItem.setTitle("");
			menuItem.setIcon(R.drawable.op2_ic_save_sync);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		if (!getResources().getBoolean(R.bool.op2_useNativeHelpOverlay)) {
			MenuItem menuItem = menu.findItem(R.id.item_help);
			menuItem.setVisible(false);
		}
		// The glossary stays visible only when enabled, online, and either the controller is not
		// yet set or it reports a glossary.
		if ((getResources().getBoolean(R.bool.op2_showGlossary) 
				&& (readerController == null || readerController.hasGlossary()))
				&& !ReaderFlags.isOfflineMode) {
		} else {
			MenuItem menuItem = menu.findItem(R.id.item_glossary);
			menuItem.setVisible(false);
		}
		if (!getResources().getBoolean(R.bool.op2_useNativeXAPIReportInBookshelf)) {
			MenuItem menuItem = menu.findItem(R.id.item_report_xapi);
			menuItem.setVisible(false);
		}
		// Offline books with the bookmarks menu show the bookmark list, always show
		// create-bookmark and hide the table of contents.
		if (ReaderFlags.showBookmarksMenu && ReaderFlags.isOfflineMode) {
			MenuItem menuItem = menu.findItem(R.id.item_bookmarks);
			menuItem.setVisible(true);
			menuItem = menu.findItem(R.id.item_create_bookmark);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuItem = menu.findItem(R.id.item_toc);
			menuItem.setVisible(false);
		}
	}

	/**
	 * Hide or show the system UI (status bar) plus the custom nav bar.
	 * 
	 * @param visible
	 */
	public void toggleSystemUi(final Boolean visible) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (useNativeComponents) {
					int currVis = decorView.getSystemUiVisibility();
					// A null argument means use the current low-profile bit. Example: null with
					// action bar shown and low profile off hides the chrome; null with action bar
					// hidden and low profile on shows it; false with action bar already hidden
					// does nothing.
					Boolean lowProfile = visible == null
							? ((currVis & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0)
							: visible;
					Log.d("Toogle visibility", "Vis :: " + visible
							+ " Cur Vis :: " + currVis
							+ " SYSTEM_UI_FLAG_LOW_PROFILE :: "
							+ View.SYSTEM_UI_FLAG_LOW_PROFILE);
					if (actionBar.isShowing() || visible == null || visible) {
						if (!actionBar.isShowing() && !lowProfile) {
							setNavBarVisibility(true);
						} else
							setNavBarVisibility(lowProfile);
					}
				}
			}
		});
	}

	@Override
	public void onResult(c.a.a.a.b.e observable) {
		// Stores the argument as the GroupPicker controller.
		readerController = (GroupPicker) observable;
	}

	/**
	 * Commits the pending annotation, or shows the overlap message when the
	 * argument is false.
	 * 
	 * @param hasOverlap
	 */
	public void commitAnnotationSelection(boolean hasOverlap) {

		// True commits the pending action and false shows the overlap message. Highlights go
		// straight to the bridge, with {"cssClass": selected group} when colour choice is on and
		// null otherwise; hyperlinks and other types open their activity with no data.
		if (hasOverlap) {
			boolean isHighlight = pendingMenuAction.equals("highlight");
			if (isHighlight) {
				JSONObject returnJsonObject = null;
				Boolean showHighlightColor = getResources().getBoolean(
						R.bool.op2_showHighlightColor);
				if (showHighlightColor) {
					String groupName = readerController.getSelectedGroup();
					returnJsonObject = new JSONObject();
					try {
						returnJsonObject.put("cssClass", groupName);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}


				bridge.sendAnnotation(pendingMenuAction, returnJsonObject,
						annotationMode);
			} else if (pendingMenuAction.equals("hyperlink")) {
				String bookList = bridge.getTitle();
				launchAnnotationActivity(pendingMenuAction, annotationMode, null,
						bookList);
			} else {
				launchAnnotationActivity(pendingMenuAction, annotationMode, null,
						null);
			}
		} else {
			showToast(getString(R.string.op2_READER_SELECTION_OVERLAP_MESSAGE));
		}

	}

	/**
	 * ChromeClient to track custom view.
	 * 
	 */
	public final class ReaderWebChromeClient extends WebChromeClient {

		/*
		 * JS console
		 */
		@Override
		public boolean onConsoleMessage(ConsoleMessage cmsg) {

			// Page console output is logged, and returning true marks it as handled.
			Log.d("console", cmsg.message() + " -- From line "
					+ cmsg.lineNumber() + " of " + cmsg.sourceId());

			return true;
		}

		@Override
		public void onHideCustomView() {
			// Undoes onShowCustomView in reverse order and notifies the webview through the stored
			// callback; it does nothing when no view is shown.
			if (customView == null)
				return;

			customView.setVisibility(View.GONE);
			customViewContainer.removeView(customView);
			customView = null;
			customViewContainer.setVisibility(View.GONE);
			customViewCallback.onCustomViewHidden();
			mainContent.setVisibility(View.VISIBLE);

		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {

			// Hides the book content and puts the full-screen view on top; customView being
			// non-null is what onBackPressed checks.
			customViewCallback = callback;
			customViewContainer.addView(view);
			customView = view;
			mainContent.setVisibility(View.GONE);
			customViewContainer.setVisibility(View.VISIBLE);
			customViewContainer.bringToFront();

		}

		@Override
		public void onShowCustomView(View view, int requestedOrientation,
				CustomViewCallback callback) {

			// The overload with an orientation uses the same swap, so the requested orientation is
			// not applied.
			super.onShowCustomView(view, requestedOrientation, callback);

			onShowCustomView(view, callback);
		}
	}

	/** Serves book content and local resources to the webview. */
	public final class ReaderWebViewClient extends WebViewClient {

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String strURL) {
			webRequestsStarted = true;
			MediaProxy mediaProxy = MediaProxy.getInstance();
			if (mediaProxy == null) {
				return null;
			}
			String baseUrl = MediaProxy.getInstance().getBaseUrl();
			InputStream responseStream = null;

			// Ajax URLs are answered with the controller's snapshot; with no snapshot the stream
			// stays null.
			if (strURL.indexOf("ajax") != -1) {

				String snapshot = readerController.setImageUrl(strURL);
				if (snapshot != null) {

					responseStream = new ByteArrayInputStream(
							snapshot.getBytes());
				}

			} else if (strURL.indexOf("data:") == 0) { // return default

				return super.shouldInterceptRequest(view, strURL);
			} else if (strURL.indexOf("http") == 0
					&& strURL.indexOf(baseUrl) == -1) { // return default

				return super.shouldInterceptRequest(view, strURL);

			} else if (strURL.contains("enrichments.json")) {

				String snapshot = readerController.getBookmarksJson();
				responseStream = new ByteArrayInputStream(snapshot.getBytes());
			}

			else {
				// Query and fragment are dropped before lookup; a missing archive is replaced by a
				// fresh EncryptedArchive.
				strURL = stripQueryAndFragment(strURL);

				EncryptedArchive cache = readerController.getGroupInfo();
				if (cache == null)
					cache = new EncryptedArchive();

				if (strURL.indexOf(baseUrl) != -1) {
					// The last four characters select media; .mp4 and .mp3 fall through to default
					// handling so the webview can stream them.
					String fileExtension = strURL.substring((strURL.length() - 4),
							strURL.length());

					if (fileExtension.toLowerCase().equals(".mp4")
							|| fileExtension.toLowerCase().equals(".mp3")) {

						return super.shouldInterceptRequest(view, strURL);

					}
					else if (strURL.contains("/storage")) {
						strURL = strURL.replace(baseUrl + "/", "");
						Log.d("JSLogs", "filePath" + strURL);
						responseStream = openFileStream(strURL);
					}
					else if (strURL.indexOf("android_asset/") != -1) { // asset
						responseStream = openAssetStream(strURL);
					} else {

						// Base + "/OEBPS/ch1.xhtml" becomes "OEBPS/ch1.xhtml": base removed, "//"
						// collapsed, leading slash dropped.
						strURL = strURL.replace(baseUrl, "");
						strURL = strURL.replace("//", "/");
						if (strURL.indexOf("/") == 0) {
							strURL = strURL.substring(1, strURL.length());
						}

						if (strURL.contains(".html") == false
								&& strURL.contains(".xhtml") == false) {
							Log.d("shouldIntercept", "urlvalue= "
									+ strURL);

							// TOCData.json is read through the controller; other non-HTML entries
							// are read straight from the archive.
							if (strURL.contains("TOCData.json")) {

								responseStream = readerController
										.openGroupStream(strURL, cache);

							} else {
								responseStream = cache.openStream(strURL);
							}

						} else {

							String style = readerController
									.getReaderStyle();

							// Styles are injected only into fixed-layout pages that have a
							// non-empty reader style.
							if (ReaderState.isFixedLayout
									&& (style.equals("") == false)) {

								responseStream = injectStyledHtml(strURL, cache,
										style);

							} else {

								responseStream = cache.openStream(strURL);
							}
						}
					}
				} else if (strURL.indexOf("file://") != -1) {

					// The whole URL, scheme included, is used as the file path.
					responseStream = openFileStream(strURL);
				}
			}

			String mimeType = null;
			// MIME type comes from the URL suffix, with xhtml checked before html; other suffixes
			// leave it null, and a URL no branch served carries a null stream.
			if (strURL.endsWith("xhtml"))
				mimeType = "application/xhtml+xml";
			else if (strURL.endsWith("html") || strURL.endsWith("htm"))
				mimeType = "text/html";
			else if (strURL.endsWith("svg"))
				mimeType = "image/svg+xml";
			else if(strURL.endsWith("mp3"))
			   mimeType = "audio/mp3";
			else if(strURL.endsWith("mp4"))
				mimeType = "video/mp4";

			return new WebResourceResponse(mimeType, "utf-8",
					responseStream);

		}

		@Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("reader", "Processing webview url click..." + url);
			// Every link is loaded in this same webview and reported as handled.
			view.loadUrl(url);
			return true;

		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}
	}

}
