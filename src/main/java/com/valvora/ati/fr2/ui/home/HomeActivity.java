package com.valvora.ati.fr2.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valvora.ati.fr2.ui.BaseActivity;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.SharedPrefsUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Hosts HomeFragment as the whole content view and prunes the app preferences when destroyed.
 */
public class HomeActivity extends BaseActivity {

    private static final String FRAGMENT_TAG = "HOME_FRAGMENT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get user id from shared prefs and set in crashlytics
        Bundle extras = new Bundle();
        String userID = (String) SharedPrefsUtils.getSavedDataFromPref(this, "FR_2.0_USERID_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
        FirebaseCrashlytics.getInstance().setUserId(userID);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.replace(android.R.id.content, HomeFragment.newInstance(), FRAGMENT_TAG);
        // commitNow runs the replace synchronously, so the fragment is attached before onCreate
        // returns. This runs on every onCreate, so a restored fragment under the same tag is
        // swapped for a new one.
        ft.commitNow();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves menu selections unconsumed, so fragments still get them.
        return false;
    }

    @Override
    public void showOrHideMenuItems() {

    }

    void handleVideoTutorialLaunch() {
        Intent intent = new Intent(this, VideoTutorialActivity.class);
        startActivity(intent);
    }

    /*Cleaning up shared prefs on activity destroy*/
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removed on every destroy, so the e-reader counts as uninitialized on the next launch.
        SharedPrefsUtils.getAppSharedPrefs(getApplicationContext()).edit().remove("FR_2.0_OP_READER_INITIALIZED").apply();

        //Clean up session only if fingerprint authentication is not enabled
        Boolean isFingerPrintLoggedIn = (Boolean) SharedPrefsUtils.getSavedDataFromPref(this, "FR_2.0_FINGERPRINT_AUTHENTICATED", AppConstants.APP_SHARED_PREF_DATA_TYPE.BOOLEAN);
        // A missing value counts as not enrolled. Only a stored true keeps the remaining
        // preferences, including the session.
        // Only a real finish (not a recreate or a CLEAR_TOP relaunch) ends the session.
        if (isFinishing() && (null == isFingerPrintLoggedIn || !isFingerPrintLoggedIn))
            SharedPrefsUtils.getAppSharedPrefs(getApplicationContext()).edit().clear().apply();
    }
}
