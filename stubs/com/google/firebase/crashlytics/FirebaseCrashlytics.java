// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, a crash-reporting service, not served here):
// the members fr2 calls, which only log what would have been reported.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String identifier) {
        Log.d(TAG, "userId=" + identifier);
    }

    public void setCustomKey(String key, String value) {
        Log.d(TAG, key + "=" + value);
    }
}
