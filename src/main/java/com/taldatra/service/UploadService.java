/*
 * Uploads a queue of files to a server one at a time as a foreground service. onStart reads
 * settings and a JSON array of items from the intent, loads or creates a status file, then
 * enqueues the items. The item at index 0 of pendingItems is the one being uploaded.
 * uploadCurrentFile works out its path and posts it on a new thread. reportSuccess or
 * reportFailure then broadcasts the result when the app is in the foreground, or otherwise appends
 * it to the status file; advanceQueue then drops the head and starts the next upload or stops the
 * service.
 */
package com.taldatra.service;

import app.util.SessionState;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.taldatra.openpage.R;
import com.tordenex.main.api.ApiUrls;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends Service {

	/**
	 * Items waiting to upload; index 0 is the item in flight, and the report and broadcast methods
	 * read it before advanceQueue removes it.
	 */
	private ArrayList<JSONObject> pendingItems;
	private String fileExtension;
	private String requestUrl;
	private String baseDirPath;
	/**
	 * In-memory copy of uploadStatus.txt with "completed" and "failed" fields, each a comma-joined
	 * list of annotationId:fileId keys; it is written back to disk whole on every change.
	 */
	private JSONObject statusJson;
	int httpStatus = 0;
	String packageName = "";
	private String serverUrl;
	private String bookVersion;
	private String filePath;
	/**
	 * Body of the latest response, reset before each upload and passed to broadcastResult on
	 * failure so the receiver gets its error and message fields.
	 */
	private String responseBody = "";
	private String completedKey;
	private String failedKey;
	private SessionState session;

	public UploadService() {
		new Runnable() {

			@Override
			public void run() {
				uploadCurrentFile();
			}
		};
		// Names of the two lists kept in statusJson and the status file.
		completedKey = "completed";
		failedKey = "failed";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// A restarted service can be handed a null intent; nothing is set up or uploaded then.
		if (intent == null) {
			return;
		}
		// The session supplies the access token header for each upload.
		session = SessionState.getInstance();

		String appName = intent.getStringExtra("appName");

		Notification notification;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notification = new Notification.Builder(getApplicationContext()).setContentTitle(appName)
					.setContentText("").setChannelId("channelId").setSmallIcon(R.drawable.op2_app_icon).build();

		} else {
			notification = new Notification.Builder(getApplicationContext()).setContentTitle(appName)
					.setContentText("").setSmallIcon(R.drawable.op2_app_icon).build();
		}
		// Moves the service to the foreground under notification id 123 before any upload begins.
		startForeground(123, notification);

		fileExtension = intent.getStringExtra("extension");
		requestUrl = intent.getStringExtra("url");
		baseDirPath = intent.getStringExtra("dirPath");
		// Adds the separator that item paths and the status file name are appended to, e.g.
		// "/data/app" becomes "/data/app/".
		baseDirPath += "/";
		packageName = intent.getStringExtra("packageName");
		bookVersion = intent.getStringExtra("bookVersion");

		// Loaded before enqueueing because the first upload can finish and call recordStatus,
		// which needs statusJson.
		loadStatusFile();

		try {
			/*
			 * GET A JSONARRAY OF DATA TO UPLOAD
			 */
			String items = intent.getStringExtra("collection");
			// If "collection" is missing or is not a JSON array, the exception is logged and
			// nothing is queued.
			JSONArray array = new JSONArray(items);

			this.enqueueItems(array);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Handler handler = new Handler();
		return super.onStartCommand(intent, flags, startId);
	}

	private String extractError(String data) {
		String message = "";
		try {
			JSONObject json = new JSONObject(data);

			if (json.has("error")) {
				message = json.getString("error");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return message;
	}

	/**
	 * Runs on the upload thread after each result; removing the head and only then starting the
	 * next item keeps uploads one at a time, each thread being started from the previous one. With
	 * nothing left the service stops itself.
	 */
	private synchronized void advanceQueue() {
		/*
		 * REMOVE ITEM FROM QUEUE
		 */
		this.pendingItems.remove(0);

		/*
		 * IF MORE ITEMS IN QUEUE
		 */
		if (this.pendingItems.size() > 0) {
			/*
			 * UPLOAD FILE
			 */
			this.uploadCurrentFile();
		} else {
			stopSelf();
		}
	}

	/**
	 * Works out the path of the head item and starts a background thread that posts it as
	 * multipart; each outcome ends in reportSuccess or reportFailure, which keep the queue moving.
	 */
	private void uploadCurrentFile() {
		// Shared fields are reset so a failed lookup below leaves an empty path, which the thread
		// then reports as a failure instead of sending the previous file again.
		this.filePath = "";
		this.serverUrl = "";
		this.responseBody = "";
		String annotationId = "";
		String fileId = "";

		/*
		 * GET CURRENT QUEUE ITEM
		 */
		try {
			JSONObject item = this.pendingItems.get(0);
			annotationId = item.getString("annotationId");
			String bookId = item.getString("bookId");
			String fileName = "";

			/*
			 * SET URL
			 */
			this.serverUrl = requestUrl;
			fileId = item.getString("fileId");
			// Items without a fileId are recordings named after the annotation, e.g. base "/d/",
			// bookId "b7", annotationId "a1", extension ".m4a" gives "/d/b7/recordings/a1.m4a".
			fileName = annotationId + this.fileExtension;
			String dir = "recordings";
			/*
			 * SET FILE PATH AND NAME
			 */
			if (!fileId.equals("")) {
				// With a fileId, the item's "url" value is used as the file name under "files".
				fileName = item.getString("url");
				dir = "files";
			}

			this.filePath = baseDirPath + bookId + "/" + dir + "/" + fileName;

			File dirFolder = new File(baseDirPath + bookId + "/" + dir);
			// Both the folder and the file must resolve inside their parent after
			// canonicalisation, so a bookId or url holding ".." cannot reach outside the base
			// directory; otherwise the path is cleared and the item is reported as failed.
			if (!isInside(new File(baseDirPath), dirFolder) || !isInside(dirFolder, new File(this.filePath))) {
				this.filePath = "";
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Effectively final copies so the anonymous thread can read them.
		final String annotationIdCopy = annotationId;
		final String fileIdCopy = fileId;

		new Thread() {
			public void run() {
				File sourceFile = new File(filePath);

				/*
				 * CHECK IF SOURCE FILE EXISTS
				 */
				if (!sourceFile.isFile()) {
					Log.d("uploadFile", "Source File doesn't exist :");
					reportFailure();
				} else {
					/*
					 * IF FILE AVAILABLE, PROCEED...
					 */
					HttpClient client = new DefaultHttpClient();
					try {
						/*
						 *  CREATE HTTP CLIENT AND REQUEST OBJECT
						 */
						HttpPost request = new HttpPost(serverUrl);

						/*
						 *  CREATE MULTIPART ENTITY BUILDER
						 */
						MultipartEntityBuilder builder = MultipartEntityBuilder.create();
						builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

						/*
						 * SET FILE TO MULTIPART REQUEST
						 */

						File file = new File(filePath);
						FileBody fileToUpload = new FileBody(file);
						// The file goes in a part named "filename", followed by a text part for
						// annotationId and, only when present, one for fileId.
						builder.addPart("filename", fileToUpload);

						/*
						 * SET OTHER PARAMETERS IN MULTIPART REQUEST
						 */
						builder.addTextBody("annotationId", annotationIdCopy);
						if (!fileIdCopy.equals("")) {
							builder.addTextBody("fileId", fileIdCopy);
						}

						// The platform and app-version headers are sent only when the URL contains
						// the API base URL; the access token is added whenever the session is
						// active.
						if (serverUrl.contains(ApiUrls.baseUrl)) {
							request.setHeader("platform", "ar");
							String version = "2.0.198.1";
							request.setHeader("app-version", version);
						}
						if (session.isActive()) {
							request.setHeader("accessToken", session.getSessionId());
						}
						if (bookVersion != null) {
							request.setHeader("bookVersion", bookVersion);
						}

						request.setEntity(builder.build());

						HttpResponse response = client.execute(request);
						httpStatus = response.getStatusLine().getStatusCode();
						HttpEntity responseEntity = response.getEntity();

						responseBody = EntityUtils.toString(responseEntity);
						// The response's "error" field serves as the status code; it is "" when
						// the body lacks that field or is not JSON.
						String status = extractError(responseBody);
						try {
							status = String.valueOf(status);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Success needs both HTTP 200 and an "error" value of "0"; a 200 without
						// that field counts as a failure.
						if (httpStatus == 200 && status.equals("0")) {
							reportSuccess();
						} else if (status.equals("119") || status.equals("120")) {
							// these error codes also stop the service
							reportFailure();
							// reportFailure has already advanced the queue by the time stopSelf is
							// requested.
							stopSelf();
						} else {
							reportFailure();
						}

					} catch (MalformedURLException e) {
						reportFailure();
						e.printStackTrace();
						Log.e("Upload file to server", "error: " + e.getMessage(), e);
					} catch (Exception e) {
						reportFailure();
						e.printStackTrace();
						Log.e("Upload file to server", "Exception: " + e.getMessage(), e);
					} finally {
						// Releases the client's connections whatever the outcome.
						client.getConnectionManager().shutdown();
					}
				} // End else block
			}
		}.start();
	}

	/**
	 * Compares canonical paths, adding a trailing separator to the base so "/d/b7" does not count
	 * as containing "/d/b70/x"; any I/O error counts as outside.
	 */
	private static boolean isInside(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/*
	 * ADDS ITEMS TO QUEUE AND UPLOADS FIRST
	 */
	private synchronized void enqueueItems(JSONArray array) {
		ArrayList<JSONObject> pendingItems = new ArrayList<JSONObject>();
		int count = array.length();
		for (int i = 0; i < count; i++) {
			try {
				JSONObject item = array.getJSONObject(i);
				pendingItems.add(item);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/*
		 * ADD ITEMS TO QUEUE
		 */
		if (this.pendingItems != null) {
			this.pendingItems.addAll(pendingItems);
		} else {
			this.pendingItems = pendingItems;
		}

		/*
		 * START UPLOAD
		 */
		if (this.pendingItems.size() == pendingItems.size() && !pendingItems.isEmpty()) {
			// Starts only when the queue was empty before this batch: 0 pending plus 3 gives size
			// 3 and starts, but 2 pending plus 3 gives 5 and the running chain picks up the new
			// items.
			this.uploadCurrentFile();
		}
	}

	/**
	 * Returns null when the body has no "message" field or is not JSON, whereas extractError
	 * returns "".
	 */
	private String extractMessage(String data) {
		String message = null;
		try {
			JSONObject json = new JSONObject(data);

			if (json.has("message")) {
				message = json.getString("message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return message;
	}

	/**
	 * Reads uploadStatus.txt into statusJson in a single read; if the file is missing, empty or
	 * unparseable, it is replaced by one with empty completed and failed lists.
	 */
	private void loadStatusFile() {
		String filePath = baseDirPath + "uploadStatus.txt";

		/*
		 * CHECK IF FILE EXISTS
		 */
		File f = new File(filePath);
		if (f.exists()) {
			InputStream stream = null;
			try {
				stream = new FileInputStream(f);
				byte[] buffer = new byte[(int) f.length()];
				int readBytes = stream.read(buffer);
				String data = new String(buffer, 0, readBytes, "UTF-8");

				if (!data.equals("")) {
					statusJson = new JSONObject(data);
				}
				stream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (statusJson == null) {
				initStatusFile(f);
			}
		} else {
			initStatusFile(f);
		}
	}

	/**
	 * Records the head item as failed (status 0): appended to the failed list when the app is not
	 * in front, otherwise broadcast with the response body so its error can be passed on.
	 */
	private void reportFailure() {
		JSONObject dataSent = this.pendingItems.get(0);

		try {
			// Key format is annotationId:fileId, e.g. "a1:f9", or "a1:" when fileId is empty.
			String key = dataSent.getString("annotationId") + ":" + dataSent.getString("fileId");
			Boolean isAppRunning = isAppRunning(packageName);

			if (!isAppRunning) {
				this.recordStatus(0, key);
			} else {
				this.broadcastResult(0, this.responseBody);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (this.responseBody != null) {
			this.advanceQueue();
		}
	}

	/**
	 * Same routing as reportFailure but with status 1 and no error body, followed by advancing the
	 * queue unconditionally.
	 */
	private void reportSuccess() {
		JSONObject dataSent = this.pendingItems.get(0);

		try {
			String key = dataSent.getString("annotationId") + ":" + dataSent.getString("fileId");

			/*
			 * REPORT SUCCESS
			 */
			Boolean isAppRunning = isAppRunning(packageName);
			Log.d("update", "is app running:" + isAppRunning);
			if (!isAppRunning) {
				this.recordStatus(1, key);
			} else {
				this.broadcastResult(1, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.advanceQueue();
	}

	/**
	 * Appends the key to the completed list for status 1 and to the failed list otherwise, adding
	 * a comma only when the list is not empty: "" then "a1:" then "a1:,a2:f9".
	 */
	private void recordStatus(int status, String target) {
		try {
			if (status == 1) {
				String completed = statusJson.getString(completedKey);
				String separator = "";
				if (!completed.equals("")) {
					separator = ",";
				}
				completed = completed + separator + target;

				statusJson.put(completedKey, completed);
			} else {
				String failed = statusJson.getString(failedKey);
				String separator = "";
				if (!failed.equals("")) {
					separator = ",";
				}
				failed = failed + separator + target;
				statusJson.put(failedKey, failed);
			}

			String filePath = baseDirPath + "uploadStatus.txt";
			File f = new File(filePath);
			if (f.exists()) {
				writeFile(statusJson.toString(), f);
			} else {
				// initStatusFile resets statusJson to empty lists, so the updated object is saved
				// and restored around it before writing.
				JSONObject current = statusJson;
				initStatusFile(f);
				statusJson = current;
				writeFile(statusJson.toString(), f);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the file if needed and overwrites it with empty completed and failed lists,
	 * resetting statusJson to match.
	 */
	private void initStatusFile(File f) {
		try {
			f.createNewFile();
			statusJson = new JSONObject();
			statusJson.put(completedKey, "");
			statusJson.put(failedKey, "");
			writeFile(statusJson.toString(), f);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the file's whole contents, encoded with the platform default charset.
	 */
	private void writeFile(String data, File f) {
		try {
			FileOutputStream out = new FileOutputStream(f);
			out.write(data.getBytes());
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the head item's JSON and a status of 1 or 0 to receivers of this action within this
	 * package; when an error body is given, its parsed error and message are added as extras.
	 */
	private void broadcastResult(int status, String error) {
		try {

			Log.d("upload", "send broadcast message");

			JSONObject dataSent = this.pendingItems.get(0);
			Intent newIntent = new Intent();
			newIntent.setAction("com.receiver.uploadReceiver");
			// explicit, so the manifest's UploadReceiver gets it
			newIntent.setPackage(getPackageName());
			newIntent.putExtra("status", status);
			newIntent.putExtra("data", dataSent.toString());

			/*
			 * IF ERROR HAPPENS DURING UPLOAD THEN ERROR MESSAGE JSON WILL PASS TO
			 * RECEIVER INTENT
			 */
			if (error != null && !error.isEmpty()) {
				newIntent.putExtra("error", this.extractError(error));
				newIntent.putExtra("message", this.extractMessage(error));
			}
			sendBroadcast(newIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// this method will check if this application is already running in
	// foreground then it will return true; if not, then it
	// will return false.
	public boolean isAppRunning(String pckgName) {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Only the most recent task is fetched, and the package of its top activity is compared
		// with the given name.
		List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		String appProcessName = taskInfo.get(0).topActivity.getPackageName();
		if (appProcessName.equals(pckgName))
			return true;
		return false;
	}
}
