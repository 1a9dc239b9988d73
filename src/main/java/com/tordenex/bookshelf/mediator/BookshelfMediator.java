/*
 * Connects the bookshelf screen to the shelf, download, upload, analytics and user models kept in
 * a shared registry. b() binds the context, resources and download manager, and a() then reuses or
 * creates the application mediator and the proxies; a() reads the context, so b() or setContext
 * must run first. Model results arrive as the notification names listed in c() and are dispatched
 * in a(notification), which pushes shelf data into BookshelfActivity or opens the overview, reader
 * or groups screens. User actions from the screen (sort, language, downloads, deep links, returns)
 * come in through the view interfaces and go to BookshelfManager or DownloadManagerProxy. The
 * fields currentBookKey, groupId, redeemPending and overviewMediator carry state between a request
 * and the notification that answers it.
 */
package com.tordenex.bookshelf.mediator;

import app.bookmark.Bookmark;
import app.net.ApiClient;
import app.tabs.DrawerMenuAdapter;
import app.upload.AnnotationUploader;
import app.util.Analytics;
import app.util.AppRuntime;
import app.util.Constants;
import app.util.SessionState;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.taldatra.openpage.R;
import com.taldatra.service.DownloadService;
import com.taldatra.util.ActivationChecker;
import com.taldatra.util.AppConstants2;
import com.taldatra.util.AppUtils;
import com.taldatra.util.DownloadManager2;
import com.taldatra.util.NetworkUtil;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.bookshelf.BookshelfHelper;
import com.tordenex.bookshelf.LanguageSetting;
import com.tordenex.bookshelf.SortByView;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Subscription;
import com.tordenex.bookshelf.model.Subscription2;
import com.tordenex.datascheme.DeeplinkData;
import com.tordenex.datascheme.DeeplinkSelection;
import com.tordenex.datascheme.proxy.DeeplinkingProxy;
import com.tordenex.download.proxy.DownloadManagerProxy;
import com.tordenex.groups.MyGroupsActivity;
import com.tordenex.main.AppContext;
import com.tordenex.main.OPEvent;
import com.tordenex.main.OPReader;
import com.tordenex.main.OPReaderObserver;
import com.tordenex.main.ReaderConfig;
import com.tordenex.main.ReaderFlags;
import com.tordenex.main.ReaderState;
import com.tordenex.main.UserInstructionOverlay;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.mediator.ApplicationMediator;
import com.tordenex.main.model.BookshelfManager;
import com.tordenex.main.model.ContentItem;
import com.tordenex.main.model.DeviceProfile;
import com.tordenex.main.model.StatementSender;
import com.tordenex.main.model.UserProxy;
import com.tordenex.overview.ActivityOverview;
import com.tordenex.overview.BookmarkView;
import com.tordenex.overview.OverviewCallback;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.webview.WebviewActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered under the name "BookshelfViewMediator". While overviewMediator is non-null, an
 * overview screen is treated as open, and requests to open another book's overview or details are
 * ignored.
 */
public class BookshelfMediator extends c.a.a.a.c.c.a_2 implements BookshelfView, BookmarkView {
	
	/**
	 * Passes the registration name and the view component to the superclass.
	 */
	public BookshelfMediator(Object viewComponent){
		super("BookshelfViewMediator", viewComponent);
	}

	/**
	 * Shelf model, fetched from or added to the registry under LIBRARY_PROXY in initProxies.
	 * Nearly every method reads it, so calls made before a() has run find it null.
	 */
	private BookshelfManager libraryModel;
	/**
	 * Deep link proxy and its data. onActivityResume and handleDataSchemeLaunch fill these, and
	 * destroyDataSchemeInstance clears them.
	 */
	private DeeplinkingProxy deepLinkProxy;
	private DeeplinkData deepLinkModel;
	/**
	 * Enrichment last looked up by updateAssetModel; onAssetStatusChanged reads its file size
	 * straight after that lookup.
	 */
	private ContentItem assetModel;
	/** Used to Bind Download Proxy with the mediator **/
	private DownloadManagerProxy downloadProxy;
	/** Used to Bind Upload Proxy with the mediator **/
	private AnnotationUploader uploadProxy;
	/** Used to Bind App Mediator with the mediator **/
	private ApplicationMediator appMediator;
	/**
	 * Registry taken from R0() in a(); e() reads its own local copy instead of this field.
	 */
	private c.a.a.a.c.b.a_2 proxyRegistry;
	/**
	 * Set by attach and cleared by dismissDialog or dismissOverview. While it is set, openBook,
	 * openOverview and fetchBookDetails return early, and asset events for the current book are
	 * forwarded to it.
	 */
	private OverviewCallback overviewMediator;
	/**
	 * Book whose TOC or details were last requested. launchOverviewActivity reads it when
	 * TOC_DATA_FETCHED arrives, and a pending redeem opens groups for it.
	 */
	private String currentBookKey;
	/**
	 * Group id taken from a deep link. While it is non-null, the next overview is launched as a
	 * redeem screen; openOverview and openMyGroups reset it to null.
	 */
	private String groupId;
	private AppUtils appUtils;
	private DeviceProfile userModel;

	private UserProxy userProxy;
	private Resources resources;
	/**
	 * Read from a boolean resource in b(). When it is false, buyBook, extendBook and the
	 * membership and borrow pages build an empty URL, and openUrl opens nothing for an empty URL.
	 */
	private Boolean pickEnvironment;
	/**
	 * Rebuilt from scratch on each getNavigationItems call.
	 */
	private ArrayList<JSONObject> navigationItems;
	/**
	 * Profile popup created by showProfilePopup; USER_IMAGE_DOWNLOADED updates it only if a popup
	 * has been shown.
	 */
	private BookshelfHelper popupView;

	/** Used to Bind context with the mediator **/
	private Context context;
	
	/**
	 * Data scheme taken from the user proxy in handlePendingDataScheme; markPendingBooks writes
	 * its tags.
	 */
	private DeeplinkSelection pendingResource; 
	/**
	 * Set when a redeem succeeds while an overview is open; the next tablet UPDATED_BOOKSHELF
	 * consumes it and resets it.
	 */
	private boolean redeemPending;

	/**
	 * Notifications this mediator listens to
	 * 
	 * @return
	 */
	@Override
	public String[] c() {
		// Each of these 24 names has a matching branch in a(notification), and the strings must
		// match the senders exactly, spelling included.
		return new String[] { "BOOKSHELF_DATA_FETCHED", "UPDATED_BOOKSHELF",
				"DOWNLOAD_URL_NOT_FOUND", "DOWNLOAD_FAILED", "USER_IMAGE_DOWNLOADED",
				"assetDownloadProgressChanged", "assetDownloadStatusChanged",
				"CLEAR_LIBRARY_CONTENT", "checkNetworkStatusForBookshelfUpdate",
				"bookshelfSearchActionPerformed", "HANDLE_ERROR_CODES",
				"LOGIN_STATE_FETCHED", "TOC_DATA_FETCHED", "bookshelfUpdateFailed",
				"removeSwipeRefreshListener", "populateSharedPrefernce", "FAILED_LOADING_COVER",
				"BOOKDETAIL_FETCHED_WITHOUT_SUBSCRIPTION", "BOOKDETAIL_NOT_FETCHED_WITHOUT_SUBSCRIPTION",
				"successfullyValidateInvite", "validate_invite_unsuccessfull",
				"LIBRARY_TOC_FETCHED", "LIBRARY_ERROR_CODE",
				"BOOKSHELF_NO_DATA" };
	}

