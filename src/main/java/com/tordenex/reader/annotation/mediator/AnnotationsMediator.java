/*
 * Connects the reader's web page, the annotation, sync and library managers, and the annotation
 * and feeds screens, for annotations, bookmarks, links and sync. Setup runs in a fixed order: b()
 * binds the reader, a() fetches or creates the managers by name from the shared registry, and
 * onPageUpdated registers this object with JsBridge. Page requests such as loading data, taps,
 * menus and edits arrive through the interface methods. Named notes from the managers arrive
 * through a(note), which sends each one to a handler by name. Several values are shared between
 * calls: callbackId links a page data request to its later answer, and finishWhenSynced decides
 * whether the reader closes once a sync ends or fails. The static ReaderState fields
 * currentBookId, isFirstLaunch and selectedPath decide which book is active, whether deleted
 * bookmarks are filtered out, and who owns an annotation.
 */
package com.tordenex.reader.annotation.mediator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;
import com.taldatra.util.NetworkUtil;
import com.tordenex.bookshelf.model.Book;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.download.proxy.DownloadManagerProxy;
import com.tordenex.main.ReaderState;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.BookshelfManager;
import com.tordenex.reader.ReaderActivity;
import com.tordenex.reader.ReaderCallback;
import com.tordenex.reader.annotation.AnnotationActivity;
import com.tordenex.reader.annotation.WeblinkActivity;
import com.tordenex.reader.annotation.model.Annotation;
import com.tordenex.reader.annotation.model.AnnotationFile;
import com.tordenex.reader.annotation.model.AnnotationManager;
import com.tordenex.reader.annotation.model.AudioAnnotation;
import com.tordenex.reader.annotation.model.FileAnnotation;
import com.tordenex.reader.annotation.model.HighlightAnnotation;
import com.tordenex.reader.annotation.model.HyperlinkAnnotation;
import com.tordenex.reader.annotation.model.NoteAnnotation;
import com.tordenex.reader.annotation.model.WebLinkAnnotation;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.mediaproxy.MediaProxy;
import com.tordenex.reader.popup.AnnotationPopup;
import com.tordenex.reader.popup.PopupListener;
import com.tordenex.reader.sync.SyncController;
import com.tordenex.reader.webbridge.JsBridge;

import app.core.LoadingDialog;
import app.download.AssetDownloader;
import app.util.Constants;
import app.util.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the reader callback, the web bridge's mediator, the annotation mediator
 * and the popup listener, so calls from all four sides meet in the fields below.
 */
public class AnnotationsMediator extends c.a.a.a.c.c.a_2 implements ReaderCallback, com.tordenex.reader.webbridge.AnnotationsMediator, AnnotationMediator, PopupListener {

    /**
     * Set by findNotes from hasActivePortal of the book it looked up, and returned by isSynced; it
     * stays false until findNotes has run once.
     */
    private boolean fixedLayout;
    /**
     * Set once in a() from the library's current book; getTitle, canOpenLink, sendAnnotation,
     * isInAnyGroup and showAnnotationText use this copy, while buildBookDetails and getBooks look
     * up the current book again.
     */
    private Book book;
    /**
     * Assigned in b(); almost every method reads it, and a() hands it to the annotation manager,
     * so b must run before a() and before any page callback.
     */
    private ReaderActivity reader;
    private AppFacade proxyRegistry;
    /**
     * Set by attach. While it is non-null, handleAnnotationData ignores taps, onAnnotationCreated
     * loads previews into it, and the page-peeker notes reach it only when it is a
     * WeblinkActivity.
     */
    private AnnotationActivity annotationActivity;
    /**
     * Set through the FEEDS_ACTIVITY_REF note; when present, the popup and both delete dialogs are
     * hosted in it instead of the reader, and refresh and hyperlink launches finish it.
     */
    private FeedsActivity feedsActivity;
    private DownloadManagerProxy downloadManager;
    private AnnotationManager annotationProxy;
    private SyncController readerSyncProxy;
    private BookshelfManager libraryProxy;

    private JsBridge webBridge;
    /**
     * Replaced on every showAnnotationPopup call; onClose and a confirmed delete dismiss whichever
     * popup was created last.
     */
    private AnnotationPopup popup;
    /**
     * Non-null only while the alert from showDeleteDialog is open, which keeps a second alert from
     * opening until Yes, No or dismissal sets it back to null.
     */
    private AlertDialog.Builder dialogBuilder;
    /**
     * Set by setLoading; when true, the reader closes after SEND_SYNCED_DATA_TO_JS or
     * ERROR_IN_SYNC, or right away in onPageReady when there is no network.
     */
    boolean finishWhenSynced = false;
    private boolean usingFeedsView = false;
    /**
     * Holds the page's callback id from loadAnnotations until it is answered, either at once from
     * a cached sync response or later by applyBookmarks; it is reset to "" after each answer.
     */
    private String callbackId = "";

    public AnnotationsMediator(Activity activity) {
        super("AnnotationsMediator", activity);
    }

    /**
     * Reached from both the sync-done and the sync-error notes, so a close requested through
     * setLoading happens whichever way the sync ends.
     */
    private void finishIfSyncRequested(){
        if(finishWhenSynced){
            reader.finish();
        }
    }

    private void requestSync() {
        readerSyncProxy.startFullSync();
    }

