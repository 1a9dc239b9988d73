/*
 * Tracks book downloads held by the system DownloadManager and polls each active one every 100 ms,
 * reporting progress, completion and failure to an app-side ResultReceiver when the app is
 * running, or writing the outcome to the library database when it is not. Entries arrive through
 * start intents or are rebuilt from stored records delivered through the DataManager observer
 * callback. They are kept in activeDownloads and in downloadsById, keyed by the download id. A
 * single timer task, synchronized on the service, polls progress, then finishes queued
 * cancellations and drops finished entries, and the service stops itself once no entries remain.
 */
package com.taldatra.service;

import app.events.NamedPayload;
import app.download.Downloadable;
import app.util.AppRuntime;
import app.util.Constants;
import app.util.IntentKeys;
import app.util.NotificationHelper;
import app.util.StoragePaths;

import com.taldatra.util.AppUtils;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import com.tordenex.bookshelf.model.NotificationModel;
import com.tordenex.main.DataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service implements Downloadable, Observer {

	private NotificationHelper notifier;
	private DataManager libraryManager;
	private DownloadManager downloadManager;
	private AppUtils appUtils;
	private StoragePaths storage;
	private Timer timer = null;
	/**
	 * True only while showDownloadProgress runs inside the timer task; cancelNotification reads it
	 * to queue work that would otherwise change activeDownloads while that loop is iterating.
	 */
	private volatile boolean busy = false;
	/**
	 * Pre-incremented for each startDownload, so each PendingIntent gets a distinct request code.
	 */
	private int requestCounter = 0;
	private ArrayList<NotificationModel> activeDownloads; 
	private ArrayList<NotificationModel> deferredDownloads;
	/**
	 * Keyed by getLastReadTime, which holds the DownloadManager id of an entry's main download.
	 */
	private HashMap<Long, NotificationModel> downloadsById;
	private final String logTag = DownloadService.class.getName();
	private String lastFailure = null;
	private HashMap<Integer, Notification.Builder> notificationBuilders;
	private AppRuntime downloadSession;

	/**
	 * A sort order of 2 means a second download, whose DownloadManager id is kept in getFileSize,
	 * is still tracked; that download is removed, otherwise the file at the cover URL's database
	 * path is deleted, and the status falls back to 0.
	 */
	private void deleteDownload(NotificationModel notification) {
		String bookId = notification.getBookId();
		// set sample  status
		if(notification.getSortOrder() == 2){
			long sample360ID = notification.getFileSize();
			downloadManager.remove(sample360ID);
		}
		else {
			String sampleFile = storage.getBookDbPath(notification.getCoverUrl());
			File file = new File(sampleFile);
			file.delete();
		}
		notification.setSortOrder(0);
		libraryManager.updateSearchDbStatus(0, bookId);
	}

	/**
	 * Looks up the tracked instance by download id, so a parcelled copy from an intent resolves to
	 * the live entry. Code 128 only unregisters the entry. Other codes hand it to the app with
	 * result 127 when the receiver is ready; otherwise they finish it at once, or queue it when
	 * called from inside a polling pass. In every case the system notification with the truncated
	 * id is cancelled.
	 */
	private synchronized void cancelNotification(NotificationModel notification, int requestCode) {
		if (notification != null) {
			NotificationModel notificationModel = downloadsById.get(notification.getLastReadTime());
			if (notificationModel != null) {
				if (requestCode != 128) {
					// stop this download
					if (downloadSession.isAppRunning(this) && isReceiverReady()) {
						// send downloaded payload to the app receiver
						Bundle bundle = new Bundle();
						bundle.putParcelable("NotificationModel", notificationModel);
						sendToReceiver(bundle, 127);
						activeDownloads.remove(notificationModel);
						downloadsById.remove(notificationModel.getLastReadTime());
					} else {
						if(!busy) {
							// stop this download
							finishDownload(notificationModel);
						} else {
							// Prevents duplicates, because drainDeferred finishes exactly one head
							// entry per pass.
							if(!deferredDownloads.contains(notificationModel)) {
								deferredDownloads.add(notificationModel);
							} 
						}
					}	
				} else {
					activeDownloads.remove(notificationModel);
					downloadsById.remove(notificationModel.getLastReadTime());
				}
			}
			// cancel notification here
			if (notification != null) {
				// The notification id is the long download id cast to int, matching the value
				// logged by showDownloadProgress.
				int notificationID = (int) notification.getLastReadTime();
								
				Log.i(this.logTag, "called cancelDownloadNotification & book name:" + notification.getTitle() + " & ID:" + notificationID + " Size of list " + activeDownloads.size());
				notificationBuilders.remove(notificationID);
				
				Log.i(this.logTag, "called cancelDownloadNotification after stop foreground & book name:" + notification.getTitle() + " & ID:" + notificationID + " Size of list " + activeDownloads.size());
				
				NotificationManager  notificationManager = notifier.getNotificationManager();
				notificationManager.cancel(notificationID);	
				if(lastFailure != null){
					lastFailure.equals("DOWNLOAD_FAILED");
				}
			}
		}     
	}


	/**
	 * A status of -1, set by markFailed, removes this one entry and its database record, and only
	 * touches shared files when no other record uses the same cover URL. Any other status removes
	 * every active entry sharing the cover URL through cancelSameFile.
	 */
	private void finishDownload(NotificationModel notification) {
		String isbn = (String) notification.getBookId();    		
		try{
			if (notification.getStatus() == -1) {
				activeDownloads.remove(notification);
				downloadsById.remove(notification.getLastReadTime());
				libraryManager.updateDownloadStatus(0, isbn);
				long sample360ID = notification.getLastReadTime();
				libraryManager.deleteDownload(isbn);
				if(libraryManager.countDownloads(notification.getCoverUrl()) == 0){
					// only delete if there are no downloads active 
					downloadManager.remove(sample360ID);
					deleteDownload(notification);	
				}
				if(deferredDownloads.contains(notification)) {
					deferredDownloads.remove(notification);
				}
			} else {
				cancelSameFile(notification);
				if(deferredDownloads.contains(notification)) {
					deferredDownloads.remove(notification);
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally{
			// Runs even when the branch above throws, so the book directory is always trimmed.
			cleanupFiles(isbn, false);
		}
	}


	/**
	 * Deletes every file in the book's directory except the cover image, but only when
	 * deleteCoverFile is false; both callers pass false. A missing directory makes listFiles
	 * return null, and the method returns early.
	 */
	private void cleanupFiles(String bookId, Boolean deleteCoverFile) {
		String coverName = bookId + Constants.pngExtension;
		String updateDir = storage.getBookDir(bookId);
		File uDir = new File(updateDir);
		File[] files = uDir.listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			String fName = f.getName();
			if (!fName.equals(coverName) && !deleteCoverFile) {
				f.delete();
			}
		}
	}

	/**
	 * Nothing is enqueued here: the entry must already carry its DownloadManager id in
	 * getLastReadTime. It is registered in both collections, and the timer is started if none is
	 * running.
	 */
	private void startDownload(NotificationModel notification,  int requestCode) {
		if (notification != null) {
			if(!activeDownloads.contains(notification)){
				activeDownloads.add(notification);
			}
			String action = "com.taldatra.openpage.action_cancel_download";
			Intent cancelIntent = new Intent(action);
			cancelIntent.setClass(DownloadService.this, DownloadService.class);
			cancelIntent.putExtra("NotificationModel", notification);
			PendingIntent.getService(this, requestCode, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			downloadsById.put(notification.getLastReadTime(), notification);
			startProgressTimer();
		}
	}

	/**
	 * The percentage reaches the receiver through the model's total pages, which
	 * showDownloadProgress sets before this call; the report is sent with result 122.
	 */
	private void requestProgress(NotificationModel notification, int percentProgress) {
		if ( activeDownloads.contains(notification) && downloadSession.isAppRunning(this) && isReceiverReady()) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("NotificationModel", notification);
			sendToReceiver(bundle, 122);
		}
	}

	/**
	 * Reads the main download's row by id. A failed status is reported through reportFailure and
	 * yields 0, as does a missing row or an unknown total size.
	 */
	private int queryProgress(NotificationModel notification) {
		Cursor cursor = null;
		try {
			long downloadId = notification.getLastReadTime();
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			cursor = downloadManager.query(query);
			int i = 0;
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				long bytesDownloaded = cursor.getLong(cursor
						.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				long max = cursor.getLong(cursor
						.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				i = cursor.getInt(cursor
						.getColumnIndex(DownloadManager.COLUMN_STATUS));
				cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
				if(i == DownloadManager.STATUS_FAILED)
				{
					reportFailure(notification, "DOWNLOAD_FAILED");
					return 0;
				}
				if (max > 0) {
					// For example, 512000 of 2048000 bytes gives 51200000 / 2048000 = 25; the
					// multiplication is done in long.
					int progress = (int) ((bytesDownloaded * 100) / max);
					return progress;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			cursor.close();
		}
		return 0;

	}

	/**
	 * With the app's receiver ready, the entry is handed over with result 123 and unregistered.
	 * Otherwise progress and pages are set to 1, status to -1 and the ids are zeroed, and every
	 * active entry sharing the same cover URL gets the same treatment.
	 */
	private void markFailed(NotificationModel notification) {
		if (downloadSession.isAppRunning(this) && isReceiverReady() ) {
			// send downloaded payload to the app receiver
			Bundle bundle = new Bundle();
			bundle.putParcelable("NotificationModel", notification);
			sendToReceiver(bundle, 123);
			activeDownloads.remove(notification);
			downloadsById.remove(notification.getLastReadTime());
		} else {
			notification.setProgress(1);
			libraryManager.updateDownloadStatus(1, notification.getBookId());
			notification.setPages(1);
			// Runs while pages is already 1, so without a receiver this deletes the stored
			// download record unless a second download is still tracked.
			sendStatusUpdate(notification);
			notification.setLastReadTime(0);
			notification.setFileSize(0);
			notification.setStatus(-1);
			JSONObject infoObject = new JSONObject();
			try {
				infoObject.put("updateRequiredOnType", -1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			libraryManager.updateLibraryExtraParam(notification.getBookId(),
					"updateRequiredOnType", infoObject);
			String isbn = notification.getCoverUrl();
			//check and set the sample db in db table
			Boolean sampleDownloaded = libraryManager.isSearchDbDownloaded(isbn);
			if(sampleDownloaded) {
				notification.setSortOrder(1);
				libraryManager.updateSearchDbStatus(1, notification.getBookId());
			} 
			for (int i = 0; i < activeDownloads.size(); i++) {
				NotificationModel dNotification = activeDownloads.get(i);
				if (isbn.equals(dNotification.getCoverUrl())) {
					dNotification.setProgress(1);
					libraryManager.updateDownloadStatus(1, dNotification.getBookId());
					if(sampleDownloaded) {
						dNotification.setSortOrder(1);
						libraryManager.updateSearchDbStatus(1, dNotification.getBookId());
					}
					dNotification.setPages(1);
					dNotification.setStatus(-1);
					dNotification.setLastReadTime(0);
					dNotification.setFileSize(0);
					JSONObject infoObject1 = new JSONObject();
					try {
						infoObject1.put("updateRequiredOnType", -1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					libraryManager.updateLibraryExtraParam(dNotification.getBookId(),
							"updateRequiredOnType", infoObject1);
				}
			}
		}
	}

	/**
	 * Sends the model with result 121 when the receiver is ready; otherwise, once pages is 1 and
	 * no second download is tracked, it only deletes the stored download record.
	 */
	private void sendStatusUpdate(NotificationModel notification) {
		if (downloadSession.isAppRunning(this) && isReceiverReady() ) {
			// send downloaded payload to the app receiver
			Bundle bundle = new Bundle();
			bundle.putParcelable("NotificationModel", notification);
			sendToReceiver(bundle, 121);
		} else {
			if(notification.getPages() == 1 && (notification.getSortOrder() != 2)){
				libraryManager.deleteDownload(notification.getBookId());
			}
		}
	}

	/**
	 * Checks uploadReceiver because sendToReceiver sends through that field.
	 */
	private boolean isReceiverReady() {
		if(downloadSession != null && downloadSession.uploadReceiver != null){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Progress of 0 sends nothing, 1 to 99 sends a progress report, and 100 or more calls
	 * markFailed, unless the sort order is 2. With sort order 2 the entry only gets a progress
	 * report while refreshStatus keeps polling its second download. Each entry's exceptions are
	 * caught, so one bad entry does not end the pass.
	 */
	private void showDownloadProgress() {
		int len = activeDownloads.size();
		Log.i(logTag, "called showDownloadProgress size:" + activeDownloads.size());
		if ( len > 0) {
			for (int i = 0; i < len; i++) {
				try{
					NotificationModel notification = activeDownloads.get(i);
					if(notification != null) {
						Log.i(logTag, "called showDownloadProgress & book name:" + notification.getTitle() + ": id :" + (int) notification.getLastReadTime() + " Size of list " + activeDownloads.size());
						if (notification.getSortOrder() == 2) {
							refreshStatus(notification); // refresh the status of the sample download
						}
						int progress = queryProgress(notification);
						notification.setTotalPages(progress);
						if (progress > 0 && progress < 100) {
							requestProgress(notification, progress);
						} else if(progress >= 100 && (notification.getSortOrder() != 2)){
							markFailed(notification);
						} else if((progress >= 100)){
							requestProgress(notification, progress);
						}
					}
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}

	private void startProgressTimer() {
		if(activeDownloads != null && activeDownloads.size() > 0){
			// Only one timer exists at a time; it runs the task at once and then every 100 ms
			// until stopTracking or onDestroy cancels it.
			if(timer == null){ // if no timers, start
				timer = new Timer();

				TimerTask task = new TimerTask() {

					@Override
					public void run() {
						// Holding the service lock keeps the synchronized entry points
						// (cancelNotification, handleIntent, restoreDownloads, cancelActive) from
						// interleaving with a tick.
						synchronized (DownloadService.this) {
							busy = true;
							showDownloadProgress(); // call directly. There is only a single timer
							busy = false;
							drainDeferred();
							dropStopped();
						}
					}
				};
				timer.schedule(task, 0, 100);	
			}
		}
	}

	/**
	 * Cancels polling and discards queued cancellations before stopping the service.
	 */
	private void stopTracking() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if(deferredDownloads != null) {
			deferredDownloads.clear();
		}
		stopSelf();
	}
	
	/**
	 * remaining is counted before nulls are removed, so a lone null entry is cleared now and the
	 * stop happens on a later call.
	 */
	private void stopIfIdle() {
		int remaining = activeDownloads.size();
		if (remaining == 1) {
			if(activeDownloads.get(0) == null) {
				activeDownloads.removeAll(Collections.singleton(null));
			} 
		}
		if (remaining < 1) {
			stopTracking();
		}
	}

	// called every 100ms
	private void refreshStatus(NotificationModel notification) {
		Cursor cursor = null;
		try {
			long downloadId = notification.getFileSize();
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			cursor = downloadManager.query(query);
			int i = 0;
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				i = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
				if(i == DownloadManager.STATUS_FAILED)
				{
					notification.setSortOrder(0);
					libraryManager.updateSearchDbStatus(0, notification.getBookId());
					sendStatusUpdate(notification);
				}
				else if(i == DownloadManager.STATUS_SUCCESSFUL) 
				{
					notification.setSortOrder(1);
					libraryManager.updateSearchDbStatus(1, notification.getBookId());
					sendStatusUpdate(notification);
				}
			} else {
				if((notification.getSortOrder() == (2))){
					notification.setSortOrder(0);
					libraryManager.updateSearchDbStatus(0, notification.getBookId());
					sendStatusUpdate(notification);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Rebuilds tracking for one stored record from its DownloadManager status. Successful goes
	 * through markFailed, failed is registered and reported, and paused or running is registered
	 * with pages set to 3 and polling started. Pending or missing rows are left untracked.
	 */
	private void restoreDownload(NotificationModel notification) {
		int i = 0;
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(notification.getLastReadTime());
		Cursor curr = downloadManager.query(query);
		if (curr.moveToFirst()) {
			i = curr.getInt(curr.getColumnIndex(DownloadManager.COLUMN_STATUS));
			if (i == DownloadManager.STATUS_SUCCESSFUL && notification.getSortOrder() != 2)
			{
				markFailed(notification);
			}
			else if (i == DownloadManager.STATUS_FAILED)
			{
				if(!activeDownloads.contains(notification)){
					activeDownloads.add(notification);
				}
				if(!downloadsById.containsKey(notification.getLastReadTime())) {
					downloadsById.put(notification.getLastReadTime(), notification);
				}
				reportFailure(notification, "DOWNLOAD_FAILED");
			} 
			else if ((i == DownloadManager.STATUS_PAUSED) || (i == DownloadManager.STATUS_RUNNING)) 
			{
				notification.setPages(3);
				if(!activeDownloads.contains(notification)){
					activeDownloads.add(notification);
				}
				if(!downloadsById.containsKey(notification.getLastReadTime())) {
					downloadsById.put(notification.getLastReadTime(), notification);
				}
				startDownload(notification, ++requestCounter);
			}
		}
		curr.close();
	}

	private void setupReceiver() {
		// Created on the thread running onCreate, so results are handled on that thread's looper.
		final Handler uiHandler= new Handler();
		downloadSession.downloadReceiver = 	new ResultReceiver(uiHandler) 
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				switch(resultCode)
				{
				// 130 cancels every active entry, while 128 only unregisters the one in the
				// bundle.
				case 130:
					cancelActive();
					break;

				case 128:
					NotificationModel notification = resultData.getParcelable("NotificationModel");
					cancelNotification(notification, 128);
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	public void onCreate() {
		super.onCreate();
		activeDownloads = new ArrayList<NotificationModel>();
		downloadsById = new HashMap<Long, NotificationModel>();
		deferredDownloads = new ArrayList<NotificationModel>();
		notificationBuilders = new HashMap<Integer, Notification.Builder>();
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

		// Creates the DataManager singleton if no one else has yet.
		if(DataManager.getInstance() == null){
			DataManager.createInstance(this);
			libraryManager = DataManager.getInstance();
		}else{
			libraryManager = DataManager.getInstance();
		}
		appUtils = AppUtils.getInstance();
		downloadSession = AppRuntime.getInstance();
		notifier = new NotificationHelper(this);
		storage = StoragePaths.getInstance();
		setupReceiver();
	}

	@Override
	public void onDestroy() {
		synchronized (this) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
		libraryManager.removeObserver(this);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		// A sticky restart delivers a null intent, which handleIntent turns into reloading stored
		// downloads.
		return Service.START_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		if(appUtils != null){
			downloadSession.releaseResources();
			downloadSession.uploadReceiver = null;
		}
	}
	@Override
	public IBinder onBind(Intent service) {
		return null;
	}

	@Override
	public void update(Observable observable, Object data) {
		NamedPayload payload = (NamedPayload) data;
		if (payload.name.equals("DOWNLOAD_DATA_FETCHED")) {
			libraryManager.removeObserver(this);
			ArrayList<JSONObject> downloads = (ArrayList<JSONObject>) payload.payload;
			if (downloads != null && downloads.size() > 0)
				restoreDownloads(downloads);
			else
				stopSelf();
		}
	}

	// the stored downloads are delivered to update()
	private void loadPendingDownloads() {
		libraryManager.addObserver(this);
		libraryManager.fetchDownloads();
	}

	/**
	 * Maps record keys onto model fields: the download id goes to last read time, the ISBN to the
	 * cover URL, the search download id to the file size, and the cover path to the author. A
	 * record missing a required key is skipped.
	 */
	private synchronized void restoreDownloads(ArrayList<JSONObject> downloads) {
		int count = downloads.size();
		for (int i = 0; i < count; i++) {
			try {
				String isbn = downloads.get(i).getString(IntentKeys.bookIdKey);
				NotificationModel notification = new NotificationModel();
				JSONObject object = downloads.get(i);
				notification.setBookId(isbn);
				notification.setLastReadTime(object
						.getLong(IntentKeys.downloadIdKey));
				notification.setCoverUrl(object
						.optString(IntentKeys.isbnKey));
				notification.setCreateTime(object
						.getLong(IntentKeys.bookDetailDownloadIdKey));
				notification.setUpdateTime(object
						.getLong(IntentKeys.saveSyncDownloadIdKey));
				notification.setFileSize(object
						.getLong(IntentKeys.searchDownloadIdKey));
				notification.setTitle(object.getString(IntentKeys.bookTitleKey));
				String coverfile = storage
						.getBookCoverPath(isbn);
				notification.setAuthor(coverfile);
				restoreDownload(notification);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null intent or a null action reloads stored downloads; unknown actions are ignored.
	 */
	private synchronized void handleIntent(Intent intent) {
		if (intent == null) {
			loadPendingDownloads();
		} else {
			String action = intent.getAction();
			if (action != null) {
				switch (action) {
				case "com.taldatra.openpage.action_cancel_download":
					cancelNotification((NotificationModel) intent.getParcelableExtra("NotificationModel"), 127);
					break;
				case "com.taldatra.openpage.action_start_download_reboot":
					loadPendingDownloads();
					break;
				case "com.taldatra.openpage.action_start_download":
					NotificationModel notification = intent.getParcelableExtra("NotificationModel");
					if (notification != null) {
						startDownload(notification, ++requestCounter);
					}
					break;
				default:
					break;
				}
			} else {
				loadPendingDownloads();
			}
		}
	}

	/**
	 * Sends 129, then removes the first entry with progress 1 and no tracked second download.
	 * Because removal shifts indices, it recurses to rescan from the start until no match is left.
	 */
	private void dropStopped() {
		if (downloadSession.isAppRunning(this) && isReceiverReady()) {
			// send downloaded payload to the app receiver
			Bundle bundle = new Bundle();
			sendToReceiver(bundle, 129);
		}
		int len = activeDownloads.size();
		boolean found = false;
		for (int i= 0; i< len; i++) {
			NotificationModel notification = activeDownloads.get(i);
			if(notification != null) {
				if(1 == notification.getProgress()) {
					if (!(notification.getSortOrder() == 2)) {
						activeDownloads.remove(notification);
						downloadsById.remove(notification.getLastReadTime());
						found = true;
						break; // start looping again
					}
				}
			}
		} // for loop
		stopIfIdle();
		if(found) {
			dropStopped();
		}
	}

	/**
	 * Sends 124, then finishes the head of the queue; finishDownload removes it from the queue,
	 * and the recursion repeats until the queue is empty.
	 */
	private void drainDeferred() {
		if (downloadSession.isAppRunning(this) && isReceiverReady()) {
			// send downloaded payload to the app receiver
			Bundle bundle = new Bundle();
			sendToReceiver(bundle, 124);
		}
		boolean doneAny = false;
		if(deferredDownloads != null && deferredDownloads.size() > 0) {
			NotificationModel notification = deferredDownloads.get(0);
			if( notification != null) {
				finishDownload(notification);
				doneAny = true; // list modified
			}
		}
		stopIfIdle();
		if(doneAny) {
			drainDeferred(); // continue cleanup
		}
	}

	/**
	 * Callers check isReceiverReady first, because uploadReceiver is used without a null check.
	 */
	private void sendToReceiver(Bundle bundle, int type) {
		downloadSession.uploadReceiver.send(type, bundle);
	}

	/**
	 * With a ready receiver the failure goes to the app with result 125, including whether a
	 * polling pass was running. Otherwise the entry is cancelled with code 127, which defers it if
	 * busy is set.
	 */
	private void reportFailure(NotificationModel notification, String downloadStatusFailed) {
		this.lastFailure = downloadStatusFailed;
		if (downloadSession.isAppRunning(this) && isReceiverReady() ) {
			// send downloaded payload to the app receiver
			Bundle bundle = new Bundle();
			bundle.putParcelable("NotificationModel", notification);
			bundle.putString("DOWNLOAD_FAILED", downloadStatusFailed);
			bundle.putBoolean("busy_flag", busy);
			sendToReceiver(bundle, 125);

		} else {
			cancelNotification(notification, 127);
		}
	}

	/**
	 * Cancels the first active entry and recurses until the list is empty or its head is null.
	 */
	private synchronized void cancelActive() {
		boolean found = false;
		if (activeDownloads != null && activeDownloads.size() > 0){
			// pick the first entry and cancel it
			NotificationModel active = activeDownloads.get(0);
			if(active != null) {
				found = true;
				cancelNotification(active, 127);
				activeDownloads.remove(active);
			}
		}
		stopIfIdle();
		if(found) {
			cancelActive();
		}
	}

	/**
	 * Removes every active entry with the same cover URL. Index and length step back after each
	 * removal, so for entries A, B and C where A and C match, A is removed at 0, B is then checked
	 * at 0, and C at 1.
	 */
	private void cancelSameFile (NotificationModel notification) {
		String coverUrl = notification.getCoverUrl();
		int len = activeDownloads.size();
		for (int i= 0; i< len; i++) {
			NotificationModel notification2 = activeDownloads.get(i);
			if(notification2.getCoverUrl().equals(coverUrl)) { // same file downloading by a different user
				String isbn = notification2.getBookId();
				activeDownloads.remove(notification2);
				downloadsById.remove(notification2.getLastReadTime());
				i --;
				len --;
				libraryManager.updateDownloadStatus(0, isbn);
				long sample360ID = notification2.getLastReadTime();
				libraryManager.deleteDownload(isbn);
				try {
					deleteDownload(notification2);
					downloadManager.remove(sample360ID);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				cleanupFiles(isbn, false);
			}
		}
	}
}
