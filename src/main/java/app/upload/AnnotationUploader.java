package app.upload;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.events.NamedPayload;
import app.util.Constants;
import app.util.StoragePaths;

import com.taldatra.service.UploadService;
import com.tordenex.main.DataManager;
import com.tordenex.main.api.ApiUrls;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a book's pending voice and file attachments: the rows still marked dirty are handed
 * to UploadService, and each result it reports back marks its row synced or pending again.
 */
public class AnnotationUploader extends c.a.a.a.c.e.a_2 implements c.a.a.a.b.j, Observer {

	private Context context;
	private String bookId;
	private String bookVersion;

	public AnnotationUploader(String name) {
		super(name);
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void beginUpload(String bookId, String bookVersion) {
		this.bookId = bookId;
		this.bookVersion = bookVersion;
		DataManager store = DataManager.getInstance();
		store.addObserver(this);
		store.fetchUploadAnnotations(bookId);
	}

	@Override
	public void update(Observable observable, Object data) {
		NamedPayload event = (NamedPayload) data;
		if (event.name.equals("BOOK_UPLOAD_ANNOTATIONS_FETCHED")) {
			DataManager.getInstance().removeObserver(this);
			startUploadService((JSONArray) event.payload);
		}
	}

	private void startUploadService(JSONArray uploads) {
		Intent intent = new Intent(context, UploadService.class);
		intent.putExtra("appName", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
		intent.putExtra("extension", Constants.videoExtension);
		intent.putExtra("url", ApiUrls.getBookUploadUrl(bookId));
		intent.putExtra("dirPath", StoragePaths.getInstance().getBasePath());
		intent.putExtra("packageName", context.getPackageName());
		intent.putExtra("bookVersion", bookVersion);
		intent.putExtra("collection", uploads.toString());
		context.startService(intent);
	}

	/**
	 * The body is the extras of UploadService's broadcast: status 1 or 0, the item sent as JSON
	 * and, for a server error, its code and message.
	 */
	public void handleServiceResult(Object result) {
		Bundle bundle = (Bundle) result;
		if (bundle == null) {
			return;
		}
		try {
			JSONObject item = new JSONObject(bundle.getString("data"));
			String annotationId = item.getString("annotationId");
			if (bundle.getInt("status") == 1) {
				DataManager.getInstance().markUploadSynced(annotationId);
			} else {
				DataManager.getInstance().markUploadPendingFile(annotationId, item.optString("fileId"));
				String error = bundle.getString("error");
				if (error != null && error.length() > 0) {
					a("INITIALIZE_EXCEPTION_HANLDER", error, bundle.getString("message"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