    /**
     * Parses the array built by getTitle and scans it for a matching bookId. Unparsable JSON gives
     * false. With the crossBookHyperlink setting off, getTitle lists only the current book, so
     * only links into that book pass.
     */
    private Boolean isBookDownloaded(String bookId) {
        String json = getTitle();

        try {
            JSONArray jArray = new JSONArray(json);

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObject=(JSONObject)jArray.get(i);
                if (jObject.getString("bookId").equals(bookId) ){
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return false;
    }

    /**
     * Besides building the JSON, it sets ReaderState.currentBookId, which applyAnnotations,
     * loadAnnotations, handleAnnotationUpdate and openFileAnnotation read later. The media proxy
     * prefix is set before toJsonString so that the base URL passed in matches the book.
     */
    private String buildBookDetails() {
        Book book = libraryProxy.getCurrentBook();
        ReaderState.currentBookId = book.getBookId();

        MediaProxy mediaProxy = MediaProxy.getInstance();
        mediaProxy.setOnlinePrefix( book.getOpcrUrl() );

        boolean useMediaProxy = this.reader.getResources().getBoolean(R.bool.op2_ENABLE_MEDIA_PROXY);
        boolean sendMetaDataEvents = this.reader.getResources().getBoolean(R.bool.op2_SEND_METADATA_EVENT);

        return book.toJsonString(mediaProxy.getBaseUrl() , useMediaProxy , sendMetaDataEvents );
    }

    /**
     * Keeps the part after the last dot. For "report.final.pdf" the split gives
     * ["report","final","pdf"], so the result is ".pdf". A name with no dot, such as "readme",
     * returns ".readme".
     */
    private String getFileExtension(String name) {
        String[] dotSplit = name.split("\\.");
        String ext = dotSplit[ dotSplit.length - 1 ];

        if (ext != null) {
            return "." + ext;
        }

        return "";
    }

    /**
     * Uses Android's MimeTypeMap: a path ending in ".pdf" gives the extension "pdf" and its
     * registered type. An unknown extension gives null, which openFile turns into the
     * not-supported toast.
     */
    private String getMimeType(String url) {
        String type = null;

        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }

        return type;
    }

    /**
     * Empty or unparsable data leaves the empty array, so the sync field always gets a JSONArray
     * before the book sync is requested.
     */
    private void applyAnnotations(String annotationData) {

        JSONArray jsonAnnotations = new JSONArray();

        if( !annotationData.equals("") ){
            try {
                jsonAnnotations = new JSONArray(annotationData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        readerSyncProxy.putSyncField("annotations", jsonAnnotations );

        // ReaderState.currentBookId must already hold the book id. buildBookDetails sets it.
        libraryProxy.requestBookSync(ReaderState.currentBookId);
    }

    /**
     * Answers the page request stored in callbackId by loadAnnotations with the sync response that
     * now includes the bookmarks.
     */
    private void applyBookmarks(String eventData) {

        JSONArray jsonBookmarks = null;

        // On first launch every bookmark is kept, including those marked isDeleted; on later
        // launches filterDeletedItems drops them.
        if (ReaderState.isFirstLaunch) {
            try {
                jsonBookmarks = new JSONArray(eventData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            jsonBookmarks = filterDeletedItems(eventData);
        }

        JSONObject syncResponse = readerSyncProxy.putSyncField("bookmarks", jsonBookmarks);
        // The whole response returned by putSyncField goes to the stored callback, and the id is
        // cleared afterwards so it is used for one answer only.
        webBridge.notifyGetDataCallback(callbackId, syncResponse.toString());

        callbackId = "";
        // Later loads in this session are no longer the first launch.
        ReaderState.isFirstLaunch = false;

    }

    /**
     * Shows one of three toasts for its three failure cases: empty path means not downloaded, no
     * MIME type means not supported, and no handling app means application not found. Any other
     * exception is only logged.
     */
    private void openFile(String fileUrl) {
        if (!fileUrl.equals("")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setAction(Intent.ACTION_VIEW);

                File file = new File(fileUrl);

                String mimeType = getMimeType(fileUrl);

                if (mimeType != null) {
                    // The local path is wrapped as a file Uri with the type from getMimeType, and
                    // the activity is started only when that type is known.
                    intent.setDataAndType(Uri.fromFile(file), mimeType);
                    reader.startActivity(intent);
                } else {
                    this.reader.showToast(reader.getResources().getString(R.string.op2_ANNOTATION_FILE_NOT_SUPPORTED_MSG));
                }

            } catch (android.content.ActivityNotFoundException anfe) {
                reader.showToast(reader.getResources().getString(R.string.op2_ANNOTATION_FILE_APPLICATION_NOT_FOUND));
                anfe.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            reader.showToast(reader.getResources().getString(R.string.op2_ANNOTATION_FILE_NOT_DOWNLOADED));
        }
    }

    private void openWebLink(String url){

        if( url.indexOf("http://")<0 && url.indexOf("https://")<0 && !url.startsWith("mailto") ) {
            url = "http://"+url;
        }

        if( !url.equals("") ){
            try{
                // The first try uses the default handler for the link. Any exception leads to a
                // second try aimed at the stock browser activity, and if that is missing too the
                // error is only logged.
                openExternalUrl(url,false , false );
            }catch( Exception e ){
                try{
                    openExternalUrl(url,true , true );
                }catch( android.content.ActivityNotFoundException anfe ){
                    anfe.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps entries that have no isDeleted key or have it false. For
     * [{id:1},{id:2,isDeleted:true},{id:3,isDeleted:false}] the result is [{id:1},{id:3}].
     * Unparsable input gives an empty array, and a bad entry ends the scan with what was kept so
     * far.
     */
    private JSONArray filterDeletedItems(String eventData) {

        JSONArray filteredJson = new JSONArray();

        try {
            JSONArray jsonBookamrks = new JSONArray(eventData);

            for (int i = 0; i < jsonBookamrks.length(); i++) {
                JSONObject jo = jsonBookamrks.getJSONObject(i);
                Boolean deleted = false;
                if (jo.has("isDeleted")) {
                    deleted = jo.getBoolean("isDeleted");
                    if (!deleted) {
                        filteredJson.put(jo);
                    }
                } else {
                    filteredJson.put(jo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return filteredJson;
    }

    /**
     * Accepts two input shapes: from the page it reads "id" directly, otherwise it takes the first
     * entry of the "annotations" array. It then adds display fields to the annotation's JSON and
     * hands that to reader.showAnnotation.
     */
    private void openAnnotationData(JSONObject annotationData, Boolean launchedFromPage ) {

        Boolean crossBookAnnotation = false;

        try {
            String annotationId = "";

            if (!launchedFromPage) {
                JSONArray jsonAnnotations = (JSONArray) annotationData.getJSONArray("annotations");
                annotationId = (String) jsonAnnotations.get(0);
            } else {
                annotationId = annotationData.getString("id");
            }

            Annotation annotation = annotationProxy.findAnnotation(annotationId);

            String bookId = annotation.getOwner();

            crossBookAnnotation = false;

            // An annotation counts as cross-book when its owner is not ReaderState.selectedPath
            // and it shares none of the user's groups; this is the same test as isEditableByUser.
            if (!bookId.equals(ReaderState.selectedPath)) {
                if (!isInAnyGroup(annotation.getGroups())) {
                    crossBookAnnotation = true;
                }
            }

            String annotationType = annotation.getType();

            String sourceBookTitle = annotationProxy.getBookTitle(bookId);

            JSONObject jsonAnnotation = annotation.toJson();

            if (annotationData.has("openInEdit")) {
                jsonAnnotation.put("openInEdit", annotationData.getBoolean("openInEdit"));
            }

            // For hyperlinks, canOpenLink may show a toast or a delete dialog and return false, in
            // which case nothing is shown here.
            if (annotationType.equals("hyperlink")) {
                if (!canOpenLink(jsonAnnotation, crossBookAnnotation)) {
                    return;
                }
            } else if (annotationType.equals("voice")) {
                AudioAnnotation audioAnnotation = (AudioAnnotation) annotation;
                jsonAnnotation.put("downloadStatus", audioAnnotation.getDownloadStatus());
            }

            // A highlight input must carry an "offset" object; without it the JSONException is
            // caught and showAnnotation is never reached.
            if (annotationType.equals("highlight")) {
                jsonAnnotation.put("offset", annotationData.getJSONObject("offset"));
            }

            jsonAnnotation.put("launchedFromPage", launchedFromPage);
            jsonAnnotation.put("ownerName", sourceBookTitle);

            // The JSON passed here holds the annotation's own fields plus openInEdit when given,
            // downloadStatus for voice, offset for highlight, launchedFromPage and ownerName.
            reader.showAnnotation(jsonAnnotation, crossBookAnnotation);

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Yes leads through onSyncDialogResult to onPageReady, which starts the sync; No closes the
     * reader without syncing.
     */
    private void showSyncDialog(String message) {

        new AlertDialog.Builder(this.reader).setMessage(message).setTitle(this.reader.getResources().getString(R.string.op2_READER_SYNC_TITLE))
                .setPositiveButton(R.string.op2_COMMON_BTN_YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onSyncDialogResult(true);
                    }
                }).setNegativeButton(R.string.op2_COMMON_BTN_NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                onSyncDialogResult(false);
            }
        }).show();

    }

    /**
     * Builds one popup row: a label, an icon resource and edit flags chosen by type, plus extra
     * keys for highlights, hyperlinks and web links.
     */
    private JSONObject buildAnnotationData(Annotation annotation) {

        String annotationType = annotation.getType();

        String label = "";
        Boolean hideEdit = false;
        int icon = 0;

        JSONObject data = new JSONObject();
        String bookId = annotation.getOwner();
        // isEditableByUser returns true when the annotation is read-only, so the isEditable key
        // written below is its negation.
        Boolean readOnly = isEditableByUser(annotation);

        try {

            if (annotationType.equals("note")) {
                NoteAnnotation noteAnnotation = (NoteAnnotation) annotation;
                label = noteAnnotation.getNoteText();
                icon = R.drawable.op2_ic_merge_note;
                hideEdit = false;
            } else if (annotationType.equals("highlight")) {
                // Highlights are the only type with hideEdit true, and their label is the remove
                // text rather than any content.
                label = this.reader.getString(R.string.op2_ANNOTATION_HIGHLIGHT_REMOVE);
                icon = R.drawable.op2_ic_merge_highlight;
                hideEdit = true;
                HighlightAnnotation highlightAnnotation = (HighlightAnnotation) annotation;
                Log.d("", "highlight color :: " + highlightAnnotation.getCssClass());
                data.put("cssClass", highlightAnnotation.getCssClass());

                // The selected text goes into the row only when the highlights_in_feeds setting is
                // on; updateHighlight follows the same rule.
                if (this.reader.getResources().getBoolean(R.bool.op2_highlights_in_feeds)) {
                    data.put("selectedText", highlightAnnotation.getSelectedText());
                }

            } else if (annotationType.equals("hyperlink")) {
                HyperlinkAnnotation hyperlinkAnnotation = (HyperlinkAnnotation) annotation;
                label = hyperlinkAnnotation.getLabel();
                icon = R.drawable.op2_ic_merge_hyperlink;

                data.put("linkedBookTitle", ((HyperlinkAnnotation) annotation).getLinkedBookTitle());
                data.put("linkedChapterTitle", ((HyperlinkAnnotation) annotation).getLinkedChapterTitle());

            } else if (annotationType.equals("weblink")) {
                WebLinkAnnotation webLinkAnnotation = (WebLinkAnnotation) annotation;
                label = webLinkAnnotation.getLabel();
                data.put("link", ((WebLinkAnnotation) annotation).getUrl());
                icon = R.drawable.op2_ic_merge_weblink;
            } else if (annotationType.equals("voice")) {
                AudioAnnotation audioAnnotation = (AudioAnnotation) annotation;
                label = audioAnnotation.getLabel();
                icon = R.drawable.op2_ic_merge_voice;
            } else if(annotationType.equals("file")){
                FileAnnotation fileAnnotation = (FileAnnotation) annotation;
                label = fileAnnotation.getLabel();
                icon = R.drawable.op2_ic_merge_file;
            }

            // These keys are written for every type. An unrecognised type keeps label "" and icon
            // 0, and isLinkKey is always false for stored annotations.
            data.put("id", annotation.getAnnotationId());
            data.put("label", label);
            data.put("type", annotation.getType());
            data.put("annotationIcon", icon);
            data.put("isEditable", !readOnly);
            data.put("hideEdit", hideEdit);
            data.put(Constants.isLinkKey, false);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Does something only when an annotation screen is attached and the create-preview setting is
     * on. It then adds launchedFromPage and the owner's book title and loads the result into that
     * screen.
     */
    private void onAnnotationCreated(String annotationString) {

        if (this.annotationActivity != null) {

            Boolean openAnnotationPreview = this.annotationActivity.getResources().getBoolean(R.bool.op2_annotationCreatePreview);
            if (openAnnotationPreview) {

                try {
                    JSONObject annotationData = new JSONObject(annotationString);

                    String bookId = annotationData.getString("owner");
                    String sourceBookTitle = annotationProxy.getBookTitle(bookId);

                    annotationData.put("launchedFromPage", true);
                    annotationData.put("ownerName", sourceBookTitle);

                    annotationActivity.loadAnnotation(annotationData.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }
    }

    /**
     * Builds popup rows for items that come as JSON instead of annotation ids. Glossary rows keep
     * the tap coordinates x and y as strings. Link rows have an empty id and both link flags set
     * to true.
     */
    private JSONObject buildGlossaryOrLinkData(JSONObject annotationInfo) {
        JSONObject data = new JSONObject();

        try {
            String type = annotationInfo.getString("type");

            if (type.equals("glossary")) {
                data.put("id", annotationInfo.getString("glossaryId"));
                data.put("label", annotationInfo.getString("glossaryLabel"));
                data.put("annotationIcon", R.drawable.op2_merge_glossary);
                data.put(Constants.isLinkKey, false);
                data.put("x" , annotationInfo.getString("x"));
                data.put("y",annotationInfo.getString("y"));
            } else if (type.equals("link")) {
                data.put("id", "");
                data.put("label", annotationInfo.getString("linkLabel"));
                data.put("annotationIcon", R.drawable.op2_ic_merge_link);
                data.put("link", annotationInfo.getString("link"));
                data.put(Constants.isLinkKey, true);
                data.put(Constants.isPageLinkKey, true);
            }

            // These three keys are written for every type, so an input type other than glossary or
            // link yields a row with only type, isEditable and hideEdit.
            data.put("type", type);
            data.put("isEditable", false);
            data.put("hideEdit", false);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    @Override
    public Annotation getAnnotation(String annotationId){
        Log.d("AnnotationMediator","id:"+annotationId);
        return annotationProxy.findAnnotation(annotationId);
    }

    @Override
    public void showAnnotationText(String annotationText) {
        String bookmarkId = "";
        try {
            JSONObject annotationData = new JSONObject(annotationText);
            bookmarkId = annotationData.getString("bookmarkId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        libraryProxy.updateBookmark(bookmarkId, this.book);
    }

    @Override
    public void deleteAnnotation(String id) {

        // A network type below 1 is treated as offline: a toast is shown and fetchRecordings is
        // not called.
        if(NetworkUtil.getNetworkType(reader) < 1){
            this.showToast(this.reader.getString(R.string.op2_COMMON_INTERNET_NOT_AVAILABLE));
        } else {
            downloadManager.fetchRecordings(id);
        }
    }

    @Override
    public ArrayList<com.tordenex.main.model.Book> findNotes(String bookId) {

        Book book = libraryProxy.findBookById(bookId);
        this.fixedLayout = book.hasActivePortal();

        ArrayList<com.tordenex.main.model.Book> books = book.getTocEntries();

        // The table of contents is loaded on demand when it is not there yet
        if (books.size() == 0) {
            libraryProxy.loadBookFiles(book, "toc", false);
            books = book.getTocEntries();
        }

        return books;
    }

    @Override
    public void showAnnotationMenu(String annotationInfo) {

        JSONObject annotation = null;

        try {
            annotation = new JSONObject(annotationInfo);
            // Stamps the active book id onto the page's annotation before it goes to
            // addAnnotation.
            annotation.put("bookId", ReaderState.currentBookId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        annotationProxy.addAnnotation(annotation);
    }

    @Override
    public String getTitle() {
        JSONArray books = new JSONArray();

        if( reader.getResources().getBoolean(R.bool.op2_crossBookHyperlink) ){
            ArrayList<Book> allBooks = libraryProxy.getBooks();

            for(int i=0;i<allBooks.size();i++){
                Book eachBook = allBooks.get(i);

                if(eachBook.getDownloadStatus() == 1) {

                    JSONObject bookJsonObj = new JSONObject();
                    String bookId = eachBook.getBookId();
                    String bookTitle = eachBook.getTitle();

                    try {
                        bookJsonObj.put("bookId", bookId);
                        bookJsonObj.put("title", bookTitle);
                        books.put(bookJsonObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }else{

            String bookId = book.getBookId();
            String bookTitle = book.getTitle();

            JSONObject bookJsonObj = new JSONObject();

            try {
                bookJsonObj.put("bookId", bookId);
                bookJsonObj.put("title", bookTitle);
            } catch (Exception e) {
                e.printStackTrace();
            }

            books.put(bookJsonObj);
        }

        return books.toString();
    }

    @Override
    public void loadAnnotations(String callbackId) {
        // The id is stored first so that, when no sync response is cached, applyBookmarks can
        // answer it later when a BOOKMARKS_FETCHED note arrives.
        this.callbackId = callbackId;

        JSONObject syncResponse = readerSyncProxy.getSyncResponse();

        if(syncResponse != null){
            webBridge.notifyGetDataCallback(callbackId, syncResponse.toString());
            this.callbackId = "";
            // The opening sync answered it: later syncs send changes, deleted bookmarks included.
            ReaderState.isFirstLaunch = false;
        }else{
            // With nothing cached, this asks the annotation manager to reload for the active book,
            // and the answer is sent later.
            annotationProxy.reloadAnnotation(ReaderState.currentBookId);
        }
    }

    @Override
    public void clearChapter(String chapterId){
        // Passes the chapter id to the annotation manager's fetchPagePreview.
        annotationProxy.fetchPagePreview(chapterId);
    }

    public void showToast(String message){
        this.reader.showToast(message);
    }

    @Override
    public void onPageUpdated() {
        // webBridge is null until this runs. Only the SEND_SYNCED_DATA_TO_JS branch of a(note)
        // checks it for null; every other use needs this call first.
        webBridge = JsBridge.getInstance();
        webBridge.addAnnotationsMediator(this);
    }

    @Override
    public void handleAnnotationString(String annotationInfo) {
        // Hands the raw annotation string to the annotation manager's saveAnnotation.
        annotationProxy.saveAnnotation(annotationInfo);
    }

    @Override
    public ArrayList<Group> getBooks(){
        // Looks up the current book again instead of using the field, and returns its private
        // groups.
        Book currentBook = libraryProxy.getCurrentBook();
        return currentBook.getPrivateGroups();
    }

    @Override
    public void showMessage(String annotationId) {
        // Opens the annotation from its own JSON, which holds "id", as if tapped on the page, then
        // asks the page to scroll to it.
        Annotation annotation = annotationProxy.findAnnotation(annotationId);
        openAnnotationData( annotation.toJson(), true);
        webBridge.moveToAnnotation(annotationId);
    }

    @Override
    public void onPageReady() {

        // When offline, shows a toast, tells the page the sync failed unless useNativeComponents
        // is set, and closes the reader if setLoading asked for that. When online, it shows the
        // progress dialog and asks the sync controller for subscribed groups.
        if (NetworkUtil.getNetworkType(reader) < 1) {
            AppUtils.showToast(this.reader, this.reader.getString(R.string.op2_COMMON_INTERNET_NOT_AVAILABLE), Toast.LENGTH_SHORT);
            if( ! Boolean.valueOf( this.reader.getResources().getBoolean(R.bool.op2_useNativeComponents) ) ){
                webBridge.syncDataFailed();
            }
            if( finishWhenSynced ){
                this.reader.finish();
            }
        } else {

            String message = this.reader.getString(R.string.op2_READER_SYNC_PROGRESS);
            LoadingDialog.getInstance().showMessage(message, "", false);
            readerSyncProxy.fetchSubscribedGroups();
        }
    }

    @Override
    public void openUrl(String url) {
        // The argument is passed on unchanged as the annotation id; confirmDelete calls this with
        // an annotation id.
        annotationProxy.removeAnnotation(url);
    }

    @Override
    public void editAnnotation(JSONObject linkData) {
        Log.d("JSLog","launchHyperlink------");

        Boolean crossBookHyperlink = false;

        String annotationId = "";

        try {
            annotationId = linkData.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HyperlinkAnnotation hyperlinkAnnotation = (HyperlinkAnnotation) annotationProxy.findAnnotation(annotationId);

        if (hyperlinkAnnotation != null) {
            crossBookHyperlink = false;

            String bookId = hyperlinkAnnotation.getOwner();

            if (!bookId.equals(ReaderState.selectedPath)) {
                if (!isInAnyGroup(hyperlinkAnnotation.getGroups())) {
                    crossBookHyperlink = true;
                }
            }

            openLink(hyperlinkAnnotation.toJson(), crossBookHyperlink);
        } else {
            Log.d("JSLog","launchCrossBookHyperlink------");
            openLink(linkData, crossBookHyperlink);
        }

    }

    @Override
    public void removeAnnotation(JSONObject data){

        // With native components this call does nothing. Otherwise the tapped offset and id go to
        // the reader's delete bubble, always as a bookmark.
        if( this.reader.getResources().getBoolean(R.bool.op2_useNativeComponents) ){
            return;
        }

        JSONObject offSet = null;
        String id = "";

        try {
            offSet = data.getJSONObject("offset");
            id = data.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.reader.showDeleteBubble( offSet , id , "bookmark");

    }

    @Override
    public void handleAnnotationUpdate(String notes) {

        // After the first launch each update is marked isDirty before saving. During the first
        // launch, and when the JSON does not parse, the text is saved unchanged.
        if (!ReaderState.isFirstLaunch) {
            try {
                JSONObject updatedNotes = new JSONObject(notes);
                updatedNotes.put("isDirty", true);
                notes = updatedNotes.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        libraryProxy.saveBookmarks(notes, false, ReaderState.currentBookId);
    }

    @Override
    public void b(String activityName, Object bindActivt) {
        super.b(activityName,bindActivt);
        this.reader =(ReaderActivity)bindActivt;
    }

    @Override
    public void handleAnnotationData(JSONObject jsnObj) {

        Boolean singleAnnotation = false;

        try {

            Log.d("reader", "launch annotations");

            if (annotationActivity != null) {
                return;
            }

            Boolean launchedFromPage = jsnObj.getBoolean("launchedFromPage");
            JSONArray jsonAnnotations = (JSONArray) jsnObj.getJSONArray("annotations");

            Boolean isSingleNonHighlightAnnotationEnabled =  this.reader.getResources().getBoolean(R.bool.op2_openSingleAnnotationDirectly);

            int annotationCount = jsonAnnotations.length();

            String annotationId = "";

            // Several annotations on the page are shown in a popup list
            if ( (launchedFromPage && !isSingleNonHighlightAnnotationEnabled) || (launchedFromPage && annotationCount > 1)) {
                launchAnnotations(jsnObj, singleAnnotation);

            } else {

                annotationId = (String) jsonAnnotations.get(0);
                Annotation annotation = annotationProxy.findAnnotation(annotationId);

                // A single highlight still goes to the popup, in highlight mode, when
                // showHighlightColor is on.
                if (this.reader.getResources().getBoolean(R.bool.op2_showHighlightColor) && annotation.getType().equals("highlight")) {
                    launchAnnotations(jsnObj, true);
                } else {
                    launchAnnotationFromList(launchedFromPage, jsnObj, jsonAnnotations);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only "bookmark" items are forwarded to the page as deleteBookmark; any other type is
     * ignored.
     */
    private void deleteItem(String itemObject) {

        String itemType = "";
        String id = "";

        try {
            JSONObject item = new JSONObject(itemObject);
            itemType = item.getString("type");
            id = item.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (itemType.equals("bookmark")) {
            webBridge.notifyJSObservers("deleteBookmark", id);
        }
    }

    private void setFeedsActivity(FeedsActivity feedsActivity){
        this.feedsActivity = feedsActivity;
    }

    @Override
    public void a() {

         // The object from R0 is cast to AppFacade; the managers below are looked up in it by name
         // with d and j.
         this.proxyRegistry = (AppFacade) this.R0();

        // When d reports false for a name, a new manager is created and passed to a(...);
        // otherwise the existing instance is reused, so its data carries over between openings.
        if (!this.proxyRegistry.d("ANNOTATION_PROXY")) {
            this.annotationProxy = new AnnotationManager("ANNOTATION_PROXY");
            this.proxyRegistry.a(this.annotationProxy);
        } else {
            this.annotationProxy = (AnnotationManager) this.proxyRegistry.j("ANNOTATION_PROXY");
        }

        if( ! this.proxyRegistry.d("READER_SYNC_PROXY") ){
            this.readerSyncProxy = new SyncController( "READER_SYNC_PROXY" );
            this.proxyRegistry.a(this.readerSyncProxy);
        }else{
            this.readerSyncProxy = (SyncController) this.proxyRegistry.j("READER_SYNC_PROXY");
        }

        this.annotationProxy.setActivity(this.reader);

        // Unlike the two managers above, the library and download managers are only fetched here,
        // never created. The book field is taken from the library at this point.
        libraryProxy = (BookshelfManager)proxyRegistry.j("LIBRARY_PROXY");
        this.book = libraryProxy.getCurrentBook();

        this.downloadManager = (DownloadManagerProxy) this.proxyRegistry.j("DOWNLOAD_PROXY");
        // The asset downloader is given the same annotation manager instance that this mediator
        // uses.
        AssetDownloader.getInstance().setAnnotations( annotationProxy );

        this.annotationProxy.setActivity( this.reader );

    }

    @Override
    public void updateAnnotation(String type, JSONObject content, String eventName) {
        // Forwards to sendAnnotation unchanged, so create and savePreview events get the parent
        // group added there too.
        sendAnnotation(type, content, eventName);
    }

    private void onSyncDialogResult( boolean doProceed ){
        // true starts the sync through onPageReady; false closes the reader.
        if( doProceed ){
            this.onPageReady();
        }else{
            this.reader.finish();
        }
    }

    /**
     * The Boolean argument chooses the reaction to an undownloaded target book: true shows a
     * toast, false opens a dialog offering to delete the annotation. Callers pass their cross-book
     * flag here. A restricted-chapter check follows and can also refuse the link.
     */
    private Boolean canOpenLink(JSONObject linkedAnnotation, Boolean launchedFromPage) {

        String bookId = "";
        String linkedBookTitle = "";
        String annotationId = "";
        Boolean success = true;

        try {
            bookId = linkedAnnotation.getString("linkedBookId");
            linkedBookTitle = linkedAnnotation.getString("linkedBookTitle");
            annotationId = linkedAnnotation.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Boolean downloaded = isBookDownloaded(bookId);

        if (!downloaded) {

            String message = "";

            if (launchedFromPage) {
                message = this.reader.getString(R.string.op2_ANNOTATION_HYPERLINK_ALERT_BOOK_NOT_DOWNLOADED);
            } else {
                message = this.reader.getString(R.string.op2_ANNOTATION_HYPERLINK_ALERT_BOOK_NOT_DOWNLOADED_DELETE);
            }

            String bookTitle = "";

            // The "[]" placeholder in the message is replaced by the title in single quotes, so a
            // title Atlas gives 'Atlas'; with no title the placeholder is removed.
            if (!linkedBookTitle.equals("")) {
                bookTitle = "'" + linkedBookTitle + "'";
                message = message.replace("[]", bookTitle);
            } else {
                message = message.replace("[]", bookTitle);
            }

            if (!launchedFromPage) {
                showDeleteDialog("Alert", message, annotationId);
            } else {
                this.reader.showToast(message);
            }

            success = false;
        }

        ArrayList<String> restrictedChapters = book.getRestrictedChapterIds();

        // When the book limits topics, the linked topic has to be one of them
        if(restrictedChapters.size() > 0 && success){
            // Runs only when the book lists restricted chapters and the download check passed; the
            // linked topic id must appear in that list.
            String id = linkedAnnotation.optString("linkedTopicId");

            if(!restrictedChapters.contains(id)){
                success = false;
                this.reader.showToast("You do not have access to the Linked Topic");
            }

        }

        return success;
    }

    @Override
    public void refresh() {
        // Closes the feeds screen when one is registered; otherwise nothing happens.
        if(feedsActivity != null){
            feedsActivity.finish();
        }
    }

    @Override
    public void onClose() {
        // Dismisses the current popup but keeps the reference.
        if( this.popup != null ){
            this.popup.dismiss();
        }
    }

    @Override
    public void updateAnnotationSettings(JSONObject annotationData) {
        String annotationId = "";
        String fileId = "";
        try {
            annotationId = annotationData.getString("id");
            fileId =    annotationData.getString("fileId");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The id is looked up and cast to FileAnnotation. A missing annotation ends the call;
        // otherwise it is opened the same way as from the feeds.
        FileAnnotation fileAnnotation = (FileAnnotation) getAnnotation(annotationId);

        if( fileAnnotation == null ){
            return;
        }

        openFileAnnotation(fileAnnotation);
    }

    @Override
    public boolean isSynced(){
        // Returns the hasActivePortal value of the last book seen by findNotes.
        return fixedLayout;
    }

    @Override
    public void a(c.a.a.a.b.g note){

        String noteName = note.getName();
        String noteBody = note.getBody() != null ? note.getBody().toString() : "";

        if(noteName.equals("ANNOTATIONS_FETCHED")){
            applyAnnotations(noteBody);
        }
        else if(noteName.equals("BOOKMARKS_FETCHED")) {
            applyBookmarks(noteBody);
        }
        else if(noteName.equals("SEND_SYNCED_DATA_TO_JS")) {

            // When the sync controller or the bridge is missing, or there is no cached response,
            // the page is not updated. A close requested by setLoading still happens, unless the
            // controller itself is null.
            if (this.readerSyncProxy == null) {
                return;
            }

            JSONObject syncedData = this.readerSyncProxy.getSyncResponse();

            if (this.webBridge != null && syncedData != null) {
                webBridge.syncData(syncedData.toString());
            }

            finishIfSyncRequested();
        }
        else if(noteName.equals("DATA_SYNCED")){

            // buildBookDetails also sets ReaderState.currentBookId, so this note must arrive
            // before the id-dependent calls. S is then called with "SET_READER_WEBVIEW".
            if(JsBridge.getInstance() != null)
                JsBridge.getInstance().setBookDetails(buildBookDetails());

            this.S("SET_READER_WEBVIEW");
        }
        else if(noteName.equals("FETCH_SYNCED_DATA")){
            requestSync();
        }
        else if(noteName.equals("DELETE_ITEM")) {
            deleteItem(noteBody);
        }
        else if(noteName.equals("updateGroups")){
            // The groups body is pushed to the page first, and S is then called with
            // "groupsUpdated".
            this.webBridge.notifyJSObservers("updateGroups",noteBody);
            this.S("groupsUpdated");
        }
        else if(noteName.equals("pagePeekerDataFetched")) {
            // Both peeker notes call onEditClicked on a web-link screen. The error note passes a
            // null bitmap, and no other screen type is affected.
            Bitmap target = (Bitmap)note.getBody();
            if(this.annotationActivity instanceof WeblinkActivity){
                ((WeblinkActivity)this.annotationActivity).setBitmap(target);
                ((WeblinkActivity)this.annotationActivity).onEditClicked();
            }
        }
        else if(noteName.equals("pagePeekerError")){
            if(this.annotationActivity instanceof WeblinkActivity){
                ((WeblinkActivity)this.annotationActivity).setBitmap(null);
                ((WeblinkActivity)this.annotationActivity).onEditClicked();
            }
        }
        else if(noteName.equals("annotationCreated")) {
            onAnnotationCreated(noteBody);
        }
        else if(noteName.equals("ERROR_IN_SYNC")){
            finishIfSyncRequested();
        }
        else if(noteName.equals("EDIT_ANNOTATION_FROM_FEEDS")){
            // Routed through handleAnnotationData, which does nothing while an annotation screen
            // is attached.
            try {
                JSONObject data = new JSONObject(noteBody);
                handleAnnotationData(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        else if(noteName.equals("LAUNCH_ANNOTATION_FROM_FEEDS")){
            showMessage(noteBody);
        }
        else if(noteName.equals("DELETE_ANNOTATION_FROM_FEEDS")){

            try {
                JSONObject data = new JSONObject(noteBody);
                // Despite the note name, this only opens the delete confirmation dialog for the
                // annotation named by the body's id.
                onAnnotationSaved(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if(noteName.equals("FEEDS_ACTIVITY_REF")){
            setFeedsActivity((FeedsActivity) note.getBody());
        }
        else if(noteName.equals("launchLinkAnnotation")){
            openAnnotation((Annotation) note.getBody());
        }
    }

    /**
     * The dialog is hosted in the feeds screen when one is registered, else in the reader.
     * Highlights get their own delete message, and any other type, or a null annotation, gets the
     * general one.
     */
    private void confirmDelete( final Annotation annotation ){

        Activity activity = null;

        if(feedsActivity != null){
            activity = feedsActivity;
        }else{
            activity = this.reader;
        }

        String message = "";

        if( annotation != null && annotation.getType().equalsIgnoreCase("highlight")){
            message = activity.getResources().getString(R.string.op2_ANNOTATION_HIGHLIGHT_DELETE_MESSAGE);
        }else{
            message = activity.getResources().getString(R.string.op2_ANNOTATION_DELETE_MESSAGE);
        }

        new AlertDialog.Builder(activity).setMessage(message).setTitle(activity.getResources().getString(R.string.op2_COMMON_DELETE_TITLE))
                .setPositiveButton(R.string.op2_COMMON_BTN_YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject dataObj = new JSONObject();

                        try {
                            dataObj.put("id", annotation.getAnnotationId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if( annotation != null ){
                            // Yes runs three steps in order: saveAnnotation with {id}, openUrl
                            // (the manager's removeAnnotation), and a "delete" event to the page.
                            // The popup is then dismissed and cleared.
                            saveAnnotation(dataObj);
                            openUrl( annotation.getAnnotationId() );
                            sendAnnotation(annotation.getType() , dataObj , "delete" );
                        }


                        if( popup != null ){
                            popup.dismiss();
                            popup = null;
                        }
                    }
                }).setNegativeButton(R.string.op2_COMMON_BTN_NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).show();
    }

    /**
     * Scans the table of contents of bookId. Example: entry E1 with url u1 holds spine s1 and
     * topic t1 with url ut1; asking for (s1, t1) returns ut1, and asking for (s1, t9) returns u1.
     * A topic match in an earlier entry wins even when the spine is elsewhere, and no match
     * returns "".
     */
    private String findSpineHref(String bookId, String spineId , String topicId) {
        ArrayList<com.tordenex.main.model.Book> entries = findNotes(bookId);

        String href = "";
        for (int i = 0; i < entries.size(); i++) {
            boolean doExist = false;
            com.tordenex.main.model.Book entry = entries.get(i);
            String[] spines = entry.getSpines();
            for (int j = 0; j < spines.length; j++) {
                String id = "";

                // A spine is either plain text or a JSON object with a spineId
                try {
                    id = new JSONObject(spines[j]).getString("spineId");
                } catch (JSONException e) {
                    id = spines[j];
                }

                if (id.equals(spineId)) {
                    href = entry.getUrl();
                    doExist = true;
                    break;
                }
            }

            // Topics are checked in every entry visited, and a topic match returns at once,
            // overriding a spine match in the same entry.
            ArrayList<com.tordenex.main.model.Book.Topic> topics = entry.getTopics();

            for (int k = 0; k < topics.size(); k++) {
                com.tordenex.main.model.Book.Topic topic = topics.get(k);

                if (topic.getId().equals(topicId)) {
                    href = topic.getUrl();
                    return href;
                }
            }

            // Scanning stops after the first entry holding the spine, so later entries' topics are
            // never checked.
            if(doExist){
                break;
            }
        }
        return href;
    }

    /**
     * Handles the launchLinkAnnotation note. Hyperlinks into the active book are sent to the page
     * as "preview", and links into other books close the reader through openLink. Files open
     * locally, web links go to the reader, and other types are shown directly.
     */
    private void openAnnotation(Annotation link) {
        String type = link.getType();

        if (type.equals("hyperlink")) {
            String bookId = ((HyperlinkAnnotation) link).getLinkedBookId();

            if( feedsActivity != null ){
                feedsActivity.finish();
            }

            if(bookId.equals(ReaderState.currentBookId)){
                sendAnnotation(type , link.toJson() , "preview");
            }else{
                openLink(link.toJson() , true);
            }
        } else if(type.equals("file")){
            openFileAnnotation( (FileAnnotation)link );
        } else if(type.equals("weblink")){
            this.reader.openExternalLink(link.toJson());
        } else {
            this.reader.showAnnotation(link.toJson() , true);
        }
    }

    @Override
    public void onAnnotationAction(String type, String param1) {

        if(type.equals("viewPageLink")){

            // Case-insensitive match at the start: "HTTPS:..." and "mailto:..." open externally,
            // while a relative target such as "chapter3.xhtml" is handed to the page's
            // navigateToTopic.
            Pattern pattern = Pattern.compile("^(mailto|https?):", Pattern.CASE_INSENSITIVE);

            Matcher matcher = pattern.matcher(param1);

            if( matcher.find() ){
                openWebLink(param1);
            }else{
                webBridge.navigateToTopic(param1 , true);
            }

        }

        // The glossary payload is forwarded as is and the method returns before any annotation
        // lookup.
        if(type.equals("launchGlossaryPopup")){
            this.webBridge.notifyJSObservers("launchGlossaryPopup",param1);
            return;
        }

        Annotation annotation = annotationProxy.findAnnotation(param1);
        JSONObject content = new JSONObject();

        try {
            content.put("id", param1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A viewPageLink call also reaches this point, but its type matches neither branch below,
        // so only the lookup runs.
        if (type.equals("delete")) {

            confirmDelete( annotation );


        } else if (type.equals("edit") || type.equals(Constants.jumpToAnnotationAction) ) {
            try {
                // The id-only content takes the "from page" path in openAnnotationData, which
                // reads "id". A highlight opened this way has no offset, so it is not shown.
                content.put("launchedFromPage", true);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            openAnnotationData(content, true);
        }
    }

    @Override
    public void e(){
        super.e();

        c.a.a.a.c.b.a_2 registry = this.R0();

        if( this.annotationProxy != null ){
            this.annotationProxy.registerSelf();
        }

        registry.h("ANNOTATION_PROXY");
        registry.h("READER_SYNC_PROXY");
    }

    @Override
    public void removeAnnotation(String annotationId) {
        this.downloadManager.fetchRecordingDetails(annotationId);
    }

    // Returns true when the annotation belongs to another user and shares none of the user's groups
    public boolean isEditableByUser(Annotation annotation){

        // When the owner equals ReaderState.selectedPath the result is false at once, and no group
        // check is made.
        String bookId = annotation.getOwner();
        Boolean readOnly = false;

        if (!bookId.equals(ReaderState.selectedPath)) {
            if (!isInAnyGroup(annotation.getGroups())) {
                readOnly = true;
            }
        }

        return readOnly;
    }

    @Override
    public String[] c(){
        String[] events = { "ANNOTATIONS_FETCHED",
                            "BOOKMARKS_FETCHED",
                            "SEND_SYNCED_DATA_TO_JS",
                            "DATA_SYNCED",
                            "FETCH_SYNCED_DATA",
                            "DELETE_ITEM",
                            "updateGroups",
                            "pagePeekerDataFetched",
                            "pagePeekerError",
                            "annotationCreated",
                            "ERROR_IN_SYNC",
                            "LAUNCH_ANNOTATION_FROM_FEEDS",
                            "EDIT_ANNOTATION_FROM_FEEDS",
                            "DELETE_ANNOTATION_FROM_FEEDS",
                            "FEEDS_ACTIVITY_REF",
                            "launchLinkAnnotation"};
        return events;
    }

    /**
     * Opened by canOpenLink when a link's target book is missing. Yes leads through
     * onAnnotationAction("delete") to confirmDelete, so the user confirms twice.
     */
    private void showDeleteDialog(String alertTitle, String message, final String annotationId) {

        Activity activity = null;

        if ( this.feedsActivity != null){
            activity = this.feedsActivity;
        }else {
            activity = this.reader;
        }

        // While an alert from an earlier call is still open, the builder is non-null and this call
        // shows nothing.
        if(this.dialogBuilder == null){
            this.dialogBuilder = new AlertDialog.Builder(activity);
            this.dialogBuilder.setTitle(alertTitle).setMessage(message)
                    .setPositiveButton(R.string.op2_COMMON_BTN_YES,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The builder is cleared on Yes, on No and on dismissal, so the next
                            // call can open a new alert.
                            AnnotationsMediator.this.dialogBuilder = null;
                            AnnotationsMediator.this.onAnnotationAction("delete", annotationId);
                        }
                    })
                    .setNegativeButton(R.string.op2_COMMON_BTN_NO, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            AnnotationsMediator.this.dialogBuilder = null;
                        }
                    });

            AlertDialog dialog = this.dialogBuilder.create();

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    AnnotationsMediator.this.dialogBuilder = null;
                }
            });

            dialog.show();

        }
    }

    @Override
    public void saveAnnotation(JSONObject jsonObject) {
        // Passes the JSON to a with the name "DELETE_FEEDS_ANNOTATION"; confirmDelete calls this
        // with {id} only.
        a("DELETE_FEEDS_ANNOTATION", jsonObject);
    }

    @Override
    public void attach(AnnotationActivity annotationActivity) {
        this.annotationActivity = annotationActivity;
    }

    @Override
    public void sendAnnotation(String annotationType, JSONObject content, String eventName) {

        if (eventName.equals("create") || eventName.equals("savePreview")) {

            // New annotations always go into the book's parent group
            try {

                JSONArray groupsArray;

                if( content != null && content.has("groups")){
                    groupsArray = (JSONArray) content.get("groups");
                }else{
                    if( content == null){
                        content = new JSONObject();
                    }

                    groupsArray = new JSONArray();
                    content.put("groups" , groupsArray);
                }

                // No duplicate check is made: {"groups":["g5"]} becomes ["g5","g1"] when the
                // parent is g1, and ["g1"] becomes ["g1","g1"].
                groupsArray.put(  book.getParentGroup().getId() );

            } catch (JSONException e) {
                e.printStackTrace();
            }

            S( "SET_ANNOTATIONS_VISIBLE" );
        }

        // Every event name, including update, delete and preview, reaches the page through
        // processAnnotation.
        webBridge.processAnnotation(annotationType, content, eventName);
    }

    @Override
    public void loadAnnotations(JSONObject params, JSONArray eventValue) {
        String annotationType = "";

        try {
            annotationType = params.getString("type");
            params.put("groups" , eventValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendAnnotation(annotationType, params , "update");
    }

    @Override
    public void setLoading(boolean doFinish) {
        // The flag is stored before the check, so a sync started from the dialog closes the reader
        // when it ends only if doFinish was true.
        finishWhenSynced = doFinish;

        JSONArray annotationsArray = annotationProxy.buildAnnotationArray();
        JSONArray deletedIds = annotationProxy.getDeletedIdsJson();

        // Ask for a sync only when there are unsynced changes
        if(libraryProxy.getDirty() || annotationsArray.length() > 0 || deletedIds.length() > 0){
            this.showSyncDialog( this.reader.getResources().getString(R.string.op2_READER_SYNC_MESSAGE) );
        }else{
            // Nothing unsynced is pending, so the reader closes right away without a dialog.
            this.reader.finish();
        }
    }

    /**
     * From the page, a click object {id, offset} is built from the first id and the tap offset.
     * Otherwise the event JSON is passed on whole, and openAnnotationData reads its annotations
     * array.
     */
    private void launchAnnotationFromList(boolean launchedFromPage, JSONObject jsnObj, JSONArray jsonAnnotations) throws JSONException {
        if (launchedFromPage) {
            JSONObject clickJson = new JSONObject();
            clickJson.put("id", jsonAnnotations.getString(0));
            clickJson.put("offset", jsnObj.getJSONObject("offset"));

            openAnnotationData(clickJson, launchedFromPage);
        } else {
            openAnnotationData(jsnObj, launchedFromPage);
        }
    }

    /**
     * Builds one popup row per entry of the event's "annotations", in array order, and shows them
     * at the tapped offset. The highlight flag selects the popup's highlight mode.
     */
    private void launchAnnotations(JSONObject jsnObj, boolean highlight) {
        String annotationId;

        ArrayList<JSONObject> annotations = new ArrayList<JSONObject>();
        JSONObject clickedOffset = null;

        try {
            JSONArray jsonAnnotationsArray = jsnObj.getJSONArray("annotations");
            clickedOffset = jsnObj.getJSONObject("offset");
            for (int i = 0; i < jsonAnnotationsArray.length(); i++) {
                JSONObject annotationObj = new JSONObject();
                annotationId = (String) jsonAnnotationsArray.get(i);
                JSONObject data = null;
                // Glossary and page links arrive as JSON, annotations as plain ids
                try {
                    data = new JSONObject(annotationId);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                if (data != null) {
                    annotationObj = buildGlossaryOrLinkData(data);
                } else {
                    annotationObj.put("id", annotationId);
                    // Rows for annotation ids come from buildAnnotationData, which returns a new
                    // object with its own "id".
                    annotationObj = buildAnnotationData(annotationProxy.findAnnotation(annotationId));
                }
                annotations.add(annotationObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A JSONException part-way through still shows the rows built so far, and the offset is
        // null if it was missing.
        showAnnotationPopup(annotations, clickedOffset, highlight);
    }

    /**
     * The host is the feeds screen with its highlight anchor when one is registered, else the
     * reader with its web view. usingFeedsView records which was used.
     */
    private void showAnnotationPopup( ArrayList<JSONObject> annotationList , JSONObject clickedOffset , boolean isHighlight ){

        usingFeedsView = false;
        Activity rootView = null;
        View pageView = null;

        if( feedsActivity != null ){
            rootView = feedsActivity;
            pageView = feedsActivity.getHighlightAnchor();
            usingFeedsView = true;
        }else{
            rootView = this.reader;
            pageView = rootView.findViewById(R.id.webView);
        }

        popup = new AnnotationPopup( rootView , pageView );

        final Activity hostActivity = rootView;

        // show is posted through runOnUiThread, so this method can be called from a thread other
        // than the UI thread.
        rootView.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                popup.show(annotationList, clickedOffset, AppUtils.getInstance().getScreenDensity(hostActivity), usingFeedsView, isHighlight);
            }
        });

        popup.setListener(this);
    }

    @Override
    public void updateHighlight(String cssClass, String annotationId, String text) {

        JSONObject content = new JSONObject();

        try {

            content.put("id", annotationId);
            content.put("cssClass", cssClass);

            if (this.reader.getResources().getBoolean(R.bool.op2_highlights_in_feeds)) {
                content.put("selectedText", text);
            }

            content.put("type", "highlight");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendAnnotation("highlight", content, "update");
    }

    /**
     * noData false sets the data again on top of the one from the constructor. specificBrowser
     * aims the intent at the stock browser activity, and startActivity throws when that activity
     * is absent.
     */
    private void openExternalUrl(String url,Boolean noData,Boolean specificBrowser){
        Uri uriUrl = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);

        if(!noData) {
            intent.setData(uriUrl);
        }

        if(specificBrowser){
            intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");
        }

        reader.startActivity(intent);
    }

    /**
     * Example: groupIds ["g2"] and parent g1; private groups A (id g3, user among owners) and then
     * B (id g2). The parent check fails, the scan stops at A and returns false, and B is never
     * checked.
     */
    private Boolean isInAnyGroup(JSONArray groupIds) {
        Boolean isExists = false;

        isExists = containsValue(groupIds, book.getParentGroup().getId());

        if (isExists) {
            return isExists;
        }

        ArrayList<Group> groups = book.getPrivateGroups();

        // Check the first private group the current user belongs to
        for (int i = 0; i < groups.size(); i++) {
            Group group = groups.get(i);
            JSONArray owners = group.getOwners();

            for (int j = 0; j < owners.length(); j++) {
                try {
                    if (owners.getJSONObject(j).getString("id").equals(ReaderState.selectedPath)) {
                        return containsValue(groupIds, group.getId());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return isExists;
    }

    /**
     * Compares each element's string form with val and returns at the first match; an empty array
     * gives false.
     */
    private Boolean containsValue(JSONArray groups, String val) {
        Boolean exists = false;
        String groupId = "";

        for (int i = 0; i < groups.length(); i++) {
            try {
                groupId = groups.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (groupId.equals(val)) {
                return true;
            }
        }

        return exists;
    }

    /**
     * Checks the link with canOpenLink, then works out the target's href, book id and spine id. It
     * gives these to the library manager and closes the reader.
     */
    public void openLink(JSONObject linkedAnnotation, Boolean crossBookHyperlink) {

        try {
            linkedAnnotation.put("linkedBookTitle", linkedAnnotation.getString("linkedBookTitle"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Boolean canOpenLink = canOpenLink(linkedAnnotation, crossBookHyperlink);
        JSONObject crossBookJson = new JSONObject();

        if (!canOpenLink) {
            return;
        }

        try {
            String bookId = linkedAnnotation.getString("linkedBookId");
            String topicId = "";
            String spineId = linkedAnnotation.getString("linkedSpineId");
            try {
                // The spine id may be a JSON object with a spineId; plain text fails to parse and
                // is kept as it is.
                spineId = new JSONObject(spineId).getString("spineId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The topic id comes from the stored hyperlink; when the id is not stored, topicId
            // stays empty and only the spine can match in findSpineHref.
            HyperlinkAnnotation hyperlinkAnnotation = (HyperlinkAnnotation) getAnnotation(linkedAnnotation.getString("id"));
            if (hyperlinkAnnotation != null) {
                topicId = hyperlinkAnnotation.getLinkedTopicId();
            }
            String spineHREF = findSpineHref(bookId, spineId , topicId);

            crossBookJson.put("href", spineHREF);
            crossBookJson.put("key", bookId);
            crossBookJson.put("idref", spineId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        libraryProxy.setExtraInfo( crossBookJson );

        this.reader.finish();
    }

    @Override
    public void onAnnotationSaved(JSONObject jsonObject) {
        String id = "";

        try {
            id = jsonObject.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Annotation annotation = annotationProxy.findAnnotation(id);

        confirmDelete(annotation);
    }

    /**
     * Only the first attached file is used. Status 3 builds a local path and opens it; any other
     * status shows the annotation instead.
     */
    private void openFileAnnotation( FileAnnotation link ){

        if( link == null ){
            return;
        }

        AnnotationFile file = (AnnotationFile) link.getFiles().get(0);

        if( file == null ){
            return;
        }

        int downloadStatus = file.getDownloadStatus();

        // Status 3: the file is available locally
        if ( downloadStatus == 3 ) {
            String storagePath = StoragePaths.getInstance().getBookDir(ReaderState.currentBookId);
            storagePath = storagePath + "/files/";

            String fileUrl = file.getId();
            String fileName = file.getName();
            String ext = getFileExtension(fileName);

            // Example: book dir D, file id f7 and name notes.pdf give D + "/files/" + "/" + "f7" +
            // ".pdf".
            fileUrl = storagePath + "/" + fileUrl + ext;

            openFile(fileUrl);
        } else {
            this.reader.showAnnotation(link.toJson(), true);
        }


    }
}
