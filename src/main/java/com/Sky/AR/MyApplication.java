/*
 * Acts as the process-wide hub: it records itself in a static field, sets up the indoor-location
 * SDK, analytics, the image loader and preferences, and installs a crash handler that stops the
 * beacon service, finishes screens and exits. As lifecycle callback it tracks every started
 * activity in activityMap with a start or stop status, and from that derives the top activity and
 * whether the app is in the background. The messaging methods read that state: in the foreground
 * they show a dialog on the top activity and may return to MainActivity, while in the background
 * they post a notification instead. It also starts and stops indoor-location map tracking, creates
 * the beacon service on demand, and can restart or close the whole app.
 */
package com.Sky.AR;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.Sky.AR.Until.Prefs;
import com.Sky.AR.activity.MainActivity;
import com.Sky.AR.activity.RewardsActivity;
import com.Sky.AR.activity.SplashScreen;
import com.Sky.AR.ar.ARModelViewActivity;
import com.Sky.AR.listener.MyIndoorLocationDelegate;
import com.Sky.AR.service.BeaconService;
import com.Sky.AR.settings.Config;
import com.Sky.AR.view.MessageDialog;
import com.Sky.AR.view.MessageDialog2;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.elderex.beacon.ScanningStrategy;
import com.elderex.fragment.MapFragment;
import com.elderex.indoorlocation.ElderexIndoorLocationManager;
import com.elderex.indoorlocation.ElderexIndoorLocationSDK;
import com.elderex.indoorlocation.ElderexResultListener;
import com.elderex.indoorlocation.ElderexStartCallback;
import com.elderex.util.MyPreferences;
import com.unity3d.player.UnityPlayer;

