/*
 * Runs a single shared queue of book asset downloads through the platform DownloadManager, one at
 * a time, and reports status and progress to observers as named events. enqueue adds a descriptor
 * JSON to the queue, and startNextDownload always works on its head: it enqueues the system
 * request and starts a timer that polls every 100 ms. The poll drives onDownloadComplete or
 * onDownloadFailed, which drop the head and move on to the next entry. Download statuses are kept
 * in step in the DataManager store, on the book's ContentItem and in broadcast events. setBook
 * creates the queue and attachContext fetches the system service, so both must run before any
 * download starts.
 */
package app.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.main.DataManager;
import com.tordenex.main.model.BookshelfManager;
import com.tordenex.main.model.ContentItem;
import app.events.NamedPayload;
import app.util.Constants;
import app.util.StoragePaths;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetDownloadManager extends Observable implements DownloadService2 {

	DownloadManager downloadManager;
	/**
	 * Created lazily by getInstance, with no locking.
	 */
	static AssetDownloadManager instance;

	private DataManager assetStore;
	private StoragePaths bookStorage;
	private android.content.Context context;
	/**
	 * Index 0 is always the entry being downloaded or about to start. Entries carry id,
	 * downloadUrl, title and widgetId, plus the isbn and bookId added by enqueue and the
	 * downloadId added once the download starts.
	 */
	private ArrayList<JSONObject> queue;
	BookshelfManager library;
	/**
	 * Non-null only while polling is scheduled; scheduleProgressTimer checks for null so a second
	 * call does not start another timer.
	 */
	private Timer progressTimer;

	/**
	 * Set by queryProgress to ERROR_INSUFFICIENT_SPACE or -1, and read by onDownloadFailed to
	 * extend its message.
	 */
	private int lastErrorCode = -1;

	private AssetDownloadManager() {

	}

	public static AssetDownloadManager getInstance() {

		if (instance == null) {
			instance = new AssetDownloadManager();
		}

		return instance;
	}

	/**
	 * Finishes the head entry. It marks the entry as status 3, drops it from the queue, unpacks
	 * html archives, stops the timer, broadcasts the status and starts the next entry.
	 */
	private void onDownloadComplete() {
		JSONObject descriptor = queue.get(0);
		String isbn = "";
		String bookId = "";
		String type = "";
		String assetId = "";
		String filePath = "";
		boolean insideBookDir = false;
		try {
			isbn = descriptor.getString("isbn");
			bookId = descriptor.getString("bookId");
			assetId = descriptor.getString("id");
			type = descriptor.getString("type");
			String bookRootDir = bookStorage.getBookRootDir(isbn);
			filePath = bookRootDir + descriptor.getString("downloadUrl");
			// Both the archive and its extraction folder must resolve inside the book root. For
			// example, root /data/b/ with downloadUrl assets/x.zip gives the archive
			// /data/b/assets/x.zip and the folder /data/b/assets/x.
			insideBookDir = isWithinDir(bookRootDir, filePath)
					&& isWithinDir(bookRootDir, filePath.replace(".zip", ""));

		} catch (JSONException e1) {

			e1.printStackTrace();
		}

		// Status 3 marks the asset as downloaded, both in the store and on the book's ContentItem.
		assetStore.updateAssetDownloadStatus(isbn, assetId, 3, 0);

		ContentItem enrichment = library.findBookById(bookId).findEnrichment(assetId);
		if (enrichment != null)
			enrichment.setDownloadStatus(3);
		// The head is removed here, so the size check at the end sees only the remaining entries;
		// descriptor still holds the removed entry for the broadcast.
		queue.remove(0);
		
		
		// When this resource flag is true, html archives are left packed.
		Boolean disableEnrich = context.getResources().getBoolean(
                R.bool.op2_showSecuredEnrichment);
			
		if (type.equals("html") && !disableEnrich && insideBookDir) {
			// unpack the downloaded archive next to it
			try {

				new ZipFile(filePath).extractAll(filePath.replace(".zip", ""));

			} catch (ZipException e) {

				e.printStackTrace();
			}
		}
		// The timer is cancelled so that startNextDownload can schedule a fresh one for the next
		// entry.
		stopTimer();
		try {
			broadcastStatus(assetId, descriptor.getString("widgetId"), 3, bookId, false);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		if (queue.size() > 0)
			startNextDownload();

	}

	/**
	 * Handles a head entry whose download failed or whose target path falls outside the book root.
	 * It drops the entry, tells the user, clears its record and status, and moves on.
	 */
	private void onDownloadFailed() {
		Log.d("reader", "downloading failed");
		String assetId = "";
		String bookId = "";
		String isbn = "";
		String title = "";
		JSONObject descriptor = queue.get(0);
		try {
			isbn = descriptor.getString("isbn");
			assetId = descriptor.getString("id");
			bookId = descriptor.getString("bookId");
			title = descriptor.getString("title");
		} catch (JSONException e1) {

			e1.printStackTrace();
		}
		stopTimer();
		if (queue.size() > 0)
			queue.remove(0);

		String errorMessage = context.getString(R.string.op2_COMMON_UNABLE_TO_DOWNLOAD_ASSET) + " " + title;
		// Only the insufficient-space code adds the storage notice to the message.
		if (lastErrorCode != -1) {
			if (lastErrorCode == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
				errorMessage = errorMessage + "." + context.getString(R.string.op2_INSUFFICIENT_STORAGE_NOTIFICATION_TXT);
			}
		}

		showToast(errorMessage);
		// Deleting the record and resetting the status to 0 lets the asset be queued again, since
		// enqueue skips items whose status is above 0.
		assetStore.deleteAssetDownload(assetId, isbn);
		ContentItem enrichment = library.findBookById(bookId).findEnrichment(assetId);
		if (enrichment != null) {
			enrichment.setDownloadStatus(0);
		}

		try {
			broadcastStatus(assetId, descriptor.getString("widgetId"), 0, bookId, false);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		startNextDownload();

	}

	/**
	 * Creates the parent folder of filePath; any exception from mkdirs is printed and not
	 * rethrown.
	 */
	private void ensureDirectory(String filePath) {
		String dirPath = parentPath(filePath);
		File dir = new File(dirPath);
		if (!dir.exists()) {
			try {
				dir.mkdirs(); // This line can throw a
								// java.lang.SecurityException because of
								// permission issues
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing on an empty queue. The book's base URL and the entry's downloadUrl are joined
	 * with one slash between them when the base ends with / and the path starts with /.
	 */
	private void startNextDownload() {
		if (!queue.isEmpty()) {
			JSONObject descriptor = queue.get(0);
			try {

				String bookId = descriptor.getString("bookId");
				String isbn = descriptor.getString("isbn");
				Book book = library.findBookById(bookId);

				String rootUrl = book.getOpcrUrl();
				String downloadPath = descriptor.getString("downloadUrl");
				descriptor.put("downloadUrl", downloadPath);
				if (rootUrl.endsWith("/") && downloadPath.startsWith("/")) {
					rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
				}
				String url = rootUrl + downloadPath;

				String assetId = descriptor.getString("id");

				String title = descriptor.getString("title");
				String bookRootDir = bookStorage.getBookRootDir(isbn);
				String filePath = bookRootDir + descriptor.getString("downloadUrl");
				// A path that resolves outside the book root is handled as a failed download,
				// which drops this entry and starts the next one.
				if (!isWithinDir(bookRootDir, filePath)) {
					onDownloadFailed();
					return;
				}
				ensureDirectory(filePath);
				// Removes any earlier file at the target path before the request is made.
				deleteFile2(filePath);

				long downloadId = enqueueRequest(url, title, filePath);
				// The system id is stored on the descriptor, where the timer, pollDownloadStatus
				// and deleteFile read it back.
				descriptor.put("downloadId", downloadId);

				assetStore.updateAssetDownloadStatus(isbn, assetId, 2, downloadId);
				ContentItem enrichment = library.findBookById(bookId).findEnrichment(assetId);
				if (enrichment != null) {
					enrichment.setDownloadStatus(2);
					enrichment.setDownloadId(downloadId);
				}
				scheduleProgressTimer();
				broadcastStatus(assetId, descriptor.getString("widgetId"), 2,
						bookId, false);

			} catch (JSONException e) {

				e.printStackTrace();
			}

		}
	}

	/**
	 * Canonical paths resolve .. segments and links before the prefix test. The added separator
	 * keeps a root of /books/12 from matching /books/123/x. An IOException counts as outside.
	 */
	private boolean isWithinDir(String dirPath, String filePath) {
		try {
			String base = new File(dirPath).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Splits on / and joins every segment but the last, each followed by /. For example, a/b/c.zip
	 * gives a/b/ and /a/b gives /a/, while a path with no slash gives an empty string.
	 */
	private String parentPath(String path) {
		String[] segments = path.split("/");
		ArrayList<String> parentSegments = new ArrayList<String>(Arrays.asList(segments));
		parentSegments.remove(segments.length - 1);
		String parentPath = "";
		for (int i = 0; i < parentSegments.size(); i++) {
			parentPath += parentSegments.get(i) + "/";
		}
		return parentPath;
	}

	/**
	 * The attached context must be an Activity. The message is posted to its UI thread because
	 * this is also reached from the timer thread through queryProgress.
	 */
	private void showToast(final String message) {

		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				AppUtils.showToast(context, message, Toast.LENGTH_LONG);

			}
		});

	}

	/**
	 * Adds an observer to the set of observers for this object, provided that
	 * it is not the same as some observer already in the set. The order in
	 * which notifications will be delivered to multiple observers is not
	 * specified.
	 *
	 * @param obs
	 *            an observer to be added.
	 * @throws NullPointerException
	 *             if the parameter obs is null.
	 */
	@Override
	public void addObserver(Observer obs) {
		super.addObserver(obs);
	}

	@Override
	public void deleteObservers() {
		super.deleteObservers();

	}

	/**
	 * Checks the head download once, for resume. A successful download is finished here, while a
	 * running or paused one hands over to the progress timer. An empty cursor changes nothing.
	 */
	private void pollDownloadStatus() {

		JSONObject descriptor = queue.get(0);
		DownloadManager.Query query = new DownloadManager.Query();
		try {
			query.setFilterById(descriptor.getLong("downloadId"));
		} catch (JSONException e) {

			e.printStackTrace();
		}

		Cursor c = downloadManager.query(query);
		if (c.moveToFirst()) {
			int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			if (status == DownloadManager.STATUS_SUCCESSFUL) {
				onDownloadComplete();

			} else if (status == DownloadManager.STATUS_FAILED) {
				int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
				Log.i("JSLogs", "Reason for downloading failed: " + reason);
				startNextDownload();
			} else if (status == DownloadManager.STATUS_PAUSED) {
				scheduleProgressTimer();
			} else if (status == DownloadManager.STATUS_RUNNING) {
				scheduleProgressTimer();
			}
		}
		c.close();

	}

	@Override
	public synchronized void setBook(BookshelfManager library) {
		this.library = library;
		assetStore = DataManager.getInstance();
		bookStorage = StoragePaths.getInstance();
		queue = new ArrayList<JSONObject>();

	}

	@Override
	public void deleteDownload(String bookid) {
		Book book = library.findBookById(bookid);
		ArrayList<ContentItem> enrichments1 = book.getEnrichments();
		for (int i = 0, size = enrichments1.size(); i < size; i++) {
			ContentItem item = enrichments1.get(i);

			if (item.isDownloadable()) {
				if (item.getDownloadStatus() > 0) {

					updateStatus(item.toJSON(), bookid);
				}

			}

		}

	}

	private void stopTimer() {
		Log.d("reader", "cancel asset  timer 368");
		if (progressTimer != null) {

			progressTimer.cancel();
			progressTimer = null;
		}

	}

	@Override
	public void attachContext(Context context) {
		this.context = context;
		downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

	}

	/**
	 * Does nothing when the queue is empty or a timer already exists. The task runs at once and
	 * then every 100 ms, and it locks the manager so it does not overlap the synchronized public
	 * methods.
	 */
	private void scheduleProgressTimer() {
		Log.d("reader", progressTimer + "starttimer:" + queue.size());
		if (queue != null && queue.size() > 0 && progressTimer == null) {

			progressTimer = new Timer();

			progressTimer.schedule(new TimerTask() {

				@Override
				public void run() {

					synchronized (AssetDownloadManager.this) {
					try {
						JSONObject descriptor = queue.get(0);
						long downloadId = descriptor.getLong("downloadId");

						int progress = queryProgress(downloadId);
						// Progress of 0 or 100 is not sent; completion and failure reach observers
						// as status events instead.
						if (progress > 0 && progress < 100) {
							JSONObject extra = new JSONObject();
							try {

								extra.put("assetId", descriptor.getString("id"));

								extra.put("widgetId", descriptor.getString("widgetId"));
								extra.put("progress", progress);
								extra.put("bookId", descriptor.getString("bookId"));
								extra.put("isbn", descriptor.getString("isbn"));
							} catch (JSONException e) {

								e.printStackTrace();
							}

							notifyEvent("assetDownloadProgressChanged", extra);
						}

					} catch (Exception e) {

						e.printStackTrace();
					}
					}

				}
			}, 0, 100);

		}

	}

	@Override
	public synchronized void enqueue(String descript) {
		try {

			JSONObject descriptor = new JSONObject(descript);
			Book book = library.getCurrentBook();
			String bookId = book.getBookId();
			String isbn = book.getIsbn();
			String assetId = descriptor.getString("id");
			String rootUrl = book.getOpcrUrl();
			String downloadPath = descriptor.getString("downloadUrl");

			ContentItem contentItem = book.findEnrichment(assetId);
			if (contentItem.getDownloadStatus() > 0) {
				Log.d("reader", "Already added to list");
				return;
			}
			descriptor.put("isbn", isbn);
			descriptor.put("bookId", bookId);
			if (contentItem != null)
				contentItem.setDownloadStatus(1);

			assetStore.insertAssetDownload(descriptor);
			queue.add(descriptor);
			if (queue.size() == 1) {
				startNextDownload();
			} else {
				broadcastStatus(assetId, descriptor.getString("widgetId"), 1, bookId,
						false);
			}

		} catch (JSONException e1) {

			e1.printStackTrace();
		}

	}

	/**
	 * Removes only the first entry that matches both the asset id and the book id; nothing happens
	 * when none matches.
	 */
	private void removeFromQueue(String assetId, String bookId) {

		for (int i = 0, size = queue.size(); i < size; i++) {
			JSONObject entry = queue.get(i);
			try {
				if (entry.getString("id").equals(assetId) && entry.getString("bookId").equals(bookId)) {
					queue.remove(i);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void cancel(String bookId) {
		Book book = library.findBookById(bookId);
		ArrayList<ContentItem> enrichments = book.getEnrichments();
		int count = enrichments.size();
		ArrayList<String> restrictedChapterIds = book.getRestrictedChapterIds();
		for (int i = 0; i < count; i++) {
			ContentItem item = enrichments.get(i);

			if (item.isDownloadable()) {
				if (item.getDownloadStatus() == 0) {
					String chapterId = item.getChapterId();

					if ((!book.hasActivePortal() || book.findTocEntry(chapterId).isForSample())
							&& (restrictedChapterIds.size() <= 0 || restrictedChapterIds.contains(chapterId))) {
						enqueue(item.toJSON());
					}

				}
			}

		}

	}

	@Override
	public void removeByFileId(String bookId) {
		ArrayList<ContentItem> enrichments = library.findBookById(bookId).getEnrichments();

		for (int i = 0, size = enrichments.size(); i < size; i++) {
			ContentItem item = enrichments.get(i);
			if (item.isDownloadable()) {

				if (item.getDownloadStatus() > 0 && item.getDownloadStatus() < 3) {
					Log.d("reader", "cancelDownload:" + item.getId());

					updateStatus(item.toJSON(), bookId);

				}
			}

		}

	}

	/**
	 * Status is 0 after a failure or removal, 1 when queued, 2 when started and 3 when finished.
	 * isAssetDeleted is true only when updateStatus removed a finished file.
	 */
	private void broadcastStatus(String assetId2, String widgetId2, int status, String bookId2, Boolean isDelete) {
		JSONObject extra = new JSONObject();
		try {
			extra.put("assetId", assetId2);
			extra.put("widgetId", widgetId2);
			extra.put("status", status);
			extra.put("bookId", bookId2);
			extra.put("isAssetDeleted", isDelete);

		} catch (JSONException e) {

			e.printStackTrace();
		}
		notifyEvent("assetDownloadStatusChanged", extra);

	}

	@Override
	public synchronized void deleteFile(String isbn) {

		stopTimer();
		Boolean isInQueue = false;
		for (int i = 0; i < queue.size(); i++) {
			JSONObject q = queue.get(i);
			try {
				String filePath = q.getString("isbn");
				if (filePath.equals(isbn)) {
					if (q.has("downloadId")) {
						long id = q.getLong("downloadId");
						if (id != -1 && id != 0) {
							downloadManager.remove(id);
							isInQueue = true;
						}
					}
					queue.remove(i);
					i--;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		deleteRecursively(new File(bookStorage.getBookRootDir(isbn)));
		if (isInQueue)
			startNextDownload();

		scheduleProgressTimer();

	}

	/**
	 * The result of delete is not checked, so a missing file passes silently.
	 */
	private void deleteFile2(String path) {
		File file = new File(path);
		file.delete();

	}

	@Override
	public synchronized void updateStatus(String descript, String bookId) {

		try {
			stopTimer();
			JSONObject descriptor = new JSONObject(descript);
			Book book;

			if (bookId.equals("")) {
				book = library.getCurrentBook();
			} else {
				book = library.findBookById(bookId);
			}

			String bookID = book.getBookId();
			String isbn = book.getIsbn();
			String assetId = descriptor.getString("id");
			ContentItem contentItem = book.findEnrichment(assetId);
			int currentStatus = contentItem.getDownloadStatus();
			String bookRootDir = bookStorage.getBookRootDir(isbn);
			String filePath = bookRootDir + descriptor.getString("downloadUrl");
			boolean insideBookDir = isWithinDir(bookRootDir, filePath);
			Boolean isDelete = false;
			switch (currentStatus) {
			case 2: {
				long downloadId;
				if (contentItem != null && contentItem.getDownloadId() != 0) {
					downloadId = contentItem.getDownloadId();
				} else {
					// Falls back to the id on the descriptor when the ContentItem has none.
					downloadId = descriptor.getInt("downloadId");
				}
				downloadManager.remove(downloadId);

				if (insideBookDir)
					deleteFile2(filePath);
			}
				break;
			case 3: {
				if (insideBookDir)
					deleteFile2(filePath);
				isDelete = true;
			}
				break;
			}

			removeFromQueue(assetId, bookID);
			assetStore.deleteAssetDownload(assetId, isbn);
			if (contentItem != null) {
				contentItem.setDownloadStatus(0);
			}
			broadcastStatus(assetId, descriptor.getString("widgetId"), 0, bookID,
					isDelete);
			// Only a cancelled running download frees the head slot. The finally block restarts
			// the polling that was stopped at the start.
			if (currentStatus == 2) {
				startNextDownload();
			}
		} catch (JSONException e) {

			e.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			scheduleProgressTimer();
		}

	}

	/**
	 * Reads the progress of a download and finishes or fails the current
	 * download when its status says so.
	 *
	 * @param id
	 *            download id
	 * @return progress in percent, or 0 if it is unknown or the download failed
	 */
	private int queryProgress(long id) {
		// Failure records the reason in lastErrorCode before onDownloadFailed runs, so the message
		// can mention low storage. A successful download is finished and still returns 100 here,
		// which the timer does not report. An empty cursor returns 0.
		int progress = 0;
		Cursor cursor = null;
		try {

			DownloadManager.Query q = new DownloadManager.Query();
			q.setFilterById(id);
			cursor = downloadManager.query(q);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				long bytesIndex = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				long totalBytesIndex = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				int dowloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

				int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
				if (dowloadStatus == DownloadManager.STATUS_FAILED) {
					Log.i("JSLogs", "Reason for downloading failed: " + reason);

					if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
						lastErrorCode = DownloadManager.ERROR_INSUFFICIENT_SPACE;
					} else {
						lastErrorCode = -1;
					}

					onDownloadFailed();
					return 0;
				} else if (bytesIndex > 0) {
					if (dowloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
						onDownloadComplete();
					}
					// Bytes are multiplied by 100 before dividing so the integer division keeps
					// the percent: 250 of 1000 bytes gives 25.
					progress = (int) ((bytesIndex * 100) / totalBytesIndex);

				} else {
					return 0;

				}

			} else {

				Log.d("reader", "cursor count is Zero" + id);
			}

		} catch (Exception e) {
			e.printStackTrace();
			return 0;

		} finally {

			cursor.close();

		}

		return progress;
	}

	@Override
	public synchronized void resume(ArrayList<JSONObject> queueRef) {

		// Takes the given list as the queue itself and checks its head once, so the list must not
		// be empty.
		queue = queueRef;
		pollDownloadStatus();

	}

	/**
	 * Deletes the children depth first and then the directory itself; a plain file is deleted
	 * directly.
	 */
	private void deleteRecursively(File fileOrDirectory) {

		library.getCurrentBook();
		if (fileOrDirectory == null)
			return;
		try {
			if (fileOrDirectory.isDirectory()) {

				String[] fileNames = fileOrDirectory.list();
				if (fileNames.length == 0) {
					fileOrDirectory.delete();

				}

				for (int i = 0; i < fileNames.length; i++) {

					deleteRecursively(new File(fileOrDirectory, fileNames[i]));
				}
				fileOrDirectory.delete();

			}

			else {

				fileOrDirectory.delete();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public synchronized void init() {
		stopTimer();
		queue.clear();

	}

	/**
	 * Returns the system download id. A Referer header is added only when both resource flags are
	 * true, and the file is written straight to filePath.
	 */
	private long enqueueRequest(String url, String fileName, String filePath) {

		Uri uri = Uri.parse(url);

		DownloadManager.Request request = new DownloadManager.Request(uri);

		request.setTitle(fileName);

		if (context.getResources().getBoolean(R.bool.op2_ENABLE_MEDIA_PROXY) == true
				&& context.getResources().getBoolean(R.bool.op2_addRefererHeader) == true) {
			request.addRequestHeader(Constants.refererHeader, "http://referer.example/");
		}

		request.setDestinationUri(Uri.fromFile(new File(filePath)));
		return downloadManager.enqueue(request);

	}

	/**
	 * Observable delivers nothing unless setChanged is called first. Observers receive a
	 * NamedPayload that holds the event name and the extra JSON.
	 */
	private void notifyEvent(String event, JSONObject extra) {
		NamedPayload event2 = new NamedPayload(event, extra);
		setChanged();
		notifyObservers(event2);
		clearChanged();
	}

}
