/*
 * Declares a download service: set up with init, a bookshelf manager and a context, then enqueue,
 * resume, cancel, update and delete downloads given as JSON or ids, with observer registration.
 */
package app.download;

import android.content.Context;

import com.tordenex.main.model.BookshelfManager;

import java.util.ArrayList;
import java.util.Observer;

import org.json.JSONObject;

public interface DownloadService2 {

    void init();

    void setBook(BookshelfManager bookMgr);

    void attachContext(Context context);

    void addObserver(Observer observer);

    void enqueue(String json);

    void resume(ArrayList<JSONObject> queue);

    void cancel(String json);

    void updateStatus(String json, String id);

    void deleteDownload(String id);

    void deleteObservers();

    void removeByFileId(String fileId);

    void deleteFile(String fileId);
}
