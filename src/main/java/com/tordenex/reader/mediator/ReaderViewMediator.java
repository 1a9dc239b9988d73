/*
 * Connects the reader activity, the bookshelf and download proxies, the encrypted book archive and
 * the JavaScript bridge inside the reader WebView. Setup starts in a(). It loads the current book,
 * sets the global ReaderState.currentBookId, opens the archive and configures the MediaProxy that
 * serves it. attachWebView then wires the JsBridge, and the BOOKDETAIL_FETCHED and
 * SET_READER_WEBVIEW events push book details and pending deep links to the page before loading
 * it. The page calls back through the bridge with page lists, page turns, chapter changes,
 * settings and widget launches, which become native UI updates, saved state and new activities.
 * Page state built by setPageData (pageInfoArray, pageLinks, historyEntries, pageCount) is read
 * later by the slider, go-to-page and page-number handlers.
 */
package com.tordenex.reader.mediator;

import app.util.Analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.taldatra.openpage.R;
import com.taldatra.util.ActivationChecker;
import com.taldatra.util.AppConstants2;
import com.taldatra.util.AppUtils;
import com.taldatra.util.EncryptedArchive;
import com.taldatra.util.NetworkUtil;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Subscription2;
import com.tordenex.download.proxy.DownloadManagerProxy;
import com.tordenex.main.DataManager;
import com.tordenex.main.ReaderFlags;
import com.tordenex.main.ReaderState;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.mediator.ApplicationMediator;
import com.tordenex.main.model.BookshelfManager;
import com.tordenex.main.model.ContentItem;
import com.tordenex.main.model.DeviceProfile;
import com.tordenex.main.model.NavigationHistory;
import com.tordenex.main.model.RemediationModel;
import com.tordenex.main.model.SectionInfo;
import com.tordenex.main.model.StatementSender;
import com.tordenex.main.model.UserProxy;
import com.tordenex.datascheme.DeeplinkSelection;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.overview.BookmarkView;
import com.tordenex.overview.FRBookmarkActivity;
import com.tordenex.overview.OverviewCallback;
import com.tordenex.reader.GroupPicker;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.annotation.highlight.HighlightPopup;
import com.tordenex.reader.navigation.GotoPageDialog;
import com.tordenex.reader.navigation.GotoPageListener;
import com.tordenex.reader.navigation.PageSlider;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.mediaproxy.MediaProxy;
import com.tordenex.reader.search.mediator.SearchMediator;
import com.tordenex.reader.search.mediator.SearchViewMediator;
import com.tordenex.reader.search.results.SearchController;
import com.tordenex.reader.settings.SettingsCallback;
import com.tordenex.reader.settings.SettingsDialog;
import com.tordenex.reader.sync.SyncController;
import com.tordenex.reader.webbridge.JSObserver;
import com.tordenex.reader.webbridge.JsBridge;
import com.tordenex.webview.WebviewActivity;

