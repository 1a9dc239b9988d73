/*
 * Keeps the user's bookshelf in memory and keeps it in step with a local store and a server. Book
 * rows from the store or from server responses become Book objects in books.
 * rebuildMembershipLists then splits them into portal, library, organization and eReader lists by
 * each book's first subscription type. Search and the sort methods work on those lists, and
 * buildBookshelfJson publishes them. Store and download results come back asynchronously through
 * update, which dispatches on the event name, so requests register this object with the store
 * first and most handlers detach it again. The current book, chosen by setCurrentBook, carries
 * archive contents, settings, bookmarks and last-read location, while sync, TOC and refresh calls
 * run on AsyncTasks; T must run before any store call, and user must be set before memberships are
 * added.
 */
package com.tordenex.main.model;

import android.os.AsyncTask;
import android.util.Log;

import app.bookmark.Bookmark;
import app.core.LoadingDialog;
import app.events.NamedPayload;
import app.net.ApiClient;
import app.util.Constants;
import app.util.StoragePaths;

import com.taldatra.util.AppConstants2;
import com.taldatra.util.AppUtils;
import com.taldatra.util.DownloadManager2;
import com.taldatra.util.EncryptedArchive;
import com.tordenex.bookshelf.BookshelfAsyncTask;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Subscription;
import com.tordenex.bookshelf.model.Subscription2;
import com.tordenex.datascheme.DeeplinkSelection;
import com.tordenex.download.proxy.DownloadManagerProxy;
import com.tordenex.main.DataManager;
import com.tordenex.main.OPEvent;
import com.tordenex.main.OPReader;
import com.tordenex.main.OPReaderObserver;
import com.tordenex.main.ReaderFlags;
import com.tordenex.main.ReaderState;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.reader.annotation.model.AnnotationManager;
import com.tordenex.reader.sync.SyncController;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as an observer of the store, of the download singleton and of every Book it builds,
 * so all their notifications reach update; update casts each payload to NamedPayload.
 */
public class BookshelfManager extends c.a.a.a.c.e.a_2 implements c.a.a.a.b.j,Observer {

	/**
	 * Holds the list type currently being sorted; sortByExpiry's comparator reads it to find each
	 * book's subscription for that list.
	 */
	private String 								sortKey;
	private Book  								currentBook;
	/**
	 * Set by syncBook and openBookForSync. It gates the annotation and bookmark branches of
	 * update, and notifyEvent or a server error in syncBookState clears it.
	 */
	private boolean 							syncPending;
	private StoragePaths						storage=null;
	private JSONObject							extraInfo=null;
	/**
	 * Master list of all shelf books. The four per-type lists below are rebuilt from it, and a
	 * BOOKSHELF_DATA_FETCHED event replaces it wholesale.
	 */
	private ArrayList<Book> 					books=new ArrayList<Book>();
	/**
	 * Stays null until the first membership arrives. While it is null, rebuildMembershipLists
	 * returns without touching the per-type lists.
	 */
	private ArrayList<Subscription> 			memberships=null;
	/**
	 * At most one shelf fetch is meant to run; fetchBookshelf cancels an unfinished one before
	 * starting another.
	 */
	private BookshelfAsyncTask<Void,Void,String>bookshelfFetchTask;
	/**
	 * Each per-type list stays null until a membership of its type exists. The library list always
	 * ends with a placeholder book whose id is "0".
	 */
	private ArrayList<Book> 					portalBooks=null;
	private ArrayList<Book>						libraryBooks=null;
	private ArrayList<Book>						organizationBooks=null;
	private ArrayList<Book> 					eReaderBooks=null;
	
	private String 								searchText;
	/**
	 * Archive of the book whose files are being read. loadBookFiles opens and then closes it on
	 * its loading path, but leaves it open on its other path.
	 */
	private EncryptedArchive 					contentLoader;
	/**
	 * Becomes true when an empty query is set, which makes the next server response rebuild the
	 * lists even if it carries no books.
	 */
	private Boolean 							searchEmpty;
	/**
	 * When true, syncMemberships adds default memberships, and hasOrganizationBooks always answers
	 * false.
	 */
	private Boolean 							autoRefresh;
	/**
	 * Sent as the "resourceLink" header on both shelf posts.
	 */
	private boolean 							resourceLinkEnabled;
	
	// true when the requested book is already the current one
	private boolean 							sameBookAsCurrent;
	// reload the shelf once memberships have been fetched
	private boolean 							pendingBookshelfFetch;
	
	/**
	 * Set by startBookSync. The next bookmarks event outside sync pushes local changes, leaves
	 * annotation sync mode and clears it.
	 */
	private boolean 							annotationSyncPending;
	/**
	 * Last index of the library list, which is where its placeholder entry sits.
	 */
	private int 								selectedIndex;
	private DataManager 						bookshelfStore;
	/**
	 * JSON rows as delivered with BOOKSHELF_DATA_FETCHED; buildBooks turns them into books.
	 */
	private ArrayList<JSONObject> 				rawBooks;
	
	/**
	 * Whether the current book's bookmarks hold unsynced changes. Every saveBookmark call passes
	 * it to the store.
	 */
	private Boolean 							dirty = false;
	/**
	 * Set only by setAutoRefresh; isAllowedKey matches against it by substring.
	 */
	private String[] 							allowedKeys;
	// eReader specs
	private Boolean 							eReaderEnabled;
	/**
	 * Ids of the active plan. When planFiltered and planActive are both true, filterBooksByType
	 * keeps only books listed here.
	 */
	private ArrayList<String> 					planBookIds;
	private String 								planId;
	private boolean 							planFiltered;
	private boolean 							planActive;
	/**
	 * Set as allowLinks in setResourceFlags and passed on to the enrichment parse and insert
	 * calls.
	 */
	private boolean 							useCache;
	/**
	 * Set to true when the detail falls back to the file on disk. It is reported as
	 * "fetchedFromServer" in the next BOOKDETAIL_FETCHED result and then reset.
	 */
	private Boolean 								fetchedFromServer=false;
	/**
	 * The shelf post started by syncBooksToServer; a newer call cancels it if it has not finished.
	 */
	private BookshelfAsyncTask<Void,Void,String> loginTask;
	/**
	 * Id under which processTocJson stores the filtered TOC. fetchTocToSqlite sets it before
	 * reading from the archive or the server.
	 */
	private String 								tocBookId;
	private c.a.a.a.c.b.a_2 					proxyRegistry;
	/**
	 * Source of the cover download results; T registers this object with it.
	 */
	private DownloadManager2 					networkMonitor;
	/**
	 * Refreshed from UserProxy by loadBookshelf, requestRefresh, refreshUserBooks and reloadUser.
	 * Membership code reads user.getId() from it.
	 */
	private DeviceProfile 						user;
	
	public BookshelfManager(String proxyName) {
		// Only defaults are set here. The store and network fields stay null until T runs.
		super(proxyName);
		storage=StoragePaths.getInstance();
		rawBooks=new ArrayList<JSONObject>();
		searchText="";proxyRegistry=AppFacade.getInstance();
		searchEmpty=false;
		
		autoRefresh=true;
		
		selectedIndex=0;
		useCache=false;
		planBookIds=new ArrayList<String>();
		planFiltered=false;
		planActive=false;
		planId="";
		eReaderEnabled=false;
		tocBookId="";
	}

	@Override
	protected void T(String sessionKey) {
		super.T(sessionKey);
		// The store is obtained here, so any method that touches bookshelfStore needs T to have
		// run first.
		bookshelfStore=DataManager.getInstance();
		networkMonitor=DownloadManager2.getInstance();
		// Cover download results reach update only after this registration. Store registration, by
		// contrast, is done per request.
		if (networkMonitor!=null) networkMonitor.addObserver(this);
	}