	/**
	 * Listen to notifications fired by the model as well as by notifyobservers
	 */
	@Override
	public void a(c.a.a.a.b.g notification) {
		// BOOKSHELF_NO_DATA is handled by a separate if; the else-if chain that follows still
		// runs, but no later branch matches that name.
		String notificationName = notification.getName();
		Log.i("notificationName",notificationName);
		
		if (notificationName.equals("BOOKSHELF_NO_DATA")) {
			// When online, the shelf is fetched again. When offline, the missing connection is
			// only reported to reader observers in search-enabled mode; otherwise nothing happens.
			Boolean isOnline = ActivationChecker.isOnline(context
					.getApplicationContext());
			if(isOnline){
				libraryModel.fetchBookshelf();
			} else if(ReaderFlags.isSearchEnabled){
				OPReader.notifyObservers(
						OPReader.TYPE_ERROR,
						new OPEvent(OPReaderObserver.OP_NO_INTERNET_CONNECTION, context.getResources().getString(
								R.string.op2_COMMON_INTERNET_NOT_AVAILABLE)));
			}
		}
		
		if (notificationName.equals("BOOKSHELF_DATA_FETCHED")) {
			// The shelf is applied and downloads resume first; then a book id left in the "bookId"
			// preferences is opened once in the reader.
			handleBookshelfData((JSONObject) notification.getBody());
			openPendingBook();
		}

		else if (notificationName.equals("UPDATED_BOOKSHELF")) {
			// Updated shelf data is applied only in the tablet layout, once the shelf screen has attached.
			if (!ReaderFlags.isTabletLayout || !(context instanceof BookshelfActivity))
				return;
			JSONObject bookShelfData = (JSONObject) notification.getBody();
			// After a redeem made from an open overview, the refreshed shelf opens the groups
			// screen for that book and closes the overview instead of reloading membership.
			if (redeemPending) {
				openMyGroups(currentBookKey, true);
				dismissOverview();
				redeemPending = false;
			} else {
				((BookshelfActivity) context).onMembershipLoaded(bookShelfData, Boolean.valueOf(false));
			}
			// the refreshed shelf ends a pull-to-refresh (every server answer ends it too, on removeSwipeRefreshListener)
			((BookshelfActivity) context).pauseCurrentFragment();
			// The organization tab is shown only when the "organization" value holds a non-empty
			// list. If reading it throws, the list stays null and the tab is hidden. If the key is
			// absent, the tab is left as it is.
			if (bookShelfData.has("organization")) {
				ArrayList orgBooks = null;
				try {
					orgBooks = (ArrayList) bookShelfData.get("organization");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (orgBooks != null && orgBooks.size() > 0) {
					((BookshelfActivity) context).showOrganizationTab(true);
				} else {
					((BookshelfActivity) context).showOrganizationTab(false);
				}
			}
		} else if (notificationName.equals("DOWNLOAD_URL_NOT_FOUND")) {
			showToast(context
					.getString(R.string.op2_BOOKSHELF_BOOK_DOWNLOAD_URL_NOT_AVAILABLE));
		} else if (notificationName.equals("DOWNLOAD_FAILED")) {
			showToast(context.getString(R.string.op2_BOOKSHELF_BOOK_DOWNLOADING_FAILED));
		}else if (notificationName.equals("FAILED_LOADING_COVER")) {
			// A failed cover load is only logged.
			Log.i("eventName", "notificationName FAILED_LOADING_COVER");
			
		} else if (notificationName.equals("USER_IMAGE_DOWNLOADED")) {
			if (popupView != null) {
				popupView.updateUserImage((String) notification.getBody());
			}
			if (context instanceof BookshelfActivity) {
				((BookshelfActivity) context).updateUserMenu();
			}
		}
		// Asset delivery offline mode
		else if (notificationName.equals("assetDownloadProgressChanged")) {
			// The body's string form is JSON carrying bookId, assetId and progress; a null body is
			// ignored.
			if (notification.getBody() != null) {
				onAssetProgressChanged(notification.getBody().toString());
			}
		} else if (notificationName.equals("assetDownloadStatusChanged")) {
			if (notification.getBody() != null) {
				onAssetStatusChanged(notification.getBody().toString());
			}
		} else if (notificationName.equals("checkNetworkStatusForBookshelfUpdate")) {
			Object object = null;
			object = notification.getBody();
			// Only a redeem finished from the redeem screen while an overview is open marks
			// redeemPending and shows the success toast. The online check that follows runs for
			// every body.
			if (object != null && object.equals("isFromRedeemScreen")) {

				if (overviewMediator != null) {
					redeemPending = true;
					showToast(context.getString(R.string.op2_MYGROUP_REDEEM_SUCCESSFULL_MESSAGE));
				}
			}
			checkNetworkAndRefresh();
		}
		// Server error codes
		else if (notificationName.equals("HANDLE_ERROR_CODES")) {
			String errorCode;
			errorCode = (String) notification.getBody();
			// Known codes become localized messages; unknown codes produce nothing.
			showServiceError(errorCode);
		}
		// BookShelf TOC Fetched
		else if (notificationName.equals("TOC_DATA_FETCHED")) {
			// TOC_DATA_FETCHED answers openBook or openOverview, so currentBookKey is the book to
			// show.
			launchOverviewActivity();
		} else if (notificationName.equals("bookshelfSearchActionPerformed")) {
			// Search results go to the same membership callback as shelf data, with the flag set
			// to true.
			JSONObject searchData = (JSONObject) notification.getBody();
			((BookshelfActivity) context).onMembershipLoaded(searchData, Boolean.valueOf(true));
		}

		else if (notificationName.equals("LOGIN_STATE_FETCHED")) {

			Boolean isLoggedIn = (Boolean) notification.getBody();
			// Until the bookshelf screen attaches itself, context is the Application (SDK mode).
			if (isLoggedIn && context instanceof BookshelfActivity) {

				onActivityResume();
			}

		} else if (notificationName.equals("bookshelfUpdateFailed")) {
			String previousSortType;
			// A failed update re-applies the saved sort order, if one is stored, so the list keeps
			// its ordering.
			previousSortType = AppUtils.getInstance().getSortType(context);
			if (previousSortType != null && !previousSortType.equals(""))
				sortBooks(previousSortType);
		} else if (notificationName.equals("removeSwipeRefreshListener")) {
			// The cast fails while context is not the bookshelf screen; the exception is logged
			// and the refresh indicator is left alone.
			try {
				((BookshelfActivity) context).pauseCurrentFragment();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (notificationName.equals("populateSharedPrefernce")) {
			// The search is cleared and the book list is stored in the "subjectFilter"
			// preferences. saveBooksList reloads the shelf, and only after that are the filter
			// flags recomputed.
			libraryModel.clearSearch();
			saveBooksList((JSONObject) notification.getBody());
			applySubjectFilterSettings();
		} else if (notificationName.equals("BOOKDETAIL_FETCHED_WITHOUT_SUBSCRIPTION")) {
			JSONObject json = (JSONObject)notification.getBody();
			// A book fetched without a subscription is parsed into a new Book and opened through
			// the TOC request; the overview follows on TOC_DATA_FETCHED.
			Book book =  new Book();
			book.parseJson(json);
			openBook(book);
			
		} else if (notificationName.equals("BOOKDETAIL_NOT_FETCHED_WITHOUT_SUBSCRIPTION")) {
			((BookshelfActivity)context).hideLoading();
		} else if (notificationName.equals("successfullyValidateInvite")) {
			// A valid invite lets the stored deep link open its target, after which the deep link
			// is dropped. An invalid invite only hides loading and drops it.
			handleDeepLinkOpen(deepLinkModel.getBookId(),
					deepLinkModel.getScreenName(), deepLinkModel.getIsbn());
			destroyDataSchemeInstance();
		} else if (notificationName.equals("validate_invite_unsuccessfull")) {
			((BookshelfActivity) context).hideLoading();
			destroyDataSchemeInstance();
		} else if (notificationName.equals("CLEAR_LIBRARY_CONTENT")) {
			// Error 3: the library is no longer granted, so every book leaves the shelf together
			// with its downloaded content, and the shelf is shown again.
			ArrayList<Book> books = new ArrayList<Book>(libraryModel.getBooks());
			for (int i = 0; i < books.size(); i++) {
				libraryModel.removeBook(books.get(i).getBookId());
			}
			// The shelf is re-rendered from the model's JSON, which is now empty of books, so
			// downloads are reloaded against it.
			handleBookshelfData(libraryModel.getBookshelfJson());
		} else if(notificationName.equals("LIBRARY_TOC_FETCHED")) {
			JSONArray tocData = (JSONArray)notification.getBody();
		} else if(notificationName.equals("LIBRARY_ERROR_CODE")) {
			((Integer)notification.getBody()).intValue();
		}

	}

	/**
	 * Each of the next four entry points takes a resource link, resolves it to a shelf book, and
	 * forwards the book id only when validateBook passes. This one forwards to openBookForSync.
	 */
	public void openBookForSync(String b_title) {
		Book eBook = libraryModel.findBookByResourceLink(b_title);

		if (validateBook(eBook)) {
			libraryModel.openBookForSync(eBook.getBookId());
		}
	}

	/**
	 * Forwards the resolved book to the model's syncBook.
	 */
	public void showBook(String b_title) {
		Book eBook = libraryModel.findBookByResourceLink(b_title);

		if (validateBook(eBook)) {
			libraryModel.syncBook(eBook.getBookId());
		}
	}

	/**
	 * Forwards the resolved book to the model's startBookSync.
	 */
	public void hideBook(String b_title) {
		Book eBook = libraryModel.findBookByResourceLink(b_title);

		if (validateBook(eBook)) {
			libraryModel.startBookSync(eBook.getBookId());
		}
	}

	/**
	 * Removes the resolved book from the model's shelf.
	 */
	public void removeBook(String b_title) {

		Book eBook = libraryModel.findBookByResourceLink(b_title);

		if (validateBook(eBook)) {
			libraryModel.removeBook(eBook.getBookId());
		}
	}

	public void onAssetProgressChanged(String jsonString) {
		// Progress is applied only for the current book and only while an overview is open;
		// otherwise the event is dropped. Parse errors are logged and ignored.
		if(isCurrentBook(jsonString) && overviewMediator != null) {
			try {
				JSONObject requestData = new JSONObject(jsonString);
				String assetId = requestData.getString("assetId");
				int progress = Integer.valueOf(requestData.getInt("progress")).intValue();
				updateAssetModel(assetId, progress, "assetDownloadProgressChanged");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// the book named in the event is the one currently selected
	private Boolean isCurrentBook(String jsonString) {
		// Looks up the book named by the event's bookId and compares its ISBN with the current
		// book's ISBN. With no current book the answer is false. A parse failure sets the compared
		// ISBN to empty.
		boolean isCurrentBook = false;
		Book book = libraryModel.getCurrentBook();
		if(book == null){
			return isCurrentBook;
		}
		
		String currentIsbn;
		try {
			JSONObject json = new JSONObject(jsonString);
			String bookId = json.getString("bookId");
			currentIsbn = libraryModel.findBookById(bookId).getIsbn();
		} catch (JSONException e) {
			e.printStackTrace();
			currentIsbn = "";
		}
		if (currentIsbn.equals(book.getIsbn())) {
			isCurrentBook = true;
		}

		return isCurrentBook;
	}

	// Offline Download Progress
	private void updateAssetStatus(int id, int downloadStatus) {
		if (overviewMediator != null)
			overviewMediator.onProgressChanged(id, downloadStatus);
	}
	// Offline status change
	public void onAssetStatusChanged(String jsonString) {
		// Expects JSON with bookId, assetId, status and an optional isAssetDeleted. The status is
		// stored on the enrichment first. Status 0 with isAssetDeleted true, or status 3, is also
		// passed to the overview; for example {"status":3} leads to updateAssetStatus(fileSize,
		// 3).
		if (isCurrentBook(jsonString) && overviewMediator != null) {
			try {
				JSONObject json = new JSONObject(jsonString);
				String assetId = json.getString("assetId");
				Integer downloadStatus = json.getInt("status");
				updateAssetModel(assetId, downloadStatus.intValue(),
						"assetDownloadStatusChanged");
				if (downloadStatus.intValue() == 0
						&& json.has("isAssetDeleted")
						&& json.getBoolean("isAssetDeleted")) {
					updateAssetStatus(
							assetModel.getFileSize(),
							0);

				} else if (downloadStatus.intValue() == 3) {

					updateAssetStatus(
							assetModel.getFileSize(),
							3);

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void buyBook(String bookCode) {
		Book book = libraryModel.findBookById(bookCode);
		String isBN = book.getIsbn();
		String url = "";
		if (pickEnvironment) {
				url = AppConstants2.baseUrlKey + resources.getString(R.string.op2_buyBook)
						+ isBN;
		}
		openWebPage("url", url);
	}

	@Override
	public void extendBook(String bookCode) {
		Book book = libraryModel.findBookById(bookCode);
		String isBN = book.getIsbn();
		String url = "";
		if (pickEnvironment) {
				url = AppConstants2.baseUrlKey
						+ resources.getString(R.string.op2_extendBook) + isBN;
		}
		openWebPage("url", url);
	}

	@Override
	public void syncBookshelf() {
		libraryModel.refreshUserBooks();
	}

	@Override
	public void checkNetworkAndRefresh() {
		Boolean isOnline = ActivationChecker.isOnline(context
				.getApplicationContext());
		libraryModel.setRefreshing(isOnline);
	}

	@Override
	public String getActiveTab() {
		return libraryModel.getSearchText();
	}

	@Override
	public void borrowLibraryBook() {
		Subscription subscription = getSubscription("library");
		int maxBooks = subscription.getOrder();
		if (maxBooks == -1) {
			maxBooks = Constants.maxRecentItems;
		}
		// The borrowed count is the model's selected index, as returned by getBorrowedBookCount.
		int bookCount = getBorrowedBookCount();
		if (bookCount < maxBooks) {
			openWebPage("borrowLibraryBook", "");
		} else {
			String borrowMessage = resources
					.getString(R.string.op2_BOOKSHELF_MAX_BOOKS_MSG).replace(
							"[]", "'" + String.valueOf(maxBooks) + "'");
			showToast(borrowMessage);
		}
	}

	public void showToast(String message) {
		AppUtils.showToast(context, message, Toast.LENGTH_SHORT);
	}

	@Override
	public void openReader(JSONObject metaData) {
		// check whether current activity is reader then dont launch reader
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the most recent task is read; its top activity decides whether the reader is
		// already in front.
		List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
		ComponentName componentInfo = taskInfo.get(0).topActivity;

		if(taskInfo.get(0).topActivity.getShortClassName().equals(ReaderActivity.class.getName())){
			return;
		}

		launchReader(metaData);
	}

	// launch reader from library screen
	private void launchReader(JSONObject json) {

		// The overview is closed so the reader does not open above it. On tablets the shelf is
		// also refreshed and the menu selection is cleared.
		if (overviewMediator != null) // finish the Grid view history
			overviewMediator.getHostActivity().finish();
		if (ReaderFlags.isTabletLayout){ 
			refreshShelf();
			((BookshelfActivity) context).clearMenuSelection();
		}

		Intent openFileIntent = new Intent(context, ReaderActivity.class);
		Bundle extras = new Bundle();
		try {
			// A missing "key" throws here, so the extras stay empty, but the intent below is still
			// started.
			String bookId = json.getString("key");

			// Any non-empty status (revokedBook, expired or outdated) sends the user to the
			// overview instead of the reader, and the current book is left unchanged.
			String bookStatus = getBookStatus(bookId);
			if (!bookStatus.equals("")) {
				openOverview(bookId);
				return;
			}

			libraryModel.setCurrentBook(bookId);
			String href = null;
			String idref = null;
			if (json.has("href"))
				href = json.getString("href");
			if (json.has("idref"))
				idref = json.getString("idref");
			// Missing origin defaults to 0 through optInt.
			int readerLaunchOrigin = json.optInt("readerLaunchOrigin");
			extras.putString("key", bookId);
			extras.putString("href", href);
			extras.putString("idref", idref);
			extras.putInt("readerLaunchOrigin", readerLaunchOrigin);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		openFileIntent.putExtras(extras);

		// Phones start the reader in a new task with the "organization" role. Tablets use the
		// current tab as the role and wait for a result under request code 2.
		if (!ReaderFlags.isTabletLayout) {
			openFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			libraryModel.setUserRole("organization");
			context.startActivity(openFileIntent);
		} else {
			libraryModel.setUserRole( ((BookshelfActivity) context).getCurrentTabKey());
			((BookshelfActivity) context).startActivityForResult(openFileIntent, 2);
		}

	}

	public void destroyDataSchemeInstance() {
		// Drops the deep link from the registry when it is present, clears both fields and marks
		// the screen as no longer loaded from a data scheme; the cast requires the bookshelf
		// screen.
		if (proxyRegistry.d("DEEPLINKING_PROXY")) {
			Log.d("Deep", "destroyDataSchemeInstance--Mediator");
			proxyRegistry.h("DEEPLINKING_PROXY");
		}
		deepLinkProxy = null;
		deepLinkModel = null;
		((BookshelfActivity) context).setLoadedFromDataScheme(Boolean.valueOf(false));
	}

	protected void handleDeepLinkOpen(String bookId, String pageName, String isbn) {

		// An empty page name only hides loading, and "bookshelf" applies the link's subject
		// filter. Other pages resolve the book by id first, then by ISBN.
		dismissOverview();// dismiss the overview popup
		if (pageName == null || pageName.equals("")) {

		} else {
			if (pageName.equals("bookshelf")){
				applyPendingSubjectFilter();
			} else {
				Book book = null;

				Log.d("Deep","DataSchemeBookId--"+bookId);
				if (bookId != null) {
					book = libraryModel.findBookById(bookId);
				} else if (isbn != null) {
					book = libraryModel.findBookByIsbn(isbn);
				}
				// Without a usable id and with no matching book, the link is rejected. An id that
				// is not on the shelf is kept with status 0, so for example a "book" page then
				// shows the download message rather than opening.
				if(book == null && (bookId == null || bookId.length() <= 0)) {	
					showToast(context
					.getResources()
					.getString(R.string.op2_SERVICE_ERROR_INAVLID_BOOK));
					destroyDataSchemeInstance();
					return;
				}
				int bookStatus;
				if (book == null && bookId != null && bookId.length()>0) {
					bookStatus = 0;
				} else {
					bookStatus = book.getDownloadStatus();
					bookId = book.getBookId();
				}				
				openTabTarget(pageName, bookId, bookStatus);
			}
		}
		((BookshelfActivity) context).hideLoading();
	}

	private void applyPendingSubjectFilter() {
		// Does nothing without a plan id. Otherwise it stores the plan and subject, then asks the
		// model for the plan using the link's JSON.
		String planId = deepLinkModel.getPlanId();
		if (planId == null || planId.equals("")) {
			return;
		}
		String status = deepLinkModel.getSubjectName();
		saveSubjectFilter(planId, status);
		if (libraryModel != null) {
			libraryModel.fetchPlan(deepLinkModel.getJson());
		}
	}
	
	private void openTabTarget(String pageName, String bookId, int bookStatus) {
		// Handles four page names; any other name is ignored. "myGroupsActivity" and
		// "redeemScreen" record the link's group id first.
		if (pageName.equals("overview")) 
			openOverview(bookId);
		 else if (pageName.equals("book")) {
			Log.d("Deep","launchReader--");
			// Non-empty means not downloaded, revoked, expired or outdated; the toast replaces the
			// reader launch.
			String bookStatusMsg = getBookStatusMessage(bookId, bookStatus);
			if (!bookStatusMsg.equals("")) {
				showToast(bookStatusMsg);
				((BookshelfActivity) context).hideLoading();
				return;
			}
			launchReaderForDataScheme(bookId, deepLinkModel.getSpine(), deepLinkModel.getHref());
			
		} else if(pageName.equals("myGroupsActivity")) {
			groupId = deepLinkModel.getGroupId();
			openMyGroups(bookId, true);
		} else if(pageName.equals("redeemScreen")) {
			groupId = deepLinkModel.getGroupId();
			// openBook, which follows a successful details fetch, keeps groupId (openOverview
			// would clear it), so the overview later opens as a redeem screen.
			fetchBookDetails(bookId);
		}

	}

	private void fetchBookDetails(String bookId) {

		// Ignored while an overview is open. Offline only hides loading, so no details
		// notification follows.
		if (overviewMediator != null)
			return;
		currentBookKey = bookId;
		Boolean isOnline = ActivationChecker.isOnline(context
				.getApplicationContext());
		if(isOnline){
			downloadProxy.fetchBookDetails(bookId);
		} else {
			((BookshelfActivity)context).hideLoading();
		}
	}

	
	private void showServiceError(String errorCode) {
		// Maps server codes to messages, and unlisted codes yield null and no output. In
		// search-enabled mode the code is parsed as a number, so "002" is reported as 2 with type
		// 101; otherwise a toast is shown.
		String errorMsg = null;
		if (errorCode.equals("20")) {
			errorMsg = context
					.getString(R.string.op2_SERVICE_ERROR_SUBSCRIPTION_FAILED);
		} else if (errorCode.equals("21")) {
			errorMsg = context
					.getString(R.string.op2_SERVICE_ERROR_SUBSCRIPTION_TYPE_ALREADY_EXISTS);
		} else if (errorCode.equals("19")) {
			errorMsg = context
					.getString(R.string.op2_SERVICE_ERROR_ACCESSCODE_EXPIRED);
		} else if (errorCode.equals("29")) {
			errorMsg = context.getString(R.string.op2_SERVICE_ERROR);
		} else if (errorCode.equals("33")) {
			errorMsg = context
					.getString(R.string.op2_SERVICE_ERROR_INAVLID_ACCESS_CODE);
		} else if (errorCode.equals("34")) {
			errorMsg = context
					.getString(R.string.op2_SERVICE_ERROR_INAVLID_BOOK);
		} else if (errorCode.equals("39")) {
			errorMsg = context
					.getString(R.string.op2_SERVICE_ERROR_ACTIVATION_DEADLINE_DATE_PASSED);
		} else if (errorCode.equals("40")) {
			errorMsg = context
					.getString(R.string.op2_SERVICE_ERROR_ACTIVATION_START_DATE_NOT_REACHED);
		} else if (errorCode.equals("32")) {
			errorMsg = context
					.getString(R.string.op2_SERVICE_ERROR_UNKNOWN_EXCEPTION_TRY_AGAIN);
		} else if (errorCode.equals("002")) {
			errorMsg = context
					.getString(R.string.op2_SERVICE_ERROR_UNKNOWN_EXCEPTION_TRY_AGAIN);
		} else if (errorCode.equals("1002")) {
			errorMsg = context
					.getString(R.string.op2_SERVICE_ERROR_UNKNOWN_EXCEPTION);
		}

		if (errorMsg != null) {
			if (ReaderFlags.isSearchEnabled) {
				int errorCodeNumber = Integer.parseInt(errorCode);
				OPReader
						.notifyObservers(101, new OPEvent(errorCodeNumber, errorMsg));
			} else
				showToast(errorMsg);
		}
	}

	/**
	 * Inverse of onSortSelected: stored sort codes become localized labels, and unknown codes
	 * become "".
	 */
	public String getSortLabel(String sortCode) {

		if (sortCode.equals("ascending")) {
			return context.getString(R.string.op2_BOOKSHELF_NAME_A_Z);
		} else if (sortCode.equals("descending")) {
			return context.getString(R.string.op2_BOOKSHELF_NAME_Z_A);
		} else if (sortCode.equals("startTime")) {
			return context.getString(R.string.op2_BOOKSHELF_RECENTLY_ADDED);
		} else if (sortCode.equals("lastRead")) {
			return context.getString(R.string.op2_BOOKSHELF_LAST_READ);
		} else {
			return "";
		}
	}

	@Override
	public void openSortOptions() {
		// The sort screen receives the current label and tab and answers under request code 6.
		Intent sortIntent = new Intent(context, SortByView.class);
		sortIntent.putExtra("sortData", getSortLabel(AppUtils.getInstance().getSortType(context)));
		sortIntent.putExtra("selectedTab", ((BookshelfActivity) context).getCurrentTabKey());
		((BookshelfActivity) context).startActivityForResult(sortIntent, 6);
	}

	@Override
	public void onSortSelected(String title) {
		// Unmatched titles fall back to "ascending". The code is only stored here; sortBooks
		// applies it.
		String sortCode = "ascending";
		if (title
				.equals(context.getString(R.string.op2_BOOKSHELF_NAME_A_Z)))
			sortCode = "ascending";
		else if (title.equals(context
				.getString(R.string.op2_BOOKSHELF_NAME_Z_A)))
			sortCode = "descending";
		else if (title.equals(context
				.getString(R.string.op2_BOOKSHELF_RECENTLY_ADDED)))
			sortCode = "startTime";
		else if (title.equals(context
				.getString(R.string.op2_BOOKSHELF_LAST_READ)))
			sortCode = "lastRead";

		appUtils.setSortType(context, sortCode);
	}

	@Override
	public Bundle getNavigationItems() {
		navigationItems = new ArrayList<JSONObject>();
		Bundle bundle = new Bundle();
		try {
			if (resources.getBoolean(R.bool.op2_useNativeXAPIReportInBookshelf))
				addNavigationItem("report", context.getString(R.string.op2_COMMON_REPORT_XAPI),null);

			if (resources.getBoolean(R.bool.op2_useNativeMyProfile)) {
				addNavigationItem("myProfile",
						context.getString(R.string.op2_BOOKSHELF_SIDE_DRAWER_MY_PROFILE),null);
			}
			
			if (resources.getBoolean(R.bool.op2_useNativeAboutInBookshelf)){
				addNavigationItem("aboutUs", context.getString(R.string.op2_COMMON_ABOUT_US),null);}

			if (resources.getBoolean(R.bool.op2_useNativeHelp)){
				addNavigationItem("Help", context.getString(R.string.op2_COMMON_HELP),null);}
			
			if (resources.getBoolean(R.bool.op2_useNativeHelpOverlay)) 
				addNavigationItem("Help Overlay", context.getString(R.string.op2_COMMON_HELP),null);

			if (resources.getBoolean(R.bool.op2_raise_ticket) || AppConstants2.version == 2)
				addNavigationItem("Raise Tickets",context.getString(R.string.op2_COMMON_RAISE_TICKET),null);

			if (resources.getBoolean(R.bool.op2_useLanguageOptionInBookshelf)){
				addNavigationItem("language",
						context.getString(R.string.op2_COMMON_LANGUAGE),
						getLanguageLabel());}

			if (resources.getBoolean(R.bool.op2_useNativeSupportInBookshelf))
				addNavigationItem("Support",
						context.getString(R.string.op2_BOOKSHELF_SIDE_DRAWER_SUPPORT),null);

			if (resources.getBoolean(R.bool.op2_useNativeLogoutOption))
				addNavigationItem("Logout", context.getString(R.string.op2_COMMON_LOGOUT),null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		bundle.putSerializable("navigationList",navigationItems);
		return bundle;
	}

	public BookshelfActivity getBookshelfActivity() {
		return ((BookshelfActivity) context);
	}

	private void addNavigationItem(String key, String value,String subtitle) {
		// A null subtitle leaves the key out, because JSONObject.put with a null value removes the
		// name.
		try {
			JSONObject object = new JSONObject();
			object.put("key", key);
			object.put("value", value);
			object.put("subtitle", subtitle);
			navigationItems.add(object);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private String getLanguageLabel() {
		// Maps the stored codes "vi", "ja" and "ar" to their labels; any other code shows the
		// English label.
		String label = context.getString(R.string.op2_BOOKSHELF_LANGUAGE_ENGLISH);
		String currentLanguage = appUtils.getSelectedLanguage(context);

		if (currentLanguage.equals("vi")) {
			label = context
					.getString(R.string.op2_BOOKSHELF_LANGUAGE_VIETNAMESE);
		} else if (currentLanguage.equals("ja")) {

			label = context.getString(R.string.op2_JAPANESE);

		} else if (currentLanguage.equals("ar")) {
			label = context.getString(R.string.op2_BOOKSHELF_LANGUAGE_ARABIC);
		}

		return label;
	}

	@Override
	public void openLanguageSettings() {
		String label = getLanguageLabel();
		// The language screen receives the current label and answers under request code 5.
		Intent intent = new Intent(context, LanguageSetting.class);
		intent.putExtra("language", label);
		((BookshelfActivity) context).startActivityForResult(intent, 5);
	}

	@Override
	public void onLanguageSelected(String languageSelected) {
		// Unmatched labels fall back to "en". RTL is compared before and after the change, and
		// only a flip (for example from "en" to "ar") restarts the app.
		String languageName = "en";
		if (languageSelected
				.equals(context.getString(R.string.op2_BOOKSHELF_LANGUAGE_VIETNAMESE)))
			languageName = "vi";
		else if (languageSelected.equals(context.getString(R.string.op2_JAPANESE)))
			languageName = "ja";
		else if (languageSelected.equals(context.getString(R.string.op2_BOOKSHELF_LANGUAGE_ARABIC)))
			languageName = "ar";

		boolean wasRtl = appUtils.isRtl(context);
		appUtils.setLanguage(context, languageName);
		boolean isRtl = appUtils.isRtl(context);
		// a change of layout direction needs a restart
		if ((wasRtl && !isRtl) || (!wasRtl && isRtl)) {
			appUtils.restartApp(context);
		}
		// refresh menu once language updated
		onLanguageChanged();
	}

	public void onLanguageChanged() {
		((BookshelfActivity) context).getActionBar().setTitle(
				context.getString(R.string.op2_BOOKSHELF_MY_LIBRARY));
		Bundle bundle = getNavigationItems();
		DrawerMenuAdapter menuAdapter = ((BookshelfActivity) context).getTabAdapter();
		menuAdapter.setItems((ArrayList) bundle.getSerializable("navigationList"));
		menuAdapter.notifyDataSetChanged();
		TextView cancelText = (TextView) ((BookshelfActivity) context).findViewById(R.id.txtCancel);
		if (cancelText != null) {
			cancelText.setText(R.string.op2_COMMON_CANCEL);
		}
		TextView extendMembershipText = (TextView) ((BookshelfActivity) context)
				.findViewById(R.id.btnExtendMembership);
		if (extendMembershipText != null) {
			extendMembershipText.setText(R.string.op2_BOOKSHELF_EXTEND_MEMBERSHIP);
		}
		TextView sortByText = (TextView) ((BookshelfActivity) context).findViewById(R.id.btnSortBy);
		if (sortByText != null) {
			sortByText.setText(R.string.op2_BOOKSHELF_SORT_BY);
		}
		((BookshelfActivity) context).refreshMenu();
		updateTabTitles();
	}

	private void updateTabTitles() {
		// Tab i in the name list must match child i of the tab widget.
		List<String> tabNames = ((BookshelfActivity) context).getTabNames();
		if (tabNames == null) {
			return;
		}
		for (int i = 0; i < tabNames.size(); i++) {
			setTabTitle(i, getTabTitle(tabNames.get(i)));
		}
	}

	private void setTabTitle(int index, String title) {
		((TextView) ((BookshelfActivity) context).getTabHost().getTabWidget().getChildAt(index)
				.findViewById(R.id.tabsText)).setText("" + title);
	}

	private String getTabTitle(String tabName) {
		// Unknown tab names get an empty title.
		if (tabName.equals("portal")) {
			return context.getString(R.string.op2_BOOKSHELF_TAB_BOUGHT);
		} else if (tabName.equals("library")) {
			return context.getString(R.string.op2_BOOKSHELF_TAB_BORROWED);
		} else if (tabName.equals("organization")) {
			return context.getString(R.string.op2_BOOKSHELF_TAB_ASSIGNED);
		} else if (tabName.equals("eReader 1.0")) {
			return context.getString(R.string.op2_BOOKSHELF_TAB_OP1);
		} else {
			return "";
		}
	}

	@Override
	public void applyPlan(JSONObject planData) {
		// The plan is set and the flags are recomputed before the search is cleared and the shelf
		// reloaded, so the reload sees the new plan.
		libraryModel.setPlanFromJson(planData);
		applySubjectFilterSettings();
		libraryModel.clearSearch();
		fetchData();
	}

	@Override
	public void clearSubjectFilter() {
		// Wipes planId, subjectName and listOfBooks together, then recomputes the flags before
		// reloading.
		context.getSharedPreferences("subjectFilter", Activity.MODE_PRIVATE).edit()
				.clear().commit();
		applySubjectFilterSettings();
		libraryModel.reloadBookshelf();
	}
	
	private void launchOverviewActivity() {

		String key = currentBookKey;
		Intent overViewIntent = new Intent(context, ActivityOverview.class);
		overViewIntent.putExtra("key", key);
		// The status string (revokedBook, expired, outdated or empty) lets the overview show the
		// book's state.
		overViewIntent.putExtra("bookStatus", getBookStatus(key));

		String[] tabsList = getVisibleTabs();
		
		// A group id left by a redeem deep link marks this overview as the redeem screen.
		if(groupId != null) {
			overViewIntent.putExtra("isRedeemScreen", true) ;
		}	
		
		overViewIntent.putExtra("tabsList", tabsList);
		
		overViewIntent.putExtra("isLaunchedFromBookshelf", true);
		// Phones register this mediator with the application mediator and start the overview in a
		// new task; tablets use request code 1.
		if (!ReaderFlags.isTabletLayout) {
			registerApplicationListener();
			overViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(overViewIntent);

		} else
			((BookshelfActivity) context).startActivityForResult(overViewIntent, 1);
	}

	private String[] getVisibleTabs() {
		// Base order is overview, contents, enrichments, quizzes, and contents is always kept.
		// With the quiz flag off, for example, the result is overview, contents, enrichments.
		List<String> tabs = new ArrayList<String>();
		tabs.add("overview");
		tabs.add("contents");
		tabs.add("enrichments");
		tabs.add("quizzes");
		if (!context.getResources().getBoolean(R.bool.op2_showOverviewTab)) {
			tabs.remove("overview");
		}
		if (!context.getResources().getBoolean(R.bool.op2_showQuizTab)) {
			tabs.remove("quizzes");
		}
		if (!context.getResources().getBoolean(R.bool.op2_showEnrichmentInOverview)) {
			tabs.remove("enrichments");
		}
		return tabs.toArray(new String[tabs.size()]);
	}

	/**
	 * Checks in a fixed order: book status 3 gives "revokedBook"; otherwise an "expired"
	 * subscription whose type equals the role gives "expired"; otherwise update type 1 or 2 gives
	 * "outdated"; else "". A book expired on the "library" tab reports "expired" even when an
	 * update is also pending.
	 */
	private String getBookStatus(String bookId) {

		String bookStatus = "";
		String role;
		// Handle Data scheme
		if (ReaderFlags.isSearchEnabled) {
			// In search-enabled mode the role is always "organization"; otherwise it is the
			// current tab's key.
			role = "organization";
		} else {
			role = ((BookshelfActivity) context).getCurrentTabKey();
		}
		Book book = libraryModel.findBookById(bookId);
		if(book == null) {
			// A book not found on the shelf falls back to the current book.
			book = libraryModel.getCurrentBook(); // get the current selected book
		}
		
		// if book is revoked then return the status
		if(book.getBookStatus() == 3)
			return "revokedBook";
		
		ArrayList<Subscription2> subscriptionData = book.getSubscriptions();
		for (int i = 0; i < subscriptionData.size(); i++) {
			Subscription2 subscription = subscriptionData.get(i);
			// check if subscription type is equal to role type. if it matches
			// check for the book status
			if (subscription.getType().equals(role)) {
				if ((subscription).getStatus().equals("expired")) {
					return "expired";
				}
			}
		}
		int updateAvailable = book.getUpdateRequiredOnType();

		if (updateAvailable == 1 || updateAvailable == 2) {
			bookStatus = "outdated";

		}
		return bookStatus;
	}

	private void showNetworkProviderError() {
		String msg = context.getResources().getString(
				R.string.op2_COMMON_INTERNET_SERVICE_PROVIDER);
		showToast(msg);
	}

	protected String getBookStatusMessage(String bookId, int downloadStatus) {
		// Any download status other than 1 returns the download message before the subscriptions
		// are checked, so an expired but undownloaded book shows the download message.
		if (downloadStatus != 1) {
			return context.getString(R.string.op2_BOOKSHELF_DOWNLOAD_MSG);
		}
		String bookStatus = getBookStatus(bookId);

		if (bookStatus.equals("revokedBook"))
			return context.getString(R.string.op2_COMMON_REVOKED_MSG);
		else if (bookStatus.equals("expired"))
			return context.getString(R.string.op2_COMMON_EXPIRED_MSG);
		else if (bookStatus.equals("outdated"))
			return context
					.getString(R.string.op2_COMMON_OUTDATED_VERSION_MSG);

		return "";
	}

	@Override
	public String getUserId() {
		return userModel.getId();
	}

	@Override
	public void raiseTicket() {
		String emailId;
		String feedbackData, currentAppVersion;
		// The session id is sent as the access token in the ticket form data.
		String accessTokenFromDB = SessionState.getInstance().getSessionId();

		try {
			// If the package lookup fails, the app version is sent as an empty value.
			currentAppVersion = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			currentAppVersion = "";
		}

		emailId = userModel.getEmail();

		// Builds form-style data, email=…&appversion=…&accesstoken=…, which the web view receives
		// with the feedback URL.
		feedbackData = "email=" + emailId + "&appversion=" + currentAppVersion
				+ "&accesstoken=" + accessTokenFromDB;
		Intent feedbackIntent = new Intent(context, WebviewActivity.class);
		feedbackIntent.putExtra("url", Constants.feedbackUrl);
		feedbackIntent.putExtra("title", context
				.getString(R.string.op2_COMMON_RAISE_TICKET));
		feedbackIntent.putExtra("data", feedbackData);
		feedbackIntent.putExtra("launchRaiseTicketHTML", true);
		context.startActivity(feedbackIntent);

	}

	@Override
	public boolean isAccessAllowed() {
		// Model type 2 denies access; initProxies uses this answer to decide whether the tabs are
		// enabled.
		int userActionCode = userModel.getModelType();
		Boolean accessAllowed = true;
		if (userActionCode == 2)
			accessAllowed = false;
		return accessAllowed;

	}

	@Override
	public void openPendingBook() {
		// Reads the book id saved under "id" in the "bookId" preferences. A location such as
		// {"spineId":"ch3","positionPercent":"42"} opens the reader with idref "ch3" and href
		// "#pos_42"; spineId "0" opens the book with both empty.
		SharedPreferences settings = context.getSharedPreferences("bookId",
				Activity.MODE_PRIVATE);

		String bookId = settings.getString("id", "");
		if (bookId != null && !bookId.equals("")) {
			Book book = libraryModel.findBookById(bookId);
			if(book != null) {
			String bookLocationInfo = book.getLastReadLocation();

			if (bookLocationInfo != null && !bookLocationInfo.equals("")) {
				try {
					JSONObject json = new JSONObject(bookLocationInfo);
					String spineItem = json.getString("spineId");
					String positionpercent = "";
					if (!spineItem.equals("0")) {
						positionpercent = json.getString("positionPercent");
						positionpercent = "#pos_" + positionpercent;
					} else
						spineItem = "";

					JSONObject data = new JSONObject();
					data.put("key", bookId);
					data.put("href", positionpercent);
					data.put("idref", spineItem);
					openReader(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			}
		}
		// The id is cleared whatever happened above, so a pending book opens at most once.
		SharedPreferences.Editor edit = settings.edit();
		edit.putString("id", "");
		edit.commit();

	}

	@Override
	public void openHelp() {
		Boolean isOnline = ActivationChecker.isOnline(context.getApplicationContext());
		String helpUrl = AppConstants2.helpUrlKey;
		if (isOnline) {
			Intent helpIntent = new Intent(context, WebviewActivity.class);
			helpIntent.putExtra("url", helpUrl);
			helpIntent.putExtra("title",
					context.getString(R.string.op2_COMMON_HELP));
			context.startActivity(helpIntent);
		} else {
			showToast(context.getResources().getString(
					R.string.op2_COMMON_INTERNET_NOT_AVAILABLE));
		}

	}

	@Override
	public int getBorrowedBookCount() {
		// The borrowed count is the model's selected index.
		return libraryModel.getSelectedIndex();
	}

	@Override
	public void dismissDialog() {
		// Called when the overview closes; clearing the field lets openBook and openOverview work
		// again.
		overviewMediator = null;
	}

	@Override
	public void onActivityResume() {
		// The application mediator is given the current context first. With a deep link present, a
		// link for another user is dropped, and a link carrying a plan applies its subject filter
		// and returns without fetchData.
		bindApplicationContext();
		if (proxyRegistry.d("DEEPLINKING_PROXY")) {
			Log.d("Deep", "onActivityResume--Mediator");
			deepLinkProxy = (DeeplinkingProxy) proxyRegistry.j("DEEPLINKING_PROXY");
			deepLinkModel = deepLinkProxy.getDataScheme();
			if (deepLinkModel != null) {
				String loginId = deepLinkModel.getUserId();
				String planId = deepLinkModel.getPlanId();
				if (loginId != null && !loginId.equals("")) {
					// The builder must exist before checkLoggedInUser, which configures and shows
					// it.
					loginDialog = new AlertDialog.Builder(context);
					Log.d("Deep", "onActivityResume");
					if (!checkLoggedInUser(loginId)) {
						destroyDataSchemeInstance();
					}
				}
				if (planId != null && !planId.equals("")) {
					// the deep link may have been cleared above
					if (deepLinkModel != null) {
						saveSubjectFilter(planId, deepLinkModel.getSubjectName());
						libraryModel.fetchPlan(deepLinkModel.getJson());
						// The pending book id is removed so that opening the shelf does not also
						// open a saved book.
						context.getSharedPreferences("bookId", Activity.MODE_PRIVATE).edit()
								.remove("id").commit();
						destroyDataSchemeInstance();
						((BookshelfActivity) context).hideLoading();
						return;
					}
				}
			}
			Log.d("Deep", "fetchData--Mediator, if model is null");
			fetchData();
		} else {
			Log.d("Deep", "fetchData--Mediator, if proxy is null");
			fetchData();
		}
	} 

	@Override
	public void returnBook(String bookId) {
		// The library subscription id is resolved on the calling thread, before the request
		// starts.
		String subscriptionId = libraryModel.findBookById(bookId).findSubscriptionById(
				"library").getSubscriptionId();
		new AsyncTask<Void, Void, Void>() {
			JSONObject res = null;

			@Override
			protected Void doInBackground(Void... params) {

				ApiClient apiClient = new ApiClient();
				JSONObject json = null;
				try {

					json = new JSONObject();
					json.put("subscriptionId", subscriptionId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					// Posts {"subscriptionId": …} to the return URL on a background thread.
					String data = apiClient.postBody(ApiUrls
							.getReturnToLibraryUrl(), json.toString(), null);
					// keep only the JSON part of the response
					data = data.substring(data.indexOf("{"),
							data.lastIndexOf("}") + 1);
					res = new JSONObject(data);
				} catch (Exception e) {
					e.printStackTrace();
					res = null;

				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				try {

					if (res != null) {

						// An "error" field is passed on with its message under
						// INITIALIZE_EXCEPTION_HANLDER, but the success check still follows.
						if (res.has("error")) {
							String errorCode = res
									.optString("error");
							String message = res
									.optString("message");
							proxyRegistry.a(
									"INITIALIZE_EXCEPTION_HANLDER",
									errorCode, message);

						}

						if (res.has(Constants.successValue)) {

							// Only the string "true" counts as success: the book is unlinked, the
							// tab is reset and the failure toast is skipped.
							boolean success = 
									res.getString(Constants.successValue).equals("true");
							if (success) {

								libraryModel.unlinkBook(bookId);
								((BookshelfActivity) context).resetCurrentTab();
								return;
							}
						}
					}
					// Reached when there is no response, no success field or a non-true value.
					showToast(context.getResources().getString(
							R.string.op2_BOOKSHELF_BOOK_RETURNED_FAILED));
				} catch (Exception e) {
					e.printStackTrace();
					showToast(context.getResources().getString(
							R.string.op2_BOOKSHELF_BOOK_RETURNED_FAILED));
				}
				super.onPostExecute(result);
			}

		}.execute();
	}

	public String getXapiBaseUrl() {
		try {
			// Uses the base URL's statements path only when the resource flag is set and the user
			// model type is 2; otherwise, or on an exception, it uses the configured xAPI URL.
			if(Boolean.valueOf(context.getResources().getBoolean(R.bool.op2_isRapplesModel))
					&& userModel.getModelType() == 2){
				return ApiUrls.getBaseUrl() + "/lrs/public/data/xAPI/statements";}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return AppConstants2.xapiBaseUrlKey;
	}
	
	
	@Override
	public Subscription getSubscription(String subscriptionType) {
		return libraryModel.findMembership(subscriptionType);
	}

	public void deleteBookmark(String bookmarkId, String b_title) {
		// Online, the deletion is sent through syncBookEdits as a "bookmark" edit; offline, it is
		// applied locally through updateBookmark.
		Book eBook = libraryModel.findBookByResourceLink(b_title);
		Boolean isOnline = ActivationChecker.isOnline(context
				.getApplicationContext());
		if (validateBook(eBook)) {
			if (isOnline) {
				libraryModel.syncBookEdits(eBook, bookmarkId, "bookmark");
			} else {
				libraryModel.updateBookmark(bookmarkId, eBook);
			}
		}
	}

	public void deleteAnnotation(String annotationId, String b_title) {
		// The same split as deleteBookmark, using the "annotations" type online and a local delete
		// offline.
		Book book = libraryModel.findBookByResourceLink(b_title);
		Boolean isOnline = ActivationChecker.isOnline(context
				.getApplicationContext());
		if (validateBook(book)) {
			if (isOnline) {
				libraryModel.syncBookEdits(book, annotationId, "annotations");
			} else {
				libraryModel.deleteAnnotation(annotationId);
			}
		}
	}

	public void reloadBook(String updateBookTitle) {
		// Does not use validateBook, so a revoked or expired book is still reloaded. A null or
		// unknown title raises the resource-id error.
		Book book = null;
		if(updateBookTitle != null)
			book = libraryModel.findBookByResourceLink(updateBookTitle);

		if (book == null) {
			OPReader.notifyObservers(
					OPReader.TYPE_ERROR,
					new OPEvent(OPReaderObserver.OP_RESOURCE_ID_NOT_AVAILABLE, "ResourceId not Available"));
			return;
		}

		Boolean isOnline = ActivationChecker.isOnline(context
				.getApplicationContext());
		// The TOC is written to SQLite, and the online flag tells the model whether it may fetch.
		libraryModel.fetchTocToSqlite(book, isOnline.booleanValue());
	}

	@Override
	public int sortBooks(String sortType) {
		int count;
		if(sortType.equals("startTime"))
			count=libraryModel.sortByExpiry();
		else if(sortType.equals("lastRead")) {
			libraryModel.sortByLastRead();
			count=0;
		}
		else 	
			count=libraryModel.sortByTitle(sortType);
		
		((BookshelfActivity)context).resetCurrentTab();
		return count;
	}

	@Override
	public void attach(Activity hostActivity) {
		// The host activity must implement OverviewCallback, or the cast throws.
		this.overviewMediator = (OverviewCallback) hostActivity;
	}

	public void updateBook(String updateBookTitle) {
		// Online, an update removes the book's downloads; offline, it reports event 107 with the
		// no-internet message.
		Book book = libraryModel.findBookByResourceLink(updateBookTitle);
		Boolean isOnline = ActivationChecker.isOnline(context
				.getApplicationContext());
		if (validateBook(book)) {
			if (isOnline) {
				libraryModel.removeBookDownloads(book.getBookId());
			} else {
				OPReader.notifyObservers(
						101,
						new OPEvent(107,
								context
										.getResources()
										.getString(
												R.string.op2_COMMON_INTERNET_NOT_AVAILABLE)));
			}
		}
	}

	@Override
	public void showResult(int id, JSONObject assetData) {
		JSONObject asset = new JSONObject();
		String bookId = "";
		try {
			asset = assetData.getJSONObject("asset");
			bookId = assetData.getString("bookId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		switch (id) {

		case 4:
			downloadAsset(asset.toString());
			break;
		case 5:
			downloadProxy.saveSyncData(asset.toString(), bookId);
			break;
		case 6:
			downloadProxy.saveSyncData(asset.toString(), bookId);
			break;

		}

	}

	private void downloadAsset(String assetData) {
		// A network type below 1 means no connection. When connected, the provider message is
		// shown before the asset fetch starts.
		if (NetworkUtil.getNetworkType(context) < 1)
			showToast(context
					.getString(R.string.op2_COMMON_INTERNET_NOT_AVAILABLE));
		else {
			showNetworkProviderError();
			downloadProxy.fetchSyncData(assetData);
		}
	}

	@Override
	public void showMessage(int id, String bookId) {
		switch (id) {
		// Book actions: 100 downloads, 101 cancels, 102 opens the reader, 103 opens it at a
		// bookmark and 104 downloads all assets of the current book.
		case 100:
			downloadBook(bookId);
			break;
		case 101:
			cancelDownload(bookId);
			break;
		case 102: {
			JSONObject metaData = null;
			try {
				// For 102 the bookId argument carries the reader metadata JSON.
				metaData = new JSONObject(bookId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			openReader(metaData);
			break;
		}
		case 103: {
			// For 103 the bookId argument carries the bookmark ({"type":"bookmark","id":..}); the
			// reader opens the current book at the bookmark's spine item.
			Book book = libraryModel.getCurrentBook();
			JSONObject metaData = new JSONObject();
			try {
				String bookmarkId = new JSONObject(bookId).getString("id");
				metaData.put("key", book.getBookId());
				// The spine id comes from the bookmark whose id matches. With no match only "key"
				// is set, and the reader opens without an idref.
				for (Bookmark bookmark : book.getAnnotations()) {
					if (bookmarkId.equals(bookmark.getId()))
						metaData.put("idref", bookmark.toJson(true).optString("spineId"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			openReader(metaData);
			break;
		}
		case 104:
			// Asks for the sync details of the current book.
			downloadProxy.fetchSyncDetails(libraryModel.getCurrentBook().getBookId());
			break;
		default:
			break;
		}
	}

	public void openBook(Book book) {
		// Ignored while an overview is open. The TOC request's answer, TOC_DATA_FETCHED, launches
		// the overview for currentBookKey.
		if (overviewMediator != null)
			return;
		currentBookKey = book.getBookId();
		libraryModel.setCurrent(book);// Library screen
		Boolean isOnline = ActivationChecker.isOnline(context.getApplicationContext());
		libraryModel.requestTocData(isOnline, context.getResources().getBoolean(
				R.bool.op2_addRefererHeader));
	}

	@Override
	public void cancelDownload(String bookId) {
		// Without an overview, the dialog is shown on the bookshelf. With one open, it is shown
		// only if the overview shows this book; otherwise nothing happens.
		if (overviewMediator == null) {
			showCancelDialog(bookId, (BookshelfActivity) context);
		} else if (overviewMediator.getBookId().equals(bookId)) {
			showCancelDialog(bookId, overviewMediator.getHostActivity());
		}
	}

	private void showCancelDialog(String bookId, Activity activity) {
		String alertMessage = activity.getResources().getString(
				R.string.op2_BOOKSHELF_BOOK_DOWNLOADING_CANCEL);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)
				.setMessage(alertMessage);

		alertDialog.setPositiveButton(R.string.op2_COMMON_BTN_YES,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Book book = libraryModel.findBookById(bookId);
						// Status 1 is the state getBookStatusMessage treats as ready to read;
						// cancelling is refused then and a toast says so.
						if (book.getDownloadStatus() != 1)
							downloadProxy.cancelDownloadNotification(book);
						else {
							String message = resources
									.getString(R.string.op2_COMMON_CANCEL_DOWNLOAD_FAILED);
							showToast(message);
						}
					}
				});

		alertDialog.setNegativeButton(R.string.op2_COMMON_BTN_NO,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		alertDialog.show();
	}

	private void showDeleteDialog(String bookId, Activity activity) {
		String alertMessage = activity.getResources().getString(
				R.string.op2_BOOKSHELF_BOOK_DELETE_TITLE_MSG);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity)
				.setMessage(alertMessage).setTitle(
						activity.getResources().getString(		
								R.string.op2_COMMON_DELETE_TITLE));

		alertDialog.setPositiveButton(R.string.op2_COMMON_BTN_YES,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A book missing by the time Yes is pressed is ignored; otherwise its
						// download is reset and the deletion is recorded in analytics.
						Book book = libraryModel.findBookById(bookId);
						if (book != null) {
							downloadProxy.resetDownload(book);
							Analytics.sendEventWithLabel("Bookshelf",
									"Book Deleted", book.getBookId());
						}
					}
				});

		alertDialog.setNegativeButton(R.string.op2_COMMON_BTN_NO,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		alertDialog.show();
	}

	private void refreshBook(String assetData) {
		// Same checks as downloadAsset, but it fetches sync details for the given data.
		if (NetworkUtil.getNetworkType(context) < 1)
			showToast(context
					.getString(R.string.op2_COMMON_INTERNET_NOT_AVAILABLE));
		else {
			showNetworkProviderError();
			downloadProxy.fetchSyncDetails(assetData);
		}
	}

	@Override
	public void showError(int id, String assetData) {
		// Id 7 refreshes, 8 cancels the sync fetch and 9 uploads sync data; other ids are ignored.
		switch (id) {
		case 7:
			refreshBook(assetData);
			break;
		case 8:
			downloadProxy.cancelSyncFetch(assetData);
			break;
		case 9:
			downloadProxy.uploadSyncData(assetData);
			break;

		}

	}

	private void openBrowser(String url, Boolean usePlanB, Boolean noData) {
		Uri uri = Uri.parse(url);
		Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
		if (!usePlanB) {
			intent2.setData(uri);
		}

		// noData sends the intent to a fixed browser component.
		if (noData) {
			intent2.setClassName("com.android.browser",
					"com.android.browser.BrowserActivity");
		}
		context.startActivity(intent2);
	}

	@Override
	public void openWebPage(String tabName, String url) {
		String baseUrl = "";
		if (tabName.equals("extendMembership")) {
			if (pickEnvironment) {
					baseUrl = AppConstants2.baseUrlKey
							+ context.getString(R.string.op2_extendMembershipUrl);
				
			}
		} else if (tabName.equals("borrowLibraryBook")) {
			if (pickEnvironment) {
					baseUrl = AppConstants2.baseUrlKey
							+ context.getString(R.string.op2_borrowBooksUrl);
			}

		} else if (tabName.equals("url")) {
			baseUrl = url;
		}

		if (baseUrl != null)
			openUrl(baseUrl);
	}

	private void openUrl(String url) {
		if (!url.equals("")) {
			if (url.indexOf("http://") >= 0
					|| url.indexOf("https://") >= 0) {

			} else {
				url = "http://" + url;
			}
			try {
				openBrowser(url, false, false);

			} catch (Exception e) {
				// retry with the stock browser
				openBrowser(url, true, true);

			}
		}

	}

	/**
	 * No-argument constructor; the context and fields are filled later by b() and a().
	 */
	public BookshelfMediator() {
	}

	@Override
	public void b(String jsonString, Object context) {
		// The superclass runs first, then the context-dependent fields are cached. The download
		// manager is created only once per process.
		super.b(jsonString, context);
		AppContext.init((Context) context);
		this.context = (Context) context;
		appUtils = AppUtils.getInstance();
		resources = this.context.getResources();
		pickEnvironment = resources.getBoolean(R.bool.op2_pickEnvironmentPropFromGradle);
		if (DownloadManager2.getInstance() == null) {
			DownloadManager2.init(this.context);
		}
	}

	@Override
	public void setContext(Context jsonString) {
		// Replaces the context that the many BookshelfActivity casts rely on.
		this.context = jsonString;
	}

	public void openBookAtLocation(String key, String url) {
		// Splits at "#": "ch2.xhtml#p5" opens with idref "ch2.xhtml" and href "#p5". A URL without
		// "#" opens nothing, and extra "#" parts are dropped.
		if (url.contains("#")) {
			String[] frag = url.split("#");
			launchReaderForDataScheme(key, frag[0], "#" + frag[1]);
		}

	}

	public void loadBookshelf(boolean isSyncDone) {
		// After a data-scheme load, the cached shelf JSON is rendered before the model loads
		// again.
		if (isSyncDone) {
			handleBookshelfData(libraryModel.getBookshelfJson());
		}
		
		libraryModel.loadBookshelf();
	}

	private void handleBookshelfData(JSONObject bookShelfData) {
		// Null data is ignored.
		if (bookShelfData != null) {
			// the shelf data may come while the context is still the Application (the screen not attached yet)
			if (context instanceof BookshelfActivity)
				((BookshelfActivity) context).setMembership(bookShelfData);
			// Downloads resume once the shelf data comes, and the service starts only when it
			// is not already running.
			downloadProxy.stopListening();
			downloadProxy.startListening();
			downloadProxy.loadLibraryDownloads();
			startDownloadService();
		}
	}

	private void startDownloadService() {
		// The running-service check compares this class name string, so it must stay equal to
		// DownloadService's name.
		if (!AppRuntime.isServiceRunning(context,
				"com.taldatra.service.DownloadService")) {
			Log.i("Download Service", "Service start from bookshelf mediator");
			Intent download = new Intent(context, DownloadService.class);
			context.startService(download);
		}
	}

	@Override
	public boolean isFilterActive() {
		return libraryModel.hasOrganizationBooks();
	}

	@Override
	public void refreshShelf() {
		libraryModel.refreshBookshelf();
	}

	@Override
	public void e() {
		super.e();
		c.a.a.a.c.b.a_2 proxyRegistry = R0();
		libraryModel.detachObservers();
		if (proxyRegistry.d("ANALYTICS_PROXY")) {
			proxyRegistry.h("ANALYTICS_PROXY");
		}
		proxyRegistry.h("LIBRARY_PROXY");
		downloadProxy.unregisterListener();
		proxyRegistry.f("INITIALIZE_BOOKSHELF");
		proxyRegistry.h("DOWNLOAD_PROXY");
		if (DownloadManager2.getInstance() != null)
			DownloadManager2.getInstance().reset();

	}

	@Override
	public void setCurrentBookKey(String id) {
		this.currentBookKey = id;

	}
	
	// shows a dialog when the deep link belongs to another user
	protected  boolean checkLoggedInUser(String popUp) {
		if (userModel == null) {
			userModel = userProxy.getUserInfo();
		}
		if (userModel.getUserName().equalsIgnoreCase(popUp)) {
			return true;
		} else {
			loginDialog.setCancelable(false);
			String dialogMessage = context.getResources().getString(
					R.string.op2_login_differnt_user);
			if (dialogMessage != null && dialogMessage.contains("userName")) {
				dialogMessage = dialogMessage.replaceAll("userName",
						userModel.getUserName());
			}
			loginDialog.setMessage(dialogMessage);
			loginDialog.setPositiveButton(R.string.op2_CONTINUE, continueListener);
			loginDialog.setNegativeButton(R.string.op2_SIGN_IN, signInListener);
			loginDialog.create();
			loginDialog.show();
			
			return false;
		}
	}
	
	/**
	 * Built in onActivityResume and filled by checkLoggedInUser.
	 */
	private AlertDialog.Builder loginDialog;
	/**
	 * Continue keeps the current user; the caller has already dropped the deep link.
	 */
	DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			// closing dialog
			arg0.dismiss();
		}
	};
	/**
	 * Sign in logs the user out and finishes the bookshelf screen.
	 */
	DialogInterface.OnClickListener signInListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			logout();
			// closing dialog
			arg0.dismiss();
			((BookshelfActivity) context).finish();
		}
	};

	@Override
	public void handlePendingDataScheme() {
		pendingResource = userProxy.getDataScheme();
		if (pendingResource == null) {
			return;
		}
		openPendingResource();
	}
	
	@Override
	public void showHelpOverlay() {
		// Passes the number of books in the current tab and whether the default view is the grid
		// view, using Constants.viewGrid itself as the extra's key.
		if (context.getResources().getBoolean(R.bool.op2_useNativeHelpOverlay)) {
			BookshelfActivity bookshelfActivity = (BookshelfActivity) context;
			int numDownloaded = bookshelfActivity
					.getBooks(bookshelfActivity.getCurrentTabKey()).size();

			// Slide activity
			Intent screenInstruction = new Intent(context,
					UserInstructionOverlay.class)
					.putExtra("bookshelf_overlay_key", true)
					.putExtra("books_count", numDownloaded);

			String key = Constants.viewGrid;
			context.startActivity(screenInstruction.putExtra(
					key, ((BookshelfActivity) context).defaultView.equals(key)));
		}
		
	}
	
	@Override
	public void logout() {
		a("USER_LOGGED_OUT", Boolean.valueOf(false));
	}

	public void clearSelection() {
		// Asks the model to refresh.
		libraryModel.requestRefresh();
	}

	protected void registerApplicationListener() {
		appMediator.setOverview(this);
	}

	private void bindApplicationContext() {
		appMediator.setContext(context);
	}
	
	@Override
	public void a() {
		try {
			proxyRegistry = R0();

			initAppMediator();
			
			applySubjectFilterSettings();
			
		} catch (Exception e) {
			Log.e("JSLogs", "Something went wrong in Bookshelf");

		}
	}

	private void applySubjectFilterSettings() {
		// Both flags come from resources and AppUtils; they are recomputed whenever the subject
		// filter preferences change.
		boolean isSarasFilter = context.getResources().getBoolean(R.bool.op2_sarasSubjectFilter);
		libraryModel.setPlanFiltered(isSarasFilter);
		
		boolean isPlanActive = AppUtils.hasPlanId(context);

		libraryModel.setPlanActive(isPlanActive);
	}

	private void saveSubjectFilter(String planId, String subjectName) {
		SharedPreferences.Editor editor = context.getSharedPreferences("subjectFilter",
				Activity.MODE_PRIVATE).edit();
		// commit writes synchronously, so the flags recomputed next see the stored plan.
		editor.putString("planId", planId);
		editor.putString("subjectName", subjectName);
		editor.commit();
		applySubjectFilterSettings();
	}

	private void saveBooksList(JSONObject booksData) {
		SharedPreferences.Editor editor = context.getSharedPreferences("subjectFilter",
				Activity.MODE_PRIVATE).edit();
		try {
			// A missing "listOfBooks" throws and is logged; the commit and the reload still run.
			editor.putString("listOfBooks", booksData.optJSONArray("listOfBooks").toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		editor.commit();
		fetchData();
	}

	private void initAppMediator() {
		// Reuses a registered application mediator or creates one from the context, which must
		// then be an Activity, and registers it. The proxies are set up in both cases.
		if (proxyRegistry.c("ApplicationMediator")) {
			appMediator = (ApplicationMediator) proxyRegistry
					.i("ApplicationMediator");
			initProxies();
		} else {
			appMediator = new ApplicationMediator((Activity) this.context);
			proxyRegistry.a(appMediator);
			initProxies();
		}
	}
	
	private void initProxies() {
		ReaderConfig.sendAllBookmarksInSync = context.getResources().getBoolean(
				R.bool.op2_sendAllBookmarksInSync);
		registerApplicationListener();
		bindApplicationContext();

		// The library, download, upload and analytics proxies are each created and registered on
		// first use and reused afterwards.
		if (!proxyRegistry.d("LIBRARY_PROXY")) {
			libraryModel = new BookshelfManager("LIBRARY_PROXY");
			Resources resources = context.getResources();
			libraryModel
					.setResourceFlags(resources
							.getBoolean(R.bool.op2_showSecuredEnrichment),
							resources.getBoolean(R.bool.op2_isTOSendResourceLink));
			proxyRegistry.a(libraryModel);
		} else {
			libraryModel = (BookshelfManager) proxyRegistry
					.j("LIBRARY_PROXY");
		}

		// Initalize Download Proxy
		if (!proxyRegistry.d("DOWNLOAD_PROXY")) {
			downloadProxy = new DownloadManagerProxy("DOWNLOAD_PROXY");
			proxyRegistry.a(downloadProxy);
		} else {
			downloadProxy = (DownloadManagerProxy) proxyRegistry
					.j("DOWNLOAD_PROXY");
		}

		if (!proxyRegistry.d("UPLOAD_PROXY")) {
			uploadProxy = new AnnotationUploader("UPLOAD_PROXY");
			proxyRegistry.a(uploadProxy);
		} else {
			uploadProxy = (AnnotationUploader) proxyRegistry
					.j("UPLOAD_PROXY");
		}

		StatementSender statementSender;
		if (!proxyRegistry.d("ANALYTICS_PROXY")) {
			statementSender = new StatementSender("ANALYTICS_PROXY");
			proxyRegistry.a(statementSender);
		} else {
			statementSender = (StatementSender) proxyRegistry
					.j("ANALYTICS_PROXY");
		}

		// USER_PROXY must already be registered, or the user lookup that follows throws.
		userProxy = (UserProxy) proxyRegistry.j("USER_PROXY");
		userModel = userProxy.getUserInfo();
		downloadProxy.attachContext(context);
		uploadProxy.setContext(context);
		statementSender.setContext(context);
		statementSender.setEndpoint(getXapiBaseUrl());

		// The login mediator and the login command are removed when present, once the bookshelf
		// has taken over.
		if (proxyRegistry.c("LoginViewMediator")) {
			proxyRegistry.g("LoginViewMediator");
		}

		if (proxyRegistry.b("INITIALIZE_LOGIN")) {
			proxyRegistry.f("INITIALIZE_LOGIN");
		}

		// Tabs are enabled only when the resource allows them and isAccessAllowed is true.
		Boolean eableTabs = context.getResources().getBoolean(R.bool.op2_showBookshelfTabs);
		if (eableTabs) {
			eableTabs = Boolean.valueOf(isAccessAllowed());
		}
		libraryModel.setDirtyFlag(context.getResources().getBoolean(R.bool.op2_op1Support));
		// Reads the resources field set in b(), not the local copy inside the library branch.
		libraryModel.setAutoRefresh(eableTabs, resources.getStringArray(R.array.tabs));
	}

	private void fetchData() {
		Log.d("Bookshelf","fetchData");
		// Loads the shelf, rendering cached JSON first after a data-scheme launch, then registers
		// with the application mediator.
		loadBookshelf(((BookshelfActivity) context).isDataSchemeLoaded().booleanValue());
		registerApplicationListener();
		// Extra info left on the model opens the reader once and is then cleared.
		JSONObject bookshelfData = libraryModel.getExtraInfo();
		if (bookshelfData != null){
			launchReader(bookshelfData);
			libraryModel.setExtraInfo(null);
		}
		((BookshelfActivity) context).refreshCurrentTabBooks();
	}

	@Override
	public void openOverview(String id) {
		// Ignored while an overview is open. groupId is cleared so this overview is not a redeem
		// screen, and the overview follows on TOC_DATA_FETCHED.
		if (overviewMediator != null)
			return;
		currentBookKey = id;
		groupId = null;
		libraryModel.setCurrentBook(id);
		Boolean isOnline = ActivationChecker.isOnline(context
				.getApplicationContext());
		libraryModel.requestTocData(isOnline, context.getResources()
				.getBoolean(R.bool.op2_addRefererHeader));

	}

	@Override
	public void showMessage(String bookId) {
		// The delete dialog is shown on the open overview, cast to ActivityOverview, or else on
		// the bookshelf.
		if (overviewMediator != null) {
			showDeleteDialog(bookId, (ActivityOverview) overviewMediator);// from overview popover
		} else if (context != null)
			showDeleteDialog(bookId, (BookshelfActivity) context);
	}

	@Override
	public void deleteBook(String bookId) {
		// revoked book removed from the overview: no confirmation
		Book book = libraryModel.findBookById(bookId);
		if (book != null)
			downloadProxy.resetDownload(book);
	}

	@Override
	public void removeFromShelf(String bookId) {
		libraryModel.removeBook(bookId);
	}

	@Override
	public void downloadCover(String bookId) {
		libraryModel.downloadCover(bookId);
	}

	@Override
	public void showDialog(String bookId, String coverUrl) {
		libraryModel.downloadCoverTo(bookId, coverUrl);
	}

	@Override
	public void clearSearch() {
		libraryModel.clearSearch();
	}

	/**
	 * Redeems an access code; the result comes back as "checkNetworkStatusForBookshelfUpdate" or a
	 * service error.
	 */
	public void setBookAttribute(String code, boolean redeemMode, String bookId) {
		libraryModel.redeemCode(code, redeemMode, bookId);
	}

	/**
	 * A null book raises event 105, and a non-empty status raises event 109 with that status, for
	 * example "expired"; both are sent with type 101.
	 */
	private boolean validateBook(Book book) {
		if (book == null) {
			OPReader.notifyObservers(
					101,
					new OPEvent(105, "ResourceId not Available"));
			return false;
		} else {
			String bookStatusMsg = getBookStatus(book.getBookId());
			if (bookStatusMsg.length() > 0) {
				OPReader.notifyObservers(101, new OPEvent(109, bookStatusMsg));
				return false;
			}
		}
		return true;
	}

	@Override
	public void openXapiReport() {
		Intent helpIntent = new Intent(context, WebviewActivity.class);
		helpIntent.putExtra("url", Constants.XAPI_VIEW_URL);
		helpIntent.putExtra("title", context.getString(R.string.op2_COMMON_REPORT_XAPI));
		context.startActivity(helpIntent);
	}

	@Override
	public void searchBookshelf(String query) {
		libraryModel.searchBookshelf(query);
	}

	@Override
	public void downloadBook(String bookId) {
		Book book = libraryModel.findBookById(bookId);
		// The book's details fetched for the download are applied to the current book.
		libraryModel.setCurrent(book);
		// With analytics on, only the start event is sent. With it off, statuses -1, 4 and 0 show
		// the provider message.
		if (AppConstants2.analyticsEnabled) {
			Analytics.sendEventWithLabel("Bookshelf", "Book Download Start", bookId);
		} else {
			int downloadStatus = book.getDownloadStatus();
			if (downloadStatus == -1 || downloadStatus == 4 || downloadStatus == 0) {
				showNetworkProviderError();
			}
		}
		// Update types 1 and 2, the same values getBookStatus reports as "outdated", take the
		// update path.
		int updateRequired = book.getUpdateRequiredOnType();
		startBookDownload(bookId, updateRequired == 1 || updateRequired == 2);
	}

	@Override
	public void startBookDownload(String bookId, Boolean isUpdate) {
		// An update removes the existing downloads instead of starting a new download.
		if (isUpdate) {
			libraryModel.removeBookDownloads(bookId);
		} else {
			downloadProxy.startDownload(bookId);
		}
	}

	@Override
	public void showProfilePopup(int anchorId) {
		// The popup's offset is the action bar height plus the status bar height, minus 10; for
		// example 56 + 24 − 10 = 70. If the profile JSON fails to parse, the popup receives null.
		int actionBarHeight = ((BookshelfActivity) context).getActionBar().getHeight();
		int statusBarHeight = AppUtils.getInstance().getStatusBarHeight((BookshelfActivity) context);
		View anchor = ((BookshelfActivity) context).findViewById(anchorId);
		popupView = new BookshelfHelper((BookshelfActivity) context, anchor);
		popupView.setListener(this);
		JSONObject profile;
		try {
			profile = new JSONObject(userModel.toJSON());
		} catch (JSONException e) {
			e.printStackTrace();
			profile = null;
		}
		popupView.show(profile, actionBarHeight + statusBarHeight - 10);
	}

	private void updateAssetModel(String assetId, int value, String eventName) {
		// Looks the enrichment up on the current book. Only status events store the value on it,
		// but both kinds notify listeners under the event name.
		Book book = libraryModel.getCurrentBook();
		assetModel = null;
		assetModel = book.findEnrichment(assetId);
		if (eventName.equals("assetDownloadStatusChanged"))
			assetModel.setDownloadStatus(value);
		assetModel.notifyChange(eventName, Integer.valueOf(value));
	}

	// returns { spine id, "#pos_" + position } or empty entries
	private String[] parseBookPosition(String lastReadLocation) {
		// Parses the same fields as openPendingBook. For spineId "0", or on a parse error, both
		// entries stay null.
		String[] location = new String[2];
		if (lastReadLocation != null && !lastReadLocation.equals("")) {
			try {
				JSONObject json = new JSONObject(lastReadLocation);
				String spineId = json.getString("spineId");
				if (!spineId.equals("0")) {
					location[0] = spineId;
					location[1] = json.getString("positionPercent");
					location[1] = "#pos_" + location[1];
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return location;
	}

	private void launchReaderForDataScheme(String bookId, String idref, String href) {
		// REORDER_TO_FRONT brings an existing reader forward. There is no status check here, so
		// callers must check first. Launch origin 6 marks a data-scheme launch.
		Log.d("Deep", "launchReaderWithDataScheme");
		Intent intent = new Intent(context, ReaderActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		Bundle bundle = new Bundle();
		libraryModel.setCurrentBook(bookId);
		bundle.putString("key", bookId);
		bundle.putString("href", href);
		bundle.putString("idref", idref);
		bundle.putInt("readerLaunchOrigin", 6);
		intent.putExtras(bundle);
		// Phones add a new task and use the "organization" role; tablets use the current tab and
		// request code 2.
		if (!ReaderFlags.isTabletLayout) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			libraryModel.setUserRole("organization");
			context.startActivity(intent);
		} else {
			libraryModel.setUserRole(((BookshelfActivity) context).getCurrentTabKey());
			((BookshelfActivity) context).startActivityForResult(intent, 2);
		}
	}

	@Override
	public void openMyGroups(String bookId, boolean fromDeepLink) {
		Intent intent = new Intent(context, MyGroupsActivity.class);
		// Deep link extras are added only when a group id is set. The id is then cleared so a
		// later ordinary open does not reuse it.
		if (fromDeepLink && groupId != null) {
			intent.putExtra("isFromDeeplinking", true);
			intent.putExtra("groupId", groupId);
		}
		groupId = null;
		libraryModel.setCurrent(libraryModel.findBookById(bookId));
		libraryModel.setUserRole(((BookshelfActivity) context).getCurrentTabKey());
		intent.putExtra(Constants.groupsExtraKey, ReaderState.selectedTitle);
		context.startActivity(intent);
	}
	
	private void markPendingBooks(ArrayList<String> bundles, String pendingResourceTitle) {
		// Keeps the first id that getAnnotationIds returns for each tag and skips empty results,
		// so 3 tags with one empty result give 2 ids. The list replaces the pending resource's
		// tags.
		ArrayList<String> result = new ArrayList<String>();
		for(int index = 0; index < bundles.size(); index++) {
			String[] book = libraryModel.getAnnotationIds(bundles.get(index), pendingResourceTitle);
			if(book.length > 0) {
				result.add(book[0]);
			}
		}
		pendingResource.setTags(result);
	}
	
	private void openPendingResource() {
		dismissOverview();// dismiss the overview popup
		// A category alone resolves by resource link. A label resolves by local id and falls back
		// to the category's resource link.
		String bundle = pendingResource.getCategory();
		String resourceTitle = pendingResource.getLabel();
		ArrayList<String> tags = pendingResource.getFilters();

		Book book;
		if (bundle != null && resourceTitle == null) {
			book = libraryModel.findBookByResourceLink(bundle);
		} else if (resourceTitle != null) {
			book = libraryModel.findBookByLocalId(resourceTitle);
		} else {
			book = null;
		}

		if (resourceTitle != null && book == null) {
			book = libraryModel.findBookByResourceLink(bundle);
		}
		// An unresolved book shows a toast, reports the missing resource id and clears the pending
		// scheme.
		if (book == null) {
			Toast.makeText(context, "Book resource ID not available.",
					Toast.LENGTH_SHORT).show();
			OPReader.notifyObservers(
					OPReader.TYPE_ERROR,
					new OPEvent(OPReaderObserver.OP_RESOURCE_ID_NOT_AVAILABLE, "ResourceId not Available"));
			userProxy.setDataScheme(null);
			return;
		}
		String bookId = book.getBookId();
		String bookStatus = getBookStatusMessage(bookId,
				book.getDownloadStatus());

		if (tags != null && tags.size() > 0) {
			// Tags can be marked only after the book's details have been populated; otherwise the
			// resource-id error is reported and the scheme is kept.
			if (book.getBookDetailPopulated() == 0) {
				OPReader.notifyObservers(
						OPReader.TYPE_ERROR,
						new OPEvent(OPReaderObserver.OP_RESOURCE_ID_NOT_AVAILABLE, "ResourceId not Available"));
				return;
			}
			markPendingBooks(tags, bookId);
		}
		// A blocking status shows its message, opens the overview and clears the scheme instead of
		// launching the reader.
		if (bookStatus.length() > 0) {
			showToast(bookStatus);
			openOverview(bookId);
			userProxy.setDataScheme(null);// setting the data scheme value as null in the model
			return;
		}
		String[] bookLocation = parseBookPosition(book.getLastReadLocation());
		launchReaderForDataScheme(bookId, bookLocation[0], bookLocation[1]);
		
		// The scheme is cleared after the launch only when it has no label.
		if(pendingResource.getLabel() == null )
			userProxy.setDataScheme(null);
	}
	
	private void dismissOverview() {
		// Finishes the overview's host and clears the field so new overview requests are accepted
		// again.
		if (overviewMediator != null) {
			overviewMediator.getHostActivity().finish();
			overviewMediator = null;
		}
	}
	
	@Override
	public void handleDataSchemeLaunch() {
		Log.d("Deep","handleDataSchemeLaunch--Mediator");
		// The saved pending book id is removed first, so openPendingBook does not open a second
		// book.
		SharedPreferences settings = context
				.getSharedPreferences("bookId", Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.remove("id").commit();
		
		if (proxyRegistry.d("DEEPLINKING_PROXY")) {
			deepLinkProxy = (DeeplinkingProxy) proxyRegistry
					.j("DEEPLINKING_PROXY");
			Log.d("Deep","handleDataSchemeLaunch,,proxy exist--Mediator");
			deepLinkModel = deepLinkProxy.getDataScheme();
			if (deepLinkModel != null) {
				Log.d("Deep","DataSchemeModel, bookId--"+deepLinkModel.getBookId());
				// An invite is validated first; its answer arrives as successfullyValidateInvite
				// or validate_invite_unsuccessfull, and loading stays shown until then.
				if (deepLinkModel.getPageName().equals("invite") ) {
					deepLinkProxy.validateInvite(deepLinkModel.getJson().optString("invite"));
					return;
				} 
				// Other pages open at once and the deep link is then dropped.
				handleDeepLinkOpen(deepLinkModel.getBookId(),
						deepLinkModel.getPageName(), deepLinkModel.getIsbn());
				destroyDataSchemeInstance();
			}
		}
		
		( (BookshelfActivity)context).hideLoading();
	}
}
