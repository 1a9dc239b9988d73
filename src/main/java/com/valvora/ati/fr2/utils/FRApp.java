/*
 * Sets up the process: the dependency-injection component, a notification channel, a
 * process-lifecycle observer, and registration as the OPReader observer. Screens call
 * initializeEReader with their own EReaderObserver. The reader library then reports back through
 * update and onErrorReceived, which drive a fixed sequence: library init, then a delayed hand-off
 * of user data read from encrypted preferences, then a delayed callback to the screen. The
 * refreshingSessionKey flag links the error path to the success path so that a session refresh
 * does not fire onOPReaderInitialized again. Static fields expose the instance and whether the
 * login screen is visible.
 */
package com.valvora.ati.fr2.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDexApplication;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.di.DIComponent;
import com.valvora.ati.fr2.di.DIModule;
import com.valvora.ati.fr2.di.DaggerDIComponent;
import com.valvora.ati.fr2.ui.home.HomeFragment;
import com.tordenex.main.OPEvent;
import com.tordenex.main.OPReader;
import com.tordenex.main.OPReaderObserver;
import com.tordenex.main.model.UserDataModel;

import org.json.JSONObject;

public class FRApp extends MultiDexApplication implements OPReaderObserver
{
    /**
     * Callbacks a screen supplies through initializeEReader; only the most recently supplied
     * observer receives them.
     */
    public interface EReaderObserver
    {
        // Function is triggered on initialization of the eReader
        void onOPReaderInitialized();

        // Function is triggered when the access token expires
        void onAccessTokenExpired();

        // Function is triggered when the section status i.e. marked or unmarked as complete
        void onSectionStatus(JSONObject data);
    }

    private DIComponent         diComponent;

    /**
     * Replaced on each initializeEReader call and null before the first one, which is why every
     * use is null-checked.
     */
    private EReaderObserver     eReaderObserver;

    /**
     * Assigned in onCreate, so getApp returns null before that. SharedPrefsUtils uses it as the
     * context when it first creates its preferences.
     */
    private static FRApp        app;

    /**
     * True from the first session-expiry error until the next user-data-received runnable runs. It
     * is written in the error callback and read inside runnables posted to the main looper.
     */
    private volatile boolean    refreshingSessionKey;

    // Indicate whether LoginActivity is in the foreground or not
    private static boolean      isLoginActivityVisible;

    public static FRApp getApp() {
        return app;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // This is the default module until a screen passes its own to initializeEReader.
        OPReader.setModule("ReviewModule");

        // Add this as an observer to the OPReader
        OPReader.addObserver(this);

        app = this;

        diComponent = DaggerDIComponent.builder()
                                        .dIModule(new DIModule(this))
                                        .build();

        // Create the NotificationChannel
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = getString(R.string.notification_channel_name);
            String description = getString(R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel id is this literal string; notifications meant for this channel must be
            // posted with the same id.
            NotificationChannel notificationChannel = new NotificationChannel("ATI GO! Android app Notifications", name, importance);
            notificationChannel.setDescription(description);
            // Register the channel with the system. You can't change the importance or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // add home screen foreground/background observer
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new HomeFragment());
    }

    public DIComponent getDiComponent()
    {
        return diComponent;
    }

    /**
     * Stores the observer, switches the module, then initializes the library in both branches.
     * When the reader is already initialized, this instance is first removed and then added again
     * as an observer. Either way, a repeat call re-runs the full init and user-data sequence.
     */
    public void initializeEReader(final EReaderObserver observer, final String module)
    {
        eReaderObserver = observer;

        OPReader.setModule(module);

        if (!OPReader.isInitialized())
            initializeEReaderLibrary();
        else
        {
            if (OPReader.deleteObserver(this))
                Log.d("OBSERVER DELETED", "Observer deleted");

            // Add this as an observer to the OPReader
            OPReader.addObserver(this);
            initializeEReaderLibrary();
        }
    }

    // Receive updates from OP Reader
    @Override
    public void update(OPEvent event)
    {
        // Library ready: the user data follows one second later through
        // initializeEReaderWithUserData.
        if (event.eventCode == OPReaderObserver.OP_LIBRARY_INITIALIZED)
            initializeEReaderWithUserData();

        // User data accepted: records that the reader is initialized, then after 500 ms notifies
        // the screen unless a session refresh is pending. The flag is cleared either way, so only
        // the first success after an expiry is swallowed.
        if (event.eventCode == OPReaderObserver.OP_USER_DATA_RECEIVED)
        {
            SharedPrefsUtils.saveInSharedPrefs(this, "FR_2.0_OP_READER_INITIALIZED", true);
            Boolean isFaculty = (Boolean) SharedPrefsUtils.getSavedDataFromPref(this, "FR_2.0_FACULTY_LOGIN_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.BOOLEAN);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() ->
            {
                if (null != eReaderObserver && !refreshingSessionKey)
                    eReaderObserver.onOPReaderInitialized();

                refreshingSessionKey = false;

            }, 500);
        }

        // Section status updates i.e. to determine marked/unmarked as complete
        if (event.eventCode == OPReaderObserver.OP_SECTIONS_STATUS)
        {
            if (eReaderObserver != null)
                eReaderObserver.onSectionStatus((JSONObject) event.eventData);
        }
    }