import app.controller.AnalyticsConfig;
import app.core.LoadingDialog;
import app.util.Constants;
import app.util.SessionState;
import app.util.StoragePaths;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderViewMediator extends c.a.a.a.c.c.a_2 implements GroupPicker, JSObserver,
																				SettingsCallback, GotoPageListener, BookmarkView { 
	
	/**
	 * Statement sender set up in a(); canNavigate and sendStatement use it, so they need a() to
	 * have completed.
	 */
	private StatementSender analyticsProxy;
	/**
	 * One single-key map per page or spine position. The key is the position as a string ("0",
	 * "1", ...) and the value is the chapter title shown for it, which getPageLabel looks up.
	 */
	private ArrayList<HashMap<String, String>> historyEntries = new ArrayList();
	/**
	 * True while the settings popup from showWidgetPopup is open; onBackPressed uses it to decide
	 * between dismissing the popup and passing the back press to the page.
	 */
	private Boolean widgetShowing = false;
	private String searchTerm = "";
	/**
	 * Storage path helper, taken in b() and used to locate the book's EPUB and root folder.
	 */
	private StoragePaths fileHelper;
	private c.a.a.a.c.b.a_2 mediatorManager;
	private JsBridge readerWebInterface;
	private DataManager appInstance;
	private BookshelfManager libraryProxy;
	private SettingsDialog widgetPopup;
	private HighlightPopup annotationView;
	private MediaProxy localServer;
	private Book bookshelfModel;
	private ContentItem bookModel;
	private NavigationHistory backHistory;
	private OverviewCallback overviewActivity;
	private PageSlider pageNavigator;
	private ReaderActivity readerActivity;
	/**
	 * Archive opened by verifyLicense. setupEnrichments hands it to the media proxy as its
	 * resource store, and getGroupInfo returns it.
	 */
	private EncryptedArchive drmValidator;
	private DownloadManagerProxy downloadProxy;
	
	/**
	 * Read from a resource flag in b(); decides whether openFeeds starts the native feeds activity
	 * or asks the page to show its own.
	 */
	private Boolean useNativeFeeds;
	/**
	 * Number of entries in the page list, or of spines when setPageData received a comma separated
	 * list; setPage and updatePageLabel show it as the total.
	 */
	private int pageCount;
	/**
	 * Counter for the keys written by addHistoryEntry; buildPageHistory resets it to 0 so keys
	 * line up with list positions.
	 */
	private Integer nextHistoryKey;
	/**
	 * Base URL of the local media proxy, filled lazily by getLocalhostPath; an empty value means
	 * it has not been read yet.
	 */
	private String localhostPath = "";
	/**
	 * Style string last received in setReaderStyle, returned by getReaderStyle and getPageLayout.
	 */
	private String readerStyle = "";
	/**
	 * Parsed page list from the last reflowable setPageData; positions in it match slider
	 * positions, and each entry holds "pageNum" and "link".
	 */
	private JSONArray pageInfoArray;
	/**
	 * Lower-cased page label to link, so typed page numbers match regardless of case.
	 */
	private HashMap<String, String> pageLinks;
	/**
	 * Page label as spelled in the page list, set by findPageIndex and returned by getPageNumber.
	 */
	private String currentPageNum = "";
	/**
	 * Chapter title carried forward while building page maps, so pages whose file has no TOC entry
	 * inherit the last title found. It is a field and keeps its value between setPageData calls.
	 */
	private String lastChapterTitle = "";
	private GotoPageDialog gotoPageDialog;
	private String webUrl;
	/**
	 * CSS class of the highlight colour picked in the popup, handed back through getSelectedGroup.
	 */
	private String highlightClass = "";

	private TextView pageCountView;

	public ReaderViewMediator(Activity aHostActivity) {
		super("ReaderViewMediator", aHostActivity);
	}
	
	@Override
	public void b(String aMediatorName, Object aMediatorHost) {
		
		// The superclass call comes first; then the host object is kept as the reader activity, so
		// a host of another type fails at this cast.
		super.b(aMediatorName, aMediatorHost);
		readerActivity = (ReaderActivity) aMediatorHost;
		fileHelper = StoragePaths.getInstance();
		
		// Read once here; getUseNativeFeeds and openFeeds read the cached value.
		useNativeFeeds = readerActivity.getResources().getBoolean(R.bool.op2_useNativeFeeds);
	}
	
	/**
	 * Get Subscription Id of Organization
	 */
	private String getOrganizationId() {
		
		// Scans the book's subscriptions in order and returns the id of the first one whose type
		// is "organization", or "" when none is.
		String organizationId = "";
		ArrayList<Subscription2> subscriptionList = bookshelfModel.getSubscriptions();
		for (int i = 0; i < subscriptionList.size(); i++) {
			
			Subscription2 subscription = subscriptionList.get(i);
			if (subscription.getType().equals("organization")) {
				
				organizationId = subscription.getSubscriptionId();
				break;
			}
		}
		
		return organizationId;
	}
		
	private String getUserInfoJson() {

		// Builds the user JSON handed to the page in attachWebView. The platform is set to
		// "android" when xAPI sending is enabled.
		UserProxy user = (UserProxy) R0().j("USER_PROXY");
		RemediationModel remediation = ((RemediationModel) (R0().j("FOCUS_REVIEW_PROXY")));
		DeviceProfile deviceInfo = user.getUserInfo();
		if (readerActivity.getResources().getBoolean(R.bool.op2_isToSendXapiRequest)) {

			deviceInfo.setPlatform("android");
		}
		String userInfo = deviceInfo.toJSON();

		// In offline mode the remediation id is added to the JSON. If the user JSON cannot be
		// parsed, the exception is logged and the string is returned without the extra field.
		if (ReaderFlags.isOfflineMode) {

			try {

				JSONObject object = 
						new JSONObject(userInfo);
				object.put("remediation",
						remediation.getRemediationId());
				userInfo = object.toString();
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}

		return userInfo;
	}

	private void loadBookDetails() {

		// A value of 0 means the book details have not been fetched; the detail state is saved as
		// 1, 1 and the page is not loaded here. Otherwise the page is loaded now.
		if (bookshelfModel.getSaveSyncPopulated() == 0) {

			// Book details not present, make  async call and get it.
			S("FETCH_SYNCED_DATA");
			libraryProxy.saveBookDetailState(ReaderState.currentBookId, 1, 1);
		} else { 

			// Pending deep links are resolved before loading so the spine data set by putValue is
			// in place when the page starts.
			processPendingDataRequest();

			String basePath = getLocalhostPath();
			// The media proxy base URL and two resource flags shape the JSON book description the
			// page receives.
			readerWebInterface.setBookDetails(bookshelfModel.toJsonString(
					basePath, 
					readerActivity.getResources().getBoolean(R.bool.op2_ENABLE_MEDIA_PROXY),
					readerActivity.getResources().getBoolean(R.bool.op2_SEND_METADATA_EVENT)));

			readerActivity.loadReaderPage();
		}
	}
	
	/**
	 * Called from applyPageData after the page lists are built, because the slider is given
	 * pageCount and historyEntries here.
	 */
	private void setupPageCounter() {
		
		Boolean pagination = bookshelfModel.getPendingFlag();
		pageCountView = (TextView)readerActivity.findViewById(R.id.txtPagesCount);
		// Visibility is changed on the UI thread because this can be reached from bridge
		// callbacks.
		readerActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if ((ReaderState.isReflowable) || (ReaderState.isFixedLayout))
					pageCountView.setVisibility(View.VISIBLE);
				else
					pageCountView.setVisibility(View.GONE);
			}
		});
		
		ViewGroup viewContainer = (ViewGroup) readerActivity.findViewById(R.id.main_reader);
		// Boolean.TRUE.equals treats a null pending flag as false, so the slider then receives
		// true.
		pageNavigator = new PageSlider(readerActivity, viewContainer, !Boolean.TRUE.equals(pagination)); 
		pageNavigator.setListener(this);
		pageNavigator.setPages(Integer.valueOf(pageCount), historyEntries);
	}
	
	private void applyPageLayoutMode() {
		
		// The second condition is the exact complement of the first, so exactly one branch runs:
		// context buttons show for reflowable or fixed layout books and hide otherwise.
		if ((ReaderState.isReflowable) || (ReaderState.isFixedLayout)) {
			
			readerActivity.setContextButtonsVisible(true);
		} else if (!(ReaderState.isReflowable) && !(ReaderState.isFixedLayout)) {
			
			readerActivity.setContextButtonsVisible(false);
		}
	}
	
	/**
	 * Restores the activity chrome, applies any saved orientation, then hands the saved settings
	 * to the page, or "" when nothing is saved. setFixedLayout runs this on the UI thread.
	 */
	private void applyReaderSettings() {

		readerActivity.restoreChromeState();
		JSONObject settings = libraryProxy.getSettings();
		if (settings != null) {
			
			// Apply orientation.
			try {
				
				// A bad orientation value is logged and skipped; the settings are still sent to
				// the page below.
				if (settings.has("orientation")) {
					
					readerActivity.setOrientation(Integer.valueOf(settings.getInt("orientation")));
				}
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
		
		String readerSettings = settings == null ? "" : settings.toString();
		readerWebInterface.applySettings(readerSettings);
	}
	
	private void refreshLocalhostPath() {
		
		// Reads the proxy's current base URL; the log line shows it for debugging.
		localhostPath = localServer.getBaseUrl();
		Log.d("JSLog", "localhostpath:" + localhostPath);
	}
	
	/**
	 * Runs in a() before setupEnrichments, which gives this archive to the media proxy.
	 */
	private void verifyLicense() {
		
		drmValidator = new EncryptedArchive();

		// Open archive and validate.
		String bookpath = fileHelper.getBookEpubPath(bookshelfModel.getIsbn());
		String encryptionKey = bookshelfModel.getEncryptionKey();
		// A null or empty stored key becomes ""; otherwise it is decoded with the XOR and Base64
		// helper and the app key bytes before opening the archive.
		if ((encryptionKey == null) || (encryptionKey.equals(""))) {
			
			encryptionKey = "";
		} else {
			
			encryptionKey = AppUtils.decodeXorBase64(encryptionKey, Constants.keyBytes);
		}
			
		drmValidator.open(bookpath, encryptionKey);	

		// If validation fails, close reader!
		if (!drmValidator.isOpen()) {

			readerActivity.finish();
		}
	}
	
	/**
	 * Configures the shared MediaProxy singleton to serve book files from drmValidator, relative
	 * to the package document path, and reports back to this mediator. It needs verifyLicense to
	 * have run first.
	 */
	private void setupEnrichments(){
		
		//configure Media Proxy
		MediaProxy.init(readerActivity);
		localServer = MediaProxy.getInstance();
		localServer.setResourceStore(drmValidator);
		localServer.setBasePath(bookshelfModel.getPackageDocPath());
		localServer.setListener(this);		
		// With secured enrichments enabled, a separate archive is given the stored key as it is,
		// without the decoding verifyLicense applies.
		if (readerActivity.getResources().getBoolean(R.bool.op2_showSecuredEnrichment)) {
			
			localServer.setArchive(new EncryptedArchive());
			localServer.setArchiveKey(bookshelfModel.getEncryptionKey());
		}
		
		// Online prefix used for resources not held locally; launchHtml5Widget also rewrites URLs
		// to this value.
		localServer.setOnlinePrefix(bookshelfModel.getOpcrUrl());
	}
	
	/**
	 * Matches the label case-insensitively, so "IV" finds "iv". On a match currentPageNum takes
	 * the stored spelling. With no match the result is 0, the same as a match on the first entry,
	 * and currentPageNum is left as it was.
	 */
	private int findPageIndex(String pageNum) {
		
		int pageIndex = 0;
		for (int i = 0; i < pageInfoArray.length(); i++) {
			
			try {
				
				JSONObject pageInfo = 
						pageInfoArray.getJSONObject(i);						
				String pageNumString = pageInfo.getString("pageNum");
				if (pageNumString.toLowerCase().equals(pageNum.toLowerCase())) {
					
					currentPageNum = pageNumString;
					pageIndex = i;
					break;
				}
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
		
		return pageIndex;
	}
	
	/**
	 * Looks up a TOC id among chapters and then their topics and returns {spineId, url}. Both are
	 * "" when nothing matches. The first spine entry may be a JSON object with a spineId key or a
	 * plain id, and the catch handles the plain form.
	 */
	private String[] resolveSpine(String spineDestination) {
		
		String filename = "";
		String spineId = "";
		ArrayList<com.tordenex.main.model.Book> chapterList = bookshelfModel.getTocEntries();
		for (int i = 0; i < chapterList.size(); i++) {
		
			com.tordenex.main.model.Book bookInfo = chapterList.get(i);
			if (bookInfo.getId().equals(spineDestination)) {
				
				String [] spineItems = bookInfo.getSpines();
				try {
					
					JSONObject spineObject = new JSONObject(spineItems[0]);
					spineId = spineObject.getString("spineId");
				} catch (JSONException e) {
					
					spineId = spineItems[0];
				}
				filename = bookInfo.getUrl();
				break;
			} else {
				
				// Topics are searched only when the chapter id itself does not match; a topic hit
				// returns at once instead of breaking out.
				ArrayList<com.tordenex.main.model.Book.Topic> topics = bookInfo.getTopics();
				for (int j = 0; j < topics.size(); j++) {
					
					com.tordenex.main.model.Book.Topic topic = topics.get(j);
					if (topic.getId().equals(spineDestination)) {
						
						String [] spineItems = topic.getSpines();
						try {
							
							JSONObject spineObject = new JSONObject(spineItems[0]);
							spineId = spineObject.getString("spineId");
						} catch (JSONException e) {
							
							spineId = spineItems[0];
						}
						filename =  topic.getUrl();
						return new String[] {spineId, filename};
					}
				}
			}
		}
		
		String [] resources = {spineId, filename};
		return resources;
	}
	
	/**
	 * Finds the TOC title whose URL, without its fragment, equals the given file. For example
	 * "ch2.xhtml#p14" is compared as "ch2.xhtml". Chapters are checked before their topics, and ""
	 * means no entry refers to the file.
	 */
	private String findTocTitle (String spine) {
		
		ArrayList<com.tordenex.main.model.Book> chapterList = bookshelfModel.getTocEntries();
		for (int i = 0; i < chapterList.size(); i++) {
		
			com.tordenex.main.model.Book bookInfo = chapterList.get(i);
			String currentSpine = bookInfo.getUrl().split("#")[0];
			if (spine.equals(currentSpine)) {			
				
				return bookInfo.getTitle();
			} else {				
				
				// Parse topics!
				ArrayList<com.tordenex.main.model.Book.Topic> topicList = bookInfo.getTopics();
				int topicCount = bookInfo.getTopics().size();
				for (int j = 0; j < topicCount; j++) {
					
					com.tordenex.main.model.Book.Topic topicInfo = bookInfo.new Topic();
					topicInfo = topicList.get(j);
					currentSpine = topicInfo.getUrl().split("#")[0];
					if (currentSpine.equals(spine)) {
						
						return topicInfo.getTitle();
					}	
				}
			}
		}
		
		return "";
	}
	
	private boolean isLocalStoragePath(String aFilePath) {
		
		boolean isPathInSdcard = false;
		// Treats any path containing "/storage" as on-device storage; openFileWidget also requires
		// isInsideBookFolder.
		if (aFilePath.contains("/storage")) {
			
			isPathInSdcard = true;
		}
		
		return isPathInSdcard;
	}
	
	/**
	 * Both paths are made canonical, which resolves ".." and links, before comparing. The
	 * separator is appended so a sibling such as a root "…/123" does not accept "…/1234/x.pdf".
	 * getCanonicalFile can throw IOException, which openFileWidget's generic catch logs.
	 */
	private boolean isInsideBookFolder(String aFilePath) throws IOException {
		
		File bookFolder = new File(fileHelper.getBookRootDir(bookshelfModel.getIsbn())).getCanonicalFile();
		File file = new File(stripFilePrefix(aFilePath)).getCanonicalFile();
		return file.getPath().startsWith(bookFolder.getPath() + File.separator);
	}
	
	/**
	 * Updates the chapter title for a page. The value may be a plain number or JSON with
	 * "pageNumber"; for example {"pageNumber":"5"} becomes 5. Numbers above pageCount are ignored.
	 */
	private void applyPageLabel(final String aCFI, Boolean aIsReflow) {
				
		String cfi = aCFI;
		Integer pageCountInt = pageCount;
		try {
			
			JSONObject cfiObj = new JSONObject(cfi);
			cfi = cfiObj.getString("pageNumber");
		} catch (JSONException e) {
			
			// No object encoded? Use the plain page number.
		}

		// Apply TOC text if available.
		try {

			Integer pageNumber = Integer.parseInt(cfi);
			if (pageNumber <= pageCountInt) {
				
				// For non-reflowable books called with aIsReflow false, the 1-based page is turned
				// into a 0-based key, so 5 looks up entry "4". A non-numeric value throws in
				// parseInt and is only logged.
				if ((!aIsReflow) && (! ReaderState.isReflowable)) {

					--pageNumber;
				}
				
				if (readerActivity != null) {
					
					readerActivity.setChapterTitle(getPageLabel(pageNumber));
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}
	
	private void refreshOptionsMenu() {
		
		// Notify menu.
		readerActivity.invalidateOptionsMenu();
	}
	
	/**
	 * Opens a URL in an external viewer. With aWithMimeType the type comes from the file
	 * extension. With aUseStockBrowser the intent names the stock browser component explicitly,
	 * and startActivity throws ActivityNotFoundException if that component is absent.
	 */
	private void openUrlInBrowser(String aUrl, Boolean aWithMimeType, Boolean aUseStockBrowser) {

		Uri webpage = Uri.parse(aUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		if (!aWithMimeType) {

			intent.setData(webpage);
		} else {

			intent.setDataAndType(webpage, getMimeType(aUrl));
		}

		if (aUseStockBrowser) {

			intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
		}

		readerActivity.startActivity(intent);
	}
	
	/**
	 * Applies a deep link stored on the user proxy. The label is first resolved to a resource pair
	 * for the current book; if none is found, the label itself is treated as a TOC id.
	 */
	private void processPendingDataRequest() {
		
		UserProxy userInfo = (UserProxy)R0().j("USER_PROXY");
		DeeplinkSelection selection = userInfo.getDataScheme();
		if (selection != null) {
			
			String label = selection.getLabel();
			if ((label != null) && !label.equals("") ) {
										
				String [] resources = appInstance.getResourceLinkPair(label, 
															   ReaderState.currentBookId);
				if (resources[0].equals("")) {
					
					// None found.
					openSpineLocation(label, "toc");
				} else {
					
					openSpineLocation(resources[0], resources[1]);
				}
				
				// The stored selection is cleared after use so the same deep link is not applied
				// again on the next load.
				userInfo.setDataScheme((DeeplinkSelection)null);
			}
		}
	}
	
	/**
	 * Registers this mediator as the overview of the ApplicationMediator; the first step in a().
	 */
	private void registerApplicationMediator() {
		
		ApplicationMediator appMediator = 
							(ApplicationMediator) mediatorManager.i("ApplicationMediator");
		appMediator.setOverview(this);
	}
	
	/**
	 * Stores the term that getSearchTerm and getSelectedText return, asks the page to recheck
	 * selection overlap, and closes any open highlight popup.
	 */
	public void setSearchTerm(String aTerm) {
		
		searchTerm = aTerm;
		checkSelectionOverlap();
		dismissAnnotationPopup();
	}
		
	/**
	 * Takes the extension from the file name, for example "notes.pdf" gives "pdf". Returns null
	 * when Android's MIME table has no entry for it.
	 */
	private String getMimeType(String url) {
		
	    String type = null;
	    File file = new File(url);
	    String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
	    type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

	    return type;
	}
	
	private String stripFilePrefix(String localPath) {
		
		String finalPath = localPath;
		
		if (localPath.startsWith("file://")) {
			
			int endIndex = localPath.length();
			finalPath = localPath.substring(7, endIndex);
		}
		
		return finalPath;
	}
	
	/**
	 * Opens a local file in another app through a FileProvider content URI with read permission.
	 * Files whose type cannot be determined show an unsupported toast instead.
	 */
	public void openFileExternally(String localPath) {
		
		String filePath = stripFilePrefix(localPath);
	
		File file = new File(filePath);
		String filetype = getMimeType(filePath);		
		
		if(filetype == null){
			showToast(readerActivity.getResources().getString(R.string.op2_READER_FILE_WIDGET_NOT_SUPPORTED_APPLICATION));
		}else{
			Intent viewIntent = new Intent(android.content.Intent.ACTION_VIEW);
			Context myApp = AnalyticsConfig.getInstance().context;
        	// The authority is the application package name plus ".provider"; it has to match a
        	// provider declared by the app or getUriForFile throws.
        	Uri fileUri = FileProvider.getUriForFile(readerActivity, myApp.getApplicationContext().getPackageName()+".provider", file); 
			viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			viewIntent.setDataAndType(fileUri, filetype);
			
			readerActivity.startActivity(viewIntent);
		}			
	}
	
	/**
	 * Resolves a location to a URL and spine id and sends them to the page with putValue. "toc"
	 * searches the TOC, "enrichments" asks the data manager, and any other type matches the
	 * current book's sections by test id. A section miss sends nulls.
	 */
	private void openSpineLocation(String spineId, String locationType) {

		String spineUrl = null;
		String spineContentUrl = null;
		if (locationType.equals("toc")) {
			
			String [] resources = resolveSpine(spineId);
			spineContentUrl = resources[0];
			spineUrl = resources[1];
		} else if (!locationType.equals("enrichments")) {
			
			ArrayList<SectionInfo> sectionList = libraryProxy.getCurrentBook().getTopics();
			for (int i = 0; i < sectionList.size(); i++) {

				SectionInfo sectionInfo = sectionList.get(i);
				String currentSpineId = sectionInfo.getTestId();
				if (currentSpineId.equals(spineId)) {

					spineContentUrl = sectionInfo.getSpineId();
					spineUrl = sectionInfo.getUrl();
					break;
				}
			}
		} else {
			
			String [] spineData = appInstance.getEnrichmentSpineAndUrl(spineId, 
					 												   ReaderState.currentBookId);
			spineContentUrl = spineData[0];
			spineUrl = spineData[1];
		}
		
		putValue(spineUrl, spineContentUrl);
	}
		
	/**
	 * Stores the matching enrichment in bookModel before notifying it; handleAssetStatus reads
	 * bookModel's file size right after this call.
	 */
	private void notifyEnrichmentChange(String assetId, int status, String event) {
		
		Book enrichmentSource = libraryProxy.getCurrentBook();
		bookModel = null;
		bookModel = enrichmentSource.findEnrichment(assetId);
				
		bookModel.notifyChange(event, Integer.valueOf(status));
	}
	
	/**
	 * Handles download progress events for assets of the open book. The page is told first, then
	 * the native enrichment model. Events for other books are ignored.
	 */
	public void handleAssetProgress(String jsonObject) {

		if (isCurrentBook(jsonObject)) {

			readerWebInterface.notifyJSObservers("assetDownloadProgressChanged", jsonObject);
			try {

				JSONObject object = 
								new JSONObject(jsonObject);
				String assetId = object.getString("assetId");
				Integer progress = object.getInt("progress");
				notifyEnrichmentChange(assetId, progress, "assetDownloadProgressChanged");
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Same flow as handleAssetProgress, then reports to the overview screen: status 0 with
	 * isAssetDeleted true sends the file size with 0, and status 3 sends it with 3.
	 */
	public void handleAssetStatus(String jsonObject) {

		if (isCurrentBook(jsonObject)) {

			readerWebInterface.notifyJSObservers("assetDownloadStatusChanged", jsonObject);
			try {

				JSONObject object = new JSONObject(jsonObject);
				String assetId = object.getString("assetId");
				Integer status = object.getInt("status");
				notifyEnrichmentChange(assetId, status, "assetDownloadStatusChanged");
				if(status == 0 && object.has("isAssetDeleted") && object.getBoolean("isAssetDeleted")){
				    updateOverviewProgress(bookModel.getFileSize(), 0);
                }else if(status == 3) {
                    updateOverviewProgress(bookModel.getFileSize(), 3);
                }
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
	}
	
	private void  addHistoryEntry (String pageNum) {

		HashMap<String, String> history = new HashMap<String, String>();
		
		String title = StringEscapeUtils.unescapeJava(pageNum);
		// An empty title means the spine matched no chapter, so the last entry's title is reused.
		// With an empty list the entry keeps "".
		if ((pageNum.equals("")) && (historyEntries.size() > 0)) {
			
			// Pages without a chapter of their own take the title of the previous entry.
			HashMap<String, String> lastEntry = historyEntries.get(historyEntries.size() - 1);
			lastEntry.values();
			Map.Entry<String, String> entry = lastEntry.entrySet().iterator().next();
			title = entry.getValue();
		}
		
		history.put(String.valueOf(nextHistoryKey++), title);
		if (!historyEntries.contains(history)) {
			
			historyEntries.add(history);
		}
	}
	
	/**
	 * Builds the reflowable page state. pageLinks maps each lower-cased label to its link, and
	 * historyEntries gets one entry per page, keyed by position, holding the chapter of the page's
	 * file. For example, a page linking "ch3.xhtml#p40" with no TOC entry for ch3.xhtml takes the
	 * previous page's title.
	 */
	private void  buildPageMaps (JSONArray pageObject) {
		
		pageInfoArray = pageObject;
		pageLinks = new HashMap<String, String>();
		for (int i = 0; i < pageObject.length(); i++) {

			try {

				JSONObject pageDetails = (JSONObject) pageObject.getJSONObject(i);
				String link = pageDetails.getString("link");
				String pageNum = pageDetails.getString("pageNum");
				
				String pageLinkNormalized = pageNum.toLowerCase();
				pageLinks.put(pageLinkNormalized, link);
				
				String source = link.split("#")[0];
				String spineTitle = findTocTitle(source);
				if (spineTitle.equals("")) {
					
					spineTitle = lastChapterTitle;
				} else {
					
					lastChapterTitle = spineTitle;
				}
				
				String pageNumString = Integer.toString(i);
				HashMap<String, String> historyEntry = new HashMap<String, String>();
				historyEntry.put(pageNumString, spineTitle);
				historyEntries.add(historyEntry);
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}	
	}
	
	/**
	 * Builds history entries for a list of spine ids: one per spine in order. Matched spines take
	 * the title of the chapter or topic that contains them. Unmatched ones reuse the previous
	 * title, so spines s1, s2 and s3 with only s1 in "Intro" give Intro, Intro, Intro.
	 */
	private void buildPageHistory(String[] array){
    	ArrayList<com.tordenex.main.model.Book> chapterList = bookshelfModel.getTocEntries();
    	Boolean saveEntry = false;
    	nextHistoryKey = 0;
    	
    	for (int i = 0; i < array.length; i++) {
    		
    		int j = 0;
    		for (j = 0; j < chapterList.size(); j++) {
    		
        		com.tordenex.main.model.Book bookInfo = chapterList.get(j);
        		saveEntry = matchesSpineInChapter(bookInfo, array[i]);
        		if (saveEntry) {
        			
        			break;
        		}
    		}	
    		
    		// j reaches the list size only when the loop ran to the end without a match, and only
    		// then is a placeholder entry added.
    		if ((j == chapterList.size()) && !saveEntry) {
    			
        		addHistoryEntry("");
    		}
    	}
	}
	
	/**
	 * Returns whether the value is one of the chapter's spines or one of its topics' spines,
	 * adding the history entry for the first match as a side effect. Chapter spines are unwrapped
	 * from JSON {"spineId":…} when possible; topic spines are compared as stored.
	 */
	private Boolean matchesSpineInChapter(com.tordenex.main.model.Book aBook, String value) {
		
		Boolean found = false;
		String [] spineItems = aBook.getSpines();
		for (int i = 0; i < spineItems.length; i++) {

			String spineId = spineItems[i];
			try {

				JSONObject spineObject = new JSONObject(spineId);
				spineId = spineObject.getString("spineId");
			} catch (JSONException e) {

				// Plain spine id.
			}

			if (value.equals(spineId)) {

				found = true;
				addHistoryEntry(aBook.getTitle());
				break;
			}
		}
		
		if (found) {
			
			return found;
		}
		
		ArrayList<com.tordenex.main.model.Book.Topic> topics = aBook.getTopics();
		for (int j = 0; j < topics.size(); j++) {
			
			com.tordenex.main.model.Book.Topic topic = aBook.new Topic();
			topic = topics.get(j);
			spineItems = topic.getSpines();

			if (spineItems != null) {
			
				for (int k = 0; k < spineItems.length; k++) {
	
					if (value.equals(spineItems[k])) {
	
						found = true;
						addHistoryEntry(topic.getTitle());
						break;
					}
				}
			}
			
			if (found) {
				
				break;
			}
		}
		
		return found;
	}
	
	/**
	 * Accepts either a JSON array of page objects (reflowable) or a comma separated spine list.
	 * The parse decides ReaderState.isReflowable, and historyEntries is replaced before either
	 * path builds it again.
	 */
	private void applyPageData(String pagesInfo) {
					
		historyEntries = new ArrayList<HashMap<String, String>>();
		try {

			JSONArray pageObject = new JSONArray(pagesInfo);
			// A JSON array whose first element has no object with "pageNum", or an empty array,
			// throws here and is handled as a spine list instead.
			JSONObject pageDetails = (JSONObject) pageObject.getJSONObject(0);
			String link = pageDetails.getString("pageNum");
			pageCount = pageObject.length();
			ReaderState.isReflowable = true;
			buildPageMaps(pageObject);
		} catch (JSONException e) {

			// Not a page list: a comma separated list of spines.
			ReaderState.isReflowable = false;
			// For example "s1,s2,s3" gives a pageCount of 3.
			String[] array = pagesInfo.split(",");
			pageCount = Integer.valueOf(array.length);
			buildPageHistory(array);
		}
		
		// Both run after the branch because they read isReflowable, pageCount and historyEntries.
		applyPageLayoutMode();
		setupPageCounter();
	}
	
	/**
	 * Sends an xAPI-style event built from the JSON saved by saveXapiSession. Type 1 is end of
	 * page, 2 is start of page with a timestamp, and 3 is end of session. Other types send the
	 * saved data without an event name. Nothing is sent when both sending flags are off or no
	 * session was saved.
	 */
	@Override
	public void sendXapiEvent(final int type) {
		if (!readerActivity.getResources().getBoolean(R.bool.op2_isToSendXapiRequest) &&
				!readerActivity.getResources().getBoolean(R.bool.op2_isToSendGACallRequest)) {
			//Checking flags
			return;
		}
		
		final String bookId = readerActivity.getSharedPreferences("bookId", Context.MODE_PRIVATE).
						getString("xapi_data_id", null); 
		
		if (bookId == null) {
			return;
		}
		
		try {
			JSONObject data = new JSONObject(bookId);
			switch (type) {
			case 1:
				data.put("event", "end_read_page");
				break;
			case 2:
				data.put("event", "start_read_page");
				data.put("time", AppUtils.getCurrentDateString());
				break;
			case 3:
				data.put("event", "end_reading_session");
				break;
			}
			
			executeCommand("nativeXapiEventReceived", data.toString());
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens a file widget. The proxy base is removed from the launch URL to leave a file path,
	 * which must be under storage and inside this book's folder; otherwise a not-downloaded toast
	 * is shown.
	 */
	private void openFileWidget(final JSONObject configuration) {
		
		try {
			
			String launchUrl = configuration.getString("launchUrl");
			launchUrl = launchUrl.replace(localhostPath, "");
			String filePath = launchUrl;
			
			boolean isLocalPath = isLocalStoragePath(filePath) && isInsideBookFolder(filePath);
			if(isLocalPath){
				openFileExternally(filePath);
			}else{
				showToast(readerActivity.getResources().getString(R.string.op2_COMMON_ASSET_NOT_DOWNLOADED));
			}
				
		} catch(ActivityNotFoundException  e1){
			e1.printStackTrace();
			String message = readerActivity.getResources().getString(R.string.op2_READER_FILE_WIDGET_NOT_SUPPORTED_APPLICATION);
			showToast(message);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Opens an HTML5 widget in WebviewActivity. Storage paths are turned into file URLs. With the
	 * media proxy on, the proxy base is replaced by the online URL without its trailing slash, so
	 * "BASE/w/index.html" becomes "ONLINE/w/index.html".
	 */
	public void launchHtml5Widget(final JSONObject configuration) {
		
		boolean mediaProxy = readerActivity.getResources().getBoolean(R.bool.op2_ENABLE_MEDIA_PROXY);
		Intent intent = new Intent(readerActivity,WebviewActivity.class);
		String launchUrl = "";
		String packageDocPath = null;
		String originalUrl = null;
		
				try {
					launchUrl = configuration.getString("launchUrl");
					if(launchUrl.contains("/storage")){
						launchUrl = launchUrl.replace(localhostPath, "file://");
					}else if(mediaProxy){
						originalUrl = MediaProxy.getInstance().getBaseUrl();
						packageDocPath = bookshelfModel.getOpcrUrl();
						//replace trailing slash with empty string
						packageDocPath = packageDocPath.endsWith("/") ? packageDocPath.substring(0, packageDocPath.length() - 1) : packageDocPath;
						launchUrl = configuration.getString("launchUrl");
						launchUrl = launchUrl.replace(originalUrl, packageDocPath);
						
						intent.putExtra("mediaproxy_enble_url", mediaProxy);
					}
					
					intent.putExtra("url", launchUrl);
					intent.putExtra("isbn", bookshelfModel.getIsbn());
					
					String title = configuration.has("title") ? configuration.getString("title"): "";
					intent.putExtra("title", title);	
					
					// In modal mode a file URL is split on the ISBN and the part after it is put
					// back under the proxy base, or under the online URL with the proxy on. A URL
					// without the ISBN makes urlArray[1] throw, which goes to the catch below.
					if(readerActivity.getResources().getBoolean(R.bool.op2_html5WidgetModalWindow)) {
						intent.putExtra("isHtmlPopout", true);
	
						if(launchUrl.contains("file://")){
							String [] urlArray = launchUrl.split(bookshelfModel.getIsbn());					
							String accessibleUrl = localhostPath + urlArray[1];
							String launchUrlEncoded = mediaProxy ? 
									accessibleUrl.replace(localhostPath, bookshelfModel.getOpcrUrl()) : accessibleUrl;
		                    intent.putExtra("onlineHTMLURL", launchUrlEncoded);
						}
					}
					
					intent.putExtra("encryptionKey", bookshelfModel.getEncryptionKey());	
					readerActivity.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					
					if(!launchUrl.equals("")){
						try {
							openUrlInBrowser(launchUrl, true, false);
						}catch(Exception e1){
							openUrlInBrowser(launchUrl, true, true);
						}
					}					
				}	
					
	}
	
	/**
	 * Adds the widget configuration, parsed from AppConstants2.widgetPrefix, to the init data
	 * under Constants.configKey. Returns null if either string is not a JSON object.
	 */
	private String injectInitData(final String aInitData){
		
		String widgetData = null;
		
		try {
			String configobj = AppConstants2.widgetPrefix;
			JSONObject initData = new JSONObject(aInitData);
			JSONObject configObj = new JSONObject(configobj);
			initData.put(Constants.configKey, configObj);
			widgetData = initData.toString();
		} catch (Exception e) {			
			e.printStackTrace();
		}
			
		return widgetData;
	}
	
	/**
	 * Launches a result view in WebviewActivity. Paths under "/web/" are moved under
	 * "/android_asset/web/" unless the URL already points into assets.
	 */
	public void showResultSpecial(final JSONObject aData) {
		
		String launchUrl = "";
		String launchData = "";
		String launchMode = "";
		
		try {
			launchUrl = aData.has("url") ? aData.getString("url"): "";
			launchData = aData.has("initData") ? aData.getString("initData"): "";
			launchMode = aData.has("launchMode") ? aData.getString("launchMode"): "";
			aData.put("environment", "ReaderMobile");
			
			if(!launchUrl.contains("/android_asset"))
				launchUrl = launchUrl.replace("/web/", "/android_asset/web/");
			
			Intent intent = new Intent(readerActivity,WebviewActivity.class);
			intent.putExtra("url", launchUrl);
			intent.putExtra("initData", injectInitData(launchData));
			intent.putExtra("launchMode", launchMode);
			intent.putExtra("type", Constants.sarasKey);
			readerActivity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Launches a bundled web widget: the URL is the proxy base plus "/android_asset/web/" plus
	 * widgetLaunchUrl. The whole configuration, with environment "ReaderMobile" added, goes in the
	 * hdlData extra.
	 */
	private void launchWidgetActivity(final JSONObject configuration) {
		try {
			String widgetUrl = configuration.has("widgetLaunchUrl") ? 
							configuration.getString("widgetLaunchUrl") : "";
			configuration.put("environment", "ReaderMobile");
			
			String localPath = MediaProxy.getInstance().getBaseUrl();
			String launchUrl = localPath + "/android_asset/web/" + widgetUrl;
			
			Intent intent = new Intent(readerActivity,WebviewActivity.class);
			intent.putExtra("url", launchUrl);
			intent.putExtra("hdlData", configuration.toString());
			String title = configuration.has("title") ?
							configuration.getString("title") : "";
			intent.putExtra("title", title);	
			readerActivity.startActivity(intent);			
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}
	
	/**
	 * A network type below 1 is treated as offline, as in isOnline. When online, the provider
	 * toast is shown before the request.
	 */
	private void startSyncFetch(String fetchSyncData) {
		
		if (NetworkUtil.getNetworkType(readerActivity) < 1) {
			
			String message = readerActivity.getString(R.string.op2_COMMON_INTERNET_NOT_AVAILABLE);
			showToast(message);
		} else {
			
			showServiceProviderMessage();
			downloadProxy.fetchSyncDetails(fetchSyncData);
		}
	}	
	
	private void startDownload(String syncFileListObject) {
		
		if (NetworkUtil.getNetworkType(readerActivity) < 1) {
			
			String message = readerActivity.getString(R.string.op2_COMMON_INTERNET_NOT_AVAILABLE);
			showToast(message);
		} else {
			
			showServiceProviderMessage();
			downloadProxy.fetchSyncData(syncFileListObject);
		}
	}	
	

	/**
	 * Reuses the registered search view mediator if there is one; otherwise a new
	 * SearchViewMediator is created and handed to the mediator manager.
	 */
	private void openSearch() {
		
		if (mediatorManager.c("SearchViewMediator")) {
			
			((SearchMediator)mediatorManager.i("SearchViewMediator")).a();
		} else {
			
			SearchViewMediator searchViewMediator = new SearchViewMediator(readerActivity);
			mediatorManager.a(searchViewMediator);
		}		
	}
	
	private void showServiceProviderMessage() {
		
		 String message = readerActivity.getResources().getString(R.string.op2_COMMON_INTERNET_SERVICE_PROVIDER);
		 showToast(message);
	}
	
	/**
	 * Setup order matters. ReaderState.currentBookId is set before every call that saves or reads
	 * by it, and verifyLicense comes before setupEnrichments, which uses drmValidator. Any
	 * exception logs one line and leaves the later fields null.
	 */
	@Override 
	public void a() {
		
		try {

			// The manager has to be stored first, because registerApplicationMediator and the
			// proxy lookups below use it.
			mediatorManager = R0();
			registerApplicationMediator();

			DataManager.createInstance(readerActivity);
			appInstance = DataManager.getInstance();

			libraryProxy = 
					(BookshelfManager) mediatorManager.j("LIBRARY_PROXY");
			downloadProxy = 
					(DownloadManagerProxy) mediatorManager.j("DOWNLOAD_PROXY");
			// The current bookshelf is saved before the current book is read from it.
			libraryProxy.saveCurrentBookshelf();
			bookshelfModel = libraryProxy.getCurrentBook();
			// ReaderState.currentBookId is global state. Settings, read positions and back history
			// are all stored under this book id.
			ReaderState.currentBookId = bookshelfModel.getBookId();
			ReaderState.isSearchEnabled = bookshelfModel.hasActivePortal();
			readerActivity.setBookTitle(bookshelfModel.getTitle());

			verifyLicense();
			// The current sync-populated value is kept in the saved detail state, so
			// loadBookDetails later knows whether details must be fetched.
			libraryProxy.saveBookDetailState(ReaderState.currentBookId, 1, bookshelfModel.getSaveSyncPopulated());
			libraryProxy.setReadStatus(Constants.oneValue.intValue());
			libraryProxy.requestBookDetail();

			// Load default search plugin.
			if (!Boolean.valueOf(readerActivity.getResources().getBoolean(R.bool.op2_useNativeComponents))) {

				openSearch();
			}

			// Either branch leaves analyticsProxy set before setContext; the else branch builds a
			// fresh StatementSender under the ANALYTICS_PROXY name and passes it to the manager.
			if (mediatorManager.d("ANALYTICS_PROXY")) {

				analyticsProxy = (StatementSender) mediatorManager.j("ANALYTICS_PROXY");
			} else {

				analyticsProxy = new StatementSender("ANALYTICS_PROXY");
				mediatorManager.a(analyticsProxy);
			}

			analyticsProxy.setContext(readerActivity);
			setupEnrichments(); // Configure Media Proxy.
			libraryProxy.setSearchQuery("");
		} catch (Exception e) {

			// The exception itself is not logged, only this message.
			Log.e("JSLogs", "Something went wrong in Reader");
		}
	}

	/**
	 * Teardown after the superclass: the media proxy is shut down and references to the activity,
	 * models, proxies and bridge are cleared. Calls that read these fields after e() will find
	 * null.
	 */
	@Override
	public void e() {
		
		super.e();

		MediaProxy proxy = localServer;
		if (proxy != null) {

			proxy.shutdown();
			localServer = null;
		}
		appInstance = null;
		readerActivity = null;
		overviewActivity = null;
		drmValidator = null;
		fileHelper = null;
		bookshelfModel = null;
		libraryProxy = null;
		downloadProxy = null;
		readerWebInterface = null;
		bookModel = null;
	}

	/**
	 * Event names this mediator reacts to; a(event) below has a branch for each of these eight.
	 */
	@Override
	public String[] c() {
		
		return new String[] { "BOOKDETAIL_FETCHED",
							  "SET_ANNOTATIONS_VISIBLE",
							  "syncUnsuccessful",
							  "assetDownloadProgressChanged",
							  "assetDownloadStatusChanged",
							  "updateBookmarksTab",
							  "PUBLISH_BOOK_ERROR",
							  "SET_READER_WEBVIEW"};
		
	}

	/**
	 * Dispatches events by name. A null body becomes "". updateBookmarksTab is skipped when no
	 * overview screen is attached, and PUBLISH_BOOK_ERROR expects a String body.
	 */
	@Override
	public void a(c.a.a.a.b.g anEvent) {

		String eventName = anEvent.getName();
		String eventBody = "";
		if (anEvent.getBody() != null) {
			
			eventBody = anEvent.getBody().toString();
		}
		
		if (eventName.equals("BOOKDETAIL_FETCHED")) {

			loadBookDetails();
			refreshOptionsMenu();
		} else if (eventName.equals("SET_ANNOTATIONS_VISIBLE")) {

			libraryProxy.setSettingFlag("showAnnotations", true);
		} else if (eventName.equals("syncUnsuccessful")) {
			
			readerWebInterface.notifyJSObservers("syncUnsuccessful", "");
		} else if (eventName.equals("assetDownloadProgressChanged")) {
			
			handleAssetProgress(eventBody);
		} else if (eventName.equals("assetDownloadStatusChanged")) {
			
			handleAssetStatus(eventBody);
		} else if ((eventName.equals("updateBookmarksTab")) &&
				   (overviewActivity != null)) {
			
			overviewActivity.onLibraryChanged();
		} else if (eventName.equals("PUBLISH_BOOK_ERROR")) {
			
			showPublishError((String)anEvent.getBody(), anEvent.a());
		} else if (eventName.equals("SET_READER_WEBVIEW")) {
			
			processPendingDataRequest();
			readerActivity.loadReaderPage();
		}
	}
	
	/**
	 * Error code "119" shows the outdated dialog and "120" the revoked dialog with the publication
	 * name in quotes. Other codes show nothing.
	 */
	private void showPublishError(String errorCode, String publicationName) {
		
		String message;
		Dialog publishErrorDialog;
		
		switch (errorCode) {
		
		case "119":
			message = readerActivity.getString(R.string.op2_outdated_message);
			publishErrorDialog = createBackDialog(readerActivity, readerActivity.getString(R.string.op2_outdated), message);
			publishErrorDialog.show();
			break;
		case "120":
			message = readerActivity.getResources().getString(R.string.op2_ERROR_BOOK_REVOKED)+ " \"" + publicationName +"\"";
			publishErrorDialog = createBackDialog(readerActivity, readerActivity.getString(R.string.op2_revoked), message);
			publishErrorDialog.show();
			break;
		}
	}
	
	/**
	 * Builds a dialog that cannot be cancelled. Its one button finishes the context when it is a
	 * ReaderActivity; for other contexts the button only closes the dialog.
	 */
	public Dialog createBackDialog(final Context context, final String title, final String message) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title)
			   .setMessage(message)
			   .setCancelable(false);
		
		builder.setPositiveButton(
				context.getResources().getString(R.string.op2_back_to_bookshelf), 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						ReaderActivity activity = null;
						if(context instanceof ReaderActivity) {
							activity = (ReaderActivity)context;
						}
						
						if(activity != null) {
							activity.finish();
						}						
					}
		});
		
		return builder.create();
		
	}
	
	@Override
	public void onSwipeRight() {
		
		readerWebInterface.swipeRight();
	}
	
	@Override
	public void onSwipeLeft() {
		
		readerWebInterface.swipeLeft();
	}
	
	@Override
	public void handleLongPress() {
		
		readerWebInterface.handleLongTap();
	}

	@Override
	public void openBookmarks() {

		if (readerActivity != null) {

			Intent bookmarksIntent = new Intent(readerActivity, FRBookmarkActivity.class);
			// Request code 1 identifies the bookmarks result in the activity.
			readerActivity.startActivityForResult(bookmarksIntent, 1);
		}
	}

	/**
	 * A new popup is built and shown for each call; dismissAnnotationPopup closes the latest one.
	 */
	@Override
	public void setupAnnotationPopup() {
		
		View highlight = readerActivity.findViewById(R.id.highlight_annotation);
		annotationView = new HighlightPopup (readerActivity, highlight);
		annotationView.show();
		annotationView.setListener(this);
	}

	public Boolean isSearching() {
		
		 SearchController searchProxy = (SearchController)mediatorManager.j("SEARCH_PROXY");
		 return searchProxy.isSearching();
	}
	
	/**
	 * Creates the bridge singleton for this WebView and fills in user, book id and book folder
	 * before exposing it to page scripts as "webViewInterface".
	 */
	@Override
	public void attachWebView(WebView webView) {
		
		JsBridge.createInstance(webView);		
		readerWebInterface = JsBridge.getInstance();
		readerWebInterface.addMediator(this);
		
		String userInfo = getUserInfoJson();
		readerWebInterface.setUserInfo(userInfo);
		
		String bookId = bookshelfModel.getBookId();
		readerWebInterface.setBookId(bookId);
		String bookFolderPath = fileHelper.getBookRootDir(bookshelfModel.getIsbn()) + "/";
		readerWebInterface.setBookFolderPath(bookFolderPath);
		webView.addJavascriptInterface(readerWebInterface,"webViewInterface");
	}
	
	@Override
	public void attach(Activity aHostActivity) {
		
		overviewActivity = (OverviewCallback)aHostActivity;
	}
	
	/**
	 * Handles a page jump from the slider (number true, cfi JSON with a 1-based "pageNumber") or
	 * from the go-to dialog (number false, cfi is a typed label). For reflowable books both are
	 * turned into {"pageNumber", "link"} JSON before jumping.
	 */
	@Override
	public void sendPageRequest(String cfi, Boolean number) {
		
		Boolean ispagenumber = number;
		int pageIndex = 0;
		if (ReaderState.isReflowable) {
			
			JSONObject inputParams = new JSONObject();
			try {

				if (number) {

					//Sending from PagerView as JSONObject
					inputParams = new JSONObject(cfi);
					// For example a slider value of "3" reads entry 2 of the page list and
					// replaces the number with that entry's label and link.
					int pagenum = Integer.valueOf(inputParams.getString("pageNumber")) - 1;
					JSONObject pageObject = pageInfoArray.getJSONObject(pagenum);
					inputParams.put("pageNumber", pageObject.get("pageNum"));
					inputParams.put("link", pageObject.get("link"));
					
					pageIndex = pagenum;
					// Apply TOC text if available.
					applyPageLabel(Integer.toString(pageIndex), false);
				} else {

					//Searching by pageNumber. Check validity.
					inputParams = new JSONObject();
					// An unknown label shows a "page does not exist" toast; cfi then becomes "{}"
					// and is still sent to the page.
					String link = pageLinks.get(cfi.toLowerCase());
					
					if ((link == null) || (link.equals(""))) {

						String message = readerActivity.getResources().getString(R.string.op2_READER_PAGE_NOT_EXIST);
						AppUtils.showToast(readerActivity, message, Toast.LENGTH_SHORT);
					} else {

						//Extract number.
						pageIndex = findPageIndex(cfi);
						pageNavigator.updateProgress(pageIndex);
						inputParams.put("pageNumber", currentPageNum);
						inputParams.put("link", link);
						inputParams.put("noCallBAck", true);
						// From here the request is handled like a slider jump, so the label below
						// is updated from the JSON.
						ispagenumber = true; // For tap/swipe page turn to work!
						
						// Apply TOC text if available.
						applyPageLabel(Integer.toString(pageIndex), false);
					}
				}

				cfi = inputParams.toString();
			} catch (JSONException ex) {

				ex.printStackTrace();
			}
		}
		
		// Non-reflowable books send cfi unchanged; applyPageLabel reads a page number from it
		// directly.
		if (!ReaderState.isReflowable) {

			// Apply TOC text if available.
			applyPageLabel(cfi, false);
		}
		  
		readerWebInterface.jumpToPage(cfi);
		if (ispagenumber) {
			
			try {
				JSONObject inputObject  = new JSONObject(cfi);
				updatePageLabel(inputObject.getString("pageNumber"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if ( gotoPageDialog != null ) {
			
			gotoPageDialog = null;
		}
	}
	
	/**
	 * Reflowable books show the label as is; others show "n/total", for example "4/12".
	 */
	private void updatePageLabel(final String pageNum) {
		
		readerActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				String pageStr = (ReaderState.isReflowable) ? pageNum : 
																(pageNum + "/" + Integer.toString(pageCount));
				pageCountView.setText(pageStr);
			}
		});

	}
	
	/**
	 * Looks up the title at a position. Negative or out of range positions give "". The entry is
	 * read by the same number as its key, which matches how historyEntries is built.
	 */
	private String getPageLabel(Integer pageNum) {
		
		if (pageNum < 0) {
			
			return "";
		}
		
		String pageKey = Integer.toString(pageNum);
		HashMap<String, String> historyObj = new HashMap<String, String>();
		if (pageNum < historyEntries.size()) {
			
			historyObj = historyEntries.get(pageNum);
			return historyObj.get(pageKey);
		}
		
		return "";
	}
	
	/**
	 * Saves the current book, spine, chapter title, chapter id and time under "xapi_data_id" in
	 * the "bookId" preferences; sendXapiEvent reads it back.
	 */
	@Override
	public void saveXapiSession() {
		
		if ((readerActivity != null) && 
				(readerActivity.getResources().getBoolean(R.bool.op2_isToSendXapiRequest) || 
				 readerActivity.getResources().getBoolean(R.bool.op2_isToSendGACallRequest))) {

			String cfi = "";
			try {

				cfi = bookshelfModel.getLastReadLocation();
				// The last read location must be JSON with a "spineId"; otherwise the spine is
				// saved as "".
				cfi = new JSONObject(cfi).getString("spineId");
			} catch (Exception e) {

				e.printStackTrace();
				cfi = "";
			}

			SharedPreferences.Editor editor = readerActivity.getSharedPreferences("bookId", Context.MODE_PRIVATE).edit();
			JSONObject data = new JSONObject();

			try {

				// When no chapter matches, both values are null, and org.json's put with a null
				// value leaves those keys out.
				String[] chapterInfo = findChapterInfo(cfi);
				data.put("bookId", bookshelfModel.getBookId());
				data.put("time", AppUtils.getCurrentDateString());
				data.put("spineId", cfi);
				data.put("spineLabel", chapterInfo[0]);
				data.put("bookTitle", bookshelfModel.getTitle());
				data.put("chapterId", chapterInfo[1]);
			} catch (Exception e) {

				e.printStackTrace();
			}
			editor.putString("xapi_data_id", data.toString());		
			// commit writes synchronously, so the data is on disk before the reader goes on.
			editor.commit();
		}
	}
	
	/**
	 * Returns {chapter title, chapter id} for a spine. A match on a topic reports its parent
	 * chapter. Both entries stay null when nothing matches.
	 */
	private String[] findChapterInfo(String cfi) {
		
		String [] chapterInfo = new String[2];
		int j;
		boolean saveEntry = false;
		
		ArrayList<com.tordenex.main.model.Book> chapterList = bookshelfModel.getTocEntries();
		for (int i = 0; i < chapterList.size(); i++) {
			
			com.tordenex.main.model.Book bookInfo = chapterList.get(i);
	
			saveEntry = containsSpine(cfi, bookInfo.getSpines());
			if (saveEntry) {
				chapterInfo[0] = bookInfo.getTitle();
				chapterInfo[1] = bookInfo.getId();
				break;
			}
			
			ArrayList<com.tordenex.main.model.Book.Topic> topics = bookInfo.getTopics();
			int size = bookInfo.getTopics().size();
			for (j = 0; j < size; j++) {
				
				saveEntry = containsSpine(cfi, topics.get(j).getSpines());
				if (saveEntry) {
					chapterInfo[0] = bookInfo.getTitle();
					chapterInfo[1] = bookInfo.getId();
					return chapterInfo;
				}
			}
		}
		
		return chapterInfo;
	}
	
	/**
	 * Spine entries may be JSON with "spineId" or plain ids; both forms are compared against cfi.
	 */
	private Boolean containsSpine (String cfi, String[] spineItems) {
		
		for (int i = 0; i < spineItems.length; i++) {

			String spineId = spineItems[i];
			try {
	
				JSONObject spineObject = new JSONObject(spineId);
				spineId = spineObject.getString("spineId");
			} catch (JSONException e) {
	
				// Plain spine id.
			}
	
			if (spineId.equals(cfi)) {

				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns true when the event's "bookId" equals the open book's id. Parse errors and a missing
	 * book model are logged and give false.
	 */
	private Boolean isCurrentBook(String aJsonObject) {
		
		// Make sure the asset event is for the currently loaded book.
		boolean isCurrentBook = false;

		JSONObject object = null;
		String currentBookId = "";
		try {

			object = new JSONObject(aJsonObject);
			currentBookId = object.getString("bookId");
		} catch (JSONException e) {

			e.printStackTrace();
		}

		try {

			if (currentBookId.equals(bookshelfModel.getBookId())) {

				isCurrentBook = true;
			}
		} catch (Exception ex)  {

			ex.printStackTrace();
		}

		return isCurrentBook;
	}

	@Override
	public void navigateToTopic(String spineId) {
		
		readerWebInterface.navigateToTopic(spineId,false);
	}

	@Override
	public void renderBookmark(String bookmark) {
	
		readerWebInterface.moveToBookmark(bookmark);
	}

	@Override
	public void renderBookmark() {
		
		if (readerWebInterface != null) {
			
			readerWebInterface.renderBookmark();
		}
	}
	
	@Override
	public void clearWidgetPopup() {
		
		// Drops the popup reference and marks it closed, so onBackPressed goes back to the page
		// again.
		widgetPopup = null;
		widgetShowing = false;
	}
	
	@Override
	public void showMessage(String message) {

		if (overviewActivity != null) {

			// The message carries the ISBN passed to the delete confirmation; nothing happens
			// without an attached overview screen.
			confirmDeleteBook(message, (ActivityOverview) overviewActivity);
		}
	}
	
	/**
	 * Asks before deleting. On yes, the book is looked up, the overview activity is closed with
	 * result code 9, and its download is reset. The analytics event is sent even when the lookup
	 * fails or finds nothing.
	 */
	private void confirmDeleteBook (final String isbn, final Activity activity) {
		
		String message = activity.getResources().getString(R.string.op2_BOOKSHELF_BOOK_DELETE_TITLE_MSG);
		new AlertDialog.Builder(activity)
		.setMessage(message)
		.setTitle(activity.getResources().getString(R.string.op2_COMMON_DELETE_TITLE))
		.setPositiveButton(R.string.op2_COMMON_BTN_YES, new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
		   try {
			   
			   if (libraryProxy == null) {
				   
				   // libraryProxy is looked up again here because e() may have cleared it while
				   // the overview was still open.
				   libraryProxy = (BookshelfManager)mediatorManager.j("LIBRARY_PROXY");
			   }
			   Book resolvedBook = 
				   		libraryProxy.findBookById(isbn);			   
			   
			   if(resolvedBook != null){
				   
					overviewActivity.getHostActivity().setResult(9);
					overviewActivity.getHostActivity().finish();

					downloadProxy.resetDownload(resolvedBook);
			   }
			   
		   } catch(Exception e){
			   
			   e.printStackTrace();
	       }
			Analytics.sendEventWithLabel("Bookshelf", "Book Deleted",isbn);
		}
		})
		//End Action for YES

		//Action for NO don't delete this book
        .setNegativeButton(R.string.op2_COMMON_BTN_NO, new DialogInterface.OnClickListener() {
        	
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			}
        })
        .show();
	}
	
	
	/**
	 * Sends the link object to analytics and reports whether one was given.
	 */
	@Override
	public boolean canNavigate(final JSONObject aLinkObj) {
		
		if (aLinkObj != null) {
			
			analyticsProxy.sendGaEvent(aLinkObj);
		}
		
		return (aLinkObj != null);
	}

	/**
	 * A missing or bad "isFixedLayout" value counts as false. The flag also sets whether sync is
	 * allowed, and the settings are reapplied on the UI thread.
	 */
	@Override
	public void setFixedLayout(String aJsonObj) {
		Boolean isFixedLayout = false;
		
		try {
			JSONObject object = new JSONObject(aJsonObj);
			isFixedLayout = object.getBoolean("isFixedLayout");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		ReaderState.isFixedLayout = isFixedLayout;
		libraryProxy.setAllowSync(isFixedLayout);
		readerActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				applyReaderSettings();
			}
		});
		
	}

	@Override
	public void downloadCoverTo(String isbn, String imagePath) {
		libraryProxy.downloadCoverTo(isbn, imagePath );
	}
	
	@Override
	public void handleMenuAction(int aMenuItemId, String aData) {

		// Menu id 103 forwards the data under DELETE_ITEM; other ids are ignored.
		if (aMenuItemId == 103) {
			
			a("DELETE_ITEM", aData);
		}
	}
	
	@Override
	public void closeReader() {
		
		// Hides the search UI; readerActivity is checked again inside because e() may have cleared
		// it by the time the task runs.
		readerActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (readerActivity != null)
					readerActivity.hideSearch();
			}	
		});
		  
	}
		
	@Override
	public String getReaderStyle() {
		
		return readerStyle;
	}
	
	@Override
	public void setReaderStyle(JSONObject aSettings) {
		
		readerStyle = aSettings.optString("style");
	}

	@Override
	public void setPageData(String aPages) {
		
		applyPageData(aPages);
	}

	@Override
	public String getSearchTerm() {
		
		return searchTerm;
	}

	/**
	 * Supplies a group resource to the archive reader. When the book lists restricted chapter ids,
	 * the group's JSON page list is reduced to those ids and served from memory. A parse failure
	 * returns null.
	 */
	@Override
	public InputStream openGroupStream(String group, EncryptedArchive resourceStore) {
		
		InputStream myCryptedStream = null;
		ArrayList<String> restrictedList = bookshelfModel.getRestrictedChapterIds();
		
		if (restrictedList.size() > 0) {
			
			String pageInfo = resourceStore.readText(group);
			String newInfo = null;
			try {
				
				JSONArray pageObjects = new JSONArray(pageInfo);
				newInfo = filterPagesById(pageObjects, restrictedList);
				myCryptedStream = new ByteArrayInputStream(newInfo.getBytes("UTF-8")); 
			} catch (JSONException e) {
				
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				
				e.printStackTrace();
			}	
		} else {

			myCryptedStream = resourceStore.openStream(group);
		}
		
		return myCryptedStream;
	}
	
	/**
	 * Keeps page entries whose "id" appears in the list; entries without an id are compared as "".
	 */
	private String filterPagesById(JSONArray pageObjects, ArrayList<String> restrictedList) {

		JSONArray newInfo = new JSONArray();
		for (int i = 0; i < pageObjects.length(); i++) {

			try {

				JSONObject pageItem = pageObjects.getJSONObject(i);
				String pgId = pageItem.optString("id");
				if (restrictedList.contains(pgId)) {

					newInfo.put(pageItem);
				}
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}

		return newInfo.toString();
	}

	/**
	 * Returns the device language as {"myAppLocaleCookie": code}, for example "de", with "en" when
	 * the locale has no language.
	 */
	@Override
	public String getLocaleCookie() {
		
		JSONObject localeObj = new JSONObject();
		String defaultLocale = Locale.getDefault().getLanguage();
		if (defaultLocale.equals("")) {
			
			defaultLocale = "en";
		}
		
		try {
			
			localeObj.put("myAppLocaleCookie", defaultLocale);
		} catch (JSONException e) {
			
			e.printStackTrace();
		}	
		
		return localeObj.toString();
	}

	@Override
	public String getSearchState() {
		
		// Status 1 means the search database is downloaded; validity comes from the search proxy.
		int state = bookshelfModel.getSearchDbDownloadStatus();
		
		JSONObject searchState = new JSONObject();
		boolean active = (state == 1);
		try {
			
			searchState.put("hasSearchDB", active);
			searchState.put("isSearchDBValid", isSearching());
		} catch (JSONException e) {
			
			e.printStackTrace();
		}	
		
		return searchState.toString();
	}

	@Override
	public void openLink(JSONObject aLinkObj) {

		try {
			
			// A link marked weblink false opens outside the app. Links without the key, or marked
			// true, go to the activity.
			if (aLinkObj.has(Constants.weblinkKey) && !aLinkObj.getBoolean(Constants.weblinkKey)) {
				
				openUrlInBrowser(aLinkObj.getString("url"), false, false);
			} else {
				
				readerActivity.openExternalLink(aLinkObj);
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}

	@Override
	public void refreshReader() {

		readerActivity.loadReaderPage();
	}

	/**
	 * After settings change on a loaded page, the page and session end events are sent before
	 * reloading, with the loaded flag cleared first so this runs once per load.
	 */
	@Override
	public void onSettingsClosed() {
		
		if (readerActivity.isContentLoaded()) {
			
			readerActivity.setContentLoaded(false);
			sendXapiEvent(1);
			sendXapiEvent(3);
			readerActivity.loadReaderPage();
		}
	}

	/**
	 * Applies orientation natively, forwards the same JSON to the page and saves it for the
	 * current book. JSON without "orientation" is logged and none of the three steps run.
	 */
	@Override
	public void setOrientation(String aOrientationData) {
		
		try {
			
			JSONObject parsedData = new JSONObject(aOrientationData);
			Integer orientation = parsedData.getInt("orientation");			
			readerActivity.setOrientation(orientation);
			readerWebInterface.applySettings(aOrientationData);
			saveReaderSettings(parsedData);
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}

	@Override
	public void saveReaderSettings(JSONObject aSettings) {

		libraryProxy.saveSettings(ReaderState.currentBookId, aSettings);
	}

	@Override
	public void sendNativeRequest(String key, int status) {
		
		SyncController syncProxy = ((SyncController)(mediatorManager.j("READER_SYNC_PROXY")));
		syncProxy.sendNativeRequest(key, status);
	}

	@Override
	public void sendStatement(String aName, String aData) {

		analyticsProxy.recordEvent(aName, aData);
	}

	@Override
	public void searchTextInDb(JSONObject searchQuery) {
		
		a("searchTextInDB", searchQuery);
	}

	/**
	 * Records the new position: the spine id goes to global state, and the last read location is
	 * saved with the book version and organization subscription id. Then, like onSettingsClosed, a
	 * loaded page is closed out and reloaded.
	 */
	@Override
	public void onChapterChanged(String currentSpinePosition) {
		
		try {
			ReaderState.currentSpineId = new JSONObject(currentSpinePosition).optString("spineId");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		Boolean loggedOnUser = ActivationChecker.isActivated(readerActivity.getApplicationContext());
		Map<String, String> logFields = new HashMap<String, String>();
		logFields.put("bookVersion", bookshelfModel.getVersion());		
		String organizationId = getOrganizationId();
		logFields.put("subscriptionId", organizationId);
		libraryProxy.updateLastReadLocation(ReaderState.currentBookId, currentSpinePosition, loggedOnUser, logFields);

		if (readerActivity.isContentLoaded()) {
			
			readerActivity.setContentLoaded(false);
			sendXapiEvent(1);
			sendXapiEvent(3);
			readerActivity.loadReaderPage();
		}
	}

	@Override
	public void deleteBook(String isbn) {
		
		libraryProxy.removeBook(isbn);
	}

	public void executeCommand(String actionCommand, String params) {
				
		readerWebInterface.notifyJSObservers(actionCommand, params);
	}

	@Override
	public String getSessionId() {
	
		return SessionState.getInstance().getSessionId();
	}

	@Override
	public void onUserLoggedOut() {
				
		// Result code 2 with action "userLoggedOut" tells the caller the user logged out.
		Intent mIntent = new Intent();
		mIntent.putExtra("action", "userLoggedOut");
		readerActivity.setResult(2, mIntent);
		closeReader();
	}
	
	@Override
	public void setPageNumber(String cfiRangeObj) {
		
		try {
			
			JSONObject cfiObj = new JSONObject(cfiRangeObj);
			setPage(Integer.valueOf(cfiObj.getInt("currentPage")));
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Updates the slider and page label on the UI thread from a 0-based page. -1 resets the slider
	 * and shows "-". Fixed pages show "n/total", for example page 4 of 10 as "5/10", or "10\5" in
	 * right-to-left layouts.
	 */
	private void setPage (final Integer pageNum) {

		if (readerActivity != null) {

			readerActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (pageNavigator != null) {

						int pageIndex = pageNum;
						String pageLabel = "";
						// -1 means there is no current page.
						if (pageIndex == -1) {

							pageNavigator.updateProgress(0);
							readerActivity.setChapterTitle("");
							pageLabel = "-";
						} else {

							String pageKey = Integer.toString(pageNum.intValue());
							// aIsReflow true keeps the value 0-based in applyPageLabel, matching
							// historyEntries keys.
							applyPageLabel(pageKey, Boolean.valueOf(true));
							pageNavigator.updateProgress(pageNum);
							if (ReaderState.isReflowable) {

								try {

									JSONObject pageObject = pageInfoArray.getJSONObject(pageNum);
									if (pageObject != null) {

										pageLabel = pageObject.getString("pageNum");
									}
								} catch (JSONException e) {

									e.printStackTrace();
								}
							} else {

								String displayPage = Integer.toString(pageNum.intValue() + 1);
								pageLabel = !new AppUtils().isRtl(readerActivity)
										? displayPage + "/" + Integer.toString(pageCount)
										: Integer.toString(pageCount) + "\\" + displayPage;
							}
						}

						pageCountView.setText(pageLabel);
					}
				}
			});
		}
	}

	@Override
	public String getLocalhostPath() {
		
		// Reads the proxy base once and caches it; an empty value means it has not been read yet.
		if (localhostPath.equals("")) {

			refreshLocalhostPath();
		}
		
		return localhostPath;
	}

	/**
	 * An overlapping selection blocks committing the annotation. A missing flag counts as no
	 * overlap.
	 */
	@Override
	public void onSelectionOverlap(JSONObject annotatedObj) {
		Boolean active = false;
		try {
			active = annotatedObj.getBoolean("isSelectionOverlapped");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		readerActivity.commitAnnotationSelection(!active.booleanValue());
	}

	@Override
	public void showToast(String toastMsg) {
		readerActivity.showToast(toastMsg);
	}
	
	@Override
	public String getWebReaderConfig() {

		JSONObject activationInfo = new JSONObject();
		try {
			activationInfo.put("url", readerActivity.getString(R.string.op2_webReaderUrl));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return activationInfo.toString();
	}

	@Override
	public void setVisibleFlag(Boolean isHidden) {
		JSONObject barStausJson = new JSONObject();
		try {
			// The argument named isHidden is sent to the page as "isShowing" unchanged.
			barStausJson.put("isShowing",isHidden);
		} catch(JSONException e) {
			e.printStackTrace();
		}
		
		if(JsBridge.getInstance() != null) {
			JsBridge.getInstance().notifyJSObservers("nativeBarsStatus", barStausJson.toString());
		}
		
	}

	@Override
	public void setProgressSpacer(String height) {
		
		Log.i("Spacer Height", height);
		if(readerWebInterface != null) {
			readerWebInterface.setSpacerHeight(height);
		}

	}

	@Override
	public void launchContent(String contentId, JSONObject contentObj) {
		if (contentId.equals("file://")) {
			
			openFileWidget(contentObj);
		} else if (contentId.equals("html5")) {
			
			launchHtml5Widget(contentObj);
		}
	}

	@Override
	public void launchSarasContent(JSONObject contentObj) {
		
		try {

			// Only the type equal to Constants.sarasKey goes to showResultSpecial; other or
			// missing types launch the bundled widget.
			if (contentObj.has("type")) {

				if (contentObj.getString("type").equals(Constants.sarasKey)) {

					showResultSpecial(contentObj);
				} else {

					launchWidgetActivity(contentObj);
				}
			} else {

				launchWidgetActivity(contentObj);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * backHistory is set by bindApplicationMediator, which must run before navigation is recorded.
	 * The back button is enabled after each push.
	 */
	@Override
	public void recordNavigation(JSONObject navData) {
		
		backHistory.push(ReaderState.currentBookId, navData);
		backHistory.size();
		if (readerActivity instanceof ReaderActivity) {
			
			setBarVisibility(true);
		} 
	}

	@Override
	public void navigateBack() {
		
		JSONObject item = null;
		try {
			
			// Takes the previous entry; the back button is disabled once one or no entries remain.
			String lastEntry = backHistory.goBack();
			if (lastEntry != null) {
				
				item = new JSONObject(lastEntry);
			}
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
		int backStackSize = backHistory.size();
		if (backStackSize <= 1) {
			
			setBarVisibility(false);
		}
		
		if (item != null) {
			
			try {
				
				// The page expects the position under Constants.positionKey and the spine under
				// "spine", so the stored "anchor" and "spineId" are copied there.
				item.put(Constants.positionKey, item.getString("anchor"));
				item.put("spine", item.getString("spineId"));
				Log.d("reader", "navigate:" + item.toString());
				readerWebInterface.navigateToBackHistory(item.toString());
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			
			Log.d("JSLogs", "item:" + item);
		}
	}
	
	private void setBarVisibility (final boolean isBackBtnVisible) {
		
		readerActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				readerActivity.setBackButtonEnabled(isBackBtnVisible);
			}
		});
	}
	
	@Override
	public void openXapiReport() {
		
		Intent webviewIntent = new Intent(readerActivity,WebviewActivity.class);
		webviewIntent.putExtra("url", Constants.XAPI_VIEW_URL);
		webviewIntent.putExtra("title", readerActivity.getString(R.string.op2_COMMON_REPORT_XAPI));
		readerActivity.startActivity(webviewIntent);

	}
	
	/**
	 * Status 4 starts downloading the asset list; 5 and 6 save the asset JSON for the given book.
	 * A missing "asset" object leaves "{}" to send.
	 */
	@Override
	public void showResult(int status,JSONObject syncData) {
		
		JSONObject jsonObject = new JSONObject();
		String syncFileListObject = "";
		String syncFileObject = "";
		String filePackageId = "";
		
		try {
			jsonObject = syncData.getJSONObject("asset");
			filePackageId = syncData.getString("bookId");
		} catch (JSONException e2) {
			e2.printStackTrace();
			filePackageId = "";
		}		
		
		switch(status) {
		case 4:
			syncFileListObject = jsonObject.toString();
			startDownload(syncFileListObject);
			break;
		case 5:
			syncFileObject = jsonObject.toString();
			downloadProxy.saveSyncData(syncFileObject, filePackageId);
			break;
		case 6:
			syncFileObject = jsonObject.toString();
			downloadProxy.saveSyncData(syncFileObject, filePackageId);
			break;
		default:
			break;
		}
		
	}

	/**
	 * Action 7 fetches sync details, 8 cancels a fetch and 9 uploads sync data; other values are
	 * ignored.
	 */
	@Override
	public void handleSyncAction(int aAction, String aData) {

		if (aAction == 7) {

			startSyncFetch(aData);
		} else if (aAction == 8) {

			downloadProxy.cancelSyncFetch(aData);
		} else if (aAction == 9) {

			downloadProxy.uploadSyncData(aData);
		}
	}
	
	@Override
	public String getAjaxConfig() {
		
		JSONObject activationInfo = new JSONObject();
		try {
			// The ajax endpoint is served by the local media proxy under "/ajax".
			activationInfo.put("url", localServer.getBaseUrl() + "/ajax");
			activationInfo.put("useDotNetService", ApiUrls.testMode);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return activationInfo.toString();
	}
	
	@Override
	public void onWindowResized() {
		
		readerWebInterface.windowResized();
	}

	@Override
	public void navigateFromSearch(String spineInfo) {
		
		readerWebInterface.navigateFromSearch(spineInfo);
	}
	
	@Override
	public void showGotoPageDialog() {
		
		gotoPageDialog = new GotoPageDialog(readerActivity, R.layout.op2_dialog_gotopage, readerActivity.getResources());
		gotoPageDialog.setListener(this);
	}

	@Override
	public void removeSelection() {
		
		readerWebInterface.removeSelection();
	}

	@Override
	public void openEnrichment(JSONObject enrichmentObj) {
		readerWebInterface.notifyJSObservers("openEnrichmentFromNative", enrichmentObj.toString());
	}
	
	@Override
	public void openFeeds() {
		
		if (useNativeFeeds) {
			
			if (readerActivity != null) {
				
				Intent feeds = new Intent(readerActivity, FeedsActivity.class);
		        readerActivity.startActivityForResult(feeds, 4);
		      
		    }
		} else {
			
			readerWebInterface.notifyJSObservers("launchFeeds", "");
			toggleSystemUi(false);
		}
	}

	@Override
	public void toggleSystemUi(Boolean aVisible) {

		readerActivity.toggleSystemUi(aVisible);
	}

	/**
	 * Back closes the settings popup when it is open; otherwise the page handles it. The flag is
	 * cleared in both cases.
	 */
	@Override
	public void onBackPressed() {
		
		if(widgetShowing) {
			widgetPopup.dismiss();
		} else {
			if (readerWebInterface != null) {
				readerWebInterface.handleBackPress();
			}
		}
		widgetShowing = false;
	}

	/**
	 * Called when the page reports the book is shown: the loading dialog is hidden, the launch is
	 * logged, and reflowable pages get the screen height as spacer.
	 */
	@Override
	public void onBookLaunched() {
		LoadingDialog.getInstance().hide();
		Analytics.sendEventWithLabel("Bookshelf", "Book Launched", bookshelfModel.getBookId());
		if (!ReaderState.isFixedLayout) {

			setProgressSpacer("" + readerActivity.getTotalHeightDp());
		}
	}

	@Override
	public void showGlossary() {
				
		if(widgetPopup != null) {
			widgetPopup.dismiss();
		}
		
		// When the native glossary is off, the page is asked to open its glossary and the system
		// UI is hidden.
		if (!Boolean.valueOf(readerActivity.getResources().getBoolean(R.bool.op2_useNativeGlossary))) {
			
			if (readerWebInterface != null) {
				
				bookshelfModel.isGlossaryDefined();
				readerWebInterface.notifyJSObservers("launchGlossary", "");
				toggleSystemUi(false);
			}
		}
	}

	@Override
	public Boolean isTablet() {

		return AppUtils.isLargeScreen(readerActivity);
	}

	@Override
	public Boolean isOnline() {

		if (NetworkUtil.getNetworkType(readerActivity) < 1) {

			return false;
		}

		return true;
	}
	
	@Override
	public String getBookmarksJson(){
		
		return libraryProxy.getCurrentBookmarksJson();
	}

	@Override
	public JSONObject getSettings() {
		
		JSONObject settings = null;
		if (libraryProxy != null) {
			
			settings = libraryProxy.getSettings();
		}
		
		return settings;
	}
	
	/**
	 * The popup is placed below the status bar and action bar; their heights are summed as its
	 * offset.
	 */
	@Override
	public void showWidgetPopup() {
		
		if(readerActivity != null){
			
			int actionBarHeight = readerActivity.getActionBar().getHeight();
			int statusBarHeight = AppUtils.getInstance().getStatusBarHeight(readerActivity);
			
			View popupView = readerActivity.findViewById(R.id.webView);
			widgetPopup = new SettingsDialog(readerActivity, popupView);
			widgetPopup.setListener(this);
			
			JSONObject readerSettings = bookshelfModel.getSettings();
			widgetPopup.show(readerSettings, statusBarHeight + actionBarHeight);
			
			widgetShowing = true;
		}
		
	}

	@Override
	public Boolean getUseNativeFeeds() {
	
		return useNativeFeeds;
	}

	@Override
	public String getReviewContents() {
		
		// Builds the review payload from the focus review contents and the current category and
		// section. Returns null if JSON building fails.
		RemediationModel remediationProxy = 
						(RemediationModel) R0().
								j("FOCUS_REVIEW_PROXY");
		JSONArray pages = remediationProxy.getContents();
		
		JSONObject reviewData = new JSONObject();
		try {
			reviewData.put("contents", pages);
			reviewData.put("currentCategory", ReaderState.currentCategory);
			reviewData.put("currentSection", ReaderState.currentSection);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return reviewData.toString();
	}
	
	private void updateOverviewProgress(int current, int total) {
		
		// Overview progress is reported only while an overview screen is attached.
		if (overviewActivity != null) {
			
			overviewActivity.onProgressChanged(current, total);
		}
		
	}

	@Override
	public void dismissOverview() {
		overviewActivity = null;
	}

	@Override
	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}

	/**
	 * The page receives the URL as location and the spine id as currentCFI, the order
	 * openSpineLocation passes them in.
	 */
	@Override
	public void putValue(String location, String currentCFI) {
		readerWebInterface.setSpineData(location, currentCFI);
	}


	@Override
	public void checkSelectionOverlap() {
		readerWebInterface.notifyJSObservers("checkSelectionOverlapped", "");
	}

	@Override
	public boolean hasGlossary() {
		
		if (bookshelfModel != null) {
			
			return bookshelfModel.isGlossaryDefined();
		}
		
		return false;
	}

	@Override
	public String setImageUrl(String imageUrl) {
		return libraryProxy.setImageUrl(imageUrl);
	}

	@Override
	public void dismissAnnotationPopup() {
		
		if (annotationView != null) {
			
			annotationView.dismiss();
		}
	}

	/**
	 * Must run before recordNavigation or navigateBack, because it supplies backHistory.
	 */
	@Override
	public void bindApplicationMediator() {
		
		ApplicationMediator mediator = 
							(ApplicationMediator) mediatorManager.i("ApplicationMediator");
		mediator.setContext(readerActivity);
		backHistory = mediator.getBackHistory();
	}
	
	@Override
	public EncryptedArchive getGroupInfo() {

		return drmValidator;
	}

	@Override
	public void onGroupPicked() {
		
		// Clears back history when a group is picked, so the back button does not return into the
		// previous group.
		if (backHistory != null) {
			
			backHistory.clear();
		}
	}

	/**
	 * The colour chosen in the highlight popup is kept for commitAnnotationSelection, then the
	 * selection is checked as for the other annotation types.
	 */
	public void onHighlightColor(String cssClass) {
		
		highlightClass = cssClass;
		dismissAnnotationPopup();
		checkSelectionOverlap();
	}

	@Override
	public String getSelectedGroup() {
		
		return highlightClass;
	}

	@Override
	public void onCancel() {
		
		clearWidgetPopup();
	}

	@Override
	public void saveSettings(String settings) {
		
		setOrientation(settings);
	}

	/**
	 * Forwards to handleMenuAction, where 103 means delete.
	 */
	@Override
	public void showMessage(int what, String title) {
		
		handleMenuAction(what, title);
	}

	/**
	 * Forwards to handleSyncAction, where 7, 8 and 9 select the sync step.
	 */
	@Override
	public void showError(int what, String errorMessage) {
		
		handleSyncAction(what, errorMessage);
	}

	/**
	 * The cover dialog is the bookshelf's; the reader shows none.
	 */
	@Override
	public void showDialog(String message, String stringExtra) {
	}

	@Override
	public void dismissDialog() {
	}

	// The bridge's names (webbridge.Mediator) for the methods above.

	@Override
	public Boolean isLayoutLocked() {
		
		return ReaderState.isFixedLayout;
	}

	@Override
	public String getBookTitle() {
		
		return bookshelfModel.getTitle();
	}

	@Override
	public String getReadingPosition() {
		
		return bookshelfModel.getLastReadLocation();
	}

	@Override
	public String getPageNumber() {
		
		return currentPageNum;
	}

	@Override
	public boolean sendGAData(JSONObject data) {
		
		return canNavigate(data);
	}

	@Override
	public void setUserPreference(String data) {
		
		onChapterChanged(data);
	}

	@Override
	public String getPageLayout() {
		
		return getReaderStyle();
	}

	@Override
	public Boolean isConnected() {
		
		return isOnline();
	}

	@Override
	public Boolean isAnnotationsEnabled() {
		
		JSONObject settings = getSettings();
		// Annotations count as enabled when no settings exist or the flag is missing.
		return (settings == null) || settings.optBoolean("showAnnotations", true);
	}

	@Override
	public void setThemeName(String themeName) {
	}

	@Override
	public void setReaderPreferences(JSONObject data) {
		
		saveReaderSettings(data);
	}

	@Override
	public void setFontSettings(JSONObject data) {
		
		setReaderStyle(data);
	}

	@Override
	public void refreshView() {
		
		refreshReader();
	}

	@Override
	public void setBookmark(JSONObject data) {
	}

	@Override
	public void showBookmarks(JSONObject data) {
		
		openBookmarks();
	}

	@Override
	public void setHighlightColor(JSONObject data) {
		
		onSelectionOverlap(data);
	}

	@Override
	public void hideMenu() {
		
		dismissAnnotationPopup();
	}

	@Override
	public void setPageSettings(JSONObject data) {
		
		setFixedLayout(data.toString());
	}

	@Override
	public void closeSettings() {
		
		onSettingsClosed();
	}

	@Override
	public void hideSearch() {
		
		closeReader();
	}

	@Override
	public void onContentLoaded() {
		
		onBookLaunched();
	}

	@Override
	public String getSelectedText() {
		
		return getSearchTerm();
	}

	@Override
	public void openContentWithParams(String content, JSONObject data) {
		
		launchContent(content, data);
	}

	@Override
	public void showPageMessage(String data) {
		
		showToast(data);
	}

	@Override
	public void updateSettings(JSONObject data) {
		
		setOrientation(data.toString());
	}

	@Override
	public String getLocale() {
		
		return getLocaleCookie();
	}

	@Override
	public JSONObject getSpineInfo() {
		
		return getSettings();
	}

	@Override
	public String getBookFolderPath() {
		
		return getLocalhostPath();
	}

	@Override
	public void submitData(String key, String data) {
		
		sendStatement(key, data);
	}

	@Override
	public void closeBook() {
		
		// Toggles the activity chrome on the UI thread; the activity is not finished here.
		readerActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				readerActivity.toggleChrome();
			}
		});
	}

	@Override
	public void setVisibility(Boolean visibility) {
		
		toggleSystemUi(visibility);
	}

	@Override
	public void handleCallback(String data, int callbackId) {
		
		sendNativeRequest(data, callbackId);
	}

	@Override
	public void setBookTitle(final String title) {
		
		// Posted to the UI thread because bridge calls may come from another thread.
		readerActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				readerActivity.setBookTitle(title);
			}
		});
	}
}
