/*
 * Keeps the in-memory list of the current book's annotations in step with DataManager storage and
 * with server payloads. After T wires up the collaborators, reloadAnnotation subscribes to the
 * data store and requests annotations, and update handles the replies in turn: fetched data
 * becomes Annotation objects, deleted ids and download statuses are requested, and the
 * subscription ends when the statuses arrive. The restoring flag is set only inside
 * loadAnnotations and deleteAnnotations. It switches saves, adds and removes between restore
 * behaviour (clean, status 3, download status 0) and local-edit behaviour (dirty, status 0,
 * download status 3).
 */
package com.tordenex.reader.annotation.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import c.a.a.a.b.j;
import c.a.a.a.c.e.a_2;

import app.events.NamedPayload;
import app.net.ApiClient;
import app.upload.AnnotationUploader;
import app.util.StoragePaths;

import com.taldatra.openpage.R;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.download.proxy.DownloadManagerProxy;
import com.tordenex.main.DataManager;
import com.tordenex.main.ReaderState;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.BookshelfManager;
import com.tordenex.main.model.UserProxy;
import com.tordenex.reader.feeds.model.FeedsModel;
import com.tordenex.reader.feeds.presenter.FeedsPresenter;
import com.tordenex.reader.sync.SyncController;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationManager extends a_2 implements j, Observer {
    
    /**
     * Annotations loaded for the current book; createAnnotation appends, removeAnnotation removes,
     * and findAnnotation returns the first entry whose id matches.
     */
    private ArrayList<Annotation> annotations  = new ArrayList<Annotation>();
    /**
     * Set by createAnnotation to the object it is building.
     */
    private Annotation currentAnnotation;
    private DataManager dataStore;
    private BookshelfManager libraryModel;
    private AppFacade serviceLocator;
    private String userId;
    /**
     * Table-of-contents entries of the current book, searched by lookupTopicInfo to resolve
     * chapter and topic titles.
     */
    ArrayList<com.tordenex.main.model.Book> libraryItems;
    private FeedsModel feedsProxy;
    /**
     * Every createAnnotation adds the id and every removal or deletion flag takes it out; exposed
     * for sync through getPendingIdsJson.
     */
    ArrayList<String> pendingIds = new ArrayList<String>();
    /**
     * True only while loadAnnotations or deleteAnnotations runs.
     */
    private Boolean restoring = false;
    com.tordenex.bookshelf.model.Book bookshelf;
    /**
     * When true, buildAnnotationArray keeps highlight colour and text whatever the resources say,
     * and syncEmptyAnnotations pushes an empty list.
     */
    private boolean syncMode;
    /**
     * Ids flagged as deleted outside a restore; replaced by the deletedAnnotationsFetched payload
     * and reset to empty at the end of deleteAnnotations.
     */
    private ArrayList<String> deletedIds = new ArrayList<String>();
    private FeedsPresenter feedsFetcher;
    private DownloadManagerProxy downloadManager;
    private Activity activity;
 
    public AnnotationManager(String proxyName) {
        super(proxyName);
    }
    /**
     * Passes each flagged id to dataStore.deleteAnnotation with the current restoring flag;
     * deleteAnnotations calls it while restoring is still true and inside its transaction.
     */
    private void notifyDeleted() {
        for (int i=0;i<deletedIds.size();i++) {
            dataStore.deleteAnnotation(deletedIds.get(i),restoring);
        }
    }

    /**
     * Acts only in sync mode: it puts an empty "annotations" array on the SyncController returned
     * for READER_SYNC_PROXY and asks the library model to sync the current book. update calls it
     * after both the empty and the non-empty fetch result.
     */
    private void syncEmptyAnnotations() {
        if (syncMode) {
            JSONArray syncArray = new JSONArray();
            SyncController syncer = (SyncController)serviceLocator.j("READER_SYNC_PROXY");
            syncer.putSyncField("annotations", syncArray);
            libraryModel.requestBookSync(ReaderState.currentBookId);
        }
    }
    /**
     * Takes the text after the last dot and puts a dot in front, e.g. "clip.final.mp3" splits into
     * three parts and yields ".mp3"; a name with no dot gives the whole name with a dot in front,
     * e.g. "notes" gives ".notes".
     */
    private String getFileExtension(String fileName) {
        String[] segments = fileName.split("\\.");
        String extension = segments[segments.length-1];
        if (extension != null) {
            extension = "."+extension;
        } else {
            extension = "";
        }
        return extension;
    }
    /**
     * Starts an upload for the current book and its version; loadAnnotations calls it once a
     * restore has committed.
     */
    private  void uploadAnnotations() {
        AnnotationUploader uploadProxy = (AnnotationUploader)serviceLocator.j("UPLOAD_PROXY");
        uploadProxy.beginUpload(ReaderState.currentBookId, bookshelf.getVersion());
    }
    private void removeLocal(String annotationId) {
        JSONObject jData = new JSONObject();
        try {
            jData.put("id", annotationId);
            jData.put("bookId",ReaderState.currentBookId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Cancels any pending recordings fetch for the annotation, then deletes its upload and
        // download rows; removeAnnotation calls this only for voice and file types.
        downloadManager.cancelRecordingsFetch(annotationId);
        dataStore.deleteAnnotationUpload(annotationId);
        dataStore.deleteAnnotationDownload(annotationId);
    }
    /**
     * Expands one file annotation into one upload row and one download row for each entry of its
     * "files" array. Each file object is rewritten in place: its own id moves to fileId and id
     * becomes the annotation id, so every row carries both ids. New local files also get a
     * downloadUrl of fileId plus extension, e.g. file "f7" named "a.pdf" gives "f7.pdf".
     */
    private void addFileAnnotation(String data) {
        try {
            JSONObject jData = new JSONObject(data);
            String id = jData.getString("id");
            String bookId = jData.getString("bookId");
            JSONArray files = jData.getJSONArray("files");
            int fileCount = files.length();
            for (int i=0;i<fileCount;i++) {
                JSONObject file = files.getJSONObject(i);
                String fileId = file.getString("id");
                file.put("fileId", fileId);
                file.put("id", id);
                file.put("bookId", bookId);
                // A failure while setting the status still stores the file entry
                try {
                    if (restoring) {
                        file.put("status", 3);
                        file.put("isDirty", false);
                        file.put("downloadStatus",0);
                    } else {
                        String fileName = file.getString("name");
                        String extension = getFileExtension(fileName);
                        String downloadURL = fileId + extension;
                        file.put("downloadUrl", downloadURL);
                        file.put("status", 0);
                        file.put("isDirty", true);
                        file.put("downloadStatus",3);
                    }
                } catch (JSONException file1) {
                    file1.printStackTrace();
                }
                dataStore.insertAnnotationUpload(file);
                dataStore.insertAnnotationDownload(file);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
    /**
     * Compares the incoming files with those held by the existing FileAnnotation. An unknown file
     * id gets new upload and download rows under the same status rules as addFileAnnotation. A
     * known id only updates its download row. Precondition: the annotation id must already be
     * loaded.
     */
    private void updateFileAnnotation(String data) {
        try {
            JSONObject jData = new JSONObject(data);
            String id = jData.getString("id");
            // Uses the current book id rather than one taken from the payload.
            String bookId = ReaderState.currentBookId;
            FileAnnotation annotation = (FileAnnotation)findAnnotation(id);
            JSONArray files = jData.getJSONArray("files");
            int fileCount = files.length();
            for (int i=0;i<fileCount;i++) {
                JSONObject file = files.getJSONObject(i);
                String fileId = file.getString("id");
                file.put("fileId", fileId);
                file.put("id", id);
                file.put("bookId", bookId);
                AnnotationFile fileData = annotation.findFileById(fileId);
                if (fileData == null) {
                    if (restoring ) {
                        file.put("status", 3);
                        file.put("isDirty", false);
                        file.put("downloadStatus",0);
                    } else {
                        String fileName = file.getString("name");
                        String extension = getFileExtension(fileName);
                        String downloadURL = fileId + extension;
                        file.put("downloadUrl", downloadURL);
                        file.put("status", 0);
                        file.put("isDirty", true);
                        file.put("downloadStatus",3);
                    }
                    dataStore.insertAnnotationUpload(file);
                    dataStore.insertAnnotationDownload(file);
                } else {
                    if (restoring) {
                        jData.put("downloadStatus", 0);
                    } else {
                        jData.put("downloadStatus", 3);
                    }
                    // The status held in memory replaces any downloadStatus in the payload, so an
                    // edit does not overwrite the progress that is already tracked.
                    file.put("downloadStatus", fileData.getDownloadStatus());
                    dataStore.updateAnnotationDownload(file);
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
    /**
     * Linear search of the table of contents: the entry whose id equals chapterId gives the
     * chapter title, and its topics are then searched for topicId. Returns {chapterTitle,
     * topicTitle}, with null for any part not found; topicId must be non-null whenever a chapter
     * matches.
     */
    private String[] lookupTopicInfo(String chapterId, String topicId) {
        String topicTitle = null;
        String chapterTitle = null;
        
        int bookCount = libraryItems.size();
        int btr;
        for (btr=0;btr<bookCount;btr++) {
            if (libraryItems.get(btr).getId().equals(chapterId)) {
                chapterTitle = libraryItems.get(btr).getTitle();
                ArrayList<com.tordenex.main.model.Book.Topic> topics = libraryItems.get(btr).getTopics();
                int topicCount = topics.size();
                for (int ttr=0;ttr<topicCount;ttr++) {
                    if (topicId.equals( topics.get(ttr).getId() )) {
                        topicTitle = topics.get(ttr).getTitle();
                        break;
                    }
                }
                break;
            }
        }

        
        String[] vals = {chapterTitle, topicTitle};
        return vals;
    }
    /**
     * Also stores the presenter in feedsFetcher; returns null when no presenter comes back for
     * FEEDS_PROXY.
     */
    private FeedsModel fetchFeedsProxy() {
        FeedsModel result = null;
        feedsFetcher = (FeedsPresenter) serviceLocator.j("FEEDS_PROXY");
        if (feedsFetcher!=null) {
            result = feedsFetcher.getFeedsModel();
        }
        return result;
    }
    /**
     * Acts only when the incoming audioId differs from the one held in memory, meaning the
     * recording was replaced. A restore sets download status 0, while a local edit marks the
     * upload dirty and sets 3; the download row is then updated. An unchanged recording leaves
     * storage alone. The annotation must already be loaded.
     */
    private void updateVoiceAnnotation(JSONObject data) {
        String id;
        try {
            id = data.getString("id");
            String audioId = data.getString("audioId");
            AudioAnnotation annotation = (AudioAnnotation)findAnnotation(id);
            String myAudioId = annotation.getAudioId();
            if (!audioId.equals(myAudioId)) {
                if (restoring) {
                    data.put("downloadStatus", 0);
                } else {
                    dataStore.markUploadDirty(id); 
                    data.put("downloadStatus", 3);
                }
                dataStore.updateAnnotationDownload(data);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }
    /**
     * Sets the status fields on the same JSON object that addAnnotation later passes to
     * createAnnotation, so the in-memory voice annotation matches the upload and download rows
     * inserted here. Local recordings start with an empty downloadUrl.
     */
    private void applyVoiceStatus(JSONObject data) {
        try {
            if (restoring) {
                data.put("status", 3);
                data.put("isDirty", false);
                data.put("downloadStatus",0);
                
            } else {
                data.put("downloadUrl", "");
                data.put("status", 0);
                data.put("isDirty", true);
                data.put("downloadStatus",3);
                
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        dataStore.insertAnnotationUpload(data);
        dataStore.insertAnnotationDownload(data);
    }
    /**
     * Returns the first annotation with a matching id, or null; id must not be null.
     */
    public Annotation findAnnotation(String id) {
        Annotation result = null;
        int counter = 0;
        while (counter<annotations.size()) {
            Annotation loopAnnotation = annotations.get(counter);
            String annotationId = loopAnnotation.getAnnotationId();
            if (id.equals(annotationId)) {
                result = loopAnnotation;
                break;
            }
            counter = counter+1;
        }
        return result;
    }

    /**
     * Detaches this manager from data-store notifications; reloadAnnotation attaches it again.
     */
    public void registerSelf() {
        dataStore.removeObserver(this);
    }
    /**
     * After super.T, caches the data store, the facade, the user id from the user proxy, the
     * library model with its current book and table of contents, the download manager and the
     * feeds model. bookshelf, libraryItems, userId and downloadManager stay null until this has
     * run.
     */
    @Override
    protected void T(String proxyName) {
        super.T( proxyName);
        dataStore = DataManager.getInstance();
        serviceLocator = AppFacade.getInstance();
        UserProxy userProxy = (UserProxy)serviceLocator.j("USER_PROXY");
        userId = userProxy.getUserInfo().getId();
        libraryModel = (BookshelfManager) serviceLocator.j("LIBRARY_PROXY");
        bookshelf = libraryModel.getCurrentBook();
        libraryItems = bookshelf.getTocEntries();
        StoragePaths.getInstance();
        downloadManager = (DownloadManagerProxy) serviceLocator.j("DOWNLOAD_PROXY");
        feedsProxy = fetchFeedsProxy();
    }

    public ArrayList<Annotation> getAnnotations() {
        return annotations;
    }

    /**
     * Finds the first annotation with the id and handles it by mode. During a restore, or for a
     * local delete of an annotation in the current session, the object leaves the list and
     * pendingIds, and voice or file types also lose their transfer state via removeLocal. If no
     * annotation matches, needsRemoval stays true. dataStore.deleteAnnotation runs in every case
     * with the restoring flag.
     */
    public void removeAnnotation(String id) {
        Boolean needsRemoval = true;
        Integer counter = 0;
        
        while (counter<annotations.size()) {
            Annotation annotation = annotations.get(counter);
            String currentId = annotation.getAnnotationId();
            
            if (id.equals(currentId)) {
                if (restoring) {
                    pendingIds.remove(currentId);
                } else if (!annotation.isInSession()) {
                    // Outside a restore, annotations not in the current session are only flagged as deleted
                    needsRemoval = false;
                    deletedIds.add(currentId);
                    annotation.setDeleted(true);
                    pendingIds.remove(currentId);
                    String type = annotation.getType();
                    if (type.equals("voice") || type.equals("file")) {
                        downloadManager.cancelRecordingsFetch(currentId);
                    }
                }
                if (needsRemoval == true) {
                    if (annotation != null) {
                        String type = annotation.getType();
                        if (type.equals("voice") ||type.equals("file")) {
                            removeLocal(id);
                        }
                        annotations.remove(annotation);
                        pendingIds.remove(currentId);
                    }
                }
                break;
            } else {
                counter = counter+1;
            }
        }
        // Ids whose objects were removed, or that matched nothing, are no longer reported as
        // deleted.
        if (needsRemoval) {
            deletedIds.remove(id);
        }
        dataStore.deleteAnnotation(id,restoring);
    }

    public JSONArray getDeletedIdsJson() {
        return new JSONArray(deletedIds);
    }

    /**
     * Subscribes before requesting, so the replies handled in update reach this observer; the id
     * goes straight to fetchBookAnnotations.
     */
    public void reloadAnnotation(String id) {
        dataStore.addObserver(this);
        dataStore.fetchBookAnnotations(id);
    }

    /**
     * Collects only dirty annotations. Outside sync mode two boolean resources decide whether
     * highlights keep cssClass and selectedText, so setActivity must have been called first; sync
     * mode always keeps both. For example, with op2_showHighlightColor false a dirty highlight is
     * added without its cssClass key.
     */
    public JSONArray buildAnnotationArray() {
        Boolean showColor;
        Boolean showSelectedText;
        if (!syncMode) {
            showColor = activity.getResources().getBoolean(R.bool.op2_showHighlightColor);
            showSelectedText = activity.getResources().getBoolean(R.bool.op2_highlights_in_feeds);

        } else {
            showColor = true;
            showSelectedText = true;
        }
        
        JSONArray annotationData = new JSONArray();
        Integer counter = 0;
        while (counter<annotations.size()) {
            Annotation annotation = annotations.get(counter);
            if (annotation.isDirty()) {
                if (annotation.getType().equals("highlight")) {
                    
                    JSONObject next = annotation.toJson();
                    if (!showColor && next.has("cssClass")) {
                        next.remove("cssClass");
                    }
                    if (!showSelectedText && next.has("selectedText")) {
                        next.remove("selectedText");
                    }
                    annotationData.put(next);
                } else {
                    annotationData.put(annotation.toJson());
                }
            }
            counter = counter+1;
        }
        return annotationData;
    }

    /**
     * Searches each group's owners for an entry whose id equals the given owner id and returns
     * that owner's name. Returns an empty string when groups are null or nothing matches. A
     * JSONException skips only the rest of the group being read.
     */
    public String getBookTitle(String id) {
        JSONArray groups = bookshelf.getGroupsJson();
        if (groups==null) {
            return "";
        }
        int count = groups.length();
        String result = "";
        for (int counter=0;counter<count;counter++) {
            try {
                com.tordenex.bookshelf.model.Group group = (com.tordenex.bookshelf.model.Group) groups.get(counter);
                JSONArray owners = group.getOwners();
                int ownerCount = owners.length();
                for (int x=0;x<ownerCount;x++) {
                    JSONObject promoter = owners.getJSONObject(x);
                    if (promoter.getString("id").equals(id)) {
                        result = promoter.getString("name");
                        return result;
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return result;
    }
    public JSONArray getPendingIdsJson() {
        return new JSONArray(pendingIds);
    }
    /**
     * Requests a capture of the given page in the background and notifies
     * "pagePeekerDataFetched" with the decoded bitmap, or "pagePeekerError".
     *
     * @param pageUrl page to capture
     */

    public void fetchPagePreview(final String pageUrl) {
        // The network call runs in doInBackground and onPostExecute handles the result on the UI
        // thread; pageData is the only state they share.
        new AsyncTask<Void, Void, Void>() {
            byte[] pageData = null;
            @Override
            protected void onPostExecute(Void result) {
                if (pageData != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(pageData, 0, pageData.length);
                    a("pagePeekerDataFetched", bitmap);
                } else {
                    S("pagePeekerError");
                }
                super.onPostExecute(result);
            }
            @Override
            protected Void doInBackground(Void... params) {
            ApiClient restClient = new ApiClient();
                String url;
                try {
                    Boolean hasPrefix = pageUrl.contains("http://");
                    Boolean hasSuffix = pageUrl.contains("https://");
                    if (!hasPrefix && !hasSuffix) {
                        url = "http://"+pageUrl;
                    } else {
                        url = pageUrl;
                    }
                    String googleUrl = "https://www.googleapis.com/pagespeedonline/v5/runPagespeed?url="+URLEncoder.encode(url, "UTF-8")+"&fields=lighthouseResult/audits&strategy=desktop" ;
                    pageData = restClient.fetchScreenshot(googleUrl);
                } catch (Exception e) {
                    // Any failure, encoding or network, leaves pageData null, so onPostExecute
                    // takes the pagePeekerError branch.
                    e.printStackTrace();
                    pageData = null;
                }
                return null; 
            }
        }.execute();
    }
    /**
     * Updates an existing annotation in storage and in memory. A local edit is saved dirty with
     * inSession left null; during a restore it is saved clean with inSession false. Voice and file
     * payloads first reconcile their media rows. File payloads then get downloadStatus 0 or 3 by
     * mode before the data store and the model copy receive them.
     */
    public void saveAnnotation(String data) {
        Boolean isDirty = false;
        Boolean inSession = null;
        try {
            JSONObject jData = new JSONObject(data);
            if (!restoring) {
                isDirty = true;
            } else {
                inSession = isDirty;
            }
            String type;
            if (jData.has("type")) {
                type = jData.getString("type");
            } else {
                type = "";
            }
            if (type.equals("voice")) {
                updateVoiceAnnotation(jData);
            }
            if (type.equals("file")) {
                
                String jDataJson = jData.toString();
                updateFileAnnotation(jDataJson);
                if (restoring) {
                    jData.put("downloadStatus", 0);
                } else {
                    jData.put("downloadStatus", 3);
                }
            }
            dataStore.updateAnnotation(jData,isDirty,inSession);
            copyUpdatedDataToModel(jData,isDirty,inSession);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void a(String a_4) {
        // Stores the given value in the inherited a_4 field.
        this.a_4 = a_4;
    }


    /**
     * Applies a server payload inside one data-store transaction with restoring set, so every save
     * and add takes the restore path. Each entry is marked clean and not in session. Known ids are
     * saved over, keeping a voice annotation's current download status; unknown ids are added with
     * download status 0. An entry that throws JSONException is skipped, and the transaction still
     * commits.
     */
    public void loadAnnotations(JSONArray data) {
        restoring = true;
        dataStore.beginTransaction();
        Integer counter = 0;
        while (counter<data.length()) {
            try {
                JSONObject jData = data.getJSONObject(counter);
                String id = jData.getString("id");
                Annotation annotation = findAnnotation(id);
                jData.put("isDirty", false);
                jData.put("inSession",false);
                if (annotation != null) {
                    String type = annotation.getType();
                    if (type.equals("voice")) {
                        AudioAnnotation voiceAnnotation = (AudioAnnotation) annotation;
                        jData.put("downloadStatus", voiceAnnotation.getDownloadStatus());
                    }
                    saveAnnotation(jData.toString());
                } else {
                    jData.put("downloadStatus",0);
                    addAnnotation(jData);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            counter = counter+1;
        }
        dataStore.setTransactionSuccessful();
        dataStore.endTransaction();
        restoring = false;
        uploadAnnotations();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Inserts the annotation row, defaulting owner to the current user and always setting the
     * current book id. It then adds media rows for voice or file types and builds the in-memory
     * object. The inSession argument is true even during a restore, though the JSON coming from
     * loadAnnotations carries inSession false.
     */
    public void addAnnotation(JSONObject data) {
        try {
            if (!data.has("owner")) {
                data.put("owner", userId);
            }
            data.put("bookId", ReaderState.currentBookId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dataStore.insertAnnotation(data);
        try {
            String type = data.getString("type");
            if (type.equals("voice")) {
                applyVoiceStatus(data);
            } else if (type.equals("file")) {
                String jData = data.toString();
                addFileAnnotation(jData);
                if (restoring) {
                    data.put("isDirty", false);
                    data.put("downloadStatus", 0);
                } else {
                    data.put("isDirty", true);
                    data.put("downloadStatus", 3);
                }            
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Boolean inSession = true;
        createAnnotation(data,inSession);
    }

    /**
     * Handles data-store replies by name. With no data, deleted ids are requested and
     * ANNOTATIONS_FETCHED is passed to a with an empty string. With data, models are built for the
     * allowed chapters, deleted ids are requested, the payload is passed on, and download statuses
     * are requested. The status reply removes this observer, so it ends a reload. Other names are
     * ignored; arg must be a NamedPayload.
     */
    @Override
    public void update(Observable observable, Object arg) {
        NamedPayload notification = (NamedPayload) arg;
        if (notification.name.equals("ANNOTATION_NO_DATA")) {
            dataStore.fetchDeletedAnnotationIds();
            a("ANNOTATIONS_FETCHED", "");
            syncEmptyAnnotations();
        } else if (notification.name.equals("ANNOTATION_DATA_FETCHED")) {
            JSONArray payload = (JSONArray) notification.payload;
            filterByChapter(payload);
            dataStore.fetchDeletedAnnotationIds();
            a("ANNOTATIONS_FETCHED", payload.toString());
            dataStore.fetchDownloadStatus(ReaderState.currentBookId);
            syncEmptyAnnotations();
        } else if (notification.name.equals("deletedAnnotationsFetched")) {
            // Replaces the list wholesale with the stored ids.
            deletedIds = (ArrayList<String>) notification.payload;
        } else if (notification.name.equals("DOWNLOAD_STATUS_FETCHED")) {
            dataStore.removeObserver(this);
            ArrayList<JSONObject> statuses = (ArrayList<JSONObject>) notification.payload;
            updateStatuses(statuses);
        }
    }
    /**
     * Copies each stored status onto the in-memory model. For a file annotation it goes onto the
     * AnnotationFile with the matching fileId; for any other type it goes onto the annotation
     * itself, which is cast to AudioAnnotation. Entries for unknown annotations or files are
     * ignored.
     */
    private void updateStatuses(ArrayList<JSONObject> statuses) {
        for (int a = 0; a<statuses.size();a++) {
            JSONObject status = statuses.get(a);
            try {
                String annotationId = (String)status.get("annotationId");
                String fileId = (String)status.get("fileId");
                int statusCode = status.getInt("status");
                Annotation annotation = this.findAnnotation(annotationId);
                if (annotation != null) {
                    String type = annotation.getType();
                    String valKey = (String)status.get("fileId");
                    int valData = status.getInt("status");
                    if (type.equals("file")) {
                        FileAnnotation fileAnnotation = (FileAnnotation)annotation;
                        AnnotationFile fileObj =  fileAnnotation.findFileById(valKey);
                        if (fileObj != null) {
                            int newValue = valData ;
                            fileObj.setDownloadStatus(newValue);
                        }
                    } else {
                        AudioAnnotation voiceAnnotation = (AudioAnnotation)annotation;
                        voiceAnnotation.setDownloadStatus(valData);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Creates models, not in session, for fetched annotations whose chapterId is in the book's
     * restricted chapter list. An empty list means no restriction, so every entry is created.
     * Example: with restricted ids [c1], a note in chapter c2 is skipped.
     */
    private void filterByChapter(JSONArray data) {
        if (data != null) {
            ArrayList<String> topicList = bookshelf.getRestrictedChapterIds();
            for (int counter = 0;counter<data.length();counter++) {
                JSONObject currentNote = null;
                try {
                    currentNote = (JSONObject)data.get(counter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Boolean inSession = false;
                String chapterId;
                String topicId;
                chapterId = currentNote.optString("chapterId");
                topicId = currentNote.optString("topicId");
                if (topicList.size() <=0 || topicList.contains(chapterId)) {
                    createAnnotation(currentNote,inSession);
                }
            }
        }
    }
    /**
     * Writes the dirty flag, and inSession only when it is non-null, into the JSON, loads it into
     * the existing annotation, and passes that annotation to a under two event names. The
     * annotation must already be in the list.
     */
    private void copyUpdatedDataToModel(JSONObject data, Boolean isDirty,Boolean inSession) {
        String id = "";
        try {
            id = data.getString("id");
            data.put("isDirty", isDirty);
            if (inSession != null) {
                data.put("inSession",inSession);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Annotation annotation = this.findAnnotation(id);
        Log.d("reader","copyUpdatedDataToModel:"+data.toString());
        annotation.fromJson(data);
        a("UPDATE_FEEDS_ANNOTATION_LIST", annotation);
        a("groupsUpdated",annotation);
    }
    /**
     * Factory for six known types; any other type, or a missing one, returns without creating
     * anything. The new object is filled from the JSON, given its chapter, topic and owner titles,
     * recorded in pendingIds and appended. Only when inSession is true is it passed to a as
     * annotationCreated and UPDATE_FEEDS_ANNOTATION_LIST.
     */
    private void createAnnotation(JSONObject data, Boolean inSession) {
        String type = "";
        try {
            type = data.getString("type");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Annotation annotation;
        if (type.equals("note")) {
            currentAnnotation = new NoteAnnotation();
        } else if(type.equals("weblink")) {
            currentAnnotation = new WebLinkAnnotation();
        } else if (type.equals("highlight")) {
            currentAnnotation = new HighlightAnnotation();
        } else if (type.equals("hyperlink")) {
            currentAnnotation = new HyperlinkAnnotation();
            try {
                // A hyperlink without a stored target title gets one from the library, or an empty
                // string if the linked book is not found; if linkedBookId is missing, the
                // exception is caught and no title is added.
                if (!data.has("linkedBookTitle")) {
                    String linkedId = data.getString("linkedBookId");
                    Book book = libraryModel.findBookById(linkedId);
                    String linkedTitle = "";
                    if (book != null) {
                        linkedTitle = book.getTitle();
                    }
                    data.put("linkedBookTitle", linkedTitle);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        } else if (type.equals("voice")) {
            currentAnnotation = new AudioAnnotation();
        }  else if (type.equals("file")) {
            currentAnnotation = new FileAnnotation();
        } else {
            return;
        }
        currentAnnotation.fromJson(data);
        applyLookup(currentAnnotation);
        annotation = currentAnnotation;
        pendingIds.add(annotation.getAnnotationId());
        annotations.add(annotation);
        if (inSession) {
            a("annotationCreated", annotation.toJson().toString());
            a("UPDATE_FEEDS_ANNOTATION_LIST", annotation);
        }
    }

    /**
     * The chapter title goes to setNote, the topic title to setText and the owner's name to
     * setLocation; either title may be null when lookupTopicInfo finds no match.
     */
    private void applyLookup(Annotation currentAnnotation) {
        String noteTitle;
        String textTitle;
        
        String chapterId = currentAnnotation.getChapterId();
        String topicId = currentAnnotation.getTopicId();
        String owner = currentAnnotation.getOwner();
        String[] vals = lookupTopicInfo(chapterId, topicId);
        noteTitle = vals[0];
        textTitle = vals[1];
        currentAnnotation.setNote(noteTitle);
        currentAnnotation.setText(textTitle);
        String bookTitle = getBookTitle(owner);
        currentAnnotation.setLocation(bookTitle);
    }
    public void setSyncMode(boolean createSync) {
        syncMode = createSync;
    }

    /**
     * Removes a batch of ids from a server payload inside one transaction with restoring set, so
     * each removeAnnotation drops the object outright. notifyDeleted then forwards any ids still
     * in deletedIds before the list is cleared.
     */
    public void deleteAnnotations(JSONArray data) {
        restoring = true;
        dataStore.beginTransaction();
        Integer counter = 0;
        String id = "";
        while (counter<data.length()) {
            try {
                id = data.getString(counter);
                
            } catch (JSONException e1) {
                e1.printStackTrace();
                dataStore.endTransaction();
            }
            removeAnnotation(id);
            counter = counter+1;
        }
        notifyDeleted();
        dataStore.setTransactionSuccessful();
        dataStore.endTransaction();
        restoring = false;
        deletedIds = new ArrayList<String>();
        S("DELETE_FEEDS_ANNOTATION");
    }
}