    private void initializeEReaderLibrary()
    {
        OPReader.init(this, getEnvironment());
    }

    /**
     * Maps AppConstants.SELECTED_ENV to the name passed to OPReader.init; any value other than the
     * QA and stage constants maps to "Prod".
     */
    public static String getEnvironment()
    {
        String env;

        switch(AppConstants.SELECTED_ENV) {
            case AppConstants.QA_ENV:
                env = "QA";
                break;

            case AppConstants.STAGE_ENV:
                env = "Stag";
                break;

            default:
                env = "Prod";
        }

        return env;
    }

    /**
     * Reads the stored values inside the delayed runnable, so it sends what is stored when the
     * runnable runs, not when the call was made. A missing preference is passed to the model as
     * null.
     */
    private void initializeEReaderWithUserData()
    {
        // Waiting for a second for OPReader init to complete before sending it the user data
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() ->
        {
            // Set the user's information
            UserDataModel dataModel = new UserDataModel();

            String firstName = (String) SharedPrefsUtils.getSavedDataFromPref(this, "FR_2.0_FIRST_NAME_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
            String lastName = (String) SharedPrefsUtils.getSavedDataFromPref(this, "FR_2.0_LAST_NAME_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
            String accessToken = (String) SharedPrefsUtils.getSavedDataFromPref(this, "FR_2.0_SESSION_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
            String email = (String) SharedPrefsUtils.getSavedDataFromPref(this, "FR_2.0_EMAIL_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
            String userId = (String) SharedPrefsUtils.getSavedDataFromPref(this, "FR_2.0_USERID_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
            String orgId = (String) SharedPrefsUtils.getSavedDataFromPref(this, "FR_2.0_ORGID_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);

            Boolean facultyLoginCheck = (Boolean) SharedPrefsUtils.getSavedDataFromPref(this, "FR_2.0_FACULTY_LOGIN_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.BOOLEAN);

            dataModel.setFirstName(firstName);
            dataModel.setLastName(lastName);
            dataModel.setEmail(email);

            // Role id is "1" only when the faculty flag is stored and true; a missing or false
            // flag gives "2".
            if (facultyLoginCheck != null && facultyLoginCheck)
                dataModel.setRoleId("1");
            else
                dataModel.setRoleId("2");

            dataModel.setUserId(userId);

            dataModel.setSessionKey(accessToken);

            OPReader.setUserData(dataModel);
            
        }, 1000);
    }

    /**
     * Each error is first shown as a toast of its code and data, posted to the main looper, before
     * any code-specific handling.
     */
    @Override
    public void onErrorReceived(OPEvent event)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> Toast.makeText(this, event.eventCode + ": " + event.eventData, Toast.LENGTH_SHORT).show());

        // Sessionkey expiry Error handling
        if (event.eventCode == -1)
        {
            // A code of -1 is treated as session-key expiry. Only the first one while no refresh
            // is pending reaches onAccessTokenExpired, and later ones are ignored until a
            // user-data-received runnable clears the flag.
            if (!refreshingSessionKey)
            {
                refreshingSessionKey = true;
                if (null != eReaderObserver)
                    eReaderObserver.onAccessTokenExpired();

            }
        }

        // Error 103 handling - resend the user data
        if(event.eventCode == OPReaderObserver.OP_USER_DATA_NOT_AVAILABLE)
            initializeEReaderWithUserData();

        // The library is not initialized, so init is retried after 500 ms; each further error of
        // this kind schedules another retry.
        if (event.eventCode == OPReaderObserver.OP_LIBRARY_NOT_INITIALIZED)
        {
            // Retry the library initialization after a short delay
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> initializeEReaderLibrary(), 500);
        }

        // Error 104 and 103 during user data
        if (event.eventCode == OPReaderObserver.OP_INVALID_USER_DATA || event.eventCode == OPReaderObserver.OP_USER_DATA_NOT_AVAILABLE) {
            Log.d("USER_ERROR", (String) event.eventData);
        }
    }

    /**
     * Visibility is static and driven by the login screen calling loginActivityResumed and
     * loginActivityPaused. It starts false, so the login screen counts as hidden until it first
     * resumes.
     */
    public static boolean isLoginActivityHidden() {
        return !isLoginActivityVisible;
    }

    public static void loginActivityResumed() {
        isLoginActivityVisible = true;
    }

    public static void loginActivityPaused() {
        isLoginActivityVisible = false;
    }
}
