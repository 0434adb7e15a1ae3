package com.elderex.sdk.obfuscated;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the SDK class whose name the code hides and loads through
 * {@link ReflectiveBootstrap}: its static logger (a = warning, b = info, d = debug, e = error,
 * each returning what android.util.Log returns, 0 when below the level set with b(int)) and,
 * built with a Context, the activity lifecycle callbacks the SDK registers. Written from the call
 * sites only.
 */
public class HiddenBootstrapStandIn implements Application.ActivityLifecycleCallbacks {

    private static volatile int minimumLevel = Log.VERBOSE;

    /**
     * Sets the lowest android.util.Log priority that is written.
     */
    public static void b(int level) {
        minimumLevel = level;
    }

    public static int a(String tag, String format, Object[] args) {
        return write(Log.WARN, tag, format(format, args), null);
    }

    public static int a(String tag, String message, Throwable thrown) {
        return write(Log.WARN, tag, message, thrown);
    }

    public static int b(String tag, String message) {
        return write(Log.INFO, tag, message, null);
    }

    public static int b(String tag, String format, Object[] args) {
        return write(Log.INFO, tag, format(format, args), null);
    }

    public static int b(String tag, String message, Throwable thrown) {
        return write(Log.INFO, tag, message, thrown);
    }

    public static int d(String tag, String message) {
        return write(Log.DEBUG, tag, message, null);
    }

    public static int d(String tag, String format, Object[] args) {
        return write(Log.DEBUG, tag, format(format, args), null);
    }

    public static int d(String tag, String message, Throwable thrown) {
        return write(Log.DEBUG, tag, message, thrown);
    }

    public static int e(String tag, String message) {
        return write(Log.ERROR, tag, message, null);
    }

    public static int e(String tag, String format, Object[] args) {
        return write(Log.ERROR, tag, format(format, args), null);
    }

    public static int e(String tag, String message, Throwable thrown) {
        return write(Log.ERROR, tag, message, thrown);
    }

    private static String format(String format, Object[] args) {
        return args == null ? format : String.format(format, args);
    }

    private static int write(int priority, String tag, String message, Throwable thrown) {
        if (priority < minimumLevel) return 0;
        if (thrown != null) message = message + '\n' + Log.getStackTraceString(thrown);
        return Log.println(priority, tag, message);
    }

    private final Context context;
    private int startedActivities;

    public HiddenBootstrapStandIn(Context context) {
        this.context = context;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities++ == 0) b("elderex.Lifecycle", context.getPackageName() + " in foreground");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0 && --startedActivities == 0) b("elderex.Lifecycle", context.getPackageName() + " in background");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
