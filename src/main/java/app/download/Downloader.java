/*
 * Implemented by AssetDownloader: set up with init and setContext, then add, cancel and resume
 * JSON-described downloads and register observers.
 */
package app.download;

import android.content.Context;

import java.util.ArrayList;
import java.util.Observer;

import org.json.JSONObject;

public interface Downloader {

    void init();

    void cancelDownload(String json);

    void setContext(Context context);

    void resumeQueue(ArrayList<JSONObject> queue);

    void cancelAnnotationDownloads(String id);

    void addObserver(Observer observer);

    void addDownload(String json);
}
