package com.Sky.AR;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service's tracker set-up: the service is not part of this build, so
 * this only keeps the application context and reports through android.util.Log, as
 * helper.AnalyticsHelper does for each screen and event.
 */
public final class AnalyticsTrackers {

    public static final String TAG = "Analytics";

    private static Context mContext;

    public static synchronized void initialize(Context context) {
        if (mContext != null) {
            return;
        }
        mContext = context.getApplicationContext();
        Log.i(TAG, "initialized for " + mContext.getPackageName());
    }

    private AnalyticsTrackers() {
    }
}