import helper.StorageHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {


    /**
     * Set in onCreate and handed out by getApplication; null before the application object has
     * been created.
     */
    private static MyApplication instance;
    /**
     * Static and public, so every caller shares one value; getUnityPlayer returns it unchanged,
     * which can be null.
     */
    public static UnityPlayer mUnityPlayer;
    /**
     * Created on demand by getBeaconService, or up front by initBeaconService when beacons are
     * enabled.
     */
    private BeaconService beaconService;

    /**
     * Status values stored in activityMap; onActivityStopped compares them case-insensitively.
     */
    private static String ACTIVITY_STATUS_START = "start";
    private static String ACTIVITY_STATUS_STOP = "stop";
    /**
     * Each activity from its first start until it is destroyed, mapped to its latest start or stop
     * status; a HashMap, so iteration order is unspecified.
     */
    public Map<Activity, String> activityMap = new HashMap<Activity, String>();
    /**
     * Starts as true, so any message that arrives before the first activity starts becomes a
     * notification.
     */
    boolean isBackground = true;

    /**
     * The most recently started or resumed activity, on which dialogs are shown; it is not cleared
     * when that activity stops or is destroyed, only by resetApp.
     */
    Activity topActivity;

    MyIndoorLocationDelegate myIndoorLocationDelegate;
    ElderexIndoorLocationManager mIndoorLocationManager;
    private ElderexIndoorLocationSDK mSdk;
    /**
     * Static switch read by the SDK, beacon-init and map-start methods; when false, mSdk and
     * mIndoorLocationManager stay null.
     */
    private static boolean isEnableBecon = true;

    /**
     * Null when beacons are disabled, since only initElderexIndoorLocationSdk assigns mSdk.
     */
    public ElderexIndoorLocationSDK getElderexMapSDK() {
        return this.mSdk;
    }

    public ElderexIndoorLocationManager getElderexMapManager() {
        return this.mIndoorLocationManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so getApplication already works for the set-up calls below and for the
        // crash handler.
        instance = this;

        initElderexIndoorLocationSdk();
        AnalyticsTrackers.initialize(this);
        initImageLoader(this);

        Prefs.initPrefs(this);
        // From here on each activity's lifecycle reaches the callbacks below, which feed
        // activityMap, topActivity and isBackground.
        registerActivityLifecycleCallbacks(this);
        // Replaces the default handler for all threads: it logs the crash, stops BeaconService,
        // finishes the tracked activities, then ends the process with status 2.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e("Application", "Uncaught Exception :   ", e);
                stopService(new Intent(instance, BeaconService.class));
                closeApp();
                System.exit(2);
            }
        });

    }

    /**
     * Builds and initialises a new service on every call when beacons are enabled, replacing any
     * existing one.
     */
    public void initBeaconService() {

        if (isEnableBecon == true) {
            beaconService = new BeaconService(this);
            beaconService.init();
        }
    }

    public BeaconService getBeaconService() {
        // The first caller builds and initialises the service, whatever isEnableBecon says; later
        // callers get the same instance.
        if (beaconService == null) {
            beaconService = new BeaconService(this);
            beaconService.init();
        }
        return beaconService;
    }


    /**
     * In the foreground it first refreshes MainActivity's news if that is on top, then asks the
     * user. Confirming returns to MainActivity and opens RewardsActivity over it; with no
     * MainActivity open, the screen that was on top opens it. In the background only a
     * notification is posted.
     */
    public void getNewCoupon(String msg) {
        if (!isAppOnBackground()) {
            // An error while refreshing the news is printed and ignored, so the dialog still
            // appears.
            try {
                if (topActivity instanceof MainActivity) {
                    ((MainActivity) topActivity).updateNews();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            final MessageDialog2 dialog = new MessageDialog2(topActivity, msg, getString(R.string.button_yes), getString(R.string.button_no), new MessageDialog2.AsyncResponse() {
                @Override
                public void confirm() {
                    popToRootActivity();
                    Activity from = getMainActivity() != null ? getMainActivity() : topActivity;
                    from.startActivity(new Intent(topActivity, RewardsActivity.class));
                    from.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }

                @Override
                public void dismiss() {

                }
            });

            dialog.show();
        } else {
            sendNotification(msg);
        }
    }

    /**
     * In the foreground, Yes opens link in whichever app handles ACTION_VIEW for it; in the
     * background only msg is posted and the link is not used.
     */
    public void openWebLink(String msg, final String link) {
        if (!isAppOnBackground()) {
            final MessageDialog2 dialog = new MessageDialog2(topActivity, msg, getString(R.string.button_yes), getString(R.string.button_no), new MessageDialog2.AsyncResponse() {
                @Override
                public void confirm() {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    // NEW_TASK is required because the start goes through the application context
                    // rather than an activity.
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyApplication.getApplication().getApplicationContext().startActivity(myIntent);
                }

                @Override
                public void dismiss() {

                }
            });

            dialog.show();
        } else {
            sendNotification(msg);
        }
    }

    public void getQuestionnaire(String msg, final String link) {

        // Prompts only while no clickQuestionnaire value is stored; it is written only on Yes, so
        // declining, or getting the background notification, lets the prompt return on the next
        // call.
        if (StorageHelper.getInstance(MyApplication.this.getApplication()).readObject(Config.clickQuestionnaire) == null) {
            if (!isAppOnBackground()) {
                final MessageDialog2 dialog = new MessageDialog2(topActivity, msg, getString(R.string.button_yes), getString(R.string.button_no), new MessageDialog2.AsyncResponse() {
                    @Override
                    public void confirm() {
                        // Saved before the link is opened, so the prompt does not come back even
                        // if opening the link then fails.
                        StorageHelper.getInstance(MyApplication.this.getApplication()).saveObject(Config.clickQuestionnaire, "click");
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MyApplication.getApplication().getApplicationContext().startActivity(myIntent);
                    }

                    @Override
                    public void dismiss() {
                    }
                });
                dialog.show();
            } else {
                sendNotification(msg);
            }
        }
    }

    /**
     * Unlike the Yes/No prompts, this builds a single-button dialog inside runOnUiThread on
     * topActivity, so the dialog is created on the UI thread whichever thread calls it.
     */
    public void sendMessage(final String msg) {
        if (!isAppOnBackground()) {
            topActivity.runOnUiThread(new Runnable() {
                public void run() {
                    MessageDialog dialog = new MessageDialog(topActivity, msg, getString(R.string.button_ok), new MessageDialog.AsyncResponse() {
                        @Override
                        public void confirm() {
                        }
                    });
                    dialog.show();
                }
            });

        } else {
            sendNotification(msg);
        }
    }


    /**
     * Only refreshes the top screen, with no message or notification. SkyGeoLocationActivity is
     * tested before ARModelViewActivity because it extends it; in the other order, loadLocation
     * would never be reached.
     */
    public void clearReality() {
        if (!isAppOnBackground()) {
            if (topActivity instanceof SkyGeoLocationActivity) {
                ((SkyGeoLocationActivity) topActivity).loadLocation();
            } else if (topActivity instanceof ARModelViewActivity) {
                ((ARModelViewActivity) topActivity).updateButton();
            }
        }
    }

    /**
     * Refreshes the top screen, then shows msg at most once per zone E, S, W or N, using a stored
     * viewE, viewS, viewW or viewN flag. For zone "S", the first call finds viewS empty, saves
     * "view" and shows msg; the next call finds it set and skips every branch. Any other zone
     * shows nothing, and zone must not be null.
     */
    public void updateReality(String zone, final String msg) {
        if (!isAppOnBackground()) {
            if (topActivity instanceof MainActivity) {
                ((MainActivity) topActivity).updateLandmark();
            } else if (topActivity instanceof SkyGeoLocationActivity) {
                ((SkyGeoLocationActivity) topActivity).loadLocation();
            } else if (topActivity instanceof ARModelViewActivity) {
                ((ARModelViewActivity) topActivity).updateButton();
            }


            // The flag is saved before realityMessage runs, and realityMessage shows nothing while
            // an AR screen is on top, so in that case the zone's message is used up without being
            // shown.
            if (zone.equals("E") && StorageHelper.getInstance(MyApplication.this.getApplication()).readObject(Config.viewE) == null) {
                StorageHelper.getInstance(MyApplication.this.getApplication()).saveObject(Config.viewE, "view");
                realityMessage(msg);
            } else if (zone.equals("S") && StorageHelper.getInstance(MyApplication.this.getApplication()).readObject(Config.viewS) == null) {
                StorageHelper.getInstance(MyApplication.this.getApplication()).saveObject(Config.viewS, "view");
                realityMessage(msg);
            } else if (zone.equals("W") && StorageHelper.getInstance(MyApplication.this.getApplication()).readObject(Config.viewW) == null) {
                StorageHelper.getInstance(MyApplication.this.getApplication()).saveObject(Config.viewW, "view");
                realityMessage(msg);
            } else if (zone.equals("N") && StorageHelper.getInstance(MyApplication.this.getApplication()).readObject(Config.viewN) == null) {
                StorageHelper.getInstance(MyApplication.this.getApplication()).saveObject(Config.viewN, "view");
                realityMessage(msg);
            }

        } else {
            // Shares the same flags as the foreground branch, so a zone first reported in the
            // background gets a notification and later foreground visits show nothing.
            if (zone.equals("E") && StorageHelper.getInstance(MyApplication.this.getApplication()).readObject(Config.viewE) == null) {
                StorageHelper.getInstance(MyApplication.this.getApplication()).saveObject(Config.viewE, "view");
                sendNotification(msg);
            } else if (zone.equals("S") && StorageHelper.getInstance(MyApplication.this.getApplication()).readObject(Config.viewS) == null) {
                StorageHelper.getInstance(MyApplication.this.getApplication()).saveObject(Config.viewS, "view");
                sendNotification(msg);
            } else if (zone.equals("W") && StorageHelper.getInstance(MyApplication.this.getApplication()).readObject(Config.viewW) == null) {
                StorageHelper.getInstance(MyApplication.this.getApplication()).saveObject(Config.viewW, "view");
                sendNotification(msg);
            } else if (zone.equals("N") && StorageHelper.getInstance(MyApplication.this.getApplication()).readObject(Config.viewN) == null) {
                StorageHelper.getInstance(MyApplication.this.getApplication()).saveObject(Config.viewN, "view");
                sendNotification(msg);
            }
        }
    }

    /**
     * Shows nothing while any ARModelViewActivity, including SkyGeoLocationActivity, is on top;
     * Yes finishes every non-main screen and calls MainActivity.scrollTo(0).
     */
    public void realityMessage(String msg) {

        if (!(topActivity instanceof ARModelViewActivity)) {
            final MessageDialog2 dialog = new MessageDialog2(topActivity, msg, getString(R.string.button_yes), getString(R.string.button_no), new MessageDialog2.AsyncResponse() {
                @Override
                public void confirm() {
                    popToRootActivity();
                    MainActivity.scrollTo(0);
                }

                @Override
                public void dismiss() {

                }
            });
            dialog.show();
        }
    }


    /**
     * Tapping the notification starts SplashScreen as a launcher entry in a new task, not the
     * screen that raised the message.
     */
    public void sendNotification(String msg) {

        Intent resultIntent = new Intent(this, SplashScreen.class);
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (msg != null && !msg.isEmpty()) {
            // DEFAULT_ALL turns on the default sound, vibration and lights, and auto-cancel
            // removes the notification once it is tapped.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setColor(getResources().getColor(R.color.notification))
                            .setSmallIcon(R.drawable.push_icon)
                            .setContentTitle(getString(R.string.app_name))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                            .setContentText(msg)
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setContentIntent(PendingIntent.getActivity(this, 0, resultIntent, 0));

            NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Each message gets a fresh random id, so it sits beside earlier notifications instead
            // of replacing them unless two ids match.
            notificationMgr.notify(generateRandom(), mBuilder.build());
        }
    }

    /**
     * nextInt(8999) yields 0 to 8998, so ids fall in 1000 to 9998; a new Random is created on each
     * call.
     */
    public int generateRandom() {
        Random random = new Random();
        return random.nextInt(8999) + 1000;
    }

    /**
     * In the foreground this prompts for the AR page unless an ARModelViewActivity or subclass is
     * already on top, where it does nothing; in the background it notifies.
     */
    public void msgArHandle(String msg) {
        if (!isAppOnBackground()) {
            if (!(topActivity instanceof ARModelViewActivity)) {
                toArPage(msg);
            }
        } else {
            sendNotification(msg);
        }
    }

    /**
     * Shows the prompt without checking background state; Yes finishes every non-main screen and
     * calls MainActivity.scrollTo(1).
     */
    public void toArPage(String msg) {
        final MessageDialog2 dialog = new MessageDialog2(topActivity, msg, getString(R.string.button_yes), getString(R.string.button_no), new MessageDialog2.AsyncResponse() {
            @Override
            public void confirm() {
                popToRootActivity();
                MainActivity.scrollTo(1);

            }

            @Override
            public void dismiss() {

            }
        });

        dialog.show();
    }

    /**
     * Compares the fully qualified class name of each running service with serviceClass, logging
     * the result; Integer.MAX_VALUE asks for the whole list.
     */
    public boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.e("Service", "running");
                return true;
            }
        }
        Log.e("Service", "not running");
        return false;
    }

    /**
     * Passed to requestPermissions; the activity gets it back in onRequestPermissionsResult and
     * must call startElderexMap again once access is granted.
     */
    public int REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION = 1;

    /**
     * Takes the SDK's shared instance and its location manager, applies a beacon scanning
     * strategy, and sets the namespace asynchronously; an error from that call is ignored.
     */
    private void initElderexIndoorLocationSdk() {
        if (isEnableBecon == true) {
            mSdk = ElderexIndoorLocationSDK.getSharedInstance(getApplicationContext());
            mIndoorLocationManager = mSdk.getIndoorLocationManager();
            mIndoorLocationManager.setBeaconScanningStrategy(new ScanningStrategy());

            mSdk.setNamespace("YOUR_ELDEREX_NAMESPACE", new ElderexResultListener() {
                @Override
                public void error(String reason) {
                }

                @Override
                public void success() {
                    Log.i(MyPreferences.TAG, "Indoor Location namespace set.");
                }
            });
        }
    }

    /**
     * On Android 6.0 and later without fine-location permission, this only asks mActivity for it
     * and returns, and tracking starts on a later call once it is granted. Earlier versions grant
     * the permission at install, so they go straight to start.
     */
    public void startElderexMap(Activity mActivity) {
        if (isEnableBecon == true) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    ContextCompat.checkSelfPermission(
                            getApplicationContext(),
                            android.Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                mActivity.requestPermissions(
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION);
            } else {
                mIndoorLocationManager.start(new ElderexStartCallback() {
                    @Override
                    public void onSuccess() {
                        Log.i(MyPreferences.TAG, "Elderex Indoor success call.");
                        // MapFragment's shared instance receives location updates only after a
                        // successful start.
                        mIndoorLocationManager.setIndoorLocationDelegate(MapFragment.getInstance());
                    }

                    @Override
                    public void onFailure() {
                        Log.e(MyPreferences.TAG, "Elderex Indoor Location SDK could not be started.");
                    }

                    @Override
                    public void onRestartedAfterContentAutoUpdated() {
                        Log.i(MyPreferences.TAG, "Elderex Indoor Location SDK maps data files have been updated.");
                    }
                });
            }
        }
    }

    /**
     * Behaves like the one-argument form, except that a fixed map is selected before starting.
     */
    public void startElderexMap(Activity mActivity, String UUID) {
        if (isEnableBecon == true) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    ContextCompat.checkSelfPermission(
                            getApplicationContext(),
                            android.Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                mActivity.requestPermissions(
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION);
            } else {
                // The given UUID is ignored; a fixed map is used.
                mIndoorLocationManager.setMap("YOUR_ELDEREX_MAP_ID");
                mIndoorLocationManager.start(new ElderexStartCallback() {
                    @Override
                    public void onSuccess() {
                        Log.i(MyPreferences.TAG, "Elderex Indoor success call.");
                        mIndoorLocationManager.setIndoorLocationDelegate(MapFragment.getInstance());
                    }

                    @Override
                    public void onFailure() {
                        Log.e(MyPreferences.TAG, "Elderex Indoor Location SDK could not be started.");
                    }

                    @Override
                    public void onRestartedAfterContentAutoUpdated() {
                        Log.i(MyPreferences.TAG, "Elderex Indoor Location SDK maps data files have been updated.");
                    }
                });
            }
        }
    }

    /**
     * Stops the tracking begun by startElderexMap; it needs mIndoorLocationManager, which is set
     * only when beacons are enabled.
     */
    public void stopElderexMap() {
        mIndoorLocationManager.stop();
    }

    /**
     * Static access to the single instance recorded in onCreate.
     */
    public static MyApplication getApplication() {
        return instance;
    }

    public UnityPlayer getUnityPlayer(Activity act) {
        return getPlayer(act);
    }

    private UnityPlayer getPlayer(Activity act) {
        if (null == mUnityPlayer) {

        }
        return mUnityPlayer;
    }

    public static void initImageLoader(Context context) {

        // Loader threads run at NORM_PRIORITY - 2, which is 3; each image is held in memory at one
        // size only; disk files get MD5 names; the newest requests run first (LIFO); the memory
        // cache may use up to 30% of the app's available memory.
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.tasksProcessingOrder(QueueProcessingType.LIFO);

        config.memoryCacheSizePercentage(30);
        // ImageLoader must be initialised before any use, which is why onCreate calls this before
        // any activity starts.
        ImageLoader.getInstance().init(config.build());
    }


    /**
     * True only while no tracked activity has start status; see onActivityStopped.
     */
    public boolean isAppOnBackground() {
        return isBackground;
    }

    /**
     * Returns the live map, not a copy, so any change a caller makes alters the tracking.
     */
    public Map<Activity, String> getActivityList() {
        return activityMap;
    }

    public Activity getTopActivity() {
        return topActivity;
    }


    /**
     * Clears the tracking and schedules SplashScreen 500 ms ahead through AlarmManager with
     * NEW_TASK and CLEAR_TASK, then ends the process so the restart begins fresh. The alarm is
     * held by the system, so it still fires after System.exit, and FLAG_ONE_SHOT lets the pending
     * intent be used once.
     */
    public void resetApp() {
        topActivity = null;
        activityMap.clear();
        Intent mStartActivity = new Intent(MyApplication.this, SplashScreen.class);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int mPendingIntentId = 1;
        PendingIntent mPendingIntent = PendingIntent.getActivity(MyApplication.this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) MyApplication.this.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);
        System.exit(2);
    }

    /**
     * Finishes each tracked activity; an exception part way through is printed and stops the
     * remaining finishes.
     */
    public void closeApp() {
        try {
            Iterator<Map.Entry<Activity, String>> iter = activityMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Activity, String> pair = iter.next();
                Activity activity = pair.getKey();
                activity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Locks every activity of the app to portrait as soon as it is created.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // A started activity keeps the app in the foreground until it stops, and it becomes the
        // top activity at once.
        activityMap.put(activity, ACTIVITY_STATUS_START);
        isBackground = false;
        topActivity = activity;
        onEnterForeground(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Also set on resume, so a screen that was only paused becomes the top activity again.
        topActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Recomputes isBackground from scratch: it is true only if no entry still has start
        // status. Opening B over A starts B before A stops, so A's stop leaves B at start and the
        // app stays in the foreground; pressing Home stops B last, every entry is stop, and
        // onEnterBackground runs with B.
        activityMap.put(activity, ACTIVITY_STATUS_STOP);
        isBackground = true;
        for (Map.Entry pair : activityMap.entrySet()) {
            if (((String) pair.getValue()).equalsIgnoreCase(ACTIVITY_STATUS_START)) {
                isBackground = false;
            }
        }
        if (isBackground) {
            onEnterBackground(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        // Dropping destroyed screens keeps finished activities out of the map and out of the
        // background check.
        activityMap.remove(activity);
    }

    /**
     * Called when the last started activity stops; it is empty here.
     */
    public void onEnterBackground(Activity activity) {

    }

    /**
     * Called from every onActivityStarted, not only when the app returns from the background; it
     * is empty here.
     */
    public void onEnterForeground(Activity activity) {

    }

    /**
     * Returns the first MainActivity met while iterating activityMap, or null if there is none;
     * with several, HashMap order decides which.
     */
    public Activity getMainActivity() {
        try {
            Iterator<Map.Entry<Activity, String>> iter = activityMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Activity, String> pair = iter.next();
                Activity activity = pair.getKey();
                if (activity instanceof MainActivity) {
                    return pair.getKey();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Finishes every tracked activity that is not a MainActivity; finish is asynchronous, so the
     * entries leave activityMap only later, in onActivityDestroyed.
     */
    public void popToRootActivity() {
        try {
            Iterator<Map.Entry<Activity, String>> iter = activityMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Activity, String> pair = iter.next();
                Activity activity = pair.getKey();
                if (!(activity instanceof MainActivity)) {
                    activity.finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
