// Stand-in for Firebase Crashlytics, which is not served here: it sends nothing anywhere and only logs.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private boolean collectionEnabled;
    private String userId;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setUserId(String identifier) {
        userId = identifier;
    }

    /**
     * Logs only once collection is enabled, which is off by default here; Crashlytics records
     * non-fatal reports instead.
     */
    public void recordException(Throwable throwable) {
        if (collectionEnabled) {
            Log.w(TAG, "recordException (user " + userId + ")", throwable);
        }
    }
}
