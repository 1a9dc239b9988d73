package com.tordenex.datascheme;

import app.controller.AnalyticsConfig;
import app.util.SessionState;
import app.util.StoragePaths;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.taldatra.util.AssetPropertiesConfig;
import com.taldatra.util.DownloadManager2;
import com.tordenex.datascheme.command.DeeplinkHandler;
import com.tordenex.main.DataManager;
import com.tordenex.main.OPReader;
import com.tordenex.main.ReaderFlags;
import com.tordenex.main.ResultListener;
import com.tordenex.main.facade.AppFacade;

/**
 *
 * This is an empty Activity whose energy can be used to kick
 * i) Session based features.
 * ii) Bootstrapping DataScheme module
 *
 */


public class DeeplinkingActivity extends Activity implements ResultListener {

    Activity deeplinkActivity = null;
    boolean launchedFromHistory = false;
    Handler handler = new Handler();

    public boolean isLaunchedFromHistory() {
        return launchedFromHistory;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        deeplinkActivity = this;

        // Reader flags and configs are set only on a cold start, when OPReader is not yet
        // initialized, and always with the fixed "QA" argument.
        if (!OPReader.isInitialized()) {
            ReaderFlags.isSearchEnabled = true;
            ReaderFlags.isTabletLayout = true;
            AssetPropertiesConfig.initialize(this, "QA");
            AnalyticsConfig.getInstance().initializeApp(deeplinkActivity);
        }

        // AccessCodeDialog.openGenerateAccessCode does nothing unless this flag is set.
        SessionState.getInstance().setActive(true);

        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            // this is called when activity is relaunched from recently used apps
            // the following statement will zero out the incoming intent and put your app to default behaviour
            launchedFromHistory = true;
            // With the data cleared, DeeplinkHandler sees a null URI. launchedFromHistory then
            // suppresses its invalid-operation toast.
            getIntent().setData(null);
        }

        // Data scheme initialization runs after a delay of 2.5 seconds.
        handler.postDelayed(initRunnable, 2500);
    }

    Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            // The null checks keep singletons that already exist from a previous launch.
            StoragePaths.getInstance().initialize(deeplinkActivity);

            if(DataManager.getInstance()==null){
                DataManager.createInstance(deeplinkActivity);
            }

            if(DownloadManager2.getInstance()==null){
                DownloadManager2.init(deeplinkActivity);
            }

            c.a.a.a.c.b.a_2 facade = AppFacade.getInstance();

            // The handler is registered for the name before the activity is sent under it.
            // DeeplinkHandler.b casts the notification body to DeeplinkingActivity.
            facade.a("INITIALIZE_DATA_SCHEME", new DeeplinkHandler());

            facade.a("INITIALIZE_DATA_SCHEME",deeplinkActivity);

        }
    };

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(initRunnable);
        super.onDestroy();
    }

    @Override
    public void onResult(c.a.a.a.b.e result) {

    }

}
