/*
 * Keeps one queue of JSON requests for annotation voice recordings and attached files, and runs
 * the head of that queue through the Android DownloadManager one item at a time. Every status
 * change is written both to the persisted annotation data and to the in-memory annotation objects.
 * addDownload appends a request and starts it only if the queue was empty. startNextDownload
 * enqueues the head and starts a 100 ms polling timer, and queryProgress sends finished or failed
 * heads to handleSuccess or handleFailure, which pop the head and start the next one. The cancel
 * methods drop queue entries, delete partial or finished files and reset status to 0. init,
 * setContext and setAnnotations must all run before any download call, since the queue,
 * DownloadManager and annotation lookup are otherwise null.
 */
package app.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;
import com.tordenex.main.DataManager;
import com.tordenex.main.ReaderState;
import com.tordenex.reader.annotation.model.AnnotationFile;
import com.tordenex.reader.annotation.model.AnnotationManager;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.annotation.model.AudioAnnotation;
import com.tordenex.reader.annotation.model.FileAnnotation;

import app.util.Constants;
import app.util.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues annotation assets (voice recordings and attached files) for the system DownloadManager.
 * Download status values: 0 none, 1 queued, 2 downloading, 3 downloaded.
 */
public class AssetDownloader extends Observable implements Downloader {

    /**
     * Created lazily by getInstance, which does no locking around the null check.
     */
    private static AssetDownloader sharedInstance;

    private DataManager bookManager;
    private AnnotationManager annotations;

    /**
     * FIFO of request objects with keys id, bookId, type ("voice" or "file"), fileId, url and
     * label, plus downloadId once started; index 0 is treated as the active item by every polling
     * and completion path.
     */
    private ArrayList<JSONObject> queue;
    private Context context;
    /**
     * Non-null only while polling. stopProgressTimer nulls it so startProgressTimer's null check
     * can create a fresh timer, and that check keeps two timers from running at once.
     */
    private Timer progressTimer;
    private DownloadManager downloadManager;
    private StoragePaths storagePaths;

    /**
     * The item currently downloading; startNextDownload sets at most one of this and
     * voiceDownload, and the timer publishes progress to whichever is non-null.
     */
    private AnnotationFile fileDownload;
    AudioAnnotation voiceDownload;

    //error codes
    private int lastErrorCode = -1;

    private AssetDownloader() {


    }

    public static AssetDownloader getInstance() {

        if (AssetDownloader.sharedInstance == null) {
            AssetDownloader.sharedInstance = new AssetDownloader();
        }

        return AssetDownloader.sharedInstance;
    }

    /**
     * Replaces any existing queue with an empty one; resumeQueue may later swap in a restored
     * list.
     */
    @Override
    public void init() {
        bookManager = DataManager.getInstance();
        storagePaths = StoragePaths.getInstance();
        queue = new ArrayList<>();
    }


