package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for the crash-reporting service, which no registry serves: it only writes what the app
 * logs and reports to the Android log.
 */
public final class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void report(Throwable throwable) {
        Log.e(TAG, "reported", throwable);
    }

    private FirebaseCrash() {
    }
}
