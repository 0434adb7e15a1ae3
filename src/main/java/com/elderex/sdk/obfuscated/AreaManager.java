package com.elderex.sdk.obfuscated;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.VolleyError;
import com.elderex.sdk.ElderexAreaDelegate;
import com.elderex.sdk.ElderexNotification;
import com.elderex.sdk.dto.Area;
import com.elderex.sdk.dto.RuleAction;
import com.elderex.sdk.implementation.ElderexArea;
import com.elderex.sdk.implementation.ElderexBeaconRegion;
import com.elderex.sdk.implementation.ElderexEvent;
import com.elderex.sdk.implementation.ElderexRule;
import com.elderex.sdk.implementation.ElderexSDK;
import com.elderex.sdk.implementation.EventCountersResetTask;
import com.elderex.sdk.dao.DbHelper;
import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogAreaTypeEnum;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.log.LogTypeEnum;
import com.elderex.sdk.service.ElderexService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * What the beacon and geofence managers share: the areas fetched from the SDK's server (kept in
 * the SDK database between runs), the delegate, preferences, and the user notification that a
 * rule posts. Subclasses watch their areas and feed events to {@link ElderexArea#handleEvent}.
 */
public abstract class AreaManager {

    static final String TAG = "elderex.AreaManager";
    static final Gson GSON = new Gson();
    private static final String NOTIFICATION_CHANNEL = "elderex";
    private static boolean counterResetScheduled;

    protected final Context context;
    /** The SDK: its server (baseUrl), device id and preferences. */
    public final ElderexSDK sdk;
    public String namespace = "";
    public boolean initialized;
    public boolean locationUpdatesEnabled;
    public volatile boolean running;
    /** One delegate, read under both names (rule checks and notification actions); set with setDelegate. */
    public ElderexAreaDelegate areaDelegate;
    public ElderexAreaDelegate delegate;
    /** Headers added to the server-notification requests. */
    public Map<String, String> customHeaders;
    public final Logger logger = new Logger();

    protected final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<ElderexArea> areas = new ArrayList<>();
    private final AreaFetcher fetcher = new AreaFetcher();

    protected AreaManager(Context context, ElderexSDK sdk) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.sdk = sdk;
    }

    public Context getContext() {
        return context;
    }

    public void init(String namespace, boolean locationUpdatesEnabled) {
        this.namespace = namespace;
        this.locationUpdatesEnabled = locationUpdatesEnabled;
        initialized = true;
    }

    public void setDelegate(ElderexAreaDelegate delegate) {
        this.areaDelegate = delegate;
        this.delegate = delegate;
    }

    /** A copy of the areas known now (the counter reset reads them through the public interface). */
    public ArrayList<? extends com.elderex.sdk.ElderexArea> getAreas() {
        return currentAreas();
    }

    /** A copy of the areas known now; the stored ones until a fetch answers. */
    protected ArrayList<ElderexArea> currentAreas() {
        synchronized (areas) {
            if (areas.isEmpty()) {
                loadStoredAreas();
            }
            return new ArrayList<>(areas);
        }
    }

    /** The path of this manager's rules on the SDK's server. */
    public abstract String getRulesPath();

    protected abstract Class<? extends ElderexArea> areaType();

    /** Builds an area from one item of the server's "areas" array. */
    protected abstract ElderexArea parseArea(String json);

    protected abstract void onStartMonitoring();

    protected abstract void onStopMonitoring();

    /** Called after a fetch replaced the areas. */
    protected void onAreasChanged() {
    }

    /** The location a rules request carries, if any. */
    protected Location requestLocation() {
        return null;
    }

    public void startMonitoring() {
        if (running) {
            return;
        }
        running = true;
        currentAreas();
        fetcher.fetchIfDue();
        scheduleCounterReset(sdk);
        onStartMonitoring();
        logger.log(getClass().getSimpleName() + " started monitoring " + currentAreas().size() + " areas");
    }

    public void stopMonitoring() {
        if (!running) {
            return;
        }
        running = false;
        onStopMonitoring();
        logger.log(getClass().getSimpleName() + " stopped monitoring");
    }

    public AreaFetcher areaFetcher() {
        return fetcher;
    }

    public void sendLog(LogItem item) {
        CollectLogData.addLog(context, item);
    }

    public boolean getBooleanPreference(String key, boolean def) {
        return sdk.preferences.getBoolean(key, def);
    }

    public String getStringPreference(String key, String def) {
        return sdk.preferences.getString(key, def);
    }

    /** Sends the rules request; the answer goes to listener. */
    protected void fetchAreas(ServerResponseListener listener) {
        ServerRequest request = new ServerRequest(sdk.baseUrl + getRulesPath(), listener);
        request.namespace = namespace;
        request.udid = sdk.getDeviceUuid();
        request.location = requestLocation();
        request.isRulesRequest = true;
        new ApiClient(context).enqueue(request);
    }

    /** Fills in what ElderexArea(Area) needs, for areas the server sent without it. */
    static <T extends Area> T complete(T area) {
        if (area.timezone == null) area.timezone = new JsonObject();
        if (area.opening_hours == null) area.opening_hours = new JsonObject();
        if (area.rules_actions == null) area.rules_actions = new ArrayList<RuleAction>();
        return area;
    }

    /** Links each rule of a new area back to it. */
    static <T extends ElderexArea> T linkRules(T area) {
        for (ElderexRule rule : area.mRules) {
            rule.setArea(area);
        }
        return area;
    }

    private void loadStoredAreas() {
        try {
            areas.addAll(DbHelper.getHelper(context).loadAreas(areaType()));
        } catch (Exception e) {
            Log.e(TAG, "Cannot load the stored areas", e);
        }
    }

    /** Replaces the areas with a fetched list, in memory and in the database. */
    final void setAreas(List<ElderexArea> fresh) {
        synchronized (areas) {
            areas.clear();
            areas.addAll(fresh);
        }
        try {
            DbHelper.getHelper(context).saveAreas(areaType(), fresh);
        } catch (Exception e) {
            Log.e(TAG, "Cannot store the fetched areas", e);
        }
        onAreasChanged();
    }

    /** The area of this manager with this id, or null. */
    protected ElderexArea findArea(String id) {
        for (ElderexArea area : currentAreas()) {
            if (area.id() != null && area.id().equals(id)) {
                return area;
            }
        }
        return null;
    }

    /**
     * Asks a rule's server-notification URL, and waits for its answer: true when it says "enable"
     * or "notify". Runs on a worker thread.
     */
    public boolean requestServerDecision(URL url, ElderexArea area, ElderexRule rule) {
        HttpURLConnection connection = null;
        try {
            String query = (url.getQuery() == null ? "?" : "&") + "api_version=3";
            connection = (HttpURLConnection) new URL(url.toString() + query).openConnection();
            connection.setConnectTimeout((int) sdk.requestTimeout);
            connection.setReadTimeout((int) sdk.requestTimeout);
            @SuppressWarnings("unchecked")
            Map<String, String> headers = ApiClient.buildHeaders();
            if (customHeaders != null) headers.putAll(customHeaders);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            in.close();
            String decision = new JSONObject(body.toString("UTF-8")).optString("decision");
            return decision.equalsIgnoreCase("enable") || decision.equalsIgnoreCase("notify");
        } catch (Exception e) {
            Log.e(TAG, "Server decision failed for rule " + rule.id() + " of area " + area.id(), e);
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Posts the event's notification. Tapping it asks ElderexService to open the web page, the
     * wallet pass or the deep link the rule gives (in that order), else opens the application; each
     * name in the payload's "actions" becomes a button sent to the delegate as a custom action.
     */
    public void notifyUser(ElderexEvent event, ElderexRule rule) {
        ElderexNotification notification = event.notification();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL, "Elderex", NotificationManager.IMPORTANCE_DEFAULT));
        }
        ElderexArea area = event.area();
        int id = (area.getAreaType() + area.id() + "/" + rule.id()).hashCode();
        int icon = ElderexSDK.getAppIconResId(context);
        String title = notification.getTitle() != null ? notification.getTitle() : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(notification.getShortText())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getShortText()))
                .setAutoCancel(true);

        Intent tap = null;
        if (!isEmpty(notification.getWebPageUrl())) {
            tap = serviceIntent(ElderexService.ACTION_DISPLAY_WEB_PAGE, notification.getWebPageUrl(), area, rule);
        } else if (!isEmpty(notification.getPassbookUrl())) {
            tap = serviceIntent(ElderexService.ACTION_OPEN_SAMSUNG_WALLET, notification.getPassbookUrl(), area, rule);
        } else if (!isEmpty(notification.getDeepLinkUrl())) {
            tap = serviceIntent(ElderexService.ACTION_OPEN_DEEP_LINK, notification.getDeepLinkUrl(), area, rule);
        }
        if (tap != null) {
            builder.setContentIntent(PendingIntent.getService(context, id, tap, PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                builder.setContentIntent(PendingIntent.getActivity(context, id, launch, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }

        JSONArray actions = notification.getPayload() != null ? notification.getPayload().optJSONArray("actions") : null;
        for (int i = 0; actions != null && i < actions.length(); i++) {
            String name = actions.optString(i);
            Intent action = serviceIntent(name, null, area, rule);
            action.putExtra("customActionIndicator", ElderexService.ACTION_NOTIFICATION_CUSTOM_ACTION);
            action.putExtra("event", event);
            action.putExtra("notificationId", id);
            builder.addAction(0, name, PendingIntent.getService(context, id + i + 1, action, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        manager.notify(id, builder.build());
    }

    private Intent serviceIntent(String action, String url, ElderexArea area, ElderexRule rule) {
        Intent intent = new Intent(context, ElderexService.class).setAction(action);
        if (url != null) intent.putExtra(ElderexService.EXTRA_URL_KEY, url);
        intent.putExtra(ElderexService.EXTRA_NOTIFICATION_TYPE, LogTypeEnum.trigger);
        boolean beacon = area instanceof ElderexBeaconRegion;
        intent.putExtra(ElderexService.EXTRA_AREA_TYPE, beacon ? LogAreaTypeEnum.beacon : LogAreaTypeEnum.geofence);
        intent.putExtra(beacon ? ElderexService.EXTRA_BEACON_ID : ElderexService.EXTRA_GEOFENCE_ID, area.id());
        intent.putExtra(ElderexService.EXTRA_RULE_ID, rule.id());
        return intent;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public void onUserNotified(ElderexEvent event) {
        logger.log("User notified: " + event + " " + event.notification().getShortText());
    }

    /**
     * With automatic notification off, hands the event, its notification filled in, to the
     * delegate; without one, broadcasts it in this package as ElderexService does.
     */
    public void notifyDelegate(ElderexEvent event, ElderexRule rule) {
        if (areaDelegate != null) {
            areaDelegate.notifyUserForEvent(event);
        } else {
            Intent intent = new Intent(ElderexService.ACTION_SERVICE_RESTARTED_WITH_EVENT);
            intent.putExtra("event", event);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    /** Resets every area's counters at each local midnight, from the first start on. */
    private static synchronized void scheduleCounterReset(final ElderexSDK sdk) {
        if (counterResetScheduled) {
            return;
        }
        counterResetScheduled = true;
        final Handler main = new Handler(Looper.getMainLooper());
        main.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    new EventCountersResetTask(sdk).run();
                } catch (RuntimeException e) {
                    Log.e(TAG, "Counter reset failed", e);
                }
                main.postDelayed(this, millisToMidnight());
            }
        }, millisToMidnight());
    }

    static long millisToMidnight() {
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_YEAR, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight.getTimeInMillis() - System.currentTimeMillis();
    }

    /** Fetches the areas: at start when they are missing or older than the fetch period, and on demand. */
    public final class AreaFetcher {

        private long nextFetchAt;
        private int requested;
        private int applied;

        /**
         * Fetches now, whatever was fetched before (after the user registers). When answers come
         * back out of order, one older than the answer already applied is dropped.
         */
        public void forceFetch() {
            final int request;
            synchronized (this) {
                request = ++requested;
            }
            fetchAreas(new ServerResponseListener() {
                @Override
                public void onResponse(JSONObject response) throws Exception {
                    synchronized (AreaFetcher.this) {
                        if (request < applied) {
                            return;
                        }
                        applied = request;
                    }
                    onRulesResponse(response);
                }

                @Override
                public void onError(VolleyError error, String url) {
                    onRulesError(error, url);
                }
            });
        }

        private final Runnable periodicFetch = new Runnable() {
            @Override
            public void run() {
                if (running) fetchIfDue();
            }
        };

        /** Fetches when due, then checks again every fetch period while monitoring. */
        void fetchIfDue() {
            if (System.currentTimeMillis() >= nextFetchAt || currentAreas().isEmpty()) {
                forceFetch();
            }
            handler.removeCallbacks(periodicFetch);
            handler.postDelayed(periodicFetch, sdk.fetchPeriodSeconds * 1000L);
        }

        void fetched() {
            nextFetchAt = System.currentTimeMillis() + sdk.fetchPeriodSeconds * 1000L;
        }
    }

    /** A rules answer: {"areas": [...]}. */
    protected void onRulesResponse(JSONObject response) throws Exception {
        JSONArray items = response.getJSONArray("areas");
        List<ElderexArea> fresh = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            fresh.add(parseArea(items.getJSONObject(i).toString()));
        }
        setAreas(fresh);
        fetcher.fetched();
        logger.log(getClass().getSimpleName() + " fetched " + fresh.size() + " areas");
    }

    protected void onRulesError(VolleyError error, String url) {
        Log.e(TAG, "Cannot fetch the areas from " + url, error);
    }

    /** The managers' log: the system log and, when file logging is on, the SDK's debug file. */
    public final class Logger {
        public void log(String message) {
            Log.d(TAG, message);
            sdk.writeDebugLog(message);
        }
    }
}