    /**
     * Cancels one item described by JSON (id, bookId, type, fileId, url, optional downloadId).
     * Polling stops first so the timer does not query the queue while it is edited, and the
     * finally block restarts it, which only creates a timer if items remain.
     */
    @Override
    public synchronized void cancelDownload(String json) {


        try {

            stopProgressTimer();
            JSONObject info = new JSONObject(json);
            String id = info.getString("id");
            String bookId = info.getString("bookId");
            String type = info.getString("type");
            String fileId = info.getString("fileId");
            String url = info.getString("url");

            // With these defaults, an unknown type or a missing annotation only leads to persisted
            // status 0 being written; no file is deleted and no download is removed.
            int downloadStatus = 0;
            long downloadId = 0;
            AnnotationFile attachment = null;
            AudioAnnotation audioFile = null;

            String targetPath = storagePaths.getBookDir(bookId)+ "/";

            if(type.equals("voice")) {

                audioFile = (AudioAnnotation)annotations.findAnnotation( id);
                if(audioFile != null) {
                    downloadStatus = audioFile.getDownloadStatus();
                    // While downloading, the annotation's timestamp holds the DownloadManager id,
                    // because startNextDownload stores it there.
                    downloadId = audioFile.getTimestamp();
                    // Same path startNextDownload builds:
                    // <bookDir>/recordings/<id><videoExtension>.
                    targetPath = targetPath + "recordings/" + id + Constants.videoExtension;
                }

                removeById(id);

            }
            else if(type.equals("file")) {


                attachment = findFileDownload(id, fileId);
                if(attachment != null) {

                    downloadStatus = attachment.getDownloadStatus();
                    downloadId = attachment.getTimestamp();
                    // Extension comes from the URL exactly as in startNextDownload, so the path
                    // matches the file on disk; e.g. fileId "f7" with a URL ending "doc.pdf" gives
                    // files/f7.pdf.
                    String fileExt = MimeTypeMap.getFileExtensionFromUrl(url);

                    String fname = fileId + "." + fileExt;
                    targetPath = targetPath + "files/" + fname;

                    removeByFileId(attachment.getId());
                }

            }

            try {

                // Status 2 means a system download exists, so it is removed and its partial file
                // deleted. Status 3 only needs the finished file deleted. Status 1 was never
                // handed to DownloadManager, so neither step applies.
                if(downloadStatus == 2) {

                    if(downloadId == 0) {
                        // Falls back to the caller's downloadId when the annotation stored none;
                        // if that key is absent, getInt throws and the inner catch skips the
                        // status reset below.
                        downloadId = info.getInt("downloadId");
                    }

                    downloadManager.remove(downloadId);
                   deleteFile(targetPath);
                }
                else if(downloadStatus == 3) {
                    deleteFile(targetPath);
                }

                JSONObject updateObj = new JSONObject();
                try {

                    updateObj.put("downloadStatus", 0);
                    updateObj.put("downloadId", 0);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                bookManager.updateAnnotationDownloadStatus(id,updateObj,fileId);

                if(type.equals("file") && attachment != null) {
                    if (attachment != null) {

                        attachment.setDownloadStatus(0);
                        attachment.notifyChanged("downloadStatusChanged",0);
                    }
                }
                else if(type.equals("voice")) {
                    if(audioFile != null) {
                        audioFile.setDownloadStatus(0);
                        audioFile.publish("downloadStatusChanged",0);
                    }

                }

                //If file is currently downloading start next download
                if(downloadStatus == 2) {
                    startNextDownload();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Resumes polling; startProgressTimer does nothing if the queue is now empty.
            startProgressTimer();

        }
    }

    /**
     * A path with no file is a no-op.
     */
    private void deleteFile(String targetPath) {

        File targetFile = new File(targetPath);

        if(targetFile.exists()) {
            targetFile.delete();
        }

    }

    @Override
    public void setContext(Context context) {

        this.context = context;
        // showToast casts this context to Activity, so an Activity must be passed.
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Used for every annotation lookup; addDownload and both cancel methods call into it without a
     * null check.
     */
    public void setAnnotations(AnnotationManager annotations) {
        this.annotations = annotations;
    }

    /**
     * Adopts the given list itself as the queue and reconciles its head with DownloadManager.
     * checkStatus reads index 0, so the list must not be empty.
     */
    @Override
    public synchronized void resumeQueue(ArrayList<JSONObject> queue) {

        this.queue = queue;

        checkStatus();
    }

    /**
     * Marks the annotation or file as queued (1), appends the request and persists status 1. Only
     * when the queue was empty before this add (size now 1) does it start downloading at once;
     * otherwise the item waits until a success, failure or cancel advances the queue.
     */
    @Override
    public synchronized void addDownload(String json) {

        try {
                JSONObject obj = new JSONObject(json);
                // Any bookId from the caller is overwritten, so every queued item targets the book
                // in ReaderState.currentBookId.
                obj.put("bookId", ReaderState.currentBookId);

                String id = obj.getString("id");
                String type = obj.getString("type");
                String fileId = obj.getString("fileId");
                if(type.equals("voice")) {
                    AudioAnnotation anno = (AudioAnnotation)annotations.findAnnotation( id);
                    // Status 0 or less is accepted and set to 1. Any status of 1, 2 or 3 returns
                    // early, so a duplicate request is neither queued nor persisted.
                    if ( anno.getDownloadStatus() <= 0) {
                        anno.setDownloadStatus(1);
                        anno.publish("downloadStatusChanged",1);
                    }
                    else {
                        //Status is already set then log and don't add it to queue
                        Log.d("reader", "Already added to list");
                        return;
                    }
                }
                else if(type.equals("file")) {
                    AnnotationFile file = findFileDownload(id, fileId);
                    if(file.getDownloadStatus() <= 0) {
                        file.setDownloadStatus(1);
                        file.notifyChanged("downloadStatusChanged",1);
                    }
                    else {
                        //Status is already set then log and don't add it to queue
                        Log.d("reader", "Already added to list");
                        return;
                    }
                }

                queue.add(obj);

                JSONObject updateObj = new JSONObject();

                updateObj.put("downloadStatus", 1);
                bookManager.updateAnnotationDownloadStatus(id, updateObj, fileId);

                if(queue.size() == 1) {
                    startNextDownload();
                }
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }

    /**
     * Cancels everything owned by one annotation: the recording of a voice annotation, or every
     * attached file of a file annotation. Each item is removed from DownloadManager by its stored
     * id, dropped from the queue and its file handled by resetDownload. If any item was
     * downloading (status 2), the next queued item starts.
     */
    @Override
    public synchronized void cancelAnnotationDownloads(String id) {
        Annotation anno = annotations.findAnnotation(id);
        String type = anno.getType();
        stopProgressTimer();
        boolean wasActive = false;
        if( type.equals("voice")) {
            AudioAnnotation audioFile = null;
            long downloadId = 0;
            String targetPath = storagePaths.getBookDir(ReaderState.currentBookId) + "/";
            int downloadStatus = 0;
            if( anno != null ) {
                 audioFile = (AudioAnnotation)anno;
                 downloadStatus = audioFile.getDownloadStatus();
                 downloadId = audioFile.getTimestamp();
                    downloadManager.remove(downloadId);

            }


            removeById( id);


            targetPath = targetPath + "recordings/" + id + Constants.videoExtension;
            // Voice items pass an empty fileId. For status 1 or 2 resetDownload deletes the file
            // and persists 0; for status 3 it only deletes the file.
            resetDownload( id, "", downloadStatus, targetPath);
            wasActive = downloadStatus == 2;

            //Reset local value
            if(downloadStatus == 2 || downloadStatus == 1) {
                audioFile.setDownloadStatus(0);
                audioFile.setTimestamp(0);

            }

        }
        else if(type.equals("file")){


            if(anno != null) {

                FileAnnotation fileAnno = (FileAnnotation)anno;
                ArrayList<AnnotationFile> files = fileAnno.getFiles();
                AnnotationFile afile = null;

                // Each attached file goes through the same steps: it is removed from
                // DownloadManager, dropped from the queue, has its path rebuilt from its URL and
                // is reset.
                for (int i=0;i<files.size();i++) {
                    afile  = files.get(i);
                    int downloadStatus =  afile.getDownloadStatus();
                    long downloadId = afile.getTimestamp();
                    String url = afile.getDownloadUrl();
                        downloadManager.remove(downloadId);

                    String fileId = afile.getId();
                    removeByFileId(fileId);

                    String fileExt = MimeTypeMap.getFileExtensionFromUrl(url);

                    String fname = fileId + "." + fileExt;
                    String targetPath = storagePaths.getBookDir(ReaderState.currentBookId) + "/files/" + fname;

                    resetDownload( id, fileId, downloadStatus, targetPath);
                    if(downloadStatus == 2) {
                        wasActive = true;
                    }
                    if(downloadStatus == 2 || downloadStatus == 1) {

                        afile.setDownloadStatus(0);
                        afile.setTimestamp(0);
                    }
                }
            }


        }
        if(wasActive) {
            startNextDownload();
        }
        startProgressTimer();
    }

    /**
     * Removes only the first entry whose fileId matches, then returns, so the loop bound captured
     * before removal stays valid. Entries without a fileId key are logged and skipped.
     */
    private void removeByFileId(String fileId) {
        int num = queue.size();

        for(int i = 0; i < num; i++) {



            JSONObject fobj = queue.get(i);
            try {



                if(fobj.getString("fileId").equals( fileId)) {
                    queue.remove(i);
                    return;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Statuses 1 and 2 delete the file and persist status 0 with downloadId 0. Status 3 only
     * deletes the file. Status 0 does nothing.
     */
    private void resetDownload(String id, String fileId, int downloadStatus, String targetPath) {

        if(downloadStatus == 2 || downloadStatus == 1) {

            deleteFile(targetPath);
            JSONObject updateObj = new JSONObject();
            try {

                updateObj.put("downloadStatus", 0);
                updateObj.put("downloadId", 0);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            bookManager.updateAnnotationDownloadStatus(id, updateObj,fileId);

        }
        else if(downloadStatus == 3) {
            deleteFile(targetPath);
        }
    }

    /**
     * Removes only the first entry with this annotation id and returns right after, so the loop
     * bound captured before removal stays valid.
     */
    private  void removeById(String id) {
        int num = queue.size();
        for(int i = 0; i < num; i++) {

            JSONObject fobj = queue.get(i);
            try {

                if(fobj.getString("id").equals(id)) {
                    queue.remove(i);
                    return;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Returns null when the annotation is not found or has no file with this id. The cast assumes
     * the id belongs to a file annotation.
     */
    private AnnotationFile findFileDownload(String annotationId, String fileId) {

        AnnotationFile file = null;
        FileAnnotation anno = (FileAnnotation)this.annotations.findAnnotation( annotationId);
        if(anno != null) {
            file = anno.findFileById(fileId);
        }
        return file;

    }

    /**
     * Builds a DownloadManager request titled with the item's label and writing to a file URI for
     * targetPath. The extra header is added only when both boolean resources are true. The
     * returned system id is what later queries and removals use.
     */
    private long enqueueSystemDownload(String url, String title, String targetPath) {

        Uri uri1 = Uri.parse(url);
        DownloadManager.Request dr;
        dr = new DownloadManager.Request(uri1);
        dr.setTitle(title);

        if(context.getResources().getBoolean(R.bool.op2_ENABLE_MEDIA_PROXY) &&
                context.getResources().getBoolean(R.bool.op2_addRefererHeader)) {

            dr.addRequestHeader(Constants.refererHeader,"http://referer.example/");
        }

        Uri uri2 = Uri.fromFile(new File(targetPath));
        dr.setDestinationUri(uri2);
        return downloadManager.enqueue(dr);
    }

    /**
     * Reads the head's downloadId and returns percent complete, e.g. 512000 of 2048000 bytes gives
     * 25. A failed row records whether space ran out and calls handleFailure; a successful row
     * with bytes calls handleSuccess. It returns 0 when there is no row, no bytes yet, or any
     * exception, such as an empty queue or a head without downloadId.
     */
    private synchronized int queryProgress() {
        int progress = 0;
        Cursor c = null;
        try {

            long downloadId = queue.get(0).getLong("downloadId");
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            c = downloadManager.query(query);
            if( c.getCount() > 0 ) {
                c.moveToFirst();
                long bytesDownloaded = c.getLong(c
                        .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long bytesTotal = c.getLong(c
                        .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));


                int dlStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));

                if ( dlStatus == DownloadManager.STATUS_FAILED) {
                    Log.i("JSLogs", "Reason for downloading failed: " + c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));

                    // Only insufficient space is remembered; handleFailure uses it to extend the
                    // toast and then resets it to -1.
                    if(reason == DownloadManager.ERROR_INSUFFICIENT_SPACE ) {
                        lastErrorCode = DownloadManager.ERROR_INSUFFICIENT_SPACE;
                    }
                    else {
                        lastErrorCode = -1;
                    }

                    handleFailure();
                }

                // Progress is computed only once some bytes have arrived; before that it stays 0.
                if (bytesDownloaded > 0) {


                    if (dlStatus == DownloadManager.STATUS_SUCCESSFUL) {
                        //Success
                        handleSuccess();

                    }


                    //downloading
                    progress = (int) ((bytesDownloaded * 100) / bytesTotal );

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(c != null) {
                c.close();
            }
        }

        return progress;
    }

    /**
     * Runs queryProgress immediately and then every 100 ms on the Timer's own thread, publishing
     * the result to the active file or recording. It does nothing if the queue is null or empty,
     * or if a timer already exists.
     */
    private void startProgressTimer() {

        if(queue != null && queue.size() > 0 && progressTimer == null) {
            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    try {
                        int progress = queryProgress();
                        if (fileDownload != null) {
                            fileDownload.notifyChanged("assetDownloadProgressChanged", progress);
                        }

                        if (voiceDownload != null) {
                            voiceDownload.publish("assetDownloadProgressChanged", progress);
                        }

                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }

                }
            }, 0, 100);
        }
    }

    /**
     * Starts the head item without removing it from the queue. It builds the target path, deletes
     * any old file there, enqueues the system download, records the id on the entry, persists
     * status 2, updates the in-memory object and remembers it for progress. An empty URL goes
     * straight to handleFailure, which pops the item and moves on.
     */
    private void startNextDownload() {

        if(!queue.isEmpty()) {
            JSONObject fobj = queue.get(0);
            try {
                String bookIdStr = fobj.getString("bookId");
                String url = fobj.getString("url");
                if(url.equals("")) {

                    handleFailure();

                    return;
                }
                String id = fobj.getString("id");

                String label = fobj.getString("label");

                String type = fobj.getString("type");
                String fileId = fobj.getString("fileId");

                String targetPath = storagePaths.getBookDir( bookIdStr) + "/";

                if(type.equals("file")) {
                    String fileExt = MimeTypeMap.getFileExtensionFromUrl(url);

                    String fname = fileId + "."+fileExt;
                    targetPath = targetPath + "files/" + fname;

                } else if(type.equals("voice")) {
                    String fname = id + Constants.videoExtension;
                    targetPath = targetPath + "recordings";
                    File dir = new File(targetPath);
                    if(!dir.exists()) {
                        dir.mkdirs();
                    }
                    targetPath += "/" + fname;
                }

                //delete path if already exists
                deleteFile(targetPath);

                long downloadId = enqueueSystemDownload(url, label, targetPath);
                // Stored on the queued object itself so queryProgress and checkStatus can find the
                // system download.
                fobj.put("downloadId", downloadId);

                JSONObject status = new JSONObject();

                status.put("downloadStatus", 2);
                status.put("downloadId", downloadId);

                bookManager.updateAnnotationDownloadStatus(id, status, fileId);
                if(annotations != null) {

                    if(type.equals("file")) {
                        AnnotationFile file = findFileDownload(id, fileId);
                        file.setDownloadStatus(2);
                        file.setTimestamp(downloadId);

                        fileDownload = file;
                        // Clearing the voice reference keeps the timer from reporting this file's
                        // progress to a previous recording.
                        voiceDownload = null;
                        file.notifyChanged("downloadStatusChanged",2);
                    }
                    else if(type.equals("voice")) {
                        AudioAnnotation vnote = (AudioAnnotation)annotations.findAnnotation( id);
                        if(vnote != null) {
                            vnote.setDownloadStatus(2);
                            vnote.setTimestamp(downloadId);
                            fileDownload = null;
                            voiceDownload = vnote;
                            vnote.publish("downloadStatusChanged",2);
                        }
                    }

                }
                startProgressTimer();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Cancelling stops future runs; nulling the field lets startProgressTimer create a new timer
     * later.
     */
    private void stopProgressTimer() {
        if(progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Reconciles the restored head with DownloadManager. Finished items complete, failed ones are
     * enqueued again from scratch, and pending, paused or running ones resume polling. A download with no
     * matching row changes nothing. Needs a non-empty queue.
     */
    private void checkStatus() {
        JSONObject info = queue.get(0);

        DownloadManager.Query q = new DownloadManager.Query();
        try {
            q.setFilterById(info.getLong("downloadId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Cursor c = downloadManager.query(q);

        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                handleSuccess();
            }
            else if(status == DownloadManager.STATUS_FAILED) {

                // restart the failed download
                Log.i("JSLogs", "Reason for downloading failed: " + c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));
                // The head is still at index 0, so this enqueues the same item again, deleting its
                // partial file first.
                startNextDownload();
            }
            else if(status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_RUNNING
                    || status == DownloadManager.STATUS_PENDING) {
                startProgressTimer();
            }

        }
        c.close();
    }

    /**
     * Marks the head finished (3) in persisted data and in memory, then pops it, stops polling and
     * starts the next item if any remain. When annotations is null, no status is written, but the
     * head is still popped.
     */
    private void handleSuccess() {

        JSONObject info = queue.get(0);

        JSONObject updateObj = new JSONObject();

        try {
            String id = info.getString("id");
            String type = info.getString("type");
            String fileId = info.getString("fileId");


            if(annotations != null ) {
                updateObj.put("downloadStatus", 3);
                bookManager.updateAnnotationDownloadStatus( id,updateObj, fileId);
                if(type.equals("voice")) {
                    AudioAnnotation anno = (AudioAnnotation) (annotations.findAnnotation(id));
                    if(anno != null) {
                        anno.setDownloadStatus(3);
                        anno.publish("downloadStatusChanged",3);
                    }
                }
                else if(type.equals("file")) {
                    AnnotationFile file = findFileDownload(id, fileId);
                    if (file != null) {

                        file.setDownloadStatus(3);
                        file.notifyChanged("downloadStatusChanged",3);
                    }
                }
            }

            // Popping before startNextDownload makes the following item the new index 0.
            queue.remove(0);
            //Stop progress timer
            stopProgressTimer();

            if(queue.size() > 0) {
                startNextDownload();

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Resets the head to status 0 in persisted data and in memory, pops it, shows a toast naming
     * the label, and starts the next item if any remain. Missing JSON keys leave empty strings,
     * and processing continues with them.
     */
    private void handleFailure() {
        JSONObject info = queue.get(0);

        String id = "";

        String label = "";
        String type = "";
        String fileId = "";
        try {
            id = info.getString("id");

            label = info.getString("label");

            fileId = info.getString("fileId");
            type = info.getString("type");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        stopProgressTimer();
        //reset property
        JSONObject updateObj = new JSONObject();
        try {

            updateObj.put("downloadStatus", 0);
            updateObj.put("downloadId", 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        bookManager.updateAnnotationDownloadStatus(id, updateObj,fileId);




        // Stays empty if annotations is null or the type is unknown; the toast is still shown.
        String message = "";
        if(annotations != null) {
            //Notify annotation that download failed
            if(type.equals("file")) {
                AnnotationFile file = findFileDownload(id, fileId);

                if (file != null) {

                    file.setDownloadStatus(0);
                    file.notifyChanged("downloadStatusChanged",0);
                }

                message = this.context.getString(R.string.op2_ANNOTATION_FILE_UNABLE_TO_DOWNLOAD_FILE) + " " + label;
            }
            else if(type.equals("voice")) {
                AudioAnnotation anno = (AudioAnnotation)annotations.findAnnotation( id);
                if(anno != null) {
                    anno.setDownloadStatus(0);
                    anno.publish("downloadStatusChanged",0);
                }
                message = this.context.getString(R.string.op2_ANNOTATION_VOICE_UNABLE_TO_DOWNLOAD) + " " + label;
            }
        }
        queue.remove(0);

        // Adds the storage text, e.g. "<failure text> <label>.<storage text>", only when
        // queryProgress recorded insufficient space.
        if(lastErrorCode != -1 && lastErrorCode == DownloadManager.ERROR_INSUFFICIENT_SPACE ) {
            message += ("." + context.getString(R.string.op2_INSUFFICIENT_STORAGE_NOTIFICATION_TXT));
        }
        // Cleared so a later failure for another reason does not get the storage text.
        lastErrorCode = -1;

        showToast(message);

        if(queue.size() > 0) {
            startNextDownload();

        }
    }

    /**
     * Failures are usually detected on the timer thread, so the toast is posted to the activity's
     * UI thread.
     */
    private void showToast(final String msg) {

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AppUtils.showToast(context, msg, Toast.LENGTH_LONG);
            }
        });
    }
}
