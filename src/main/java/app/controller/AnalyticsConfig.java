/*
 * Starts the reader application and passes reader commands on to the bookshelf and application
 * mediators, which it gets from the shared AppFacade. initializeApp sets up analytics and
 * first-launch state, posts initRunnable to the caller's looper and starts upgradeAppInBackground.
 * That method's worker thread merges the book folders listed in DataManager's resource link map
 * into folders named by the map keys, then initializes the facade. The mediatorFacade field is set
 * only by initRunnable or the upgrade handler, so the instance methods that use it need
 * initialization to have run first. The copy routines share the mainPath field, which marks the
 * current top-level source folder so copyBookEntry can leave some of its direct children in place.
 */
package app.controller;

import app.errors.ErrorHandler;
import app.util.Analytics;
import app.util.SessionState;
import app.util.StoragePaths;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.taldatra.openpage.R;
import com.taldatra.util.ActivationChecker;
import com.taldatra.util.AppConstants2;
import com.taldatra.util.AppUtils;
import com.taldatra.util.DownloadManager2;
import com.taldatra.util.NetworkUtil;
import com.tordenex.bookshelf.mediator.BookshelfMediator;
import com.tordenex.main.DataManager;
import com.tordenex.main.OPEvent;
import com.tordenex.main.OPReader;
import com.tordenex.main.ReaderFlags;
import com.tordenex.main.ReaderState;
import com.tordenex.main.ResultListener;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.mediator.ApplicationMediator;
import com.tordenex.main.model.RemediationModel;
import com.tordenex.main.model.UserDataModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsConfig implements ResultListener {

    /**
     * Created lazily by getInstance. The class declares no constructor, so its implicit public one
     * lets other code create further instances with new.
     */
    private static AnalyticsConfig SELF;
    /**
     * Milliseconds the worker thread waits before sending message 3 when no folders need moving;
     * 2000 gives a two-second pause.
     */
    private int splashDelayMs = 2000;
    private SessionState settings;
    /**
     * Stays null until initRunnable runs or the upgrade handler gets message 2 or 3. Methods that
     * use it without a null check, such as fetchTOCData or setRemediations, need that to have
     * happened.
     */
    private AppFacade mediatorFacade;
    /**
     * Set by configureApp and read by most methods, including from the worker thread and the
     * upgrade handler.
     */
    public Context context = null;

    /**
     * Reads the preferences file named after the package in private mode. It defaults to true when
     * the key was never written, so a fresh install counts as a first launch.
     */
    private boolean isFirstLaunch(Context context) {
        return context.getSharedPreferences(context.getPackageName(), 0).getBoolean("isfirstlaunch", true);
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("channelId", this.context.getString(R.string.op2_channel_name), NotificationManager.IMPORTANCE_LOW);
            this.context.getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
        }
    }

    /**
     * The class lock makes concurrent first calls create a single instance; later calls return
     * that same object.
     */
    public static AnalyticsConfig getInstance() {
        synchronized (AnalyticsConfig.class) {
            if (SELF == null) {
                SELF = new AnalyticsConfig();
            }
        }
        return SELF;
    }

    /**
     * Does nothing when the facade's c check fails for ApplicationMediator.
     */
    private void forwardToApplicationMediator(String resourceId, String tocId) {
        AppFacade mainFacade = AppFacade.getInstance();
        if (mainFacade.c("ApplicationMediator")) {
            ((ApplicationMediator) mainFacade.i("ApplicationMediator")).updateUserProxy(resourceId, tocId);
        }
    }

    private void refreshBookshelf() {

        AppFacade mainFacade = AppFacade.getInstance();
        if (mainFacade.c("BookshelfViewMediator")) {
            ((BookshelfMediator) mainFacade.i("BookshelfViewMediator")).clearSelection();
        }
    }

    /**
     * Uses the stored context, so configureApp must have set it; each call registers a new
     * receiver for both connectivity and Wi-Fi state actions.
     */
    private void registerConnectivityReceiver() {
        ActivationChecker receiver = new ActivationChecker();
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        this.context.registerReceiver(receiver, intentFilter);
    }

    /**
     * Example: with 5 stored and an installed versionCode of 7, it sends the upgrade event, stores
     * 7 and returns true; a second call finds 7 >= 7 and returns false. An absent key reads as 0
     * and returns false without writing, and any exception also returns false.
     */
    public boolean isAppUpgraded(Context context) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), 0);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            int savedVersion = sharedPreferences.getInt("appVersion", 0);
            if (savedVersion == 0) {
                return false;
            }
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            if (savedVersion >= versionCode) {
                return false;
            }
            Analytics.sendEvent("Application", "Application Upgrade");
            edit.putInt("appVersion", versionCode);
            edit.commit();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * configureApp must run first because every later step reads this.context. initRunnable is
     * posted to the current thread's looper, so it runs after this method returns, while the
     * upgrade worker thread starts at once; both paths create DataManager and initialize the
     * facade.
     */
    public void initializeApp(Context _context) {
        configureApp(_context);
        settings = SessionState.getInstance();
        settings.setActive(true);
        Handler handler = new Handler();
        handler.post(initRunnable);
        upgradeAppInBackground();
        // Resets the stored book id to an empty string on every start.
        android.content.SharedPreferences.Editor edit = context.getSharedPreferences("bookId", 0).edit();
        edit.putString("id", "");
        edit.commit();
        // The return value is ignored; the call is made for its side effects of recording the new
        // version and sending the upgrade event.
        isAppUpgraded(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        registerConnectivityReceiver();
    }

    /**
     * On first launch it saves the app version, marks the first launch as done through AppUtils
     * and sends the Fresh Launch event; later launches skip that branch.
     */
    public void configureApp(Context _context) {
        this.context = _context;
        d.a.a.a.a_2.a(_context.getString(R.string.op2_fontName), R.attr.op2_fontPath);
        Analytics.init(this.context);
        boolean isFirstLaunch = isFirstLaunch(_context);
        Analytics.setOrientation(_context.getResources().getConfiguration().orientation);
        if (isFirstLaunch) {
            AppUtils appUtils = AppUtils.getInstance();
            appUtils.saveAppVersion(_context);
            appUtils.setFirstLaunch(_context, false);
            Analytics.sendEvent("Application", "Fresh Launch");
        }
        AppUtils.putDefaultBoolean(_context, "IS_APP_LAUNCHED_FIRST_TIME_PREFERNCE_VALUE", true);
        this.context = _context;
    }

    /**
     * Forwards the ids to the application mediator, then clears the bookshelf selection.
     */
    public void launchResource(String resourceId, String tocId) {
        forwardToApplicationMediator(resourceId, tocId);
        refreshBookshelf();
    }

    /**
     * The tablet-layout flag is set only when the mediator check passes, just before the mediator
     * is asked to launch the bookshelf.
     */
    public void launchBookshelf() {
        AppFacade mainFacade = AppFacade.getInstance();
        if (mainFacade.c("ApplicationMediator")) {
            ReaderFlags.isTabletLayout = true;
            ((ApplicationMediator) mainFacade.i("ApplicationMediator")).launchBookshelfIfLoggedIn();
        }
    }

    /**
     * The Handler is bound to the calling thread's looper, so the dialog and facade setup run on
     * that thread while the copying runs on the worker. Message 1 shows a non-cancelable progress
     * dialog. Message 2 dismisses it, initializes downloads and the facade and shows a toast. Any
     * other value does the same setup without a toast.
     */
    private void upgradeAppInBackground() {
        final Handler handler = new Handler() {
            ProgressDialog dialog;

            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                int what = message.what;
                if (what == 1) {
                    this.dialog = new ProgressDialog(context);
                    this.dialog.setMessage("Upgrading Application");
                    this.dialog.setCancelable(false);
                    this.dialog.show();
                } else if (what == 2) {
                    // The dialog field is still null if message 1 was never sent, which is why it
                    // is checked before cancelling.
                    if (this.dialog != null && this.dialog.isShowing()) {
                        this.dialog.cancel();
                    }
                    DownloadManager2.init(context);
                    mediatorFacade = AppFacade.getInstance();
                    mediatorFacade.a("INITIALIZE_EXCEPTION_HANLDER", new ErrorHandler());
                    mediatorFacade.a("INITIALIZE_APP", context);
                    AppUtils.showToast(context, "Upgradation Completed", 0);
                } else {
                    // Reached through message 3, where no dialog was shown, so the null check is
                    // what usually applies.
                    if (this.dialog != null && this.dialog.isShowing()) {
                        this.dialog.cancel();
                    }
                    DownloadManager2.init(context);
                    mediatorFacade = AppFacade.getInstance();
                    mediatorFacade.a("INITIALIZE_EXCEPTION_HANLDER", new ErrorHandler());
                    mediatorFacade.a("INITIALIZE_APP", context);
                }
            }
        };
        // Cleared here so the worker's createInstance builds a fresh instance.
        if (DataManager.getInstance() != null) {
            DataManager.getInstance().clearInstance();
        }
        // Both branches first initialize storage paths and create DataManager from the context,
        // because the link map is read from that new instance.
        new Thread(new Runnable() {

            @Override
            public void run() {
                StoragePaths.getInstance().initialize(context);
                DataManager.createInstance(context);
                // A non-empty link map means folders must be merged. Messages 1 and 2 bracket the
                // long copyBookFolders call so the dialog stays up while it runs.
                if (DataManager.getInstance().getResourceLinkMap() != null && DataManager.getInstance().getResourceLinkMap().size() > 0) {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                    copyBookFolders(DataManager.getInstance().getResourceLinkMap());
                    Message message2 = new Message();
                    message2.what = 2;
                    handler.sendMessage(message2);
                    // Returning here keeps message 3 from being sent as well.
                    return;
                }
                try {
                    Thread.sleep(splashDelayMs);
                    Message message3 = new Message();
                    message3.what = 3;
                    handler.sendMessage(message3);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Stores the section and category in ReaderState before opening, then opens the book named by
     * the proxy's label for that section at that section.
     */
    private void openFocusedBook(String sectionId, String categoryId) {
        ReaderState.currentSection = sectionId;
        ReaderState.currentCategory = categoryId;
        RemediationModel remediationProxy = (RemediationModel) mediatorFacade.j("FOCUS_REVIEW_PROXY");
        ((BookshelfMediator) mediatorFacade.i("BookshelfViewMediator")).openBookAtLocation(remediationProxy.getSectionLabel(sectionId), sectionId);
    }

    public void fetchTOCData(String resourceId) {
        if (mediatorFacade.c("BookshelfViewMediator")) {
            ((BookshelfMediator) mediatorFacade.i("BookshelfViewMediator")).reloadBook(resourceId);
        }
    }

    public void fetchBookmarks(String resourceId) {
        if (mediatorFacade.c("BookshelfViewMediator")) {
            ((BookshelfMediator) mediatorFacade.i("BookshelfViewMediator")).openBookForSync(resourceId);
        }
    }

    /**
     * Reuses the FOCUS_REVIEW_PROXY model when the facade's d test passes. Otherwise it creates
     * one under that name and hands it to the facade, so repeated calls load into the same model.
     */
    public void setRemediations(String contextId, String jsonData) {
        RemediationModel remediationModel;
        if (mediatorFacade.d("FOCUS_REVIEW_PROXY")) {
            remediationModel = (RemediationModel) mediatorFacade.j("FOCUS_REVIEW_PROXY");
        } else {
            remediationModel = new RemediationModel("FOCUS_REVIEW_PROXY");
            mediatorFacade.a(remediationModel);
        }
        remediationModel.load(contextId, jsonData);
    }

    private void forwardListsToApplicationMediator(String resourceId, ArrayList<String> sectionList, ArrayList<String> sectionsToDelete) {
        AppFacade facadeInstance = AppFacade.getInstance();
        if (facadeInstance.c("ApplicationMediator")) {
            ((ApplicationMediator) facadeInstance.i("ApplicationMediator")).sendUserData(resourceId, sectionList, sectionsToDelete);
        }
    }

    /**
     * Returns false when no ApplicationMediator is available.
     */
    public boolean isLoggedIn() {
        AppFacade mainFacade = AppFacade.getInstance();
        if (mainFacade.c("ApplicationMediator")) {
            return ((ApplicationMediator) mainFacade.i("ApplicationMediator")).isLoggedIn();
        }
        return false;
    }

    /**
     * Fills in the publication and organization codes from resources before login; when the check
     * fails, userDataModel is left unchanged and no login happens.
     */
    public void configureUserModel(UserDataModel userDataModel) {
        AppFacade mainFacade = AppFacade.getInstance();
        if (mainFacade.c("ApplicationMediator")) {
            ApplicationMediator applicationMediator = (ApplicationMediator) mainFacade.i("ApplicationMediator");
            userDataModel.setPubCode(this.context.getString(R.string.op2_pubCode));
            userDataModel.setOrganizationCode(this.context.getString(R.string.op2_organizationCodeForLib));
            applicationMediator.login(userDataModel);
        }
    }

    public void fetchAnnotations(String resourceId) {
        if (mediatorFacade.c("BookshelfViewMediator")) {
            ((BookshelfMediator) mediatorFacade.i("BookshelfViewMediator")).showBook(resourceId);
        }
    }

    /**
     * Merges source into target. The target directory is created when missing, and each entry goes
     * back through copyBookEntry, so existing target content is kept and nested folders are
     * handled recursively.
     */
    private void copyBookDirectory(File source, File target, String isbn) {
        if (!target.exists()) {
            String[] entries = source.list();
            target.mkdir();
            for (String name : entries) {
                copyBookEntry(new File(source, name), new File(target, name), isbn);
            }
            return;
        }
        String[] entries = source.list();
        for (String name : entries) {
            copyBookEntry(new File(source, name), new File(target, name), isbn);
        }
    }

    /**
     * Status 1 and 2 are reported to observers and status 3 opens the book; any other value does
     * nothing. FOCUS_REVIEW_PROXY must already be registered, as setRemediations does.
     */
    public void launchRemediations(String sectionId, String categoryId) {
        int sectionStatus = ((RemediationModel) mediatorFacade.j("FOCUS_REVIEW_PROXY")).getSectionStatus(sectionId);
        if (sectionStatus != 1) {
            if (sectionStatus == 2) {
                notifyDownloadStatus(sectionId, 2);
            } else if (sectionStatus == 3) {
                openFocusedBook(sectionId, categoryId);
            }
        } else {
            notifyDownloadStatus(sectionId, 1);
        }
    }

    /**
     * Works like launchResource but forwards the lists of sections to add and to delete.
     */
    public void launchBook(String resourceId, ArrayList<String> sectionList, ArrayList<String> sectionsToDelete) {
        forwardListsToApplicationMediator(resourceId, sectionList, sectionsToDelete);
        refreshBookshelf();
    }

    /**
     * isPageAnimated is set only when the mediator check passes, just before the sync.
     */
    public void fetchBookshelfData() {
        if (mediatorFacade.c("BookshelfViewMediator")) {
            ReaderFlags.isPageAnimated = true;
            ((BookshelfMediator) mediatorFacade.i("BookshelfViewMediator")).syncBookshelf();
        }
    }

    @Override
    public void onResult(c.a.a.a.b.e annotation) {
        annotation = (c.a.a.a.c.c.a_2) annotation;
    }

    String mainPath = "";

    /**
     * Each map key names a destination folder under the base path, and its value is a
     * comma-separated list of source folder names there. Example: key K1 with value A,B merges
     * base/A and then base/B into base/K1. A null or empty map does nothing.
     */
    public void copyBookFolders(HashMap<String, String> linkMap) {
        StoragePaths storagePaths = StoragePaths.getInstance();
        if (linkMap != null && linkMap.size() > 0) {
            for (Map.Entry<String, String> nextEntry : linkMap.entrySet()) {
                // mainPath is reset for each key and then set to each source folder before it is
                // copied, so copyBookEntry can tell that folder's direct children apart from
                // nested ones.
                mainPath = "";
                for (int i = 0; i < nextEntry.getValue().split(",").length; i++) {
                    String bookPath = storagePaths.getBasePath() + File.separator + nextEntry.getValue().split(",")[i];
                    String targetPath = storagePaths.getBasePath() + File.separator + nextEntry.getKey().toString();
                    File source = new File(bookPath);
                    File target = new File(targetPath);
                    if (source.exists()) {
                        try {
                            mainPath = bookPath;
                            copyBookEntry(source, target, nextEntry.getKey().toString());
                        } catch (Exception e) {
                            // moveFile rethrows its IOException unchecked; anything else propagates
                            if (!(e instanceof IOException)) {
                                // An IOException is only printed, and the loop moves on to the
                                // next source folder.
                                throw e;
                            }
                            e.printStackTrace();
                        }
                    } else {
                        // A missing source folder is only logged; the remaining folders are still
                        // processed.
                        Log.d("", "Book id folder not exist " + bookPath);
                    }
                }
            }
        }
    }

    public void syncBookData(String resourceId) {
        if (mediatorFacade.c("BookshelfViewMediator")) {
            ((BookshelfMediator) mediatorFacade.i("BookshelfViewMediator")).hideBook(resourceId);
        }
    }

    /**
     * Passes bookmarkId before resourceId, the reverse of this method's parameter order.
     */
    public void deleteBookmark(String resourceId, String bookmarkId) {
        if (mediatorFacade.c("BookshelfViewMediator")) {
            ((BookshelfMediator) mediatorFacade.i("BookshelfViewMediator")).deleteBookmark(bookmarkId, resourceId);
        }
    }

    /**
     * Directories are merged through copyBookDirectory, except folders named recordings or files,
     * in any case, that sit directly inside mainPath; those are left in place. Files are moved
     * with moveFile unless a file already exists at the destination. .png and .json files directly
     * inside mainPath are left in place.
     */
    public void copyBookEntry(File source, File target, String isbn) {
        Log.d("", "book name " + source.getName());
        Log.d("", "book parent " + source.getParent());
        Log.d("", "book mainPath " + mainPath);
        Log.d("", "book source " + source.isDirectory());
        if (source.isDirectory()) {

            if (!(source.getName().equalsIgnoreCase("recordings") || source.getName().equalsIgnoreCase("files")) || !source.getParent().equals(mainPath)) {
                Log.d("", "source copy");
                copyBookDirectory(source, target, isbn);

            } else {
                Log.d("", "source skip");
            }
        } else {
            // The extension includes the dot. A name without a dot has an empty extension.
            String extension = source.getName().lastIndexOf(".") < 0 ? "" : source.getName().substring(source.getName().lastIndexOf("."));
            Log.d("", "extension " + extension);
            String parent = source.getParent();
            if (extension.equalsIgnoreCase(".png") || extension.equalsIgnoreCase(".json")) {
                if (parent.equals(mainPath)) {
                    Log.d("", "source skip PNG");


                } else {
                    Log.d("", "source targetLocation " + target.getAbsolutePath());

                    if (extension.equalsIgnoreCase(".epub") || extension.equalsIgnoreCase(".db")) {
                        String renamedPath = target.getParent() + File.separator + isbn + extension;
                        File renamedFile = new File(renamedPath);
                        target.renameTo(renamedFile);
                        target = renamedFile;
                    }
                    String absolutePath = target.getAbsolutePath();
                    File targetFile = new File(absolutePath);
                    if (!targetFile.exists()) {
                        moveFile(source, target);
                    } else {
                        Log.d("", "source ALREADY EXIST");
                    }
                }
            } else {
                Log.d("", "source targetLocation " + target.getAbsolutePath());

                if (extension.equalsIgnoreCase(".epub") || extension.equalsIgnoreCase(".db")) {
                    // .epub and .db files are renamed after the map key. Example: base/A/book.epub
                    // with key K1 moves to base/K1/K1.epub, and base/A/sub/x.db moves to
                    // base/K1/sub/K1.db.
                    String renamedPath = target.getParent() + File.separator + isbn + extension;
                    File renamedFile = new File(renamedPath);
                    target.renameTo(renamedFile);
                    target = renamedFile;
                }
                String absolutePath = target.getAbsolutePath();
                File targetFile = new File(absolutePath);
                // When the destination already exists, the source file is neither copied nor
                // deleted.
                if (!targetFile.exists()) {
                    moveFile(source, target);
                } else {
                    Log.d("", "source ALREADY EXIST");
                }
            }
        }

    }

    /**
     * Copies the file in 1024-byte chunks until read returns 0 or -1. It then deletes the source
     * and removes the source's parent directory if that leaves it empty, so fully moved folders
     * disappear.
     */
    private void moveFile(File source, File target) {
        try {
            InputStream fileInputStream = new FileInputStream(source);
            OutputStream fileOutputStream = new FileOutputStream(target);
            byte[] buffer = new byte[1024];
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read <= 0) {
                    break;
                }
                fileOutputStream.write(buffer, 0, read);
            }
            source.delete();

            File directory = new File(source.getParent());
            if (directory.isDirectory()) {
                // delete the parent directory once it is empty
                if (directory.list().length > 0) {
                    Log.d("", "Directory is not empty!");
                } else {
                    Log.d("", "Directory is empty!");
                    directory.delete();

                }

            } else {
                Log.d("", "This is not a directory");
            }


        } catch (Throwable th) {

            // Any failure, including an IOException, is rethrown without being declared, which is
            // why copyBookFolders catches Exception and tests for IOException.
            throw sneakyThrow(th);
        }
    }

    /**
     * Passes annotationId before resourceId, the reverse of this method's parameter order.
     */
    public void deleteAnnotation(String resourceId, String annotationId) {
        if (mediatorFacade.c("BookshelfViewMediator")) {
            ((BookshelfMediator) mediatorFacade.i("BookshelfViewMediator")).deleteAnnotation(annotationId, resourceId);
        }
    }

    /**
     * A JSONException while filling the object is only printed, and observers are still notified
     * with whatever fields were added.
     */
    private void notifyDownloadStatus(String section, int downloadStatus) {
        JSONObject json = new JSONObject();
        try {
            json.put("section", section);
            json.put("downloadStatus", downloadStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OPReader.notifyObservers(101, new OPEvent(213, json));
    }

    /**
     * Only status 1 starts a download. With a network type below 1, observers get event 107 with
     * the no-internet message and nothing is downloaded.
     */
    public void downloadStudyMaterial(String sectionId) {
        RemediationModel remediationProxy = (RemediationModel) mediatorFacade.j("FOCUS_REVIEW_PROXY");
        int sectionStatus = remediationProxy.getSectionStatus(sectionId);
        if (sectionStatus == 1) {
            if (NetworkUtil.getNetworkType(context) < 1) {
                OPReader.notifyObservers(101, new OPEvent(107, context.getResources().getString(R.string.op2_COMMON_INTERNET_NOT_AVAILABLE)));
                return;
            }
            ((BookshelfMediator) mediatorFacade.i("BookshelfViewMediator")).downloadBook(remediationProxy.getSectionLabel(sectionId));
        }
    }

    /**
     * The tracker name and key passed to Analytics depend on ReaderFlags.isOfflineMode.
     */
    public void sendAppStartEvent() {
        if (ReaderFlags.isOfflineMode) {
            Analytics.createTracker("atifr", AppConstants2.advertisingIdFrKey, this.context);
        } else {
            Analytics.createTracker("atirm", AppConstants2.advertisingIdKey, context);
        }
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

    // Initializes storage, data and the facade on the main looper
    Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            StoragePaths.getInstance().initialize(AnalyticsConfig.this.context);
            DataManager.createInstance(AnalyticsConfig.this.context);

            DownloadManager2.init(AnalyticsConfig.this.context);

            // Setting mediatorFacade here is what allows the instance methods that use it to run.
            mediatorFacade = AppFacade.getInstance();
            mediatorFacade.a("INITIALIZE_EXCEPTION_HANLDER", new ErrorHandler());
            mediatorFacade.a("INITIALIZE_APP", AnalyticsConfig.this.context);
        }
    };
}
