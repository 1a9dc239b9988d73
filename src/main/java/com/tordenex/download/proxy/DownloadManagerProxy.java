/*
 * Coordinates book downloads: startDownload checks a book's URL, makes its folders, fetches detail
 * JSON and sync data on background tasks, and then enqueues the epub and a search database with
 * Android's DownloadManager and starts DownloadService. Results posted to the ResultReceiver built
 * by initResultReceiver are matched to books through downloadsById, while DataManager rows mirror
 * each book's status. T must run before attachContext or any public method, because it creates the
 * collections and singleton managers they dereference. Cancels requested while busyFlag is true
 * wait in queuedDownloads until a later result drains them.
 */
package com.tordenex.download.proxy;

import app.download.AssetDownloadManager;
import app.download.AssetDownloader;
import app.download.DownloadService2;
import app.download.Downloader;
import app.events.NamedPayload;
import app.net.ApiClient;
import app.util.AppRuntime;
import app.util.Constants;
import app.util.IntentKeys;
import app.util.StoragePaths;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import c.a.a.a.b.j;
import c.a.a.a.c.e.a_2;

import com.taldatra.openpage.R;
import com.taldatra.service.DownloadService;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.NotificationModel;
import com.tordenex.main.DataManager;
import com.tordenex.main.OPEvent;
import com.tordenex.main.OPReader;
import com.tordenex.main.OPReaderObserver;
import com.tordenex.main.ReaderFlags;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.BookshelfManager;
import com.tordenex.main.model.RemediationModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManagerProxy extends a_2 implements j, Observer{

	/**
	 * Set in the constructor, unlike the other collaborators, which are assigned in T.
	 */
	private StoragePaths pathProvider;

	private DownloadService2 syncManager;
	private Downloader recordingsManager;
	private Context context;
	private DownloadManager downloadManager;


	//Holds all books being downloaded
	private ArrayList<Book> activeDownloads;


	/**
	 * Bookshelf looked up from the facade under "LIBRARY_PROXY"; startDownload and deleteBook
	 * resolve book ids through it.
	 */
	private BookshelfManager library;

	/**
	 * Books whose cancel was deferred because busyFlag was true; processQueuedDownloads removes
	 * them one by one and passes each to performCancel.
	 */
	private ArrayList<Book> queuedDownloads;

	/**
	 * Overwritten by every code 125 or 127 result; while true, cancelDownload queues a book
	 * instead of cancelling it at once.
	 */
	private boolean busyFlag = false;
	/**
	 * Lets results that carry only a book id find the live Book instance; filled by startDownload
	 * and loadLibraryDownloads and emptied again on cancel or completion.
	 */
	private HashMap<String, Book> downloadsById;
	/**
	 * Running detail and sync AsyncTasks keyed by book id, so cancelDownloadTasks can stop them
	 * when a download is cancelled.
	 */
	private HashMap<String, Object> detailTasks;
	private HashMap<String, Object> syncTasks;

	/**
	 * DataManager singleton that holds download rows and is also observed; update removes this
	 * observer again once a row deletion is reported.
	 */
	private DataManager notifier;
	private c.a.a.a.c.b.a_2 proxyManager;



	/**
	 * Must follow T, because syncManager and recordingsManager stay null until T assigns them.
	 */
	public void attachContext(Context context) {
		this.context = context;
		this.downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

		this.syncManager.attachContext(this.context);
		this.recordingsManager.setContext(this.context);
	}


	public DownloadManagerProxy(String name) {
		super(name);
		pathProvider = StoragePaths.getInstance();
	}


	@Override
	public void a(String key) {
		this.a_4 = key;		
	}

	@Override
	public void T(String key) {
		super.T(key);

		// Everything below rebuilds the lists and maps, so calling T again drops any download
		// tracked so far.
		this.notifier = DataManager.getInstance();

		this.activeDownloads = new ArrayList<Book>();
		this.downloadsById = new HashMap<String, Book>();
		this.queuedDownloads = new ArrayList<Book>();

		this.proxyManager = AppFacade.getInstance();

		BookshelfManager temp = (BookshelfManager) this.proxyManager.j("LIBRARY_PROXY");
		this.library = temp;

		this.syncManager = AssetDownloadManager.getInstance();
		this.syncManager.setBook(this.library);
		// deleteObservers runs first so that this proxy is the sole observer of the shared asset
		// manager.
		this.syncManager.deleteObservers();
		this.syncManager.addObserver(this);

		this.recordingsManager = AssetDownloader.getInstance();
		this.recordingsManager.init();
		this.recordingsManager.addObserver(this);
		this.detailTasks = new HashMap<String, Object>();
		this.syncTasks = new HashMap<String, Object>();
		// Installs the ResultReceiver last, after every map its handlers read has been created.
		this.initResultReceiver();
	}

	/** Another user has logged in: the previous user's downloads are no longer tracked **/
	public void refreshSync() {
		this.activeDownloads.clear();
		this.queuedDownloads.clear();
		this.downloadsById.clear();
	}

	public void unregisterListener(){
		this.notifier.removeObserver(this);
	}

	public void fetchRecordings(String sectionId) {
		this.recordingsManager.addDownload(sectionId);
	}


	/**
	 * Adds each shelf book whose id is not yet mapped, so Book instances already tracked by an
	 * active download are kept rather than replaced.
	 */
	public void loadLibraryDownloads() {
		BookshelfManager shelf = this.library;
		if(shelf!=null) {
			ArrayList<Book> collection  = shelf.getBooks();
			Book book;
			int size = collection.size();
			for(int i=0; i<size;i++){
				book = collection.get(i);

				if (!this.downloadsById.containsKey(book.getBookId())){
					this.downloadsById.put(book.getBookId(), book);
				}
			}
		}
	}

	public void fetchSyncData(String sectionId) {
		this.syncManager.enqueue(sectionId);
	}

	public void initResultReceiver() {

		// new Handler() binds to the calling thread's Looper, so results are handled on that
		// thread and this method must run on a thread that has one.
		AppRuntime.getInstance().uploadReceiver = new ResultReceiver(new Handler()) {

			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {

				// Each result code goes to one handler; unknown codes are ignored.
				switch (resultCode) {

				case 121:
					NotificationModel notify = resultData.getParcelable("NotificationModel");
					onDownloadComplete(notify);
					break;
				case 129:
					removeCompletedDownloads();
					break;
				case 122:
					Log.d("Download 3", " gettting event in initResultreciever .............");
					NotificationModel notification = resultData.getParcelable("NotificationModel");
					onDownloadProgress(notification);
					break;
				case 124:
					processQueuedDownloads();
					break;
				case 125:
					NotificationModel notify1 = resultData.getParcelable("NotificationModel");
					boolean busyFlag = resultData.getBoolean("busy_flag");
					String downloadFailedMesg=resultData.getString("DOWNLOAD_FAILED");
					// The failure key is raised through S only when the bundle's string equals
					// "DOWNLOAD_FAILED"; the busy-flag update happens in either case.
					if(downloadFailedMesg.equals("DOWNLOAD_FAILED")){
						S("DOWNLOAD_FAILED");
					}
					onBusyChanged(notify1,busyFlag);
					break;
				case 127:
					NotificationModel notify2 = resultData.getParcelable("NotificationModel");
					boolean busyFlag1 = resultData.getBoolean("busy_flag");
					onCancelBusy(notify2,busyFlag1);
					break;
				case 123:
					NotificationModel notify3 = resultData.getParcelable("NotificationModel");
					onDownloadFinished(notify3);
					break;

				}
			}

		};
	}



	/**
	 * Cancels at once when not busy; otherwise queues the book once, since contains stops
	 * duplicates, and code 124 later runs the queued cancels.
	 */
	private void cancelDownload(Book book){
		Log.i("cancel download", "busyFlag"+busyFlag);
		if(!busyFlag){
			performCancel(book);
		}else{
			if(!queuedDownloads.contains(book)){
				queuedDownloads.add(book);
			}
		}
	}


	/**
	 * Each pass removes at most one finished book and then restarts, because removing while
	 * walking by index would shift later items; with three finished books the method runs four
	 * times, and the last run finds nothing.
	 */
	private void removeCompletedDownloads() {
		int size = this.activeDownloads.size();
		boolean removed = false;
		Book book;
		for(int i = 0; i < size; i++) {
			book = this.activeDownloads.get(i);
			Log.i("Called remove :", "is complete " + book.getReadPage() + "getSearchDBDownloadStatus  " + book.getSearchDbDownloadStatus());
			// Only books whose readPage is 1 and whose search database status is not 2 are
			// dropped.
			if(book.getReadPage() == 1 && book.getSearchDbDownloadStatus() != 2) {
				this.activeDownloads.remove(book);
				this.downloadsById.remove(book.getBookId());
				Log.i("Called remove :", "is complete " + book.getReadPage());
				removed = true;
				break;
			}
		}
		if(removed) {
			this.removeCompletedDownloads();
		}
	}


	//PUBLIC API ***************************************************************************************************

	public void startDownload(String id) {

		if(id==null || "".equalsIgnoreCase(id)) {
			return;
		}

		// The id must name a book on the shelf, because the result is dereferenced without a
		// check.
		Book book = this.library.findBookById(id);
		String url = book.getDownloadUrl();

		if(url == null || url.equals("") || url.equals("null") || (!url.startsWith("https://") && !url.startsWith("http://"))) {
			S("DOWNLOAD_URL_NOT_FOUND");
			return;
		}


		// A book already in activeDownloads is left alone, so a repeated start for the same book
		// does nothing.
		if(!this.activeDownloads.contains(book)){
			book.setDownloadStatus(2);
			this.notifyStatusChanged(book);
			this.broadcastStatus(book, 2);
			this.activeDownloads.add(book);

			if(!this.downloadsById.containsKey(book.getBookId()))
				this.downloadsById.put(book.getBookId(), book);

			this.notifier.insertDownloadRow(id, book.getIsbn());

			this.createDownloadDirs(id, book.getIsbn());

			// The epub waits until detail JSON is present: when the detail flag is 0,
			// startBookDetailFetch later calls startOrResumeDownload from its response handler.
			if(book.getBookDetailPopulated() == 0) { 
				this.startBookDetailDownload(book);              
			} else {
				this.startOrResumeDownload(book);			
			}

			// Sync data is fetched alongside the download only when the book does not have it yet.
			if (book.getSaveSyncPopulated() == 0)
				this.assignDownloadId(book);
		}		

	}

	/**
	 * A book whose updateRequiredOnType is -1 is cancelled on its own; any other value cancels
	 * every active book with the same ISBN through cancelMatchingDownloads.
	 */
	private void performCancel(Book book){
		String id = book.getBookId();
		try {

			if(book.getUpdateRequiredOnType() == -1){
				this.activeDownloads.remove(book);
				this.downloadsById.remove(book.getBookId());

				book.setSortOrder(0);
				book.setDownloadStatus(4);
				this.notifyStatusChanged(book);

				book.setReadPage(0);
				this.broadcastStatus(book, 4);

				this.notifier.updateDownloadStatus(0, id);

				// lastOpenedTime holds the DownloadManager id stored by startOrResumeDownload.
				long downloadId = book.getLastOpenedTime();

				Log.i("cancel download", "called performCancel & book name:"+book.getTitle()+" & ID:"+book.getLastOpenedTime());

				// The observer is added before deleteDownload so that the DOWNLOAD_ROW_DELETED
				// event reaches update, which removes the observer again.
				this.notifier.addObserver(this);
				this.notifier.deleteDownload(id);
				// The shared DownloadManager job and search database are removed only when no
				// download row for this ISBN is left, so another book sharing the ISBN keeps its
				// files.
				if(this.notifier.countDownloads(book.getIsbn()) == 0){


					Log.i("cncl dwnld if condtion", "called performCancel & book name:"+book.getTitle()+" & ID:"+book.getLastOpenedTime());
					this.downloadManager.remove(downloadId);

					this.sendDownloadNotification(book);
					this.cleanupDownload(book);
				} 
				if(this.queuedDownloads.contains(book)){
					this.queuedDownloads.remove(book);
				}

			} else{
				this.cancelMatchingDownloads(book);
				if(this.queuedDownloads.contains(book)){
					this.queuedDownloads.remove(book);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			// Runs even when a step above throws, so detail and sync tasks are always stopped and
			// the book folder is pruned.
			cancelDownloadTasks(id);
		}
	}

	/**
	 * Registers for the pending-asset result, which update forwards to syncManager.resume.
	 */
	public void startListening() {
		this.notifier.addObserver(this);
		this.notifier.fetchAssetDownloadsPending();
	}

	/**
	 * Forwards to recordingsManager.cancelDownload with the given id.
	 */
	public void fetchRecordingDetails(String id) {
		this.recordingsManager.cancelDownload(id);
	}

	/**
	 * Registers for the pending-recordings result, which update forwards to
	 * recordingsManager.resumeQueue.
	 */
	public void stopListening() {
		this.notifier.addObserver(this);	
		this.notifier.fetchRecordingDownloadsPending();
	}


	public void cancelRecordingsFetch(String assetId) {		
		this.recordingsManager.cancelAnnotationDownloads(assetId);
	}


	public void cancelSyncFetch(String fileId) {
		this.syncManager.removeByFileId(fileId);	   
	}


	public void uploadSyncData(String assetId) {
		this.syncManager.deleteDownload(assetId);
	}


	/**
	 * Deletes only direct children of the ISBN root folder; File.delete fails on subfolders that
	 * are not empty, and a missing folder makes listFiles return null, which ends the method.
	 */
	public void deleteDownloadFiles(String isbn) {		
		//Delete all files of that book
		String path = this.pathProvider.getBookRootDir(isbn);
		File dir = new File(path);
		File[] listFiles = dir.listFiles();
		if(listFiles == null) return;

		int len = listFiles.length;
		for(int i = 0; i < len;i++) {
			listFiles[i].delete();
		}
	}


	public void fetchSyncDetails(String fileId) {
		this.syncManager.cancel(fileId);
	}

	//*****************************************************************************************

	public void fetchBookDetails(final String bookId) {

		// execute() runs on AsyncTask's serial executor; the response field is written in the
		// background and read in onPostExecute on the main thread.
		new AsyncTask<Void,Void,Void>(){

			String response =null;

			protected void onPostExecute(Void result){

				handleBookDetailResponse(response);

				super.onPostExecute(result);
			};


			@Override
			protected Void doInBackground(Void... params) {

				try{

					ApiClient client = new ApiClient();
					HashMap<String, String> headerParams = new HashMap<String, String>();
					headerParams.put("ignoreSubscriptionCheck", "true");
					String url = ApiUrls.getBookDetailsUrl(bookId);
					response = client.getWithHeaders(url, headerParams);


				}catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

		}.execute();
	}

	/**
	 * Returns true only for a non-empty body that parses as JSON without an "error" key; error
	 * bodies raise the exception handler and a not-fetched event, and unparsable bodies return
	 * false.
	 */
	protected boolean handleBookDetailResponse(String response) {

		if(response!=null && response.trim().length()>0){
			try{

				JSONObject jsonObject = new JSONObject(response);

				boolean isError = jsonObject.has("error");

				if(isError){
					String title = jsonObject.optString("error");
					String message = jsonObject.optString("message");
					proxyManager.a("INITIALIZE_EXCEPTION_HANLDER", title ,message);
					proxyManager.k("BOOKDETAIL_NOT_FETCHED_WITHOUT_SUBSCRIPTION");
				}else{
					proxyManager.a("BOOKDETAIL_FETCHED_WITHOUT_SUBSCRIPTION", jsonObject);
					return true;
				}

			}catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return false;
	}


	/**
	 * Shared ISBN data, sync files and the book folder are removed only when no other downloaded
	 * book uses the same ISBN.
	 */
	public void deleteBook(String id) {

		Book book = this.library.findBookById(id);
		String isbn =  book.getIsbn();
		boolean hasMatch = this.notifier.hasOtherDownloadedBook(isbn, id);

		if(hasMatch == false) {
			this.notifier.deleteIsbnData(isbn);

			this.removeSyncData(isbn);

			this.deleteDownloadFiles(isbn);
		}

	}

	public void removeSyncData(String fileId) {
		this.syncManager.deleteFile(fileId);	
	}


	public void saveSyncData(String assetId, String content) {
		this.syncManager.updateStatus(assetId, content);
	}

	//*****************************************************************************************************************

	@Override
	public void update(Observable observable, Object data) {
		// Every payload must be a NamedPayload, otherwise the cast throws; names not listed are
		// ignored.
		NamedPayload np = (NamedPayload) data;
		String name=np.name;
		if(name.equals("DOWNLOAD_ROW_DELETED")){
			this.notifier.removeObserver(this);
		}else if(name.equals("DOWNLOADABLE_ASSETS_FETCHED")){
			ArrayList<JSONObject> downloadable_asset_ids = (ArrayList<JSONObject>) np.payload;
			this.syncManager.resume(downloadable_asset_ids);
		}else if(name.equals("assetDownloadStatusChanged")){
			this.proxyManager.a("assetDownloadStatusChanged", np.payload);
		}else if(name.equals("assetDownloadProgressChanged")){
			this.proxyManager.a("assetDownloadProgressChanged", np.payload);
		}else if(name.equals("DOWNLOADABLE_RECORDINGS_FETCHED")){
			ArrayList<JSONObject> downloadable_ids = (ArrayList<JSONObject>) np.payload;
			this.recordingsManager.resumeQueue(downloadable_ids);
		}

	}


	//**********************************************************************************************************************

	private void cancelMatchingDownloads(Book book) {
		Book temp;
		String isbn = book.getIsbn();
		int total = this.activeDownloads.size();

		for(int i =0;i<total;i++){				
			temp = this.activeDownloads.get(i);				
			if(temp.getIsbn().equals(isbn)){
				String bookId = temp.getBookId();
				this.activeDownloads.remove(temp);
				this.downloadsById.remove(temp.getBookId());

				temp.setSortOrder(0);
				// Steps back after a removal so the item that shifted into slot i is not skipped:
				// for [A(X), B(X), C(Y)], A is removed at i=0, i becomes -1 and then 0 again, and
				// B is checked next.
				i--;
				total--;
				temp.setDownloadStatus(4);
				temp.setReadPage(0);
				this.broadcastStatus(temp, 4);
				this.notifier.updateDownloadStatus(0, bookId);
				long downloadId = temp.getLastOpenedTime();
				this.notifier.addObserver(this);
				this.notifier.deleteDownload(bookId);			
				// Failures while removing files or DownloadManager jobs are logged so the loop
				// still reaches the remaining books.
				try {
					this.cleanupDownload(temp);
					this.downloadManager.remove(downloadId);

					this.sendDownloadNotification(temp);
				} catch (Exception e) {								
					e.printStackTrace();
				}
				this.cancelDownloadTasks(bookId);
			}
		}//End For
	}


	/**
	 * countBooksDownloading decides whether this book starts fresh downloads or reuses those of
	 * another book with the same ISBN.
	 */
	private void startOrResumeDownload(Book book) {

		int matchingDownloads = this.notifier.countBooksDownloading(book.getIsbn());
		String id = book.getBookId();
		int successStatus = 2;


		if(matchingDownloads == 0){			
			String url = book.getDownloadUrl();
			String filename = this.pathProvider.getBookEpubPath(book.getIsbn());

			// The epub DownloadManager id is stored as lastOpenedTime and in the downloadId
			// column; performCancel and resetDownload read it back from there.
			long enqueue = this.enqueueDownload(url,book.getTitle(), filename);
			book.setLastOpenedTime(enqueue);
			
			book.setSearchDbDownloadStatus(successStatus);			
			this.notifier.updateDownloadStatus(successStatus, id);
			this.notifier.updateDownloadColumn(id, "downloadId", enqueue);

			// The search database id goes to lastAccessTime, which cleanupDownload and
			// resetDownload use to remove that job.
			enqueue = this.startSearchDownload(book);
			book.setLastAccessTime(enqueue);
			
			book.setSearchDbDownloadStatus(successStatus);

			Intent intent = new Intent(this.context, DownloadService.class);
			NotificationModel notifyModel = new NotificationModel(book);

			// DownloadService receives the book as a parcelable NotificationModel with the start
			// action.
			Intent launchIntent = intent.putExtra("NotificationModel", notifyModel).setAction("com.taldatra.openpage.action_start_download");
			this.context.startService(launchIntent);
		} else {
			// If another row already finished the ISBN, this book is completed at once; otherwise
			// it takes over the shared download id saved for that ISBN.
			boolean isAvailable = this.notifier.isBookDownloaded(book.getIsbn());
			if(isAvailable)
			{
				this.completeDownload(book);
				this.activeDownloads.remove(book);
				this.downloadsById.remove(book.getBookId());				
			} else {
				id = book.getBookId();
				int downloadId = this.notifier.getDownloadId(book.getIsbn());
				book.setSearchDbDownloadStatus(successStatus);
				book.setLastOpenedTime((long)downloadId);				
				this.notifier.updateDownloadStatus(successStatus, id);
				this.notifier.updateDownloadColumn(id, "downloadId", (long)downloadId);		

			}
		}		
	}


	/**
	 * Drains the queue until empty; performCancel runs for each book whatever busyFlag says at
	 * that moment.
	 */
	private void processQueuedDownloads() {
		Book bookRef;
		boolean downloaded;
		do{
			downloaded = false;
			if(this.queuedDownloads.size() > 0) {
				bookRef = this.queuedDownloads.remove(0);
				this.performCancel(bookRef);				
				downloaded = true;				
			}
		}while(downloaded);

	}


	/**
	 * The random long is only a key: it is stored on the book and in bookDetailDownloadId, and
	 * passed to startBookDetailFetch.
	 */
	private long startBookDetailDownload(Book bookRef) {
		String id = bookRef.getBookId();
		Random num = new Random();
		long enqueue = num.nextLong();
		bookRef.setCreatedTime(enqueue);

		this.startBookDetailFetch(bookRef, enqueue);
		this.notifier.updateDownloadColumn(id, "bookDetailDownloadId", enqueue); 
		return enqueue;

	}

	/**
	 * mkdir creates just the last folder level, so parent folders must already exist; saveToFile
	 * later writes into the book folder made here.
	 */
	private void createDownloadDirs(String id, String isbn) {		
		String downloadDir = this.pathProvider.getBookDir(id);
		String comDir = this.pathProvider.getBookRootDir(isbn);

		File bookDownloadDir = new File(downloadDir);
		if(bookDownloadDir.exists() == false) {
			bookDownloadDir.mkdir();
		}

		File imagesDir = new File(comDir);
		if(imagesDir.exists() == false) {			
			imagesDir.mkdir();
		}		
	}

	private long startSearchDownload(Book bookRef) {
		String url = bookRef.getDownloadUrl();
		// The search database URL is the epub URL with ".epub" replaced by Constants.dbExtension,
		// and the old database file is deleted before enqueueing.
		url = url.replace(".epub", Constants.dbExtension);
		String id = bookRef.getBookId();
		String filename = this.pathProvider.getBookDbPath(bookRef.getIsbn());
		
		File f = new File(filename);
		f.delete();

		long enqueue = enqueueDownload(url,id + " db", filename);		
		this.notifier.updateDownloadColumn(id, "searchDownloadId", enqueue);
		this.notifier.updateSearchDbStatus(2, id);
		return enqueue;

	}	

	/**
	 * Like startBookDetailDownload, the random value is stored on the book (as expiryTime) and
	 * handed to the sync task.
	 */
	private long assignDownloadId(Book bookRef) {
		String id = bookRef.getBookId();
		Random num = new Random();
		long enqueue = num.nextLong();
		bookRef.setExpiryTime(enqueue);
		this.startSyncDownload(bookRef, enqueue);
		return enqueue;
	}





	private void startSyncDownload(final Book bookRef, final long enqueue) {


		final String id = bookRef.getBookId();

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			String response = null;

			protected void onPostExecute(Void result){

				// The task always drops its own syncTasks entry first; a null response, from a
				// failed request, leaves no other trace.
				try {				
					syncTasks.remove(id);
					if(response != null) {
						JSONObject jsonObject = new JSONObject(response);
						boolean isError = jsonObject.has("error");
						if(isError){
							String title = jsonObject.optString("error");
							String message = jsonObject.optString("message");
							proxyManager.a("INITIALIZE_EXCEPTION_HANLDER", title ,message);
						} else {

							// The sync file is written only if the book is still active, but the
							// saveSyncDownloadId column is updated in either case.
							boolean isActive = activeDownloads.contains(bookRef);
							if(isActive){
								saveToFile(bookRef,response,IntentKeys.saveSyncFileName);
							}
							notifier.updateDownloadColumn(id, "saveSyncDownloadId",enqueue);
						}
					}

				}  catch (JSONException e) {
					e.printStackTrace();
				}

				super.onPostExecute(result);
			};

			@Override
			protected void onCancelled() {
				syncTasks.remove(id);
			}

			@Override
			protected Void doInBackground(Void... params) {
				try{
					ApiClient client = new ApiClient();
					JSONObject postObj = buildSyncRequest();
					String postBody = postObj.toString();
					String url = ApiUrls.getBookSyncUrl(id);
					HashMap<String, String> headers = null;
					response = client.postWithHeaders(url, postBody, null, headers);
				}catch (Exception e) {
					e.printStackTrace();
				}				
				return null;				
			}



		};

		// Runs on the thread pool so it can overlap the detail fetch, and is stored by book id so
		// cancelDownloadTasks can stop it.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		this.syncTasks.put(id, task);
	}

	/**
	 * The resourceLink header is "true" or "false" taken from a boolean resource; the response is
	 * handled by handleSyncResponse.
	 */
	private void startBookDetailFetch(final Book book, final long enqueue) {
		final String bookId = book.getBookId();
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){

			String response = null;
			protected void onPostExecute(Void result){
				try {
					handleSyncResponse(response,book,bookId);
				}  catch (JSONException e) {
					e.printStackTrace();
				}
				super.onPostExecute(result);
			};

			@Override
			protected void onCancelled() {
				detailTasks.remove(bookId);
			}

			@Override
			protected Void doInBackground(Void... params) {
				try{
					ApiClient client = new ApiClient();

					HashMap<String, String> ps = new HashMap<String, String>();
					String value;
					if(context.getResources().getBoolean(R.bool.op2_isTOSendResourceLink)) {
						value = "true";
					} else {
						value = "false";
					}

					ps.put("resourceLink", value);
					String url = ApiUrls.getBookDetailsUrl(bookId);
					response = client.getWithHeaders(url, ps);
					
				}catch (Exception e) {
					e.printStackTrace();
				}				
				return null;				
			}
		};		
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		detailTasks.put(bookId, task);
	}


	/**
	 * Handles the book detail response: null or an error body cancels the download, while a valid
	 * body for a still-active book is saved, the shelf is updated, and the epub download starts.
	 */
	private void handleSyncResponse(String response, Book book, String bookId) throws JSONException {
		if(response != null) {
			detailTasks.remove(bookId);
			JSONObject jsonObject = new JSONObject(response);
			boolean isError = jsonObject.has("error");
			if(isError){
				this.performCancel(book);
				String title = jsonObject.optString("error");
				String message = jsonObject.optString("message");
				this.proxyManager.a("INITIALIZE_EXCEPTION_HANLDER", title ,message);
			}else{
				boolean isActive = this.activeDownloads.contains(book);
				if(isActive){
					this.saveToFile(book,response,IntentKeys.bookDetailFileName);
					this.saveBookInBackground(book);
					this.startOrResumeDownload(book);
				}
			}
		} else {
			this.performCancel(book);
		}
	}

	/**
	 * Overwrites jsonFile inside the book's folder with the response bytes in the platform default
	 * charset; errors are only logged.
	 */
	private void saveToFile(Book book, String response, String jsonFile) {

		String id = book.getBookId();
		FileOutputStream fos = null;

		try{

			String bookDir = this.pathProvider.getBookDir(id);

			File fileRef = new File(bookDir, jsonFile);
			fos = new FileOutputStream(fileRef);
			fos.write(response.getBytes());
			fos.flush();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
		
			e.printStackTrace();
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Updates and saves the shelf off the main thread; nothing waits for it to finish.
	 */
	private void saveBookInBackground(final Book book) {
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				library.onBookDetailFetched(book);
				library.saveCurrentBookshelf();
				return null;
			}
		}.execute();

	}

   //******************************************************************************************************************* 

	private JSONObject buildSyncRequest() {

		JSONArray syncFilter;		
		JSONObject request;

		syncFilter = new JSONArray();
		syncFilter.put("annotations");
		syncFilter.put("settings");
		syncFilter.put("bookmarks");
		request = new JSONObject();
		JSONObject tempRequest = new JSONObject();
		try {
			request.put("lastSyncTime", "0");
			request.put("syncFilter", syncFilter);
			if(!ApiUrls.testMode){
				return request;
			}
			tempRequest.put("syncData", request.toString());
		} catch (JSONException e) {					
			e.printStackTrace();
		}

		return tempRequest;

	}


	/**
	 * Deletes any existing file at the destination first, then enqueues a hidden-notification
	 * request and returns the DownloadManager id.
	 */
	private long enqueueDownload(String url, String title, String filename) {		
		File f = new File(filename);
		if(f.exists() == true) {
			f.delete();
		}
		Uri uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);		
		request.setTitle(title);
      
		// The Referer header is added only when both resource flags are true.
		if(context.getResources().getBoolean(R.bool.op2_ENABLE_MEDIA_PROXY) == true
				&& context.getResources().getBoolean(R.bool.op2_addRefererHeader) == true) {
			String refererHeader = Constants.refererHeader;
			String value = "http://portal.example/";
			request.addRequestHeader(refererHeader, value);
		}

		Uri destinationUri = Uri.fromFile(new File(filename));
		request.setDestinationUri(destinationUri);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
		
		long enqueue = this.downloadManager.enqueue(request);

		return enqueue;
		
		
	}


	/**
	 * If the search database is still downloading (status 2), its DownloadManager job is removed;
	 * otherwise the database file is deleted. Either way the status goes back to 0.
	 */
	private void cleanupDownload(Book book) {

		String id = book.getBookId();

		if(book.getSearchDbDownloadStatus() == 2) {
			long downloadId = book.getLastAccessTime();
			this.downloadManager.remove(downloadId);
		} else {
			String filename = this.pathProvider.getBookDbPath(book.getIsbn());

			File f = new File(filename);
			f.delete();
		}
		book.setSearchDbDownloadStatus(0);
		this.notifier.updateSearchDbStatus(0, book.getBookId());
	}

	/**
	 * Removes both DownloadManager jobs and resets the book's statuses to 0; shared ISBN files and
	 * sync data are removed only when no other downloaded book shares the ISBN.
	 */
	public void resetDownload(Book book) {
		String id = book.getBookId();
		String isbn = book.getIsbn();
		
		long bookDownloadId = book.getLastOpenedTime();
		long searchDownloadId = book.getLastAccessTime();
		Boolean hasOtherBooks = this.notifier.hasOtherDownloadedBook(isbn,id);
		if(hasOtherBooks == false) {
			this.deleteDownloadFiles(isbn);
		}
		this.downloadManager.remove(bookDownloadId);
		this.downloadManager.remove(searchDownloadId);
		book.setSortOrder(0);
		book.setDownloadStatus(0);
		this.notifyStatusChanged(book);
		book.setReadPage(0);
		this.notifier.updateDownloadStatus(0, id);		
		this.broadcastStatus(book, 0);
		book.setSearchDbDownloadStatus(0);
		this.notifier.updateSearchDbStatus(0, id);
		if(hasOtherBooks == false) {
			this.removeSyncData(isbn);
		}
		this.library.clearBookData(id);
	}

	private void broadcastStatus(Book book, int status) {
		book.fireEvent("downloadStatusChanged", status);
	}
	
	/**
	 * Does nothing when search is disabled; offline mode refreshes section statuses on the review
	 * proxy, and online mode sends the resource link id and mapped status to OPReader observers.
	 */
	private void notifyStatusChanged(Book book) {
		JSONObject obj;
		
		if(ReaderFlags.isSearchEnabled == false) return;
		
		if(ReaderFlags.isOfflineMode == true) {
			RemediationModel proxy = (RemediationModel) this.proxyManager.j("FOCUS_REVIEW_PROXY");
			proxy.refreshSectionStatuses();
		} else {
			obj = new JSONObject();
			try {
				obj.put("resourceLinkId", book.getResourceLinkId());
				obj.put("downloadStatus", AppUtils.mapConnectionType(book.getDownloadStatus()));
				OPEvent event = new OPEvent(OPReaderObserver.OP_BOOK_DOWNLOAD_STATUS, obj);
				OPReader.notifyObservers(OPReader.TYPE_MESSAGE, event);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}

	public void cancelDownloadNotification(Book book) {
		Log.i("cancel download", "called cancelDownloadNotification & book name:"+book.getTitle()+" & ID:"+book.getLastOpenedTime());
		this.cancelDownload(book);

	}


	/**
	 * cancel(true) also interrupts a task that is running; the map entry is removed here as well
	 * as in onCancelled, so whichever runs first is enough.
	 */
	private void cancelDownloadTasks(String id) {
		if(detailTasks.containsKey(id))
		{
			AsyncTask task = (AsyncTask) detailTasks.get(id);
			if(task != null)
			{
				task.cancel(true);	
				detailTasks.remove(id);
			}
		}
		if(syncTasks.containsKey(id))
		{
			AsyncTask task = (AsyncTask) syncTasks.get(id);
			if(task != null)
			{
				task.cancel(true);	
				syncTasks.remove(id);
			}
		}
		deleteStaleFiles(id,false);
		
	}
	/**
	 * Keeps only the file named id + Constants.pngExtension; when isDownloadTasks is true, nothing
	 * is deleted at all.
	 */
	public void deleteStaleFiles(String id, Boolean isDownloadTasks) {
		String finalId = id+Constants.pngExtension;
		String path = this.pathProvider.getBookDir(id);
		
		
		File dir = new File(path);
		File[] listFiles = dir.listFiles();
		if(listFiles == null) return;

		int len = listFiles.length;
		String nameRef;
		for(int i = 0; i < len;i++) {
			nameRef = listFiles[i].getName();
			if(nameRef.equals(finalId)==false  && isDownloadTasks == false )
				listFiles[i].delete();
		}
	}


	//***************************************************************************************************************

	private void onDownloadComplete(NotificationModel model) {

		// Results for ids not in downloadsById, such as cancelled books, are ignored.
		Book book = this.downloadsById.get(model.getBookId());

		if(book != null) {
			book.setSearchDbDownloadStatus(model.getSortOrder());
			this.finishSyncIfNeeded(book);
		}
	}

	private void onDownloadProgress(NotificationModel model) {
		Book book = this.downloadsById.get(model.getBookId());

		// The progress value travels in the model's totalPages field and is stored in sortOrder;
		// only values from 1 to 99 broadcast status 3, so 0 and 100 update the field without an
		// event.
		int status = model.getTotalPages();
		if(book != null) {
			
			book.setSortOrder(status);

			if(status>0 && status<100)
			{
				Log.d("Download 4", "status in DownloadManagerProxy listenBookDownloadprogressEvent ="+status);
				
				this.broadcastStatus(book, 3);
			}					
		}
	}

	private void finishSyncIfNeeded(Book book) {

		// A row is deleted and status 1 broadcast only once the book is complete and its search
		// database is no longer at status 2.
		if(book.getDownloadStatus() == 1 && book.getSearchDbDownloadStatus() != 2) {
			this.notifier.deleteDownload(book.getBookId());
			this.broadcastStatus(book, 1);
		}
	}


	/**
	 * this method is used to change book status to Downloaded
	 * @param book
	 */
	private void completeDownload(Book book) {		

		int complete = 1;
		int successStatus = 1;
		book.setReadPage(successStatus);
		this.notifier.updateDownloadStatus(successStatus, book.getBookId());		
		book.setDownloadStatus(complete);
		this.notifyStatusChanged(book);
		this.finishSyncIfNeeded(book);

		// Clears both stored DownloadManager ids so that later cancels or resets do not remove a
		// finished job.
		book.setLastOpenedTime(0);
		book.setLastAccessTime(0);
		// BOOK_UPDATED is raised before updateRequiredOnType is reset to -1, so it fires only for
		// a book that was an update.
		if(book.getUpdateRequiredOnType() != -1){    					
			this.a("BOOK_UPDATED",book.getBookId());
		}
		book.setUpdateRequiredOnType(-1);          

		JSONObject parameters =  new JSONObject();
		try {
			parameters.put("updateRequiredOnType", -1);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.notifier.updateLibraryExtraParam(book.getBookId(), "updateRequiredOnType", parameters);

		broadcastStatus(book,successStatus);  

		//Mark all active books with the same ISBN as downloaded as well
		String isbn = book.getIsbn();
		// The search database flag is copied to same-ISBN books only when DataManager reports that
		// ISBN's database as downloaded.
		Boolean shouldComplete = this.notifier.isSearchDbDownloaded(isbn);

		if(shouldComplete){
			book.setSearchDbDownloadStatus(successStatus);
			this.notifier.updateSearchDbStatus(successStatus, book.getBookId());
		}

		// Every active book with the same ISBN, the given book included if it is still active, is
		// marked complete with the same steps.
		int total = this.activeDownloads.size();
		Book tempBook;
		for(int i=0; i<total;i++) {
			tempBook = this.activeDownloads.get(i);
			if(isbn.equals(tempBook.getIsbn())) {				
				tempBook.setReadPage(successStatus);				
				this.notifier.updateDownloadStatus(successStatus, tempBook.getBookId());
				if(shouldComplete) {
					tempBook.setSearchDbDownloadStatus(successStatus);
					this.notifier.updateSearchDbStatus(successStatus, tempBook.getBookId());								       					
				}

				tempBook.setDownloadStatus(complete);
				this.notifyStatusChanged(tempBook);
				if(tempBook.getUpdateRequiredOnType() != -1){
					this.a("BOOK_UPDATED",tempBook.getBookId());
				}
				tempBook.setUpdateRequiredOnType(-1);
				tempBook.setLastOpenedTime(0);
				tempBook.setLastAccessTime(0);
				parameters =  new JSONObject();
				try {
					parameters.put("updateRequiredOnType", -1);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				this.notifier.updateLibraryExtraParam(tempBook.getBookId(), "updateRequiredOnType", parameters);
				broadcastStatus(tempBook,successStatus);     
			}
		}

	}

	private void sendDownloadNotification(Book book) {
		// Sends code 128 with the book's NotificationModel, and only when a download receiver has
		// been registered.
		if(AppRuntime.getInstance().downloadReceiver != null){
			Bundle b = new Bundle();
			b.putParcelable("NotificationModel", new NotificationModel(book));
			AppRuntime.getInstance().downloadReceiver.send(128, b);
		}		
	}



	/**
	 * Updates busyFlag before cancelling, so cancelDownload sees the new value and either cancels
	 * now or queues the book.
	 */
	private void onBusyChanged(NotificationModel model, boolean busyFlag) {

		Book book = downloadsById.get(model.getBookId());
		this.busyFlag=busyFlag;
		if(book != null) {
			cancelDownload(book); 
		}
	}


	private void onCancelBusy(NotificationModel model, boolean busyFlag) {
		Book book = downloadsById.get(model.getBookId());
		this.busyFlag=busyFlag;
		if(book != null) {
			cancelDownloadNotification(book); 
		}
	}


	/**
	 * Code 123 completes the book and every other active book with the same ISBN through
	 * completeDownload.
	 */
	private void onDownloadFinished(NotificationModel model) {
		Book book = downloadsById.get(model.getBookId());

		if(book != null) {
			completeDownload(book);
		}
	}

}
