package com.elderex.sdk.log;

import android.content.Context;

/**
 * Collects log entries until {@link LogPostRequest} posts them.
 */
public final class CollectLogData {

    private CollectLogData() {
    }

    public static void addLog(Context context, LogItem item) {
        LogPostRequest logPostRequest = LogPostRequest.getInstance();
        logPostRequest.add(item);
        // Entries made before the SDK set up the posting still get posted.
        logPostRequest.startLoop(context);
    }
}
