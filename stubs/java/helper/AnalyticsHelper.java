package helper;

import android.util.Log;

import com.Sky.AR.AnalyticsTrackers;

/**
 * Stand-in for the analytics service: screens and events are not sent anywhere; each one is
 * written to the log under AnalyticsTrackers.TAG.
 */
public class AnalyticsHelper {
    static AnalyticsHelper mHelper;

    public static AnalyticsHelper getInstance() {
        if (mHelper == null) {
            mHelper = new AnalyticsHelper();
        }
        return mHelper;
    }

    public void setScreenTracker(String screenName) {
        Log.i(AnalyticsTrackers.TAG, "screen: " + screenName);
    }

    public void setEventTracker(String category, String action, String label) {
        Log.i(AnalyticsTrackers.TAG, "event: " + category + " / " + action + " / " + label);
    }
}
