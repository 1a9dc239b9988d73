package app.download;

import android.content.Context;

import com.tordenex.main.model.BookshelfManager;

import java.util.ArrayList;
import java.util.Observer;

import org.json.JSONObject;

/**
 * Download contract whose payloads arrive as JSON strings or lists of JSONObject; ids and file ids
 * are plain strings.
 */
public interface DownloadService2 {

    void initialize();

    void setBookshelfManager(BookshelfManager bookMgr);

    void attachContext(Context context);

    void addObserver(Observer observer);

    void enqueueDownload(String json);

    void restoreQueue(ArrayList<JSONObject> queue);

    void cancelFileDownload(String json);

    void queueDownload(String id, String json);

    void cancelDownloads(String id);

    void deleteObservers();

    void retryDownload(String fileId);

    void removeDownload(String fileId);
}
