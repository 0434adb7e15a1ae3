package com.elderex.sdk.obfuscated;

import android.os.SystemClock;
import android.util.Log;

/**
 * Stand-in for the SDK class whose name the code hides and loads through
 * {@link ReflectiveLoader}: one instance per API request, "b" when it has been queued and "e" once
 * it is answered; it logs how long the answer took. Written from the call sites only.
 */
public class HiddenRequestStandIn {

    private long queuedAt;

    public HiddenRequestStandIn() {
    }

    public void b() {
        queuedAt = SystemClock.elapsedRealtime();
    }

    public void e() {
        Log.d("elderex.ApiClient", "request answered after " + (SystemClock.elapsedRealtime() - queuedAt) + " ms");
    }
}