	@Override
	public void a(String value) {
		this.a_4=value;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void update(Observable observable,Object data) {
		String s=null;
		// Every observed object must send a NamedPayload, because the cast fails for any other
		// payload type.
		NamedPayload notification=(NamedPayload)data;
		
		String eventName=notification.name;
		// The branches are tested in order. A BOOKMARKS_NOT_FETCHED event while syncPending is
		// true is taken by the earlier sync branch, so the combined bookmarks branch sees it only
		// outside sync.
		if (eventName.equals("BOOKSHELF_NO_DATA")) {
			bookshelfStore.removeObserver(this);
			S("BOOKSHELF_NO_DATA");
		}
		else if (eventName.equals("BOOKSHELF_DATA_FETCHED"))	{
			// A failure to hide the loading dialog is printed and does not stop the shelf from
			// being rebuilt.
			try{LoadingDialog.getInstance().hide();}catch(Exception e){e.printStackTrace();}
			rawBooks=(ArrayList<JSONObject>)notification.payload;
			// The steps must run in this order: books from rows, lists from books, the selected
			// index from the library list, then JSON from the lists.
			books=buildBooks(rawBooks);
			rebuildMembershipLists();
			updateSelectedIndex();
			JSONObject jsonObject=buildBookshelfJson();
			S("checkNetworkStatusForBookshelfUpdate");
			a("BOOKSHELF_DATA_FETCHED", jsonObject);
		}
		else if (eventName.equals("BOOKDETAIL_NO_DATA")) {
			bookshelfStore.removeObserver(this);
			// The disk read runs in the background. The flag set on the next line is already true
			// when the detail event from that read arrives.
			loadBookDetailFromDisk();
			fetchedFromServer=true;
		}
		else if (eventName.equals("BOOKDETAIL_DATA_FETCHED"))
		{
			bookshelfStore.removeObserver(this);
			onBookDetailFetched(notification);
			JSONObject json=new JSONObject();
			try {
				json.put("fetchedFromServer", fetchedFromServer);json.put("booksList", books);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// On first population, the file at the book-detail path is deleted and the flag is set
			// to 1, so this happens only once per book.
			if (currentBook.getBookDetailPopulated()==0){deleteBookCover(currentBook.getBookId());setBookDetailPopulated(currentBook.getBookId(), 1);}
			a("BOOKDETAIL_FETCHED", json.toString());fetchedFromServer=false;
		}
		else if (eventName.equals("ANNOTATION_DATA_FETCHED")&&ReaderFlags.annotationSyncEnabled&&syncPending)
		{
			// notifyEvent clears syncPending and detaches this object, so later store events skip
			// all three sync branches.
			notifyEvent(OPReaderObserver.OP_ANNOTATIONS_RECEIVED, (JSONArray)notification.payload);
		}
		else if (notification.name.equals("BOOKMARKS_NOT_FETCHED")&&syncPending)
		{
			notifyEvent(OPReaderObserver.OP_BOOKMARKS_RECEIVED, new JSONArray());
		}
		else if (eventName.equals("ANNOTATION_NO_DATA")&&ReaderFlags.annotationSyncEnabled&&syncPending)
		{
			notifyEvent(OPReaderObserver.OP_ANNOTATIONS_RECEIVED, new JSONArray());
		}
		else if (notification.name.equals("BOOKMARKS_FETCHED")||notification.name.equals("BOOKMARKS_NOT_FETCHED"))
		{
			bookshelfStore.removeObserver(this);
			// Both event names are expected to carry a JSON object. An "isDirty" key in it
			// overrides the dirty flag before the bookmarks are used.
			JSONObject jsonRoot=(JSONObject)notification.payload;
			JSONArray bookmarksData=new JSONArray();
			
			try {
				if (jsonRoot.has("isDirty")){setDirty(jsonRoot.getBoolean("isDirty"));}
				if (jsonRoot.has("bookmarksData")){bookmarksData=jsonRoot.getJSONArray("bookmarksData");}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (ReaderFlags.annotationSyncEnabled&&syncPending)
			{
				// During a sync, only bookmarks not marked deleted go to the reader, each trimmed
				// to five fields.
				notifyEvent(OPReaderObserver.OP_BOOKMARKS_RECEIVED, filterDeletedBookmarks(bookmarksData));
			}
			else
			{
				// Outside a sync, the fetched bookmarks replace what the current book parses, and
				// the list is passed on as a string.
				currentBook.parseAnnotations(bookmarksData);
				a("BOOKMARKS_FETCHED", bookmarksData.toString());
				// Follow-up of startBookSync: once bookmarks are loaded, an empty change list is
				// pushed and annotation sync mode is switched off.
				if (annotationSyncPending)
				{
					annotationSyncPending=false;
					((SyncController)proxyRegistry.j("READER_SYNC_PROXY")).pushLocalChanges(new JSONArray());
					((AnnotationManager)proxyRegistry.j("ANNOTATION_PROXY")).setSyncMode(false);
				}
			}
		}
		else if (eventName.equals("successLoadingCoverImage")) {
			// The payload is the saved cover path; onCoverDownloaded recovers the book id from its
			// file name.
			onCoverDownloaded((String)notification.payload);
		}
		else if (eventName.equals("successLoadingCoverImageForRedeem")) {
			// The payload path is applied to the current book, whatever book id the file name
			// holds.
			downloadCoverForRedeemRequest((String)notification.payload,getCurrentBook());
		}
		else if (eventName.equals("failedToLoadFile"))
		{
			s=(String)notification.payload;
			a("FAILED_LOADING_COVER", s);Log.i("eventName", "FAILED_TO_LOAD_FILE");
		}
		else if (eventName.equals("MEMBERSHIP_INFO_FETCHED"))
		{
			JSONArray membershipsJson=null;
			// The payload is a JSON array in string form. If it fails to parse, null is handed to
			// setMemberships.
			String memberships=(String)notification.payload;
			try {
				membershipsJson=new JSONArray(memberships);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			setMemberships(membershipsJson);
			// Only in standalone mode, and only after requestRefresh has asked for it, are the
			// lists rebuilt once the new memberships are in.
			if (ReaderFlags.standaloneMode&&pendingBookshelfFetch)
			{
				pendingBookshelfFetch=false;
				loadBookshelfInBackground();
			}
		}
	}
	
	
	private void onBookDetailFetched(NamedPayload notification) {
		// The parsed detail object goes only into the current book; nothing is written to the
		// store here.
		JSONObject bookJson=(JSONObject)notification.payload;
		currentBook.parseJson(bookJson);
	}
	
	/** Apply the detail file a download saved for the book to the book and its stored row **/
	public void onBookDetailFetched(Book book) {
		// Reads the detail file synchronously on the caller's thread. A read or parse failure is
		// printed and leaves both the book and its stored row unchanged.
		try {
			JSONObject bookJson=new JSONObject(AppUtils.getInstance().readFileText(storage.getBookDetailPath(book.getBookId())));
			book.parseJson(bookJson);
			bookshelfStore.updateBookDetail(bookJson, book.getBookId());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** Store the current book's bookmarks under its id **/
	public void saveCurrentBookshelf() {
		// Does nothing when no book is current.
		if (currentBook!=null) saveBookshelfState(currentBook.getBookId());
	}
	
	
	private void loadBookDetailFromDisk() {
		// The detail file of the current book is read in the background and applied on the main
		// thread. Both steps read currentBook, so it must not change in between.
		BookshelfAsyncTask<Void,Void,Void> markAnnotationTask=new BookshelfAsyncTask<Void, Void, Void>() {
			JSONObject bookDetailObject=null;
			@Override
			protected void onPostExecute(Void result) {
				if (bookDetailObject!=null)
				{
					// Re-registers this object because the branch that led here detached it, and
					// the store's follow-up to updateBookDetail must reach update.
					bookshelfStore.addObserver(BookshelfManager.this);
					bookshelfStore.updateBookDetail(bookDetailObject, currentBook.getBookId());
				}
				else
				{
					// No readable file: the detail and sync flags are set to 1 for
					// ReaderState.currentBookId, the read status becomes Constants.oneValue, and
					// the detail is requested from the store again.
					saveBookDetailState(ReaderState.currentBookId, 1, 1);
					setReadStatus(Constants.oneValue.intValue());requestBookDetail();
				}
				super.onPostExecute(result);
			}

			@Override
			protected Void doInBackground(Void... params){
				String bookDetailPath=storage.getBookDetailPath(currentBook.getBookId());
				try {
					String bookDetail=AppUtils.getInstance().readFileText(bookDetailPath);
					bookDetailObject=new JSONObject(bookDetail);
				}catch(Exception e){e.printStackTrace();}
				return null;
			}
		};
		markAnnotationTask.execute();
	}
	/** Fetch annotations for the book, syncing from server first when none are stored locally **/
	public void syncBook(String bookId)
	{
		// The flag must be set before the store call so the ANNOTATION_* events take the sync
		// branches of update.
		syncPending=true;
		bookshelfStore.addObserver(this);
		// With local data, the listing is read straight from the store. Otherwise a server sync
		// runs first, and syncBookState then asks for the listing.
		if (bookshelfStore.hasBookmarkOrAnnotation(bookId))
		{
			bookshelfStore.fetchAnnotationListing(bookId);
		}
		else
			syncBookState(bookId, false);
	}

	private void addMembership(JSONObject jsonObject) {
		// Creates the list lazily, so the first membership added ends the null state that
		// rebuildMembershipLists checks for.
		if (memberships==null) memberships=new ArrayList<Subscription>();

		// Missing userId is filled in from the current user. This changes the caller's JSON
		// object, and user must already be set.
		if (!jsonObject.has("userId"))
		{
			try {
				jsonObject.put("userId", user.getId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Subscription m=new Subscription();
		m.parseJson(jsonObject);
		memberships.add(m);
	}
	
	/** Load the shelf from the local store, or ask for a server update when it is already loaded **/
	public void loadBookshelf()
	{
		// The user is re-read on every call, because the membership fetch below is keyed by the
		// user id.
		user=((UserProxy)proxyRegistry.j("USER_PROXY")).getUserInfo();
		// An empty shelf triggers a membership fetch and then a shelf fetch. Their results come
		// back as MEMBERSHIP_INFO_FETCHED and BOOKSHELF_DATA_FETCHED in update.
		if (books.isEmpty())
		{
			bookshelfStore.addObserver(this);
			bookshelfStore.fetchMembership(user.getId());
			bookshelfStore.fetchBookshelf(eReaderEnabled);
		}
		else
			S("checkNetworkStatusForBookshelfUpdate");
	}
	
	/** Download cover for specified book on demand **/
	public void downloadCover(String bookId)
	{
		// The cover is saved as the book id plus the png extension inside the book folder.
		// onCoverDownloaded depends on this name to find the book again.
		String destination=storage.getBookDir(bookId);
		String destinationFileName=bookId+Constants.pngExtension;
		String url;
		Book b=findBookById(bookId);
		// An id not on the shelf starts no download.
		if (b!=null)
		{
			url=b.getCoverUrl();
			networkMonitor.downloadFile(url, destination, destinationFileName, "successLoadingCoverImage");
		}
	}
	
	/** Download cover from the given url into the book folder **/
	public void downloadCoverTo(String bookId,String path)
	{
		// Same file name and result event as downloadCover, but the URL comes from the caller, so
		// the book need not be on the shelf.
		String destination=storage.getBookDir(bookId);
		String destinationFileName=bookId+Constants.pngExtension;
		String url;
		url=path;
		networkMonitor.downloadFile(url, destination, destinationFileName, "successLoadingCoverImage");
	}
	
	/** Delete stored content for the given isbn **/
	public void deleteBookRecord(String bookId)
	{
		// The parameter is handed to deleteIsbnData; removeBookDownloads passes an isbn here.
		bookshelfStore.deleteIsbnData(bookId);
	}
	
	/** Annotations of the current book when there are unsynced changes **/
	public JSONArray getDirtyBookmarks()
	{
		JSONArray t=new JSONArray();
		// When nothing is dirty, the result is an empty array and currentBook is not read.
		if (getDirty())
		{
			t=currentBook.getAnnotationsJson(true);
		}
		return t;
	}
	
	public ArrayList<Book> getBooks()
	{
		return books;
	}
	
	/** Mark the annotation as deleted in the local store **/
	public void deleteAnnotation(String id)
	{
		bookshelfStore.markAnnotationDeleted(id);
		// The success message is sent right after the store call, with no check of its outcome.
		OPReader.notifyObservers(OPReader.TYPE_MESSAGE, new OPEvent(OPReaderObserver.OP_DELETE_SUCCESSFUL, "Delete Annotation Successfull"));
	}
	
	/** Compose shelf data json from in memory data store **/
	private JSONObject buildBookshelfJson()
	{
		// The stored values are the list objects themselves. A null list puts no value under its
		// key, so a missing membership type shows up as a missing key.
		JSONObject jsonRoot=new JSONObject();
		try {
			jsonRoot.put("membership", memberships);
			jsonRoot.put("portal", portalBooks);
			jsonRoot.put("library", libraryBooks);
			jsonRoot.put("organization", organizationBooks);
			// This key matches the eReader membership type string used elsewhere.
			jsonRoot.put("eReader 1.0",eReaderBooks);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonRoot;
	}
	
	
	private String getBookStatus(final Book b) {
		// Status 3 wins over everything else. An empty result means the book is usable, and
		// callers test for it with isEmpty.
		if (b.getBookStatus()==3) return "revokedBook";
		
		ArrayList<Subscription2> subs=b.getSubscriptions();
		
		// Only organization subscriptions can make a book expired. For example, subscriptions
		// [library active, organization expired] give "expired", while [library expired] gives "".
		for (int k=0;k<subs.size();k++)
		{
			Subscription2 m=subs.get(k);
			if (m.getType().equals("organization")&&m.getStatus().equals("expired"))
				return "expired";
		}
		return "";
	}
	
	/** Load enrichments for the book into memory **/
	private void loadEnrichments(Book b)
	{
		// Works only when no enrichments are loaded. The lookup order is another shelf copy with
		// the same isbn, then stored rows, then enrichments.json in the open archive.
		if (b.getEnrichments().size()<1)
		{
			ArrayList<ContentItem> chapters=findChapters(b.getIsbn());
			if (chapters!=null)
			{
				// The chapter list found on another copy is set on this book as is, not rebuilt.
				b.setEnrichments(chapters);
			}
			else
			{
				JSONArray jsonEnrichments=bookshelfStore.getEnrichments(b.getIsbn());
				if (jsonEnrichments!=null&&jsonEnrichments.length()>0)
				{
					b.parseEnrichments(jsonEnrichments,b.getBookId(),useCache);
				}
				else
				{
					// Reads from contentLoader, so the archive must already be open, as
					// loadBookFiles makes sure.
					String enrichmentsFilePath=resolveBookFile("enrichments.json", b);
					String enrichmentsString=contentLoader.readText(enrichmentsFilePath);
					if (!enrichmentsString.equals(""))
					{
						JSONArray enrichmentsArray;
						try {
							enrichmentsArray=new JSONArray(enrichmentsString);
							// The archive contents are stored first, so the next load for this
							// isbn takes the stored-rows branch.
							bookshelfStore.insertEnrichments(enrichmentsArray,b.getIsbn(),b.getBookId(),useCache);
							b.parseEnrichments(enrichmentsArray,b.getBookId(),useCache);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	private ArrayList<ContentItem> findChapters(String isbn) {
		ArrayList<String> bookIds;
		// Looks only when more than one book id shares the isbn, and returns the first non-empty
		// enrichment list among them. The calling book itself is empty at this point and is passed
		// over.
		bookIds=bookshelfStore.getBookIdsForIsbn(isbn);
		int count=bookIds.size();
		ArrayList<ContentItem> chapters;
		if (count>1)
		{
			for (int j=0;j<count;j++){
				chapters=findBookById(bookIds.get(j)).getEnrichments();
				if (chapters.size()>0) return chapters;
			}
		}
		return null;
	}
	
	/** Load quizzes if any for the specified book into memory **/
	private void loadQuizzes(Book b)
	{
		// Reads quizs.json from the open archive, and only when the book has no topics yet. An
		// empty read leaves the topics as they are.
		if (b.getTopics().size()<1)
		{
			String questionsFilePath=resolveBookFile("quizs.json", b);
			String questionsString=contentLoader.readText(questionsFilePath);
			if (!questionsString.equals(""))
			{
				b.parseTopics(questionsString);
			}
		}
	}

	/** Resolve a file name relative to the folder of the book's package document **/
	public String resolveBookFile(String fileName,Book b)
	{
		String t=b.getPackageDocPath();
		// Example: package path "/OEBPS/content.opf" loses its leading slash. Asking for
		// "quizs.json" then yields "OEBPS/quizs.json", while a path with no slash returns the file
		// name unchanged.
		if (t.indexOf("/")==0)t=t.substring(1,t.length());
		
		if (t.contains("/"))fileName=t.substring(0,t.lastIndexOf('/')+1)+fileName;
		return fileName;
	}

	/** Add a local membership record **/
	private void addSubscription(String type,String expiry,String status)
	{
		// The membership is written to the store as an insert first and then added in memory. It
		// always carries the current user id and the DRM flag set to true.
		JSONObject subscription=new JSONObject();
		try {
			subscription.put("type", type);subscription.put("expiry", expiry);
			subscription.put("userId", user.getId());subscription.put("status", status);
			subscription.put(Constants.drmEnabledKey, true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		bookshelfStore.saveMembership(subscription, "insert");
		addMembership(subscription);
	}
	
	private boolean isAllowedKey(String key)
	{
		// Matches by substring: the key "library" is allowed by an entry "libraryBooks" as well as
		// by "library".
		for (int i=0;i<allowedKeys.length;i++)
		{
			if (allowedKeys[i].contains(key))
				return true;
		}
		return false;
	}
	
	private JSONObject buildBooksJson()
	{
		JSONObject books=new JSONObject();
		JSONArray booksArray=new JSONArray();
		try{
			if (this.books!=null&&this.books.size()>0)
			{
				for (int i=0;i<this.books.size();i++)
				{
					Book currentBook=this.books.get(i);
					// eReader entries are recognised by their search DB path and left out of the
					// snapshot; replaceEReaderBooks uses the same test.
					if (!currentBook.getSearchDbPath().equals("eReader 1.0"))
					{
						JSONObject bookRecord=new JSONObject();
						bookRecord.put("id", currentBook.getBookId());
						bookRecord.put("bookStatus", currentBook.getBookStatus());
						bookRecord.put("subscriptions", currentBook.getSubscriptionJsonArray());
						bookRecord.put("version", currentBook.getVersion());
						// pendingInvites is sent only when AppConstants2.version is 2.
						if (AppConstants2.version==2)
							bookRecord.put("pendingInvites", currentBook.getPendingInvites());
						// A last-read location is sent only when it parses as JSON and has a
						// timestamp.
						JSONObject readLocation=parseJsonSafe(currentBook.getLastReadLocation());
						if (readLocation!=null&&readLocation.has("timestamp"))
						{
							bookRecord.put("lastReadLocation", readLocation);
						}
						booksArray.put(bookRecord);
					}
				}
			}
			books.put("books", booksArray);
		}
		catch(JSONException ex){ex.printStackTrace();}
		return books;
	}
	
	private JSONObject buildSyncRequest()
	{
		// lastSyncTime "0" asks for a full sync of annotations, settings and bookmarks.
		JSONArray syncFilter=new JSONArray();
		syncFilter.put("annotations");syncFilter.put("settings");syncFilter.put("bookmarks");
		JSONObject jsonRoot=new JSONObject();
		JSONObject snapshot=new JSONObject();
		try {
			jsonRoot.put("lastSyncTime", "0");jsonRoot.put("syncFilter",syncFilter);
			// Outside test mode, the request itself is sent. In test mode it is wrapped as a
			// string under "syncData".
			if (!ApiUrls.testMode) return jsonRoot;
			snapshot.put("syncData", jsonRoot.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return snapshot;
	}
	
	private JSONObject parseJsonSafe(String toc)
	{
		try {
			if (toc!=null&&!toc.equals(""))
				return new JSONObject(toc);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/** Load shelf data from cloud **/
	public void fetchBookshelf()
	{
		// Cancelling and dropping the old task makes sure only the newest response is applied.
		if (bookshelfFetchTask!=null&&bookshelfFetchTask.getStatus()!=AsyncTask.Status.FINISHED)
		{
			bookshelfFetchTask.cancel(true);
			bookshelfFetchTask=null;
		}
		
		bookshelfFetchTask=new BookshelfAsyncTask<Void,Void,String>() {
			LoadingDialog ld=LoadingDialog.getInstance();
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (ReaderFlags.standaloneMode)if (ld!=null) ld.hide();
				String refreshedShelf=result;
				// A null result (the request threw) or an empty result is ignored, so the shelf
				// stays as it was.
				if (refreshedShelf!=null&&!refreshedShelf.equals(""))
				{
					JSONObject bookshelf;
					try {
						bookshelf=new JSONObject(refreshedShelf);
						// A response with an "error" key takes the error path and never reaches
						// applyServerBookshelf.
						if (bookshelf.has("error"))
						{
							String errorCode = bookshelf.optString("error");
							proxyRegistry.a("INITIALIZE_EXCEPTION_HANLDER",errorCode,bookshelf.optString("message"));
						}
						else
							applyServerBookshelf(bookshelf);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The loading dialog is shown here and hidden in onPostExecute, both only in
				// standalone mode.
				if (ReaderFlags.standaloneMode) ld.showMessage("Loading...","",false);
			}

			@Override
			protected String doInBackground(Void... params) {
				ApiClient bookS;
				bookS=new ApiClient();
				String serverResponse="";
				// The request body is always {"books":[]}, so the server has no local state to
				// compare with.
				JSONObject bookshelf;bookshelf=new JSONObject();
				try {
					bookshelf.put("books", new JSONArray());
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				
				try {
					HashMap<String,String> customHeaders=new HashMap<String, String>();
					// The header carries the resourceLinkEnabled flag as the text "true" or
					// "false".
					customHeaders.put("resourceLink", resourceLinkEnabled?"true":"false");
					serverResponse=bookS.postWithHeaders(ApiUrls.getBookshelfUrl(),bookshelf.toString(),null,customHeaders);
				} catch (Exception e) {
					return null;
				}
				return serverResponse;
			}
		};
		bookshelfFetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** Apply and renew memberships in the shelf content **/
	private void applyServerBookshelf(JSONObject bookshelf) {
		// If "books" is missing, both arrays stay null. If "membership" is present but "books" is
		// not, only memberships are set. Either way the null arrays are passed on.
		JSONArray books_json = null;JSONArray memberships = null;
		try {
			memberships = bookshelf.getJSONArray("membership");
			books_json = bookshelf.getJSONArray("books");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Memberships are merged before the books are saved, so the default memberships exist
		// before the store reports the new shelf.
		syncMemberships(memberships);
		bookshelfStore.addObserver(this);
		// The eReader library is emptied first, because saveBookshelf refills it from this
		// response.
		if (eReaderEnabled) bookshelfStore.clearOp1Library();
		// This object is registered just before the save, so the store's resulting event reaches
		// update.
		bookshelfStore.saveBookshelf(books_json, eReaderEnabled,createEReaderSubscription());
	}
	
	private void syncMemberships(JSONArray memberships) {
		JSONObject m;
		// With autoRefresh on, default portal and library memberships are created if allowed and
		// missing, and "eReader 1.0" if missing. All of them have expiry "-1" and status active.
		if (autoRefresh)
		{
			if (findMembership("portal")==null&&isAllowedKey("portal"))
			{
				addSubscription("portal", "-1", "active");
			}
			if (findMembership("library")==null&&isAllowedKey("library"))
			{
				addSubscription("library", "-1", "active");
			}
			
			if (findMembership("eReader 1.0")==null)
			{
				addSubscription("eReader 1.0", "-1", "active");
			}
		}

		Subscription mBook;
		try {
			// Each server membership gets the user id and a DRM flag that defaults to true. It is
			// then stored as an update if its type exists, or as an insert otherwise. Example:
			// local [portal] with server [portal, organization] updates portal and inserts
			// organization.
			for (int j = 0; j < memberships.length(); j++) {
				m = (JSONObject) memberships.get(j);
				mBook = findMembership((String) m.get("type"));
				m.put("userId",user.getId());
				if (!m.has(Constants.drmEnabledKey))
					m.put(Constants.drmEnabledKey, true);
				if (mBook != null) {
					bookshelfStore.saveMembership(m,"update");
					mBook.parseJson(m);
				}
				else {bookshelfStore.saveMembership(m,"insert");addMembership(m);}
			}
		} catch (JSONException e) {e.printStackTrace();}
	}
	
	// drops local memberships of types that the server no longer returns
	private void pruneMemberships(JSONArray membershipJson) {
		try {
			// Merging first makes sure every server type exists locally before the unmatched ones
			// are looked for.
			syncMemberships(membershipJson);
			int i=0;
			// The index moves on only when an entry is kept. When an entry is removed, the next
			// one slides into position i.
			while (i<memberships.size())
			{
				Boolean found=false;
				String type=memberships.get(i).getType();
				for (int j=0;j<membershipJson.length();j++)
				{
					if (type.equals((String)((JSONObject)membershipJson.get(j)).get("type")))
					{
						found=true;
						i++;
						break;
					}
				}
				// The default types portal, library and eReader 1.0 are kept even when the server
				// omits them. Example: local [portal, library, organization] with server [portal]
				// deletes only organization, from the store and from the list.
				if (!found&&!type.equals("portal")&&!type.equals("library")&&!type.equals("eReader 1.0"))
				{
					bookshelfStore.deleteMembership(type);
					memberships.remove(i);
				}
				else if (!found)
				{
					i++;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void setMemberships(JSONArray m)
	{
		// Replaces the whole list. A parse error partway through keeps the memberships added
		// before it.
		memberships=new ArrayList<Subscription>();
		JSONObject json;
		try {
			for(int j=0;j<m.length();j++)
			{
				json=(JSONObject)m.get(j);
				addMembership(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public Subscription findMembership(String type)
	{
		// Returns the first membership of the type, or null while no memberships are loaded.
		if (memberships==null) return null;
		for(int i=0;i<memberships.size();i++)
		{
			Subscription a=memberships.get(i);
			if (a.getType().equals(type))
			{
				return a;
			}
		}
		return null;
	}
	
	// Sort books in bookshelf by last read time
	public void sortByLastRead(){
		// Orders newest read first, using the timestamp in each book's last-read location. A pair
		// where either side fails to parse, such as the library placeholder with an empty
		// timestamp, compares as equal.
		class BookComparatorLastRead implements Comparator<Book>   
		{   
			@Override
			public int compare(Book a, Book b){
				try{
					String date1=getLastTimestamp(a);
					String date2=getLastTimestamp(b);
					Long firstBookLastReadTime=AppUtils.getInstance().parseZonedDateToMillis(date1);
					Long secondBookLastReadTime=AppUtils.getInstance().parseZonedDateToMillis(date2);
					return secondBookLastReadTime.compareTo(firstBookLastReadTime);
				}
				catch(Exception ex){ex.printStackTrace();}
				return 0;
			}   
		}  
		
		ArrayList<Book>[] a=new ArrayList[4];
		a[0]=libraryBooks;a[1]=portalBooks;a[2]=organizationBooks;a[3]=eReaderBooks;
		String[] listStrings={"library","portal","organization","eReader 1.0"};
		// Sorts each list in place, so the next rebuildMembershipLists undoes the order. A failure
		// is caught per list, so one bad list does not stop the others.
		for (int i=0;i<a.length;i++)
		{
			if (a[i]!=null)
			{
				sortKey=listStrings[i];
				try{
					Collections.sort(a[i],new BookComparatorLastRead()); 
				}catch(Exception ex){ex.printStackTrace();}
			}
		}
	}
	
	/** Sort books in each list by the date of the list's subscription, newest first **/
	public int sortByExpiry() {
		ArrayList<Book>[] a=new ArrayList[4];
		a[0]=libraryBooks;a[1]=portalBooks;a[2]=organizationBooks;a[3]=eReaderBooks;
		String[] listStrings={"library","portal","organization","eReader 1.0"};

		for (int i=0;i<a.length;i++)
		{
			if (a[i]!=null)
			{
				sortKey=listStrings[i];
				try{
					// A pair compares as equal unless both books have a subscription of the list's
					// type and both start dates parse to non-zero values. Otherwise the later
					// start date comes first.
					Collections.sort(a[i],new Comparator<Book>() {
						@Override
						public int compare(Book o1, Book o2) {
							try {
								Subscription2 first=o1.findSubscriptionById(sortKey);
								Subscription2 second=o2.findSubscriptionById(sortKey);
								if (first!=null&&second!=null)
								{
									String date1=first.getStartDate();
									String date2=second.getStartDate();
									AppUtils appUtils=AppUtils.getInstance();
									Long firstDate=appUtils.parseDateToMillis(date1);
									Long secondDate=appUtils.parseDateToMillis(date2);
									if (firstDate.longValue()!=0L&&secondDate.longValue()!=0L)
										return secondDate.compareTo(firstDate);
								}
								return 0;
							} catch (Exception ex) {
								ex.printStackTrace();
								return 0;
							}
						}
					});
				}catch(Exception ex){ex.printStackTrace();}
			}
		}
		// Always returns 0.
		return 0;
	}
	

	/** Sort books in bookshelf by specified order parameter **/
	public int sortByTitle(final String order) {
		ArrayList<Book>[] a=new ArrayList[4];
		a[0]=libraryBooks;a[1]=portalBooks;a[2]=organizationBooks;a[3]=eReaderBooks;
		for (int i=0;i<a.length;i++)
		{
			if (a[i]!=null)
			{
				try{
					// Any order value other than "ascending" gives descending order. Titles are
					// trimmed and lower-cased first, so "  beta" sorts as "beta".
					Collections.sort(a[i],new Comparator<Book>() {
						@Override
						public int compare(Book o1, Book o2) {
							// the library's closing placeholder (id "0") has no title
							String title1=o1.getTitle()==null?"":o1.getTitle().trim();title1=title1.toLowerCase();
							String title2=o2.getTitle()==null?"":o2.getTitle().trim();title2=title2.toLowerCase();
							
							if (title1.equals("")||title2.equals("")) return 0;
							if (order.equals("ascending"))
								 return title1.compareTo(title2) ;
							else
								return title2.compareTo(title1);
						}
					});
				}catch(Exception ex){ex.printStackTrace();}
			}
		}
		return 0;
	}
	
	private void loadBookMetadata(Book b) {
		
		String epubPath=storage.getBookEpubPath(b.getIsbn());
		File epubFile=new File(epubPath);
		if (!epubFile.exists()) return;
		contentLoader=new EncryptedArchive();
		
		// A book with no key opens the archive with an empty key; any other key is decoded with
		// Constants.keyBytes first.
		String key=b.getEncryptionKey();if (key==null||key.equals("")) key="";
		else key=AppUtils.decodeXorBase64(key, Constants.keyBytes);

		contentLoader.open(epubPath, key);
	}

	/** Read the book's TOC from its archive **/
	private void loadToc(Book b,Boolean loadFromServer)
	{
		// loadFromServer forces a re-read even when a TOC is already loaded, but the read still
		// comes from the archive.
		if (b.getTocEntries().size()<1||loadFromServer)
		{
			String tocDataFilePath=resolveBookFile("TOCDataRange.json", b);
			String tocData=contentLoader.readText(tocDataFilePath);
			// TOCDataRange.json is preferred and TOCData.json is the fallback. If both are empty,
			// the book's TOC is left as it was.
			if (tocData.equals(""))
			{
				tocDataFilePath=resolveBookFile("TOCData.json", b);
				tocData=contentLoader.readText(tocDataFilePath);
			}
			
			if (!tocData.equals(""))
			{
				b.setTocJson(tocData);
			}
			
		}
	}
	
	/** Load book meta-data into memory if not available currently **/
	public void loadBookFiles(Book b,String option,Boolean loadTocFromServer)
	{
		// Takes the read path if any one of TOC, enrichments or topics is empty. Option "all"
		// reads all three, while any other option reads only the TOC.
		if (b.getTocEntries().size()<1||b.getEnrichments().size()<1||b.getTopics().size()<1)
		{
			String epubPath=storage.getBookEpubPath(b.getIsbn());
			File epubFile=new File(epubPath);
			// A book with no epub on disk returns before touching contentLoader.
			if (!epubFile.exists()) return;
			contentLoader=new EncryptedArchive();
			String key=b.getEncryptionKey();if (key==null||key.equals("")) key="";
			else key=AppUtils.decodeXorBase64(key, Constants.keyBytes);

			contentLoader.open(epubPath, key);
			if (contentLoader.isOpen())
			{
				loadToc(b, loadTocFromServer);
				if (option.equals("all"))
				{
					loadEnrichments(b);
					loadQuizzes(b);
				}
			}
			// Closed and dropped on the read path whether or not the open succeeded.
			contentLoader.close();contentLoader=null;
		}
		else
		{
			// Everything is loaded already, so only an open archive is kept ready. It opens one if
			// none exists, and reopens it when setCurrentBook found a different book.
			if (contentLoader==null){loadBookMetadata(b);}
			else if (!sameBookAsCurrent&&contentLoader.isOpen()){ contentLoader.close();loadBookMetadata(b);}
		}
	}
	
	/** Rebuild the shelf lists from memory and publish them **/
	public void refreshBookshelf()
	{
		// Works only from memory, without asking the store or the server.
		rebuildMembershipLists();
		updateSelectedIndex();
		a("UPDATED_BOOKSHELF", buildBookshelfJson());
	}
	
	/** Save refresh state details for specified book id **/
	public void saveBookDetailState(String bookId,int isBookDetailPopulated, int isSaveSyncPopulated)
	{
		// An id not on the shelf falls back to the current book in memory. The store row is still
		// written under the passed id.
		Book book=findBookById(bookId);
		try {
			if(book == null){
				book = currentBook;
			}
			JSONObject json = new JSONObject();
			try {
				// Both flags are stored together under the "bookDetailAndSaveSync" extra
				// parameter.
				json.put("isSaveSyncPopulated", isSaveSyncPopulated);json.put("isBookDetailPopulated", isBookDetailPopulated);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			bookshelfStore.updateLibraryExtraParam(bookId, "bookDetailAndSaveSync", json);
			
			book.setBookDetailPopulated(isBookDetailPopulated);book.setSaveSyncPopulated(isSaveSyncPopulated);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** Remove downloaded content of every book sharing this book's isbn **/
	public void removeBookDownloads(String bookId)
	{
		// Downloads, sync data and the store record are removed per isbn. The detail flag is reset
		// only for this book, and then every book sharing the isbn is reset and downloaded again.
		if (bookId!=null&&!bookId.equals(""))
		{
			Book book=findBookById(bookId);
			if (book!=null)
			{
				// A book not on the shelf, or an isbn with no stored ids, removes nothing.
				ArrayList<String> bookIds=bookshelfStore.getBookIdsForIsbn(book.getIsbn());
				if (bookIds!=null)
				{
					int count=bookIds.size();
					Book aBook;
					DownloadManagerProxy downloadManager=(DownloadManagerProxy)proxyRegistry.j("DOWNLOAD_PROXY");
					downloadManager.deleteDownloadFiles(book.getIsbn());downloadManager.removeSyncData(book.getIsbn());
					deleteBookRecord(book.getIsbn());
					JSONObject json = new JSONObject();
					try {
						json.put("isBookDetailPopulated", 0);
					} catch (JSONException e) {
						e.printStackTrace();
					}book.setBookDetailPopulated(0);bookshelfStore.updateLibraryExtraParam(bookId, "isBookDetailPopulated", json);
					for(int j=0;j<count;j++){
						aBook=findBookById(bookIds.get(j));
						// Only copies whose updateRequiredOnType is 1 also get their stored data
						// deleted through setBookRead before being downloaded again.
						if (aBook.getUpdateRequiredOnType()==1)
							setBookRead(aBook.getBookId(), true);
						resetBook(aBook);downloadManager.startDownload(aBook.getBookId());
					}
				}
			}
		}
	}

	// reset book state in local db and in its in-memory counterpart
	private void resetBook(Book book) {
		String bookId=book.getBookId();
		Integer none=0;
		book.setSortOrder(0);book.setDownloadStatus(0);book.setReadPage(0);
		bookshelfStore.updateDownloadStatus(none,bookId);
		book.setSearchDbDownloadStatus(0);
		bookshelfStore.updateSearchDbStatus(none,bookId);
		
		book.getTocEntries().clear();
		book.getEnrichments().clear();
		book.getTopics().clear();
		bookshelfStore.removeFilteredToc(bookId);
	}
	
	/** un-link books from shelf as requested **/
	public void unlinkBook(String bookId)
	{
		// With more than one subscription, only the first library subscription is dropped and the
		// book stays on the shelf. With one or none, the book's files and stored data are deleted
		// and it leaves books.
		Book book=findBookById(bookId);int size,i;boolean retain=false;
		ArrayList<Subscription2> subs=book.getSubscriptions();
		size=subs.size();
		Subscription2 m;
		if (size>1)
		{
			for(i=0;i<size;i++)
			{
				m=subs.get(i);
				if (m.getType().equals("library"))
				{
					// Removes at most one library subscription, then stops scanning.
					subs.remove(i);break;
				}
			}
			JSONArray jsonSubs=book.getSubscriptionJsonArray();
			JSONObject json=new JSONObject();
			try {
				json.put("subscriptions", jsonSubs);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The shortened subscription array is written back, so the book lands on another list
			// at the next rebuild.
			bookshelfStore.updateLibraryExtraParam(book.getBookId(), "subscriptions", json);
			removeFromPortal(bookId);
		}
		else
		{
			removeFromPortal(bookId);
			DownloadManagerProxy downloadManager=(DownloadManagerProxy)AppFacade.getInstance().j("DOWNLOAD_PROXY");
			downloadManager.deleteStaleFiles(bookId,retain);downloadManager.deleteBook(bookId);
			bookshelfStore.deleteBookData(bookId,retain);
			books.remove(book);
		}
	}
	
	/** Remove the book from the shelf and delete its downloads **/
	public void removeBook(String bookId)
	{
		// retain is false, so stale files are deleted and setBookRead gets false for its isOp1Book
		// argument.
		Book book=findBookById(bookId);Boolean retain=false;
		DownloadManagerProxy downloadManager=(DownloadManagerProxy)AppFacade.getInstance().j("DOWNLOAD_PROXY");
		downloadManager.deleteStaleFiles(bookId,retain);downloadManager.deleteBook(bookId);
		setBookRead(bookId, retain);
		// The lists and the index are rebuilt before publishing, so the removed book disappears
		// from every list.
		books.remove(book);rebuildMembershipLists();updateSelectedIndex();
		a("UPDATED_BOOKSHELF", buildBookshelfJson());
	}
	
	/** Reset detail state and delete stored data for the specified book id **/
	public void setBookRead(String bookId,Boolean isOp1Book)
	{
		saveBookDetailState(bookId, 0, 0);
		// The Boolean is passed as isOp1Book to deleteBookData.
		bookshelfStore.deleteBookData(bookId,isOp1Book);
	}
	
	private void addBook(JSONObject o)
	{
		// The book is inserted into the store before the in-memory copy is created. The new Book
		// is observed like every other shelf book.
		bookshelfStore.saveBookDetail(o,"insert",null);
		Book book=new Book();
		book.parseJson(o);books.add(book);
		book.addObserver(this);
	}
	
	// drops the book from the library list
	private void removeFromPortal(String bindingBookId){
		// Only the first matching entry is removed, and only from the library list.
		for (int j=0;j<libraryBooks.size();j++)
		{
			if (libraryBooks.get(j).getBookId().equals(bindingBookId))
			{
				libraryBooks.remove(j);
				break;
			}
		}
		// Keeps selectedIndex pointing at the library placeholder after the list gets shorter.
		updateSelectedIndex();
	}
	
	/** Use the locally stored cover when it exists **/
	private void loadCoverAndSubsIdFromEpub(Book b)
	{
		if (b!=null)
		{
			String bookId=b.getBookId();
			String destination=storage.getBookDir(bookId);
			String destinationFileName=bookId+Constants.pngExtension;
			File  f=new File(destination, destinationFileName);
			if (f.exists())
			{
				// The cover URL is switched to the local cover path only when the downloaded png
				// exists.
				b.setCoverUrl(storage.getBookCoverPath(bookId));
			}
		}
		
	}
	
	private void onCoverDownloaded(String path) {
		String[] pathComponents=path.split(File.separator);
		// Example: a path ending in "/b42/b42.png" gives the last component "b42.png", which the
		// png extension split turns into the book id "b42".
		Book book=findBookById(pathComponents[pathComponents.length-1].split(Constants.pngExtension)[0]);
		// A file name that matches no book leaves everything unchanged.
		if (path!=null&&book!=null)
		{
			book.setCoverUrl(path);
			// The book fires its own event, so views observing that book learn that the cover
			// changed.
			book.fireEvent("coverImageDownloaded", null);
		}
	}
	
	private void downloadCoverForRedeemRequest(String path,Book b) {
		String[] pathComponents=path.split(File.separator);
		String bookId=pathComponents[pathComponents.length-1].split(Constants.pngExtension)[0];
		if (path != null) {
			// The cover goes onto the passed book without checking the id taken from the file
			// name.
			b.setCoverUrl(path);
			b.fireEvent("coverImageDownloaded", null);
		}
	}
	
	
	public Book findBookByIsbn(String isbn)
	{
		// The isbn match ignores case, and the first match wins.
		int size=books.size();
		Book book;
		for(int i=0;i<size;i++)
		{
			book=books.get(i);
			if(book.getIsbn().equalsIgnoreCase(isbn))
				return book;
		}
		return null;
	}
	
	public Book findBookByLocalId(String localId)
	{
		// The store maps the local id to a book id, and the lookup on the shelf then ignores case.
		String bookId=bookshelfStore.getBookIdForLinkedResource(localId);
		return findBookById(bookId);
	}
	
	public Book findBookByResourceLink(String resourceLinkId){
		int size=books.size();
		Book book;
		for(int i=0;i<size;i++)
		{
			book=books.get(i);
			// Books with a null or empty resource link never match, even when the query is empty.
			if(book.getResourceLinkId()!=null&&book.getResourceLinkId().length()>0&&book.getResourceLinkId().equalsIgnoreCase(resourceLinkId))
				return book;
		}
		return null;
	}
	
	public Book findBookById(String bookId)
	{
		int size=books.size();
		Book book;
		for(int i=0;i<size;i++)
		{
			book=books.get(i);
			// The id match ignores case, so "AB1" finds "ab1".
			if(book.getBookId().equalsIgnoreCase(bookId))
				return book;
		}
		return null;
	}
	
	public void setDirty(Boolean value)
	{
		dirty=value;
	}

	public void setExtraInfo(JSONObject json)
	{
		extraInfo=json;
	}
	/** Set current book in context **/
	public void setCurrentBook(String bookId)
	{
		if (currentBook!=null)
		{
			// Records whether the same id was requested again. loadBookFiles uses this to decide
			// whether an open archive can be kept.
			sameBookAsCurrent=currentBook.getBookId().equals(bookId);
		}
		if (currentBook==null||(!currentBook.getBookId().equals(bookId)))
		{
			
			// The Book object is replaced only for a different id. An id not on the shelf makes
			// currentBook null.
			currentBook=findBookById(bookId);
		}
		
		DeeplinkSelection deeplink=((UserProxy)proxyRegistry.j("USER_PROXY")).getDataScheme();
		
		// The book is cleared on every call, even when the same book is set again.
		currentBook.clearAll();
		
		if (deeplink!=null)
		{
			ArrayList<String> tags=deeplink.getTags();
			if (tags!=null)
			{
				// Deeplink tags become both the chapter filter and the restricted chapters.
				currentBook.setChapterFilter(tags);currentBook.setRestrictedChapters(tags);
			}
		}
		
		// Only books with download status 1 load all archive files, with the TOC always read
		// again.
		if (currentBook.getDownloadStatus()==1)
			loadBookFiles(currentBook,"all",true);
	}
	
	public void setCurrent(Book aBook) {
		// Sets the book without clearing it, applying deeplink tags or loading any files.
		this.currentBook=aBook;
	}
	
	public JSONObject getSettings()
	{
		return currentBook.getSettings();
	}
	
	/** Save reader settings for the specified book **/
	public void saveSettings(String bookId,JSONObject json)
	{
		JSONObject settings=new JSONObject();
		try {
			// Settings are stored as a JSON string under "settings". The in-memory copy goes to
			// the current book whatever bookId was passed.
			settings.put("settings", json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		bookshelfStore.updateLibraryExtraParam(bookId, "settings", settings);
		currentBook.setSettings(json);
	}
	
	/** Set a single settings flag for the current book **/
	public void setSettingFlag(String key,boolean value)
	{
		JSONObject json=null;
		json=currentBook.getSettings();
		if (json!=null)
		{
			try{
				json.put(key, value);
			}catch(JSONException e){e.printStackTrace();}
			// Settings are saved under ReaderState.currentBookId. A null settings object leaves
			// everything unchanged.
			saveSettings(ReaderState.currentBookId,json);
		}
	}
	
	public void setAllowSync(Boolean value)
	{
		currentBook.setAllowSync(value);
	}
	
	public JSONObject getBookshelfJson()
	{
		// Built fresh from the current lists on every call.
		return buildBookshelfJson();
	}
	
	public JSONObject getExtraInfo()
	{
		return extraInfo;
	}
	
	public Boolean getDirty()
	{
		return dirty;
	}
	
	public int getSelectedIndex()
	{
		return selectedIndex;
	}
	
	private void loadBookshelfInBackground()
	{
		// The background step does nothing. The task only moves the rebuild to the main thread
		// after the current message. Unlike refreshBookshelf, it does not update selectedIndex.
		new AsyncTask<Void,Void,Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The lists and JSON are built on the main thread once the task completes.
				rebuildMembershipLists();
				JSONObject jsonObject=buildBookshelfJson();
				a("BOOKSHELF_DATA_FETCHED", jsonObject);
			}
		}.execute();
		
	}
	
	public void setAutoRefresh(Boolean autoRefresh,String[] allowedKeys)
	{
		this.autoRefresh=autoRefresh;
		this.allowedKeys=allowedKeys;
	}
	
	public String getSearchText()
	{
		return searchText;
	}
	
	public boolean hasOrganizationBooks()
	{
		boolean result=false;
		// Can only be true when autoRefresh is off and the organization list holds at least one
		// book.
		if (!autoRefresh)
		{
			if (organizationBooks!=null&&organizationBooks.size()>0)
				result=true;
		}
		return result;
	}
	
	public void requestRefresh()
	{
		// Does nothing on an empty shelf. Otherwise it fetches memberships and flags the shelf to
		// be rebuilt when the MEMBERSHIP_INFO_FETCHED event arrives in standalone mode.
		if (books.size()>0)
		{
			user=((UserProxy)proxyRegistry.j("USER_PROXY")).getUserInfo();
			bookshelfStore.addObserver(this);
			bookshelfStore.fetchMembership(user.getId());
			pendingBookshelfFetch=true;
		}
	}
	
	public void setSearchQuery(String query)
	{
		searchText=query;
		// Only an empty query sets searchEmpty; a non-empty query leaves it as it was.
		if (query.equals("")) searchEmpty=true;
	}
	
	public void searchBookshelf(String query)
	{
		// The lists are rebuilt from books only when the query changed. Running the same query
		// again filters lists that are already filtered, which gives the same result.
		if (!searchText.equals(query)) rebuildMembershipLists();
		searchText=query;
		refreshFilteredLists();
		a("bookshelfSearchActionPerformed", buildBookshelfJson());
	}
	
	/**Split the books into the lists of their first membership type**/
	public void rebuildMembershipLists() {
		try{
			// Only types that have a membership get a new list. A list whose membership is absent
			// keeps whatever it held before, and any exception is printed and stops the rebuild.
			if (memberships==null) return;
			String itemType;
			for (int i=0;i<memberships.size();i++)
			{
				itemType=memberships.get(i).getType();
				// Each book goes to the list of its first subscription type, subject to the plan
				// filter.
				ArrayList<Book> bookShelf=filterBooksByType(itemType);
				if (itemType.equals("portal")) {portalBooks=new ArrayList<Book>();portalBooks=bookShelf;}
				else if (itemType.equals("library")) { 
					libraryBooks=new ArrayList<Book>();libraryBooks=bookShelf;
					// placeholder entry with id "0" closes the library list
					Book t=new Book();t.setBookId("0");libraryBooks.add(t);
				}
				else if (itemType.equals("organization")) {organizationBooks=new ArrayList<Book>();organizationBooks=bookShelf;}
				else if (itemType.equals("eReader 1.0")) {eReaderBooks=new ArrayList<Book>();eReaderBooks=bookShelf;}
			}
		}catch(Exception ex){ex.printStackTrace();}
	}
	
	public void refreshUserBooks()
	{
		user=((UserProxy)proxyRegistry.j("USER_PROXY")).getUserInfo();
		// An empty shelf is reloaded from the store. A loaded shelf is sent to the reader and then
		// posted to the server.
		if (books.size()<=0) reloadBookshelf();
		else
		{
			sendBookshelfToReader();
			syncBooksToServer();
		}
	}
	
	private void syncBooksToServer()
	{
		// The snapshot is built on the calling thread before the task starts, so later changes to
		// books do not affect this request.
		final String currentShelf=buildBooksJson().toString();

		// Cancels an unfinished earlier post so that its late response cannot overwrite the newer
		// one.
		if (loginTask!=null&&loginTask.getStatus()!=AsyncTask.Status.FINISHED)
		{
			Log.d("logintask","asynctask canceled");
			loginTask.cancel(true);
		}
		
		loginTask=new BookshelfAsyncTask<Void,Void,String>(){

			@Override
			protected String doInBackground(Void... params) {
				String response="";
				ApiClient bookshelfManager=new ApiClient();
				HashMap<String,String> customHeaders=new HashMap<String, String>();
				customHeaders.put("resourceLink", resourceLinkEnabled?"true":"false");
				try {
					response=bookshelfManager.postWithHeaders(ApiUrls.getBookshelfUrl(), currentShelf, null,customHeaders);
				} catch (Exception e1) {
					return null;
				}
				return response;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// every answer ends the pull, a failed or empty one too (a hosted shelf gets no refreshed shelf then)
				BookshelfManager.this.S("removeSwipeRefreshListener");
				if (result!=null&&!result.equals(""))
				{
					JSONObject serverResponse;
					try {
						serverResponse=new JSONObject(result);
						// A response with an error key goes to the error path. Any other parsed
						// object registers this object with the store before it is applied.
						if (serverResponse.has("error"))
						{
							String errorCode=serverResponse.optString("error");
							proxyRegistry.a("INITIALIZE_EXCEPTION_HANLDER",errorCode,serverResponse.optString("message"));
						}
						else
						{
							bookshelfStore.addObserver(BookshelfManager.this);
							applyBookshelfResponse(result);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// Only a body that does not parse as JSON reaches this failure call.
						BookshelfManager.this.S("bookshelfUpdateFailed");
					}
				}
			}
		};
		loginTask.execute();
	}
	
	private void applyBookshelfResponse(String result) {
		JSONArray books_json=null;
		try {
			JSONObject bookshelf=new JSONObject(result);
			// "books" is read before "membership". If only the membership key is missing, the
			// books are still applied but memberships are not pruned.
			books_json = bookshelf.getJSONArray("books");
			JSONArray membershipJson=bookshelf.getJSONArray("membership");
			pruneMemberships(membershipJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		boolean newEntries=false,update=true;
		JSONArray eBooks=new JSONArray();
		
		if (books_json!=null)
		{
			JSONObject b;
			Book book=null;
			String key=null,type=null;
			JSONArray bookUpdates=new JSONArray();
			for (int j=0;j<books_json.length();j++)
			{
				try{
					b=(JSONObject) books_json.get(j);
					key=b.getString("id");type=b.optString("type");
					
					// With eReader on, eReader entries are set aside for replaceEReaderBooks
					// instead of being matched against the shelf.
					if (eReaderEnabled&&type.equals("eReader 1.0"))
					{
						eBooks.put(b);
					}
					else
					{
						book=findBookById(key);
						if (book!=null)
						{
							// Entries without "version" are ignored. A version plus bookStatus
							// means a full update. A version alone only refreshes invites and the
							// last-read location.
							if (b.has("version"))
							{
								if (b.has("bookStatus"))
								{
									// Changes are checked against the old Book before
									// applyBookUpdate overwrites its fields, and only outside
									// standalone mode.
									if (!ReaderFlags.standaloneMode)
										checkBookChanges(book,b,bookUpdates);
									applyBookUpdate(b);
								}
								else
								{
									if (b.has("pendingInvites")) savePendingInvites(book,b);
									if (b.has("lastReadLocation")) saveLastReadLocation(book,b.getString("lastReadLocation"));
								}
							}
						}
						else
						{
							// Unknown ids are added as new books and reported with download status
							// 0.
							newEntries=true;addBook(b);
							if (!ReaderFlags.standaloneMode)
								addBookDownloadStatus(b,bookUpdates,key,0);
						}
					}
				}catch(JSONException ex){ex.printStackTrace();}
			}
			if (!ReaderFlags.standaloneMode)
			{
				if (bookUpdates.length()>0)
				{
					OPReader.notifyObservers(OPReader.TYPE_MESSAGE, new OPEvent(OPReaderObserver.OP_BOOKSHELF_UPDATED_DATA_RECEIVED, bookUpdates));
				}
			}
			if (newEntries)
			{
				// New books may belong to the active filtered plan, so the plan is fetched again
				// to refresh its id list.
				if (planActive&&planFiltered) fetchPlan(new JSONObject());
			}
		}
		
		if (eReaderEnabled) replaceEReaderBooks(eBooks);
		
		// The lists are rebuilt when the response held any books or an empty search is pending.
		// Example: one unchanged book still triggers a rebuild, because the array length is 1.
		if ((books_json!=null&&books_json.length()>0)||searchEmpty)
		{
			Log.d("reader", "bookshelflist updated::");
			searchEmpty=false;
			rebuildMembershipLists();
			updateSelectedIndex();
			refreshFilteredLists();
			update=false;
		}
		// If nothing triggered a rebuild, the lists are still built once while portal or library
		// is missing and autoRefresh is on.
		if ((portalBooks==null||libraryBooks==null)&&autoRefresh&&update)
		{
			rebuildMembershipLists();
			updateSelectedIndex();
		}
		
		a("UPDATED_BOOKSHELF", buildBookshelfJson());
	}
	
	// replaces the eReader books on the shelf and in the store with the given ones
	private void replaceEReaderBooks(JSONArray eBooks) {
		// Stepping j back after a removal makes the loop look at the element that moved into the
		// freed slot.
		for (int j=0;j<books.size();j++)
		{
			Book book=books.get(j);
			if (book.getSearchDbPath().equals("eReader 1.0"))
			{
				books.remove(book);
				j--;
			}
		}
		if (eReaderBooks!=null) eReaderBooks.clear();
		// The store's eReader library is emptied even when eBooks is empty, so an empty answer
		// removes all eReader books.
		bookshelfStore.clearOp1Library();
		if (eBooks!=null)
		{
			for (int j=0;j<eBooks.length();j++)
			{
				try {
					JSONObject jsonBook=eBooks.getJSONObject(j);
					// Each eReader book gets the fixed eReader subscription, so filterBooksByType
					// puts it on the eReader list.
					jsonBook.put("subscriptions", createEReaderSubscription());
					bookshelfStore.insertOp1Library(jsonBook);
					Book book=new Book();
					book.parseJson(jsonBook);
					loadCoverAndSubsIdFromEpub(book);
					books.add(book);
					book.addObserver(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void refreshFilteredLists()
	{
		// An empty search leaves the lists unfiltered.
		if (searchText.equals("")) return ;
		portalBooks=filterBooksBySearch(portalBooks);
		libraryBooks=filterBooksBySearch(libraryBooks);
		organizationBooks=filterBooksBySearch(organizationBooks);
		eReaderBooks=filterBooksBySearch(eReaderBooks);
	}
	
	private ArrayList<Book> filterBooksByType(String type)
	{
		ArrayList<Book> bookCollection=new ArrayList<Book>();
		Book a;
		ArrayList<Subscription2> subs;
		for (int j=0;j<books.size();j++)
		{
			a=books.get(j);
			subs=a.getSubscriptions();
			// Only the first subscription decides the list. Example: subscriptions [library,
			// organization] put a book on the library list alone, and a book with no subscriptions
			// goes on none.
			if (subs!=null&&subs.size()>=1)
			if (subs.get(0).getType().equals(type))
			{
				// The plan filter applies only when the plan is both active and filtered.
				if (planFiltered&&planActive)
				{
					if (planBookIds.contains(a.getBookId()))
						bookCollection.add(a);
				}
				else
					bookCollection.add(a);
			}
		}
		return bookCollection;
	}
	
	private String getLastTimestamp(Book b) {
		JSONObject jsonTimeStamp;
		String time=b.getLastReadLocation();
		String timeStamp="";

		// Returns "" for a missing or unparsable location or a missing timestamp. The comparators
		// then treat such books as equal to any other.
		try {
			if (time!=null)
				if (!time.equals(""))
				{
					jsonTimeStamp=new JSONObject(time);
					if(jsonTimeStamp.has("timestamp")){
						timeStamp=jsonTimeStamp.getString("timestamp");
					}
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timeStamp;
	}
	
	public void setPlanFromJson(JSONObject plan)
	{
		// Applies the plan synchronously, without a server call.
		loadPlan(plan);
	}
	
	public void fetchPlan(final JSONObject plan)
	{
		new BookshelfAsyncTask<Void,Void,String>(){

			@Override
			protected void onPostExecute(String planData) {
				super.onPostExecute(planData);
				// Null or empty responses are ignored. On success, the fetched book list replaces
				// the plan's own list before it is loaded.
				if (planData!=null&&!planData.equals("")){
					try {
						JSONObject json=new JSONObject(planData);
						if (json.has("error"))
						{
							int errorCode = json.getInt("error");
							
							proxyRegistry.a("INITIALIZE_EXCEPTION_HANLDER",errorCode,json.optString("message"));
						}
						else{
							if (json.has("listOfBooks"))
							{
								JSONArray books=json.getJSONArray("listOfBooks");
								plan.put("listOfBooks", books);
							}
							loadPlan(plan);
							BookshelfManager.this.a("populateSharedPrefernce", plan);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				ApiClient client=new ApiClient();
				String response="";
				// With no "planId" in the plan, the id kept from the last plan is used in the URL.
				if (plan.has("planId"))
					planId=plan.optString("planId");
				String request=ApiUrls.getPlanUrl()+planId;
				response=client.get(request);
				return response;
			}
		}.execute();
	}
	
	private void loadPlan(JSONObject plan) {
		try{
			// Cleared first, so a plan without "listOfBooks" leaves no ids, and the plan filter
			// then keeps no books.
			if (!planBookIds.isEmpty()) planBookIds.clear();
			if (plan!=null&&!plan.equals("")){
				JSONArray booksList=plan.getJSONArray("listOfBooks");
				for (int j=0;j<booksList.length();j++)
					planBookIds.add(booksList.get(j).toString());
				planId=plan.optString("planId");plan.optString("subjectName");
			}
		}
		catch(JSONException ex){ex.printStackTrace();}
	}
	
	public void setPlanActive(boolean active)
	{
		planActive=active;
	}
	
	public void setPlanFiltered(boolean filtered)
	{
		planFiltered=filtered;
	}
	
	private void updateSelectedIndex() {
		if (libraryBooks==null) return;
		// Example: three library books plus the placeholder give index 3. A null library list
		// leaves the index unchanged.
		selectedIndex=libraryBooks.size()-1;
	}
	
	public void reloadUser()
	{
		user=((UserProxy)proxyRegistry.j("USER_PROXY")).getUserInfo();
		reloadBookshelf();
	}
	
	public void reloadBookshelf()
	{
		bookshelfStore.addObserver(this);
		// The result arrives as BOOKSHELF_DATA_FETCHED or BOOKSHELF_NO_DATA in update.
		bookshelfStore.fetchBookshelf(eReaderEnabled);
	}
	
	public void requestBookDetail()
	{
		bookshelfStore.addObserver(this);
		// Passes the populated flag as well, so the store knows whether the detail was loaded
		// before.
		bookshelfStore.fetchBookDetail(currentBook.getBookId(), currentBook.getBookDetailPopulated());
	}
	
	public void detachObservers()
	{
		// Detaches from both sources. Books observed through addObserver are not detached here.
		bookshelfStore.removeObserver(this);
		if (networkMonitor!=null) networkMonitor.deleteObserver(this);
	}
	
	private String 	httpGet(String request)
	{
		String result="";
		HttpURLConnection conn=null;BufferedReader in=null;
		try {
			URL url = new URL(request);conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");conn.setRequestProperty(Constants.refererHeader, "http://referer.example/");
			conn.setRequestProperty("Content-Type", "application/json");
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()), 8192);
			String response="";
			String line;
			while ((line = in.readLine()) != null) response=response.concat(line);
			in.close();
			return response;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in!=null) try { in.close(); } catch (IOException e) { e.printStackTrace(); }
			if (conn!=null) conn.disconnect();
		}
		// An IOException yields "", which callers treat as no data.
		return result;
	}
	
	private void notifyEvent(int event,JSONArray annotations)
	{
		// The flag is cleared and this object detached before the reader is told, so store events
		// that arrive later skip the sync branches.
		syncPending=false;bookshelfStore.removeObserver(this);
		OPReader.notifyObservers(OPReader.TYPE_MESSAGE, new OPEvent(event, annotations));
	}
	
	/** Fetch bookmarks for the book, syncing from server first when none are stored locally **/
	public void openBookForSync(String bookId)
	{
		// As in syncBook, but for bookmarks. With local data the bookmarks are read from the
		// store, otherwise a server sync runs first and then fetches them.
		syncPending=true;
		bookshelfStore.addObserver(this);
		if (bookshelfStore.hasBookmarkOrAnnotation(bookId))
			requestBookSync(bookId);
		else
			syncBookState(bookId,true);
	}
	
	/** Open the book's annotations for sync, fetching its state from server first when nothing is stored locally **/
	public void startBookSync(String bookId)
	{
		// With local data, the book becomes current, the annotation and sync proxies are
		// registered if missing, and the annotation manager reloads in sync mode.
		// annotationSyncPending makes the bookmarks event that follows push the changes and leave
		// sync mode.
		if (bookshelfStore.hasBookmarkOrAnnotation(bookId))
		{
			annotationSyncPending=true;
			ReaderState.currentBookId=bookId;
			setCurrentBook(bookId);
			AnnotationManager annotationProxy;
			if (!proxyRegistry.d("ANNOTATION_PROXY"))
			{
				annotationProxy=new AnnotationManager("ANNOTATION_PROXY");
				proxyRegistry.a(annotationProxy);
			}
			else
			{
				annotationProxy=(AnnotationManager)proxyRegistry.j("ANNOTATION_PROXY");
			}
			if (!proxyRegistry.d("READER_SYNC_PROXY"))
			{
				SyncController syncProxy=new SyncController("READER_SYNC_PROXY");
				proxyRegistry.a(syncProxy);
			}
			annotationProxy.setSyncMode(true);
			annotationProxy.reloadAnnotation(bookId);
		}
		else
			syncBookState(bookId, false);
	}
	
	private void openAnnotationSync(JSONObject response,String bookId)
	{
		// Setting the book as current also loads its archive files when it is downloaded.
		ReaderState.currentBookId=bookId;setCurrentBook(bookId);
		
		AnnotationManager annotationProxy;SyncController syncProxy;
		// Both proxies are created only if missing, so the sync controller looked up below always
		// exists.
		if (!proxyRegistry.d("ANNOTATION_PROXY"))
		{
			annotationProxy=new AnnotationManager("ANNOTATION_PROXY");
			proxyRegistry.a(annotationProxy);
		}
		if (!proxyRegistry.d("READER_SYNC_PROXY"))
		{
			syncProxy=new SyncController("READER_SYNC_PROXY");
			proxyRegistry.a(syncProxy);
		}
		((SyncController)proxyRegistry.j("READER_SYNC_PROXY")).applySyncResponse(response);
	}
	
	private void syncBookState(final String bookId,final boolean fetchBookmarks)
	{
		new AsyncTask<Void,Void,Void>(){
			String response=null;
			@Override
			protected void onPostExecute(Void result) {
				if (response!=null)
				{
					try {
						JSONObject json=new JSONObject(response);
						// A server error ends the sync: the flag is cleared and this object is
						// detached.
						if (json.has("error"))
						{
							syncPending=false;
							bookshelfStore.removeObserver(BookshelfManager.this);
							String errorCode=json.optString("error");
							proxyRegistry.a("INITIALIZE_EXCEPTION_HANLDER",errorCode,json.optString("message"));
						}
						else
						{
							openAnnotationSync(json, bookId);
							// While a sync is still pending, the data is read back from the store:
							// bookmarks when fetchBookmarks is set, the annotation listing
							// otherwise. Without a pending sync, success is reported at once.
							if (syncPending)
							{
								if (fetchBookmarks) bookshelfStore.fetchBookmarks(bookId);
								else bookshelfStore.fetchAnnotationListing(bookId);
							}
							else
								OPReader.notifyObservers(OPReader.TYPE_MESSAGE, new OPEvent(OPReaderObserver.OP_SYNC_SUCCESSFUL, "Sync Successful"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				super.onPostExecute(result);
			}

			@Override
			protected Void doInBackground(Void... params) {
				ApiClient client=new ApiClient();
				try {
					JSONObject request=buildSyncRequest();
					// An exception leaves response null, so onPostExecute does nothing.
					response=client.postBody(ApiUrls.getBookSyncUrl(bookId), request.toString(), null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}
	
	public void requestBookSync(String bookId)
	{
		// The result arrives as BOOKMARKS_FETCHED or BOOKMARKS_NOT_FETCHED in update.
		bookshelfStore.addObserver(this);
		bookshelfStore.fetchBookmarks(bookId);
	}
	
	public void syncBookEdits(final Book aBook,final String key,final String type)
	{
		new AsyncTask<Void,Void,Void>(){
			JSONObject serverResponse=null;
			@Override
			protected void onPostExecute(Void result) {
				if (serverResponse!=null)
				{
					boolean successBool=false;
					// An error response returns early, so completeSync never runs and the local
					// item stays as it was.
					if (serverResponse.has("error"))
					{
						String errorCode=serverResponse.optString("error");
						proxyRegistry.a("INITIALIZE_EXCEPTION_HANLDER",errorCode,serverResponse.optString("message"));
						Log.d("JSLog", "got error --- remove busy cursor---");
						return;
					}
					else
					{
						// Success is true only when the response's success key holds true. Any
						// other shape counts as a failure and is passed to completeSync as such.
						if(serverResponse.has(Constants.successValue)&&serverResponse.optBoolean(Constants.successValue)){
							successBool=true;
						}
					}
					
					completeSync(successBool,aBook.getBookId(),key,type);
				}
				super.onPostExecute(result);
			}

			@Override
			protected Void doInBackground(Void... params) {
				ApiClient bookShelf;
				bookShelf=new ApiClient();
				String serverResponse="";
				try {
					Map<String,String>  customHeaders=new HashMap<String, String>();
					// The book's version travels as the "bookVersion" header with the delete
					// request.
					customHeaders.put("bookVersion", aBook.getVersion());
					String request=ApiUrls.getBookSyncUrl(aBook.getBookId());
					serverResponse=bookShelf.postWithHeaders(request, buildDeleteJson(key,type),null,customHeaders);
					this.serverResponse=new JSONObject(serverResponse);
				} catch (Exception e) {
					e.printStackTrace();this.serverResponse=null;
				}
				return null;
			}
		}.execute();
	}
	
	private String buildDeleteJson(String key,String type)
	{
		JSONObject deleteJson=new JSONObject();
		try {
			deleteJson.put("lastSyncTime", "0");
			deleteJson.put("syncFilter",new JSONArray());
			// Example: key "k1" with type "bookmark" gives
			// {"lastSyncTime":"0","syncFilter":[],"deletedBookmarks":["k1"]}. Any type other than
			// the two cases sends no deletion list.
			switch(type)
			{
			case "annotations":deleteJson.put("deletedAnnotations", new JSONArray().put(key));break;
			case "bookmark":deleteJson.put("deletedBookmarks",new JSONArray().put(key));break;
			}
		} catch (JSONException e) {
		}
		return deleteJson.toString();
	}
	
	private void completeSync(boolean successBool,String bookId,String key,String type) {
		// After a server success the item is removed for good. After a failure, a bookmark goes
		// through hasBookmarkFor and an annotation is only marked deleted locally. Other types do
		// nothing.
		switch(type)
		{
		case "bookmark":
		{
			if (successBool)
				bookshelfStore.removeBookmarkItem(bookId, key, true);
			else
				hasBookmarkFor(key, bookId);
		}break;
		case "annotations":
		{
			if (successBool)
			{
				bookshelfStore.deleteAnnotation(key, true);
				OPReader.notifyObservers(OPReader.TYPE_MESSAGE, new OPEvent(OPReaderObserver.OP_DELETE_SUCCESSFUL, "Delete Annotation Successfull"));
			}
			else
				deleteAnnotation(key);
		}break;
		}
	}
	
	private void deleteBookCover(String bookId)
	{
		// Deletes the file at the book-detail path, not the cover file.
		String path=storage.getBookDetailPath(bookId);
		File f=new File(path);
		f.delete();
	}
	
	public boolean hasBookmarkFor(String name,String bookId){
		// Calls removeBookmarkItem with false and returns the store's result.
		return bookshelfStore.removeBookmarkItem(bookId,name,false);
	}
	
	public void saveBookmarks(String anotations,Boolean silent,String bookId)
	{
		try {
			// The bookmarks are parsed into the current book, even when bookId names another book.
			currentBook.parseAnnotations(new JSONArray(anotations));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The dirty flag is set even if parsing failed. With silent true, nothing is written to
		// the store.
		setDirty(true);
		if (silent.equals(false)) saveBookshelfState(bookId);
	}
	
	public void replaceBookmarks(JSONArray anotations)
	{
		// Clearing first means the array fully replaces the current bookmarks, which are then
		// saved as clean.
		currentBook.getAnnotations().clear();
		applyBooksJson(anotations.toString(), ReaderState.currentBookId);
	}
	
	private void applyBooksJson(String anotations,String bookId)
	{
		JSONArray jsonBooks;
		try {
			jsonBooks=new JSONArray(anotations);
			// The loop runs inside one store transaction, and the transaction is committed only
			// after all entries are added.
			bookshelfStore.beginTransaction();
			
			for (Integer k=0;k<jsonBooks.length();k++)
			{
				// Each bookmark is added to the cleared list. The whole list is saved once after
				// the loop.
				currentBook.addAnnotation(jsonBooks.getJSONObject(k).toString());
			}
			bookshelfStore.setTransactionSuccessful();bookshelfStore.endTransaction();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setDirty(false);saveBookshelfState(bookId);
	}
	
	private void saveBookshelfState(String value)
	{
		// Saves the current book's bookmarks under the given id, together with the dirty flag.
		JSONArray bookmarks = currentBook.getAnnotationsJson(false);
		String bookmarksString=bookmarks.toString();
		bookshelfStore.saveBookmark(bookmarksString,value,getDirty());
	}
	
	public void updateBookmark(String bookmarkId,Book currentBook)
	{
		boolean customSync=ReaderState.isFirstLaunch;
		// The store key is ReaderState.currentBookId, not the passed book's id. An unknown
		// bookmarkId changes nothing but still re-saves the list.
		String bookId=ReaderState.currentBookId;
		String value=bookId;
		boolean flag=true;
		ArrayList<Bookmark> bookmarks=currentBook.getAnnotations();
		for (Integer i=0;i<bookmarks.size();i++)
		{
			Bookmark b=bookmarks.get(i);
			if (b.getId().equals(bookmarkId))
			{
				Boolean b2=b.isDirty();
				// On first launch, or for a bookmark that is already dirty, the entry is removed
				// outright. Otherwise it stays as a deleted and dirty entry so a later sync can
				// send the deletion.
				if (customSync||b2)
				{
					bookmarks.remove(b);
				}
				else
				{
					b.setDeleted(flag);b.setDirty(flag);
				}
				// The flag is set in both cases, but only when the id was found.
				setDirty(flag);
				break;
			}
		}

		JSONArray annotationJson=currentBook.getAnnotationsJson(false);
		bookshelfStore.saveBookmark(annotationJson.toString(), value,getDirty()); 
		// On first launch, an empty list after the save triggers the updateBookmarksTab call.
		if(annotationJson.length()<1&&customSync){
			S("updateBookmarksTab");
		}
	}
	
	private JSONArray filterDeletedBookmarks(JSONArray fetchBookmarks)
	{
		JSONArray bookmarks=new JSONArray();
		JSONObject t;
		for (int j=0;j<fetchBookmarks.length();j++)
		{
			try {
				t=fetchBookmarks.getJSONObject(j);
				// An entry without "isDeleted" throws, is printed and is left out of the result.
				if (!t.getBoolean("isDeleted"))
				{
					bookmarks.put(copyBookmarkFields(t));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return bookmarks;
	}
	
	private JSONObject copyBookmarkFields(JSONObject bookmark) {
		// Copies id, chapterId, topicId, title and timeStamp. It stops at the first missing field
		// but keeps the fields copied before it.
		JSONObject clone=new JSONObject();
		try {
			clone.put("id",bookmark.getString("id"));clone.put("chapterId",bookmark.getString("chapterId"));
			clone.put("topicId",bookmark.getString("topicId"));clone.put("title",bookmark.getString("title"));
			clone.put("timeStamp",bookmark.getString("timeStamp"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return clone;
	}
	
	public void clearBookData(String bookId)
	{
		// Memory is always cleared. An id not on the shelf makes book null.
		Book book;book=findBookById(bookId);
		
		book.getTocEntries().clear();
		book.getEnrichments().clear();book.getTopics().clear();
		boolean hasDownloadedCopy=bookshelfStore.hasOtherDownloadedBook(book.getIsbn(),bookId);
		
		// Memory is always cleared. Stored enrichments and asset downloads for the isbn are
		// removed only when no other downloaded book shares it.
		if (!hasDownloadedCopy)
		{
			bookshelfStore.deleteEnrichments(book.getIsbn());
			bookshelfStore.deleteAssetDownloadsForIsbn(book.getIsbn());
		}
	}

	public void setReadStatus(int readStatus)	{
		int status=currentBook.getBookReadStatus();
		// An unchanged status writes nothing and fires no event.
		if(status!=readStatus) {
			currentBook.setBookReadStatus(readStatus);
			JSONObject json=new JSONObject();
			try {
				json.put("bookReadStatus", readStatus);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			bookshelfStore.updateLibraryExtraParam(currentBook.getBookId(),"bookReadStatus", json);
			// The book fires the new status as an Integer to its observers.
			currentBook.fireEvent("READ_STATUS_CHANGED",Integer.valueOf(readStatus));
		}
	}
	
	public String getCurrentBookmarksJson() {
		JSONArray jsonArray=new JSONArray();
		// Serializes the current book's enrichment items, one JSON object per item.
		ArrayList<ContentItem> items=getCurrentBook().getEnrichments();
		int size=items.size();ContentItem item;
		for (int j=0;j<size;j++)
		{
			item=items.get(j);
			try {
				jsonArray.put(new JSONObject(item.toJSON()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArray.toString();
	}

	public Book getCurrentBook()
	{
		return currentBook;
	}

	public String[] getAnnotationIds(String localId,String bookId) {
		// The store looks up the pair for the local id and book id.
		return bookshelfStore.getResourceLinkPair(localId, bookId);
	}

	public void setBookDetailPopulated(String bookId, int value) {
		Book book=findBookById(bookId);JSONObject json = new JSONObject();
		try {
			json.put("isBookDetailPopulated", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The store row is written before the in-memory book. An id not on the shelf leaves book
		// null for the last step.
		bookshelfStore.updateLibraryExtraParam(bookId, "isBookDetailPopulated", json);
		book.setBookDetailPopulated(value);
	}

	public void setRefreshing(Boolean refreshing) {
		// true starts a server refresh, and the post's completion ends the pull. false only
		// recomputes subscription statuses locally and ends the pull at once.
		if (refreshing) syncBooksToServer();
		else
		{
			refreshSubscriptionStatus();
			S("removeSwipeRefreshListener");
		}
	}

	private void refreshSubscriptionStatus() {
		AppUtils appUtils=AppUtils.getInstance();Subscription2 m;
		Book book;ArrayList<Subscription2> subs;
		
		for (int j=0;j<books.size();j++)
		{
			book=books.get(j);subs=book.getSubscriptions();
			for (int k=0;k<subs.size();k++)
			{
				m=subs.get(k);
				// Expired subscriptions stay expired. Any other subscription becomes expired when
				// its expiry lies before now and active otherwise, and every book's subscriptions
				// are written back.
				if (!m.getStatus().equals("expired"))
				{
					String comparison=appUtils.compareWithNow(appUtils.parseDateToMillis(m.getExpiry()));
					if (comparison.equals("isLesser"))
						m.setStatus("expired");
					else
						m.setStatus("active");
				}
			}
			JSONArray subsJson=book.getSubscriptionJsonArray();
			JSONObject json=new JSONObject();
			try {
				json.put("subscriptions",subsJson);
			} catch (JSONException e) { e.printStackTrace();}
			bookshelfStore.updateLibraryExtraParam(book.getBookId(), "subscriptions",json);
		}
		
		if (memberships==null) return;
		
		for (int i=0;i<memberships.size();i++)
		{
			Subscription membership=memberships.get(i);String statusBook=membership.getStatus(),expiry=membership.getExpiry();
			// Expired memberships and those with expiry "-1", such as the default ones, are
			// skipped. Only the recomputed ones are saved.
			if (!(statusBook.equals("expired")||expiry.equals("-1")))
			{
				String comparison=appUtils.compareWithNow(appUtils.parseDateToMillis(expiry));
				if (comparison.equals("isLesser"))
					membership.setStatus("expired");
				else
					membership.setStatus("active");
				bookshelfStore.saveMembership(membership.toJson(), "update");
			}
		}
		a("UPDATED_BOOKSHELF", buildBookshelfJson());
	}

	public String getBookField(String bookId) {
		Book book=findBookById(bookId);
		// Returns the book's last sync time. An id not on the shelf makes book null.
		return book.getLastSyncTime();
	}
	
	public void updateLastSyncTime(String bookId,String lastSyncTime)
	{
		Book book=findBookById(bookId);
		// An id not on the shelf changes nothing.
		if (book!=null)
		{
			book.setLastSyncTime(lastSyncTime);
			JSONObject json=new JSONObject();
			try {
				json.put("lastSyncTime", lastSyncTime);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			bookshelfStore.updateLibraryExtraParam(bookId, "lastSyncTime", json);
		}
	}
	
	public void updateLastReadLocation(String bookId,String lastReadLocation,boolean postToServer,Map<String,String> headers)
	{
		try {
			// Memory is updated on the current book, while the store row is the one for bookId.
			currentBook.setLastReadLocation(lastReadLocation);
			bookshelfStore.updateLibraryField(bookId,"lastReadLocation", lastReadLocation);
			if (postToServer)
				postLastReadLocation(lastReadLocation, bookId, headers);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void postLastReadLocation(final String lastReadLocation,final String bookId,final Map<String,String> headers)
	{
		new BookshelfAsyncTask<Void,Void,String>(){

			@Override
			protected void onPostExecute(String response) {
				super.onPostExecute(response);
				// Only error responses are acted on; a normal reply is not used.
				if (response!=null&&!response.equals(""))
				{
					try {
						JSONObject json=new JSONObject(response);
						if (json.has("error"))
						{
							int errorCode=json.getInt("error");
							proxyRegistry.a("INITIALIZE_EXCEPTION_HANLDER",errorCode,json.optString("message"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				// The location string is the request body, posted with the caller's headers.
				return new ApiClient().postWithHeaders(ApiUrls.getLastReadUrl(bookId), lastReadLocation, null, headers);
			}
		}.execute();
	}
	
	public ArrayList<JSONArray> getAnnotationLists(){
		ArrayList<JSONArray> annotationsData=new ArrayList<JSONArray>();
		JSONArray additions=new JSONArray(),deletions=new JSONArray();
		ArrayList<Bookmark> bookMarks=currentBook.getAnnotations();
		
		Bookmark b;
		int size=bookMarks.size();
		for (int j=0;j<size;j++)
		{
			b=bookMarks.get(j);
			// Only dirty bookmarks count. Deleted ones contribute their id and the rest their full
			// JSON. Example: dirty a (kept) and b (deleted) give [[a's json],["b"]].
			if (b.isDirty())
			{
				if (b.isDeleted()) deletions.put(b.getId());
				else additions.put(b.toJson(true));
			}
		}
		// The order is fixed: index 0 holds additions and index 1 holds deletions.
		annotationsData.add(additions);annotationsData.add(deletions);
		return annotationsData;
	}
	
	private void applyBookUpdate(JSONObject newBook) {
		Book book=null;
		try {
			String bookId = newBook.getString("id");
			book = findBookById(bookId);
			String oldVersion = book.getVersion();
			String newVersion = newBook.getString("version");
			// -1 means no update is pending. A pending value is kept as is rather than recomputed
			// against the new version.
			int bookUpdateStatus=book.getUpdateRequiredOnType();
			if(bookUpdateStatus==-1){
				bookUpdateStatus=compareVersions(oldVersion,newVersion);
			}
			newBook.put("updateRequiredOnType",bookUpdateStatus);
			// Any version difference drops the cached cover, takes the new cover URL and starts
			// its download.
			if(bookUpdateStatus!=-1)
			{
				// drop the cached cover and download the new one
				deleteBookCache(bookId);
				book.setCoverUrl(newBook.getString("cover"));
				downloadCover(bookId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The store gets the JSON with updateRequiredOnType added before the book parses it, so
		// memory and store agree.
		bookshelfStore.saveBookDetail(newBook, "update",book);
		book.parseJson(newBook);
	}
	
	// 1, 2 or 3 for the first differing version part, -1 when equal; a missing part counts as 0
	private int compareVersions(String oldVersion,String newVersion){
		// Padding with ".0.0" makes short versions comparable. Example: "1.2" and "1.2.1" become
		// [1,2,0,0] and [1,2,1,0,0], which first differ at part 3, so the result is 3.
		String[] oldV=(oldVersion+".0.0").split("\\.");
		String[] newV=(newVersion+".0.0").split("\\.");
		int result=-1;
		if(!oldV[0].equals(newV[0]))
		{
			result=1;
		}else if(!oldV[1].equals(newV[1])){
			result=2;
		}else if(!oldV[2].equals(newV[2])){
			result=3;
		}
		return result;
	}
	
	private ArrayList<Book> buildBooks(ArrayList<JSONObject> list)
	{
		ArrayList<Book> aBooks=new ArrayList<Book>();
		Book book;JSONObject json;JSONArray bookUpdates=new JSONArray();
		String status;
		for (int j=0;j<list.size();j++)
		{
			json=list.get(j);book=new Book();book.parseJson(json);aBooks.add(book);
			// Outside standalone mode, books with a resource link and an empty status are
			// reported, but only after the first load.
			if (!ReaderFlags.standaloneMode&&book.getResourceLinkId()!=null)
			{
				status=getBookStatus(book);
				if (status.isEmpty()){if (ReaderFlags.bookshelfLoaded)addBookDownloadStatus(json,bookUpdates,book.getBookId(),0);}
			}
			book.addObserver(this);
		}
		
		if (!ReaderFlags.standaloneMode&&bookUpdates.length()>0)
		{
			OPReader.notifyObservers(OPReader.TYPE_MESSAGE, new OPEvent(OPReaderObserver.OP_BOOKSHELF_DATA_RECEIVED, bookUpdates));
		}
		// The flag is set after the loop, so the first build never reports books and later builds
		// do.
		if (!ReaderFlags.bookshelfLoaded) ReaderFlags.bookshelfLoaded=true;
		return aBooks;
	}

	private void sendBookshelfToReader() {
		JSONArray list=new JSONArray();
		try{
			for (int i=0;i<books.size();i++){
				Book book=books.get(i);
				JSONObject json=new JSONObject();
				json.put("resourceLinkId", book.getResourceLinkId());
				json.put("title", book.getTitle());
				json.put("cover", book.getCoverUrl());
				json.put("isbn", book.getIsbn());
				json.put("author",book.getAuthor());
				json.put("publisher",book.getPublisher());
				// The download status is converted by AppUtils.mapConnectionType before it is
				// sent.
				json.put("downloadStatus", AppUtils.mapConnectionType(book.getDownloadStatus()));
				// isDirty comes from the store for each book, not from the in-memory flag.
				json.put("isDirty", bookshelfStore.hasDirtyBookmarkOrAnnotation(book.getBookId()));
				list.put(json);
			}
		}catch(JSONException e)
		{e.printStackTrace();}
		OPReader.notifyObservers(OPReader.TYPE_MESSAGE, new OPEvent(OPReaderObserver.OP_BOOKSHELF_DATA_RECEIVED, list));
	}
	
	private void addBookDownloadStatus(JSONObject o,JSONArray bookUpdates,String bookId,int downloadStatus)
	{
		try {
			JSONObject json=new JSONObject();
			// Missing keys become empty strings through optString. The record has the same shape
			// as the one sendBookshelfToReader builds.
			json.put("resourceLinkId", o.optString("resourceLinkId"));
			json.put("title", o.optString("title"));
			json.put("cover", o.optString("cover"));
			json.put("isbn", o.optString("isbn"));
			json.put("author", o.optString("author"));
			json.put("publisher", o.optString("publisher"));
			json.put("downloadStatus", AppUtils.mapConnectionType(downloadStatus));
			json.put("isDirty", bookshelfStore.hasDirtyBookmarkOrAnnotation(bookId));
			bookUpdates.put(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// reports the book to the reader when its shelf details changed on the server
	private void checkBookChanges(Book book,JSONObject json,JSONArray bookUpdates)
	{
		// Only usable books with a resource link are checked. The first differing field adds one
		// record, and the fields are checked as link, author, publisher, title, original cover,
		// then isbn.
		if (getBookStatus(book).isEmpty()&&book.getResourceLinkId()!=null)
		{
			try {
				if (book.getResourceLinkId()!=null&&!book.getResourceLinkId().equals(json.getString("resourceLinkId")))
					addBookDownloadStatus(json,bookUpdates,book.getBookId(),book.getDownloadStatus());
				else if (!book.getAuthor().equals(json.getString("author")))
					addBookDownloadStatus(json,bookUpdates,book.getBookId(),book.getDownloadStatus());
				else if (!book.getPublisher().equals(json.getString("publisher")))
					addBookDownloadStatus(json,bookUpdates,book.getBookId(),book.getDownloadStatus());
				else if (!book.getTitle().equals(json.getString("title")))
					addBookDownloadStatus(json,bookUpdates,book.getBookId(),book.getDownloadStatus());
				else if (!book.getOriginalCoverUrl().equals(json.getString("cover")))
					addBookDownloadStatus(json,bookUpdates,book.getBookId(),book.getDownloadStatus());
				else if (!book.getIsbn().equals(json.getString("isbn")))
					addBookDownloadStatus(json,bookUpdates,book.getBookId(),book.getDownloadStatus());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void saveLastReadLocation(Book b,String lastReadLocation){
		b.setLastReadLocation(lastReadLocation);
		// The same location is written to the book and to its stored row.
		bookshelfStore.updateLibraryField(b.getBookId(),"lastReadLocation", lastReadLocation);
	}
	
	private void savePendingInvites(Book b,JSONObject json){
		b.setPendingInvites(json.optInt("pendingInvites"));
		// The whole server JSON is stored as the "pendingInvites" extra parameter, while the book
		// keeps only the number.
		bookshelfStore.updateLibraryExtraParam(b.getBookId(), "pendingInvites", json);
	}
	
	private JSONArray createEReaderSubscription()
	{
		// Builds one active eReader subscription with an empty id. Every eReader book and every
		// shelf save gets this array.
		JSONArray subscriptions=new JSONArray();JSONObject eReaderSub=new JSONObject();
		try {
			eReaderSub.put("type","eReader 1.0");eReaderSub.put("id","");
			eReaderSub.put("status","active");
			eReaderSub.put("expiry","Sat Nov 09 2115 23:59:00.000 IST");
			eReaderSub.put("startDate","Fri Nov 13 2015 00:01:00.000 IST");
		}catch(Exception e){e.printStackTrace();}
		subscriptions.put(eReaderSub);
		return subscriptions;
	}

	public void setDirtyFlag(Boolean value) {
		eReaderEnabled=value;
	}

	public void setUserRole(String bookId) {
		String permission;
		// Only users with role "3" change ReaderState.selectedTitle: "2" for INSTRUCTOR access and
		// "1" for any other access level.
		if (((UserProxy)proxyRegistry.j("USER_PROXY")).getUserInfo().getRole().equals("3"))
		{
			if (bookId==null||bookId.equals("")) 
			{
				// With no id, the book's first subscription decides the access level. Otherwise
				// the subscription found by the passed id decides it.
				permission=currentBook.getSubscriptions().get(0).getAccessLevel();
			}
			else
			{
				permission=currentBook.findSubscriptionById(bookId).getAccessLevel();
			}
		
			if (permission.equals("INSTRUCTOR"))
				ReaderState.selectedTitle="2";
			else
				ReaderState.selectedTitle="1";
		}
	}
	
	public void fetchTocToSqlite(final Book book,final boolean loadFromServer) {
		JSONArray jsonArray=bookshelfStore.fetchFilteredToc(book.getBookId());
		// A filtered TOC already in the store is sent at once, and no archive or server read
		// happens.
		if (jsonArray!=null&&jsonArray.length()>0)
		{
			notifyEvent(OPReaderObserver.OP_TOC_DATA,jsonArray);
			return;
		}
		// Set before either read, so processTocJson stores the result under this book.
		tocBookId=book.getBookId();
		// Books not yet downloaded use the server when allowed. Otherwise the no-internet error is
		// reported.
		if(book.getDownloadStatus()<1){
			if (loadFromServer)fetchTocFromServer(book);
			else OPReader.notifyObservers(OPReader.TYPE_ERROR, new OPEvent(OPReaderObserver.OP_NO_INTERNET_CONNECTION, new Object()));
			return;
		}
		EncryptedArchive contentProvider=new EncryptedArchive();
		String key=book.getEncryptionKey();if (key==null||key.equals("")) key="";
		else key=AppUtils.decodeXorBase64(key, Constants.keyBytes);
		contentProvider.open(storage.getBookEpubPath(book.getIsbn()), key);
		
		String tocDataResourcePath=resolveBookFile("TOCDataRange.json", book);
		String tocData=contentProvider.readText(tocDataResourcePath);
		// Reads synchronously from the archive, preferring TOCDataRange.json and falling back to
		// TOCData.json.
		if (tocData.equals("")) 
		{
			tocDataResourcePath=resolveBookFile("TOCData.json", book);
			tocData=contentProvider.readText(tocDataResourcePath);
		}
		
		contentProvider.close();contentProvider=null;
		
		processTocJson(tocData);
	}
	
	private void fetchTocFromServer(final Book book) {
		new AsyncTask<Void,Void,Void>(){
			String tocData="";
			@Override
			protected void onPostExecute(Void result) {
				try {
					// Anything that is not a JSON array, including "" from a failed request,
					// reports error event 109 instead of processing.
					new JSONArray(tocData);
					processTocJson(tocData);
				} catch (Exception e) {
					OPReader.notifyObservers(OPReader.TYPE_ERROR, new OPEvent(109, new Object()));
				}
				super.onPostExecute(result);
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Example: "OEBPS/content.opf" becomes "OEBPS/" + "/TOCData.json", and collapsing
				// "//" leaves "OEBPS/TOCData.json", which is appended to the web source URL.
				String tocDataResourcePath=book.getPackageDocPath();
				if(tocDataResourcePath.contains("/"))
				{
					tocDataResourcePath=tocDataResourcePath.substring(0,tocDataResourcePath.lastIndexOf('/')+1);
				}
				tocDataResourcePath+="/TOCData.json";
				tocDataResourcePath=tocDataResourcePath.replace("//", "/");
				String URL=book.getWebSrcUrl()+tocDataResourcePath;
				tocData=httpGet(URL);
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	public void requestTocData(Boolean loadFromServer,boolean refreshToc)
	{
		Book book=getCurrentBook();
		// The server is asked only for a book whose download status is neither 1 nor 2, when
		// loadFromServer is set and no TOC is loaded. Every other case calls S("TOC_DATA_FETCHED")
		// at once.
		if (book.getDownloadStatus()!=2&&book.getDownloadStatus()!=1&&loadFromServer&&book.getTocEntries().size()<1)
		{
			String tocDataResourcePath=book.getPackageDocPath();
			// Builds the path the same way as fetchTocFromServer, so the server copy of
			// TOCData.json is read.
			tocDataResourcePath=((tocDataResourcePath.contains("/")?tocDataResourcePath.substring(0,tocDataResourcePath.lastIndexOf('/')+1):tocDataResourcePath)+"/TOCData.json").replace("//", "/");
			fetchTocDataFromServer(book.getWebSrcUrl()+tocDataResourcePath, book.getBookId(), refreshToc);
		}
		else
			S("TOC_DATA_FETCHED");
	}
	
	private void fetchTocDataFromServer(final String url,String bookId,boolean refreshToc)
	{
		new BookshelfAsyncTask<Void,Void,String>(){

			@Override
			protected void onPostExecute(String tocData) {
				super.onPostExecute(tocData);
				Log.d("JSLogs", "fetchTOCDataFromServer");
				// A body that parses as a JSON object without "error" is not stored. Every case
				// ends with the TOC_DATA_FETCHED call.
				if (tocData!=null&&!tocData.equals(""))
				{
					try {
						JSONObject json=new JSONObject(tocData);
						if (json.has("error"))
						{
							String errorCode=json.optString("error");
							proxyRegistry.a("INITIALIZE_EXCEPTION_HANLDER",errorCode,json.optString("message"));
						}
					} catch (JSONException e) {
						// not an error object, so the response is the TOC
						getCurrentBook().setTocJson(tocData);
					}
				}
				BookshelfManager.this.S("TOC_DATA_FETCHED");
			}

			@Override
			protected String doInBackground(Void... params) {
				return httpGet(url);
			}
		}.execute();
	}

	private void processTocJson(String tocData) {
		JSONArray jsonArray=new JSONArray();
		try {
			// The array is assigned before it is trimmed, so a failure partway through still
			// stores and reports the entries handled so far. A body that is not an array yields an
			// empty one.
			jsonArray=new JSONArray(tocData);
				int length=jsonArray.length();JSONObject jsonTitle,jsonTopic;
				for (int j=0;j<length;j++)
				{
					jsonTitle=jsonArray.getJSONObject(j);
					// Each title loses "url" and "spines", and its topics are reduced to id and
					// title. Example: a topic {"id":"t1","title":"A","page":4} becomes
					// {"id":"t1","title":"A"}.
					jsonTitle.remove("url");jsonTitle.remove("spines");
					JSONArray serverTopics = jsonTitle.optJSONArray("topics");
					JSONArray appTopics=new JSONArray();JSONObject jsonObj;
					if (serverTopics!=null)
					{
						int topicCount=serverTopics.length();
						for (int k=0;k<topicCount;k++)
						{
							jsonTopic=serverTopics.getJSONObject(k);
							jsonObj=new JSONObject();
							jsonObj.put("id", jsonTopic.optString("id"));
							jsonObj.put("title", jsonTopic.optString("title"));
							appTopics.put(jsonObj);
						}
						jsonTitle.put("topics", appTopics);
					}
				}
		} catch (JSONException e) {e.printStackTrace();}
		bookshelfStore.insertFilteredToc(tocBookId, jsonArray.toString());
		notifyEvent(OPReaderObserver.OP_TOC_DATA,jsonArray);
	}

	private ArrayList<Book> filterBooksBySearch(ArrayList<Book> portalBooks)
	{
		String searchQuery=searchText.toLowerCase();
		// A null list stays null, so a type with no membership stays absent from the JSON.
		if (portalBooks==null) return null;
		
		ArrayList<Book> filteredBooks=new ArrayList<Book>();
		Book book;
		String isbn,author,title,description="";
		for (int i=0;i<portalBooks.size();i++)
		{
			book=portalBooks.get(i);
			// The library placeholder is always kept, so selectedIndex still points at it after
			// filtering.
			if (book.getBookId().equals("0"))
			{
				filteredBooks.add(book);continue;
			}
			isbn=book.getIsbn().toLowerCase();author=book.getAuthor().toLowerCase();
			title=book.getTitle().toLowerCase();
			if (book.getDescription()!=null)description=book.getDescription().toLowerCase();
			
			// Case-insensitive substring match on isbn, author, title or description. Example:
			// query "ROW" matches the author "Rowe".
			if (isbn.contains(searchQuery)||author.contains(searchQuery)||title.contains(searchQuery)||description.contains(searchQuery))
				filteredBooks.add(book);
		}
		return filteredBooks;
	}

	public void redeemCode(final String code,final boolean fromRedeemScreen,final String bookId) {
		new BookshelfAsyncTask<Void,Void,String>(){

			@Override
			protected void onPostExecute(String response) {
				super.onPostExecute(response);
				handleSyncResponse(response, fromRedeemScreen);
			}

			@Override
			protected String doInBackground(Void... params) {
				ApiClient client=new ApiClient();
				JSONObject request=new JSONObject();
				try {
					request.put("code",code);
					// bookId is sent only when it is non-null.
					if (bookId!=null) request.put("bookId",bookId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String response=client.postBody(ApiUrls.getBookAccessUrl(), request.toString(), null);
				return response;
			}
		}.execute();
		
	}

	protected boolean handleSyncResponse(String redeemResponse,boolean fromRedeemScreen) {
		// Returns false for an empty response or an error. Any other non-empty response returns
		// true, even one that does not parse.
		if (redeemResponse!=null&&redeemResponse.trim().length()>0){
			try {
				JSONObject accessJson=new JSONObject(redeemResponse);
				if (accessJson.has("error"))
				{
					String errorCode=accessJson.optString("error");
					proxyRegistry.a("INITIALIZE_EXCEPTION_HANLDER",errorCode,accessJson.optString("message"));
					return false;
				}
				else
				{
					// The redeem screen passes an extra "isFromRedeemScreen" argument on the
					// success call.
					if (fromRedeemScreen) proxyRegistry.a("checkNetworkStatusForBookshelfUpdate","isFromRedeemScreen");
					else proxyRegistry.k("checkNetworkStatusForBookshelfUpdate");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	public void setResourceFlags(boolean allowLinks, boolean resourceLinkEnabled) {
		this.useCache=allowLinks;this.resourceLinkEnabled=resourceLinkEnabled;
	}

	public String setImageUrl(final String thumbUrl){
		// Uses the part after "ajax". When it contains "QuizService", the quiz base URL is used
		// with the part after that marker. The request is sent synchronously, so callers must be
		// off the main thread.
		String token=thumbUrl.split("ajax")[1];
		String baseUrl;
		if (token.contains("QuizService"))
		{
			token=token.split("QuizService")[1];
			baseUrl=ApiUrls.quizUrl;
		}
		else
			baseUrl=ApiUrls.baseUrl;
	
		String url="";String REST="";
		boolean b=false;JSONObject mapParams=null;
		// Example: token "/listPOST:%7B%22id%22%3A5%7D" splits into URL "/list" and a decoded body
		// {"id":5}, which is posted. A token without POST is fetched with GET.
		if (token.indexOf("POST")!=-1)
		{
			url=token.split("POST:")[0];REST=token.split("POST:")[1];
			try {
				REST=URLDecoder.decode(REST, "UTF-8");
				mapParams=new JSONObject(REST);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			b=true;
		}
		else
			url=token;
		url=baseUrl+url;
		ApiClient networkReflector=new ApiClient();
		String jsonString="";
		
		if (b)
			jsonString=networkReflector.postBody(url, mapParams.toString(), null);
		else
			jsonString=networkReflector.get(url);
		return jsonString;
	}

	public void clearSearch()
	{
		// Unlike searchBookshelf, clearing rebuilds the lists in full and also updates
		// selectedIndex.
		searchText="";rebuildMembershipLists();updateSelectedIndex();
		a("bookshelfSearchActionPerformed", buildBookshelfJson());
	}
	
	private void deleteBookCache(String bookId) 
	{
		StoragePaths path=StoragePaths.getInstance();
		// Removes the cached cover file, so applyBookUpdate's new download replaces it.
		String coverPath=path.getBookCoverPath(bookId);
		
		File f=new File(coverPath);f.delete();
	}
	
}
