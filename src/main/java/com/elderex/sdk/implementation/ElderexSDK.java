/*
 * Single shared SDK core, created once through initialize or getInstance(Context). Its constructor
 * loads persisted settings from one private preferences file, starts the event-log posting loop,
 * schedules an hourly permission check on a Handler, listens for connectivity changes, and
 * registers the current user. That registration happens either directly or after AdvertisingIdTask
 * refreshes the advertising id. Registration sends the stored "user.data" JSON, or device JSON
 * from getUserDataJson. On success it starts beacon and geofence monitoring through lazily created
 * managers. The preferences, network and userUpdated fields are shared with the tasks and
 * callbacks of this package.
 */
package com.elderex.sdk.implementation;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.elderex.sdk.ElderexBeaconManager;
import com.elderex.sdk.ElderexCompletionCallback;
import com.elderex.sdk.ElderexGeofenceManager;
import com.elderex.sdk.ElderexUser;
import com.elderex.sdk.WebActivity;
import com.elderex.sdk.counter.GlobalLimitsCounter;
import com.elderex.sdk.dao.DbHelper;
import com.elderex.sdk.dto.GlobalLimitsResponse;
import com.elderex.sdk.helper.NetworkChangeReceiver;
import com.elderex.sdk.helper.UserRegistrationMgr;
import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.log.LogPermissionTypeEnum;
import com.elderex.sdk.log.LogPostRequest;
import com.elderex.sdk.log.LogState;
import com.elderex.sdk.log.LogTypeEnum;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;
import com.elderex.sdk.obfuscated.DeviceIdentifier;
import com.elderex.sdk.obfuscated.ServerRequest;
import com.elderex.sdk.obfuscated.ServerResponseListener;
import com.elderex.sdk.obfuscated.ApiClient;
import com.elderex.sdk.obfuscated.JsonParser;
import com.elderex.sdk.obfuscated.SamsungWalletHelper;
import com.elderex.sdk.obfuscated.BeaconManager;
import com.elderex.sdk.obfuscated.GeofenceManager;
import com.elderex.sdk.service.ElderexService;
import com.elderex.sdk.util.Network;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal Elderex SDK singleton.
 */
public class ElderexSDK {

    /**
     * Assigned only inside initialize under the class lock. The no-argument getInstance reads it
     * without locking.
     */
    private static ElderexSDK instance;
    private static byte[] cipherBytes = null;
    private static int cipherOffset;
    static {
        cipherBytes = new byte[]{
                90, -31, -36, 62, 12, -2, -63, 71, -19,
                19, -17, 17, -71, 69, -15, 7,
                -61, 65, -13, 4, 15, -2, -16, -2,
                19, -15, -1, -54, 22, 12, -2, -63,
                71, -19, 19, -17, 17, -71, 69, -15,
                7, -61, 65, -13, 4, 15, -2, -16,
                -2, 19, -15, -1, -54, 21, };
        cipherOffset = 97;
    }

    /**
     * Builds a string of 26-lengthKey*3 bytes. The first byte is 99-valueKey*4, and each next byte
     * adds the table entry at a running index that starts at offsetKey*25+4. With lengthKey 0 and
     * offsetKey 0 it reads entries 4 to 28. The hibyte-0 String constructor turns each byte into a
     * char from 0 to 255.
     */
    private static String decryptString(int lengthKey, byte valueKey, short offsetKey) {
        int value = 99 - valueKey * 4;
        byte[] table = cipherBytes;
        int index = offsetKey * 25 + 4;
        int length = 26 - lengthKey * 3;
        byte[] result = new byte[length];
        int last = length - 1;
        int pos;
        int next;
        if (table == null) {
            pos = 0;
            next = index;
            next++;
            value = last + index;
        } else {
            pos = 0;
            next = index;
        }
        while (true) {
            result[pos] = (byte) value;
            if (pos == last) {
                return new String(result, 0);
            }
            pos++;
            byte delta = table[next];
            next++;
            value += delta;
        }
    }

    /**
     * Unchecked cast to T lets any Throwable leave a method that declares no checked exceptions,
     * passing the original object on unchanged.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Private constructor; the instance is obtained through {@link #initialize(Context, String)}.
     */
    private ElderexSDK(Context c, String elderexServerUrl) {
        // The outer try sends every Throwable through rethrow, so a failure anywhere in setup
        // reaches the caller of initialize unchanged and no instance is stored.
        try {
            try {
                Object[] bootstrapArgs = {4};
                byte key = (byte) (cipherBytes[26] + 1);
                // Runs before any field is set: a static method "b" of a reflectively loaded class
                // receives the boxed argument 4.
                ReflectiveBootstrap.loadClass(decryptString(key, key, key)).getMethod("b", int.class).invoke(null, bootstrapArgs);
            } catch (Throwable x) {
                throw x.getCause();
            }
            context = c;

            // All persisted SDK state sits in this single private file. The tasks and callbacks in
            // this package read it through the preferences field, so it must be set before
            // registration starts further down.
            preferences = c.getSharedPreferences("com.elderex.sdk.PREFERENCE_ELDEREX", Context.MODE_PRIVATE);

            // A non-null URL is persisted. Later launches that pass null then reuse it when the
            // same key is read back below.
            if (elderexServerUrl != null) {
                baseUrl = elderexServerUrl;
                SharedPreferences.Editor baseUrlEditor = preferences.edit();
                baseUrlEditor.putString(ElderexSDK.ELDEREX_API_BASE_URL_PREFS_KEY, baseUrl);
                baseUrlEditor.commit();
            }

            try {
                byte key = (byte) (cipherBytes[26] + 1);
                // Builds a lifecycle-callbacks object from a reflectively loaded class with a
                // Context constructor. It is registered on the Application, so it sees every
                // activity of the app.
                lifecycleCallbacks = (Application.ActivityLifecycleCallbacks) ReflectiveBootstrap.loadClass(decryptString(key, key, (byte) -cipherBytes[26])).getDeclaredConstructor(Context.class).newInstance(new Object[]{c});
            } catch (Throwable x) {
                throw x.getCause();
            }
            ((Application) c.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallbacks);

            // With nothing stored, the default in the baseUrl initializer stays. After a non-null
            // argument this read returns that argument.
            this.baseUrl = preferences.getString(ElderexSDK.ELDEREX_API_BASE_URL_PREFS_KEY, this.baseUrl);

            globalDailyNotificationCount = preferences.getInt("globalDailyNumberOfNotifications", globalDailyNotificationCount);
            maximumDailyNotifications = preferences.getInt("maximumDailyNumberOfNotificationsAllowed", maximumDailyNotifications);
            // The Date.toString default never matches the "yyyy-MM-dd'T'HH:mm:ss'Z'" pattern, so
            // both a missing value and a badly formed one end in the catch, which sets
            // nextFetchTime to now.
            try {
                String defaultDate = new Date().toString();
                nextFetchTime = dateFormat.parse(preferences.getString("nextFetchTime", defaultDate));
            } catch(ParseException e) {
                nextFetchTime = new Date();
            }
            fetchPeriodSeconds = preferences.getInt("fetchPeriodSeconds", fetchPeriodSeconds);
            fileLogEnabled = preferences.getBoolean("FileLogEnabled", fileLogEnabled);
            // Kept in a field so every fetchApplicationLimits request reports to the same
            // listener.
            globalLimitsHandler = new GlobalLimitsHandler(context);

            // Initialize log service
            String namespace = preferences.getString(ElderexSDK.NAMESPACE_PREFS_KEY, "");
            // An empty namespace still gives a URL, with an empty segment between
            // "/u_applications/" and "/log_multi".
            String eventServerUrl = baseUrl + "/u_applications/" + namespace + "/log_multi";
            LogPostRequest.getInstance().setNamespace(namespace);
            LogPostRequest.getInstance().setBaseServerUrl(eventServerUrl);
            // Creates the shared Network on first use and stores it, so registerUser later finds
            // the same object.
            LogPostRequest.getInstance().setNetwork(network != null ? network : (network = new Network(context)));
            LogPostRequest.getInstance().startLoop(c);

            // check advertising id if advertising tracking is enabled
            boolean advertisingTrackingModeEnabled = preferences.getBoolean(ElderexSDK.ADVERTISING_TRACKING_MODE_ENABLED_KEY, false);
            // userUpdated is still false here, so both branches reach registerCurrentUser. The
            // task does so from onPostExecute after the id lookup; the direct path registers at
            // once with a callback that sets userUpdated on success.
            if (advertisingTrackingModeEnabled) new AdvertisingIdTask(this).execute();
            else registerCurrentUser(new ElderexCompletionCallback() {
                // Instance table that shadows the static one inside this callback, with its own
                // decryptString below.
                private final byte[] cipherBytes = {37, -70, -85, 46, 12, -2, -63, 71, -19, 19, -17, 17, -71, 69, -15,
                        7, -61, 65, -13, 4, 15, -2, -16, -2, 19, -15, -1, -54, 22};
                private int cipherOffset = 197;

                @Override
                public void onSuccess() {
                    ElderexSDK.this.userUpdated = true;
                }

                @Override
                public void onError(String errorMessage) {
                    try {
                        String message = "Could not update user information. " + errorMessage;
                        try {
                            Object[] logArgs = new Object[2];
                            logArgs[1] = message;
                            logArgs[0] = "elderex.ElderexSDK";
                            // The key comes from entry 26 of the callback's own table, not the
                            // outer class's.
                            byte key = (byte) (cipherBytes[26] + 1);
                            ((Integer) ReflectiveBootstrap.loadClass(decryptString(key, key, key)).getMethod("d", String.class, String.class)
                                    .invoke(null, logArgs)).intValue();
                        } catch (Throwable x) {
                            throw x.getCause();
                        }
                    } catch (Throwable thrown) {
                        throw rethrow(thrown);
                    }
                }

                // The parameter order differs from the outer method. Length is lengthKey*4+26, the
                // first byte is valueKey*2+99, and the table index starts at offsetKey*4+4. The
                // loop stops when the next position equals length.
                private String decryptString(short valueKey, int lengthKey, byte offsetKey) {
                    byte[] table = cipherBytes;
                    int length = lengthKey * 4 + 26;
                    int value = valueKey * 2 + 99;
                    int index = offsetKey * 4 + 4;
                    byte[] result = new byte[length];
                    int pos;
                    if (table == null) {
                        value += index;
                        index++;
                        pos = 0;
                    } else {
                        pos = 0;
                    }
                    while (true) {
                        int next = pos + 1;
                        result[pos] = (byte) value;
                        if (next == length) {
                            return new String(result, 0);
                        }
                        value += table[index];
                        index++;
                        pos = next;
                    }
                }
            });

            // new Handler() binds to the calling thread's Looper. The constructor therefore needs
            // a thread with one, normally the main thread, and permissionCheckTask then runs on
            // that thread.
            handler = new Handler();

            // 3600000 ms is one hour. permissionCheckTask posts itself again with the same delay,
            // so this first post starts an hourly cycle.
            handler.postDelayed(permissionCheckTask, 3600000);

            // On reconnection, fetches the limits once and retries a registration that failed.
            networkChangeReceiver = new NetworkChangeReceiver(new ReconnectionListener(this));
            c.registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            // Writes nothing unless the stored "FileLogEnabled" flag loaded above is true.
            writeDebugLog("Elderex SDK start");
            String versionMessage = "Using Elderex Contextual Interactions SDK " + com.elderex.sdk.ElderexSDK.getVersion() + " ("
                    + com.elderex.sdk.ElderexSDK.getVersionCode() + ")";
            try {
                Object[] logArgs = new Object[2];
                logArgs[1] = versionMessage;
                logArgs[0] = "elderex.ElderexSDK";
                byte key = (byte) (cipherBytes[26] + 1);
                ((Integer) ReflectiveBootstrap.loadClass(decryptString(key, key, key)).getMethod("d", String.class, String.class)
                        .invoke(null, logArgs)).intValue();
            } catch (Throwable x) {
                throw x.getCause();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    /**
     * Listener for the application limits request. A response is parsed into GlobalLimitsResponse,
     * its limits are saved through DbHelper, GLOBAL_LIMITS_FETCHED is committed and limitsFetching
     * is cleared. An error is only logged before the flag is cleared, so a later call may fetch
     * again.
     */
    static final class GlobalLimitsHandler implements ServerResponseListener {

        private static byte[] cipherBytes;
        private static int cipherOffset;
        static {
            cipherBytes = new byte[]{
                    97, 38, 19, -15, 12, -2, -63, 71, -19,
                    19, -17, 17, -71, 69, -15, 7,
                    -61, 65, -13, 4, 15, -2, -16, -2,
                    19, -15, -1, -54, 22,
            };
            cipherOffset = 48;
        }
        /**
         * Length is lengthKey*3+26 and the first byte is valueKey*2+99. The index is incremented
         * before each read, so with offsetKey+4 as the start the first entry added is at
         * offsetKey+5.
         */
        private static String decryptString(int valueKey, short lengthKey, byte offsetKey) {
            int value = valueKey * 2 + 99;
            int length = lengthKey * 3 + 26;
            int index = offsetKey + 4;
            byte[] table = cipherBytes;
            byte[] result = new byte[length];
            int last = length - 1;
            int pos;
            if (table == null) {
                value = last + value;
                pos = 0;
            } else {
                pos = 0;
            }
            while (true) {
                index++;
                result[pos] = (byte) value;
                int next = pos + 1;
                if (pos == last) {
                    return new String(result, 0);
                }
                value += table[index];
                pos = next;
            }
        }

        private Context context;
        private JsonParser parser;

        public GlobalLimitsHandler(Context context) {
            this.parser = new JsonParser();
            this.context = context;
        }

        @Override
        public final void onResponse(JSONObject response) throws Exception {
            // If parsing, conversion or saving throws, the method exits before the flag reset at
            // its end, and limitsFetching stays true.
            GlobalLimitsResponse globalLimitsResponse = (GlobalLimitsResponse) this.parser.parse(response.toString());

            GlobalLimitsCounter globalLimitsCounter = new GlobalLimitsCounter();
            // Each limit is optional: a null field is skipped and the counter keeps its own
            // default for it.
            if (globalLimitsResponse.max_events != null) {
                globalLimitsCounter.setMaxEvents(Integer.valueOf(globalLimitsResponse.max_events).intValue());
            }
            if (globalLimitsResponse.max_events_period != null) {
                globalLimitsCounter.setMaxEventsPeriod(Integer.valueOf(globalLimitsResponse.max_events_period).intValue());
            }
            if (globalLimitsResponse.min_interval != null) {
                // The value is multiplied by 1000 before storing, so a min_interval of 30 is saved
                // as 30000.
                globalLimitsCounter.setMinInterval(Integer.valueOf(globalLimitsResponse.min_interval).intValue() * 1000);
            }
            DbHelper dbHelper = new DbHelper(this.context);
            dbHelper.saveGlobalLimitsCounter(globalLimitsCounter);
            // GLOBAL_LIMITS_FETCHED is the flag ReconnectionTask checks before asking for the
            // limits again.
            SharedPreferences.Editor editor = ElderexSDK.getInstance().preferences.edit();
            editor.putBoolean("GLOBAL_LIMITS_FETCHED", true);
            editor.commit();
            // The static flag is cleared only here and in onError. Between a request and its
            // reply, fetchApplicationLimits starts no second request.
            ElderexSDK.limitsFetching = false;
        }

        @Override
        public final void onError(VolleyError error, String url) {
            try {
                Object[] formatArgs = {url, error};
                try {
                    Object[] logArgs = new Object[3];
                    logArgs[2] = formatArgs;
                    logArgs[1] = "Got error while requesting application limits (url %s) (exception %s)";
                    logArgs[0] = "elderex.ElderexSDK";
                    byte key = (byte) (cipherBytes[26] + 1);
                    ((Integer) ReflectiveBootstrap.loadClass(decryptString(key, key, cipherBytes[26]))
                            .getMethod("d", String.class, String.class, Object[].class).invoke(null, logArgs)).intValue();
                } catch (Throwable x) {
                    throw x.getCause();
                }
                ElderexSDK.limitsFetching = false;
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }
    }

    /**
     * Parses the stored nextFetchTime text with a literal T and Z around the time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * Defaults kept when preferences hold no saved value: no notifications counted yet, and 10
     * allowed per day.
     */
    private int globalDailyNotificationCount = 0;
    private int maximumDailyNotifications = 10;
    public Date nextFetchTime;
    private GlobalLimitsHandler globalLimitsHandler;

    public Network network;

    /**
     * Static, so it guards limit fetches for the whole process. fetchApplicationLimits sets it and
     * GlobalLimitsHandler clears it.
     */
    private static boolean limitsFetching = false;

    public NetworkChangeReceiver networkChangeReceiver;


    public long fetchMultiplier = 1;


    public BeaconManager beaconManager;

    public GeofenceManager geofenceManager;

    public boolean serviceBound;

    public ElderexService service;

    /**
     * Preference key names. ReconnectionTask reads the advertising tracking key by its literal
     * text, so renaming the value here alone would split them.
     */
    private static final String NAMESPACE_PREFS_KEY = "namespace";

    private static final String ADVERTISING_TRACKING_MODE_ENABLED_KEY = "advertising_tracking_mode_enabled";

    private static final String ELDEREX_API_BASE_URL_PREFS_KEY = "elderexApiBaseUrl";


    public Handler handler;

    /**
     * Runs hourly on the handler's thread. It compares the stored location and notification
     * permission states with the current ones, commits the new states, logs each change, and posts
     * itself again.
     */
    public Runnable permissionCheckTask = new Runnable() {
        @Override
        public void run() {
            // The location check runs only on API 23 and above; below that this cycle never
            // rechecks location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkLocationPermission();
            }

            // The previous state must be read before the new one is committed; otherwise the
            // comparison below always sees equal values. On the very first run the previous value
            // is false, so a granted permission is logged once.
            boolean notificationsPermissionGranted = preferences.getBoolean("notificationsPermissionEnabled", false);

            boolean isNotificationPermissionGranted = ServerRequest.canPostNotifications(context);

            SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.putBoolean("notificationsPermissionEnabled", isNotificationPermissionGranted);
            preferencesEditor.commit();

            if (notificationsPermissionGranted != isNotificationPermissionGranted) {
                logPermissionChange(LogPermissionTypeEnum.permission_notifications, isNotificationPermissionGranted);
            }

            handler.postDelayed(this, 3600000);
        }
    };
    public SharedPreferences preferences;

    /**
     * Set by successful registration callbacks. While it is false, AdvertisingIdTask and
     * ReconnectionTask register again. It is package-visible so those classes can read it.
     */
    boolean userUpdated = false;

    public long requestTimeout = 30000;

    /**
     * Default API root, replaced in the constructor by a passed or previously stored URL.
     */
    public String baseUrl = "https://manager.elderex.com";

    /**
     * Stores the bound service object from the binder. A disconnect leaves the last reference in
     * place.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ElderexService.ServiceBinder; anything else fails the cast.
            ElderexSDK.this.service = ((ElderexService.ServiceBinder) service).service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    public boolean locationUpdatesEnabled = false;

    public boolean fileLogEnabled = false;

    /**
     * 3600 seconds, one hour, until the constructor loads a stored "fetchPeriodSeconds".
     */
    public int fetchPeriodSeconds = 3600;

    public Context context;

    /**
     * Returns the instance of the SDK, and initializes it with the given context if it wasn't
     * previously.
     * <p>
     * This method is equivalent to calling {@link #initialize(Context context, String baseUrl)} with
     * a <tt>null</tt> baseUrl parameter.
     * </p>
     *
     * @param c the application context to use.
     */
    public static synchronized ElderexSDK getInstance(Context c) {
        // A null URL means that on first creation the stored or default base URL is kept.
        return initialize(c, null);
    }

    /**
     * Returns the instance of the SDK, and optionally initializes it with the given context and the
     * given base URL for the Elderex API if it wasn't previously.
     * <p>
     * This modifies the base URL used for the Elderex API back-end.
     * </p>
     *
     * @param c          the application context to use.
     * @param elderexApiBaseUrl the base URL to use to communicate with the Elderex back-end.
     */
    public static synchronized ElderexSDK initialize(Context c, String elderexApiBaseUrl) {
        // The base URL is applied only when this call creates the instance. Once the instance
        // exists, elderexApiBaseUrl is ignored.
        if (instance == null) {
            // The inner check runs under the class monitor that this synchronized static method
            // already holds, so at most one instance is ever constructed.
            synchronized (ElderexSDK.class) {
                if (instance == null) {
                    instance = new ElderexSDK(c, elderexApiBaseUrl);
                }
            }
        }
        return instance;
    }

    /**
     *
     * @return instance of ElderexSDK, or else exception thrown
     * @throws Exception if the SDK was not initialized with a context
     */
    public static ElderexSDK getInstance() throws Exception {
        // Callers that have no Context must come after initialize; before that this throws instead
        // of creating the SDK.
        if (instance == null) {
            throw new Exception("ElderexSDK should be initialized with a context first.");
        }
        return instance;
    }

    /**
     * Snapshot of the stored user taken at construction. It reads "user.data" (or freshly built
     * device JSON when that is absent) and extracts ext_id, tags and properties. Preference
     * changes made later are not reflected in an existing User.
     */
    public final class User implements ElderexUser {
        private final byte[] cipherBytes = {127, -83, -9, -63, -12, 2, 63, -71, 19, -19, 17, -17, 71, -69, 15, -7, 61,
                -65, 13, -4, -15, 2, 16, 2, -19, 15, 1, 54, -22};
        private int cipherOffset = 51;
        private String userId;
        private HashSet tags;
        private HashMap properties;

        /**
         * {@inheritDoc}
         */
        @Override
        public String userId() {
            return userId;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Map<String, String> properties() {
            // Null when the stored JSON has no properties object or could not be decoded.
            return properties;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Collection<String> tags() {
            // Null when the stored JSON has no tags array or could not be decoded.
            return tags;
        }

        public User() {
            try {
                String defaultUserJson = getUserDataJson();
                String userJson = preferences.getString("user.data", defaultUserJson);
                try {
                    JSONObject userJsonObject = new JSONObject(userJson);
                    // The null fallback leaves userId null when ext_id is absent, rather than the
                    // empty string.
                    this.userId = userJsonObject.optString("ext_id", null);
                    this.tags = parseUserTags(userJsonObject.optJSONArray("tags"));
                    this.properties = parseUserProperties(userJsonObject.optJSONObject("properties"));
                } catch (Exception e) {
                    try {
                        Object[] logArgs = new Object[3];
                        logArgs[2] = e;
                        logArgs[1] = "Couldn't decode user information, using default User object";
                        logArgs[0] = "elderex.ElderexSDK";
                        // Unlike most call sites in this file, this key subtracts 1 from entry 26
                        // of the User's own table.
                        byte key = (byte) (cipherBytes[26] - 1);
                        ((Integer) ReflectiveBootstrap.loadClass(decryptString(key, key, key))
                                .getMethod("d", String.class, String.class, Throwable.class).invoke(null, logArgs))
                                .intValue();
                    } catch (Throwable x) {
                        throw x.getCause();
                    }
                    // On any decoding failure all three fields are reset together, so a
                    // half-filled User is never kept.
                    this.userId = null;
                    this.tags = null;
                    this.properties = null;
                }
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        /**
         * Length is lengthKey*4+26, the first byte is 99-valueKey*2, and the index starts at
         * offsetKey*2+4. Each next byte subtracts the table entry instead of adding it.
         */
        private String decryptString(int offsetKey, int lengthKey, short valueKey) {
            int value = 99 - valueKey * 2;
            int index = offsetKey * 2 + 4;
            byte[] table = cipherBytes;
            int length = lengthKey * 4 + 26;
            byte[] result = new byte[length];
            int pos;
            int next;
            if (table == null) {
                pos = 0;
                next = index;
                next++;
                value = index + -length;
            } else {
                pos = 0;
                next = index;
            }
            while (true) {
                result[pos] = (byte) value;
                if (++pos == length) {
                    return new String(result, 0);
                }
                byte delta = table[next];
                next++;
                value += -delta;
            }
        }
    }

    /**
     * Returns null for a null object; otherwise a map from every key to its string value. If
     * reading any key throws JSONException, the partly filled map is replaced by an empty one, so
     * the result is null, complete, or empty.
     */
    private static HashMap parseUserProperties(JSONObject jsonUserProperties) {
        try {
            HashMap userProperties = null;
            if (jsonUserProperties != null) {
                try {
                    // Presized to the key count so filling it needs no rehash.
                    userProperties = new HashMap(jsonUserProperties.length());
                    Iterator propertyNames = jsonUserProperties.keys();
                    while (propertyNames.hasNext()) {
                        String name = (String) propertyNames.next();
                        String value = jsonUserProperties.getString(name);
                        userProperties.put(name, value);
                    }
                } catch (JSONException e) {
                    try {
                        Object[] logArgs = new Object[3];
                        logArgs[2] = e;
                        logArgs[1] = "Couldn't decode user properties";
                        logArgs[0] = "elderex.ElderexSDK";
                        byte key = (byte) (cipherBytes[26] + 1);
                        ((Integer) ReflectiveBootstrap.loadClass(decryptString(key, key, key))
                                .getMethod("e", String.class, String.class, Throwable.class).invoke(null, logArgs))
                                .intValue();
                    } catch (Throwable x) {
                        throw x.getCause();
                    }
                    userProperties = new HashMap();
                }
            }
            return userProperties;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Same contract as the properties parser: null for no array, an empty set when any element
     * fails. Duplicates collapse, so ["a","a","b"] gives 2 tags.
     */
    private static HashSet parseUserTags(JSONArray jsonUserTags) {
        try {
            HashSet userTags = null;
            if (jsonUserTags != null) {
                try {
                    userTags = new HashSet(jsonUserTags.length());
                    for (int i = 0; i < jsonUserTags.length(); i++) {
                        userTags.add(jsonUserTags.getString(i));
                    }
                } catch (JSONException e) {
                    try {
                        Object[] logArgs = new Object[3];
                        logArgs[2] = e;
                        logArgs[1] = "Couldn't decode user tags";
                        logArgs[0] = "elderex.ElderexSDK";
                        byte key = (byte) (cipherBytes[26] + 1);
                        ((Integer) ReflectiveBootstrap.loadClass(decryptString(key, key, key))
                                .getMethod("e", String.class, String.class, Throwable.class).invoke(null, logArgs))
                                .intValue();
                    } catch (Throwable x) {
                        throw x.getCause();
                    }
                    userTags = new HashSet();
                }
            }
            return userTags;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Returns the resource id of the application icon
     */
    public static int getAppIconResId(Context context) {
        // 0 is returned when there is no context or the package is not found, and also when the
        // app declares no icon.
        int resId = 0;
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            String pkgName = context.getPackageName();

            try {
                ApplicationInfo applicationInfo = pm.getApplicationInfo(pkgName, 0);
                resId = applicationInfo.icon;
            } catch (PackageManager.NameNotFoundException e) {
                resId = 0;
            }
        }

        return resId;
    }

    /**
     * Checks location permission on device and whether location services are enabled
     *
     * @return true if both are, otherwise false
     */
    public final boolean hasLocationPermission() {
        // On API 23 and above, a denied fine-location permission returns false at once. Otherwise
        // the result is whether location services are on. If the support library lacks
        // checkSelfPermission, the error is logged and only the services check decides.
        try {
            boolean locationPermission = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                        return locationPermission;
                    }
                } catch (NoSuchMethodError e) {
                    try {
                        Object[] logArgs = new Object[3];
                        logArgs[2] = e;
                        logArgs[1] = "Cannot check ACCESS_FINE_LOCATION permission. ContextCompat.checkSelfPermission method not found";
                        logArgs[0] = "elderex.ElderexSDK";
                        byte key = (byte) (cipherBytes[26] + 1);
                        ((Integer) ReflectiveBootstrap.loadClass(decryptString(key, key, key))
                                .getMethod("a", String.class, String.class, Throwable.class).invoke(null, logArgs))
                                .intValue();
                    } catch (Throwable x) {
                        throw x.getCause();
                    }
                }
            }
            locationPermission = isLocationEnabled(context);
            return locationPermission;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Checks location permission status, and logs the change into the log
     */
    public final void checkLocationPermission() {
        // Reads the previous state before committing the new one and logs only a change. The first
        // run compares against false.
        boolean locationPermissionPrevious = preferences.getBoolean("locationServicesPermissionEnabled", false);

        boolean isLocationPermissionGranted = hasLocationPermission();
        SharedPreferences.Editor preferencesLocationEditor = preferences.edit();
        preferencesLocationEditor.putBoolean("locationServicesPermissionEnabled", isLocationPermissionGranted);
        preferencesLocationEditor.commit();


        if (locationPermissionPrevious != isLocationPermissionGranted) {
            logPermissionChange(LogPermissionTypeEnum.permission_location, isLocationPermissionGranted);
        }
    }

    /**
     * From KitKat, the "location_mode" secure setting is read and any non-zero mode counts as on,
     * with a missing setting counting as off. Older versions count location as on when the
     * allowed-providers string is non-empty.
     */
    private static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), "location_mode");
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                locationMode = 0;
            }
            return locationMode != 0;
        } else {
            return !TextUtils.isEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED));
        }
    }

    /**
     * Avoids repeating the maker: manufacturer "Maker" with model "Maker M1" gives just the
     * capitalized model, while model "M1" gives "Maker M1". The prefix test is case-sensitive.
     */
    private static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return ServerRequest.capitalizeWords(model);
        }
        return ServerRequest.capitalizeWords(manufacturer) + " " + model;
    }

    /**
     * Builds the JSON describing the device and the SDK for the user registration
     *
     * @return user data as a JSON string
     */
    public final String getUserDataJson() {
        // Always returns a JSON object string. If any put fails, the error is logged and the
        // fields added before the failure are returned.
        try {
            JSONObject userDataJson = new JSONObject();

            try {
                // Without tracking mode a fixed constant id is sent. With it, the value saved by
                // AdvertisingIdTask is used, which is empty until that task has stored one.
                if (preferences.getBoolean(ElderexSDK.ADVERTISING_TRACKING_MODE_ENABLED_KEY, false)) {
                    userDataJson.put("advertising_id", preferences.getString("advertisingId", ""));
                } else {
                    userDataJson.put("advertising_id", "00000000-0000-0000-0000-000000000000");
                }
                userDataJson.put("advertising_tracking_mode_enabled", preferences.getBoolean(ElderexSDK.ADVERTISING_TRACKING_MODE_ENABLED_KEY, false));
                // getDisplayLanguage gives the language name in the default locale, for example
                // "English" rather than "en".
                userDataJson.put("language", Locale.getDefault().getDisplayLanguage());
                userDataJson.put("model", getDeviceModel());
                userDataJson.put("system_name", "Android");
                userDataJson.put("system_version", Build.VERSION.RELEASE);
                userDataJson.put("system_build_number", Build.ID);
                userDataJson.put("system_api_id", Build.VERSION.SDK_INT);
                userDataJson.put("sdk_name", "Contextual Interactions SDK");
                userDataJson.put("sdk_version", com.elderex.sdk.ElderexSDK.getVersion() + " (" + com.elderex.sdk.ElderexSDK.getVersionCode() + ")");
            } catch (Exception e) {
                try {
                    Object[] logArgs = new Object[3];
                    logArgs[2] = e;
                    logArgs[1] = "Couldn't encode user information, erasing previous ones (back to default user)";
                    logArgs[0] = "elderex.ElderexSDK";
                    byte key = (byte) (cipherBytes[26] + 1);
                    ((Integer) ReflectiveBootstrap.loadClass(decryptString(key, key, key))
                            .getMethod("e", String.class, String.class, Throwable.class).invoke(null, logArgs))
                            .intValue();
                } catch (Throwable x) {
                    throw x.getCause();
                }
            }
            return userDataJson.toString();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Initializes if needed and gets the geofence manager.
     *
     * @return the object that manages the geofence events.
     */
    public final GeofenceManager getGeofenceManager() {
        // Creates the manager on first call and runs init on any call where initialized is still
        // false, with the current namespace and locationUpdatesEnabled. The null check lets a null
        // from create pass through to the caller.
        if (geofenceManager == null) {
            geofenceManager = GeofenceManager.create(context, this);
        }
        if (geofenceManager != null && !geofenceManager.initialized) {
            geofenceManager.init(preferences.getString(NAMESPACE_PREFS_KEY, ""), ElderexSDK.this.locationUpdatesEnabled);
        }
        return geofenceManager;
    }

    /**
     * Initializes if needed and gets the beacon manager.
     *
     * @return the object that manages the beacon events.
     */
    public final BeaconManager getBeaconManager() {
        // Same lazy create-then-init pattern as the geofence manager, reading the same namespace
        // and locationUpdatesEnabled values.
        if (beaconManager == null) {
            beaconManager = BeaconManager.create(context, this);
        }
        if (beaconManager != null && !beaconManager.initialized) {
            beaconManager.init(preferences.getString(NAMESPACE_PREFS_KEY, ""), ElderexSDK.this.locationUpdatesEnabled);
        }
        return beaconManager;
    }

    /**
     * Opens a web page (using WebView) in a new Activity
     *
     * @param url the web page to display
     */
    public final void displayWebPage(String url) {
        try {
            Object[] formatArgs = {url};
            try {
                Object[] logArgs = new Object[3];
                logArgs[2] = formatArgs;
                logArgs[1] = "(displayWebPage (url %s))";
                logArgs[0] = "elderex.ElderexSDK";
                byte key = (byte) (cipherBytes[26] + 1);
                ((Integer) ReflectiveBootstrap.loadClass(decryptString(key, key, key))
                        .getMethod("b", String.class, String.class, Object[].class).invoke(null, logArgs)).intValue();
            } catch (Throwable x) {
                throw x.getCause();
            }
            // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an
            // Activity, such as the application context held here.
            Intent webPageIntent = new Intent(context, WebActivity.class);
            webPageIntent.putExtra("webpage", url);
            webPageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(webPageIntent);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Opens specific Samsung device wallet url
     *
     * @param url the scheme to be launched
     */
    public final void openSamsungWallet(String url) {
        try {
            Object[] formatArgs = {url};
            try {
                Object[] logArgs = new Object[3];
                logArgs[2] = formatArgs;
                logArgs[1] = "(openSamsungWallet (url %s))";
                logArgs[0] = "elderex.ElderexSDK";
                byte key = (byte) (cipherBytes[26] + 1);
                ((Integer) ReflectiveBootstrap.loadClass(decryptString(key, key, key))
                        .getMethod("b", String.class, String.class, Object[].class).invoke(null, logArgs)).intValue();
            } catch (Throwable x) {
                throw x.getCause();
            }

            // The helper is created before the availability check because it also serves as the
            // response listener of the request below.
            SamsungWalletHelper samsungWalletHelper = SamsungWalletHelper.create(context);

            if (SamsungWalletHelper.isAvailable(context)) {
                ApiClient client = new ApiClient(context);
                client.enqueue(new ServerRequest(url, samsungWalletHelper));
            } else {
                try {
                    Object[] logArgs = new Object[2];
                    logArgs[1] = "openSamsungWallet is not available.";
                    logArgs[0] = "elderex.ElderexSDK";
                    byte key = (byte) (cipherBytes[26] + 1);
                    ((Integer) ReflectiveBootstrap.loadClass(decryptString(key, key, key))
                            .getMethod("e", String.class, String.class).invoke(null, logArgs)).intValue();
                } catch (Throwable x) {
                    throw x.getCause();
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Opens specific deep link or schema url
     *
     * @param url the scheme to be launched
     */
    public final void openDeepLink(String url) {
        try {
            Object[] formatArgs = {url};
            try {
                Object[] logArgs = new Object[3];
                logArgs[2] = formatArgs;
                logArgs[1] = "(openDeepLink: (url: %s))";
                logArgs[0] = "elderex.ElderexSDK";
                byte key = (byte) (cipherBytes[26] + 1);
                ((Integer) ReflectiveBootstrap.loadClass(decryptString(key, key, key))
                        .getMethod("b", String.class, String.class, Object[].class).invoke(null, logArgs)).intValue();
            } catch (Throwable x) {
                throw x.getCause();
            }
            Uri uri = Uri.parse(url);
            Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW, uri);
            deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PackageManager packageManager = context.getPackageManager();
            // Starting an intent that no activity handles throws ActivityNotFoundException. The
            // handlers are resolved first, and an empty list only leads to a log message.
            List<ResolveInfo> activities = packageManager.queryIntentActivities(deepLinkIntent, PackageManager.MATCH_DEFAULT_ONLY);
            boolean isIntentSafe = activities.size() > 0;
            if (isIntentSafe) {
                context.startActivity(deepLinkIntent);
            } else {
                String message = String.format("There is no app installed for handling this deep link: %s", url);
                try {
                    Object[] logArgs = new Object[2];
                    logArgs[1] = message;
                    logArgs[0] = "elderex.ElderexSDK";
                    byte key = (byte) (cipherBytes[26] + 1);
                    ((Integer) ReflectiveBootstrap.loadClass(decryptString(key, key, key))
                            .getMethod("e", String.class, String.class).invoke(null, logArgs)).intValue();
                } catch (Throwable x) {
                    throw x.getCause();
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Name of the file in the app files directory that holds a generated UUID once one was needed.
     */
    static final String UUID_FILE_NAME = "UUID_FILE_NAME";

    /**
     * Order of sources: an existing UUID file wins. Otherwise the DeviceIdentifier value is used,
     * and only when that is null or empty is a random UUID written to the file, which then answers
     * every later call. A DeviceIdentifier value is not persisted, so it is asked for again each
     * time.
     */
    public final String getDeviceUuid() {
        String identifier;
        File file = new File(context.getFilesDir(), UUID_FILE_NAME);

        try {
            if (file.exists()) {
                return readFileText(file);
            }
        } catch (Exception ex) {
            // A read failure on an existing file is wrapped unchecked; callers such as
            // registerCurrentUser catch it as Exception.
            throw new RuntimeException(ex);
        }

        if (!DeviceIdentifier.isInitialized()) {
            DeviceIdentifier.initialize(context);
        }

        identifier  = DeviceIdentifier.getIdentifier();
        if (identifier == null || identifier.equals("")) {
            try {
                if (!file.exists()) {
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(UUID.randomUUID().toString().getBytes());
                    fos.close();
                }
                identifier = readFileText(file);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return identifier;
    }

    /**
     * Reads the whole file into an array sized from its length and decodes it with the platform
     * default charset.
     */
    private static String readFileText(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        byte[] b = new byte[(int)f.length()];
        f.readFully(b);
        f.close();

        return new String(b);
    }

    /**
     * Register user
     *
     * @param deviceUniqueIdentifier unique identifier of the phone
     * @param namespace              namespace identifier of registered application
     * @param userJsonData           user data
     */
    private void registerUser(ElderexCompletionCallback userCallback, String namespace, String deviceUniqueIdentifier, String userJsonData) {
        // Tries only when the shared Network reports a connection. Otherwise the callback fails at
        // once, and ReconnectionTask can retry later while userUpdated is false.
        UserRegistrationMgr userRegistrationMgr = UserRegistrationMgr.getInstance(context);

        String userRegistrationUrl = baseUrl + "/u_app_users/find_or_create_by_udid";

        if (this.network == null) {
            this.network = new Network(context);
        }

        if (this.network.networkConnectionIsAvailable()) {
            // The callback is wrapped so that monitoring starts before the caller's onSuccess
            // runs.
            userRegistrationMgr.registerUser(userRegistrationUrl, deviceUniqueIdentifier, namespace, userJsonData, startMonitoringOnSuccess(userCallback));
        } else {
            if (userCallback != null) userCallback.onError("Could not register user. No network connection");
        }
    }

    /**
     * Wraps a registration callback: once the user is registered, beacon and geofence monitoring
     * start (a manager that already runs is left as it is).
     */
    private ElderexCompletionCallback startMonitoringOnSuccess(final ElderexCompletionCallback userCallback) {
        // Each getter call may create and initialize its manager, so this first success is where
        // beacon and geofence monitoring begin.
        return new ElderexCompletionCallback() {
            @Override
            public void onSuccess() {
                if (getBeaconManager() != null) ElderexBeaconManager.getInstance(getBeaconManager()).start();
                if (getGeofenceManager() != null) ElderexGeofenceManager.getInstance(getGeofenceManager()).start();
                if (userCallback != null) userCallback.onSuccess();
            }

            @Override
            public void onError(String message) {
                if (userCallback != null) userCallback.onError(message);
            }
        };
    }

    /**
     * Fails at once when no namespace is stored. Otherwise it sends the stored "user.data" when
     * present, so AdvertisingIdTask's merged copy wins; getUserDataJson is still built to serve as
     * the default. On an exception the callback hears of it before the error is logged.
     */
    public final void registerCurrentUser(ElderexCompletionCallback cb) {
        try {
            String namespace = preferences.getString(NAMESPACE_PREFS_KEY, "");
            if (namespace.isEmpty()) {
                if (cb != null) cb.onError("Application namespace not set.");
            } else {
                try {
                    String uniqueId = getDeviceUuid();
                    String userData = getUserDataJson();
                    registerUser(cb, namespace, uniqueId, preferences.getString("user.data", userData));
                } catch (Exception ex) {
                    if (cb != null) cb.onError("Couldn't register the user: " + ex.getMessage());
                    try {
                        Object[] logArgs = new Object[3];
                        logArgs[2] = ex;
                        logArgs[1] = "Couldn't register the user";
                        logArgs[0] = "elderex.ElderexSDK";
                        byte key = (byte) (cipherBytes[26] + 1);
                        ((Integer) ReflectiveBootstrap.loadClass(decryptString(key, key, key))
                                .getMethod("e", String.class, String.class, Throwable.class).invoke(null, logArgs))
                                .intValue();
                    } catch (Throwable x) {
                        throw x.getCause();
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void fetchApplicationLimits() {
        String namespace = preferences.getString(NAMESPACE_PREFS_KEY, "");
        // The flag is set before the worker thread starts, so a call made while a request is
        // pending returns without sending another one.
        if (namespace != null && !namespace.equals("") && !limitsFetching) {
            limitsFetching = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The URL ends with "?"; the namespace is attached through the request's
                    // namespace field, not in the URL text.
                    String url = baseUrl + "/u_applications/limits.json?";

                    ServerRequest request = new ServerRequest(url, globalLimitsHandler);
                    request.namespace = preferences.getString(NAMESPACE_PREFS_KEY, "");
                    ApiClient client = new ApiClient(context);
                    client.enqueue(request);
                }
            }, "Elderex application limits thread")
                    .start();
        }
    }

    /**
     * Appends "<timestamp> <line>" in UTF-8 to ElderexLog.txt in the app files directory, creating
     * the file first. Timestamp.toString gives yyyy-mm-dd hh:mm:ss.fffffffff.
     */
    public final void writeDebugLog(String line) {
        try {
            if (fileLogEnabled) {
                File logFile = new File(context.getFilesDir(), "ElderexLog.txt");
                if (!logFile.exists()) {
                    try {
                        logFile.createNewFile();
                    } catch (IOException e) {
                        try {
                            Object[] logArgs = new Object[3];
                            logArgs[2] = e;
                            logArgs[1] = "Couldn't create debug log file";
                            logArgs[0] = "elderex.ElderexSDK";
                            byte key = (byte) (cipherBytes[26] + 1);
                            ((Integer) ReflectiveBootstrap.loadClass(decryptString(key, key, key))
                                    .getMethod("e", String.class, String.class, Throwable.class).invoke(null, logArgs))
                                    .intValue();
                        } catch (Throwable x) {
                            throw x.getCause();
                        }
                    }
                }
                try {
                    // true opens the stream in append mode, so earlier lines are kept.
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8"));
                    Date now = new Date();
                    Timestamp timestamp = new Timestamp(now.getTime());
                    writer.append(timestamp.toString());
                    writer.append(" ");
                    writer.append(line);
                    writer.newLine();
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    try {
                        Object[] logArgs = new Object[3];
                        logArgs[2] = e;
                        logArgs[1] = "Couldn't write debug line into log file";
                        logArgs[0] = "elderex.ElderexSDK";
                        byte key = (byte) (cipherBytes[26] + 1);
                        ((Integer) ReflectiveBootstrap.loadClass(decryptString(key, key, key))
                                .getMethod("e", String.class, String.class, Throwable.class).invoke(null, logArgs))
                                .intValue();
                    } catch (Throwable x) {
                        throw x.getCause();
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Returns every line followed by "\n", so a file without a final newline still gains one. It
     * returns null when the file cannot be opened or read.
     */
    public final String readDebugLog() {
        try {
            String lineSeparator = "\n";
            StringBuilder builder = null;
            try {
                FileInputStream fis = null;
                fis = context.openFileInput("ElderexLog.txt");
                InputStreamReader inputStreamReader = new InputStreamReader(fis, Charset.forName("UTF-8"));
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                builder = new StringBuilder();
                try {
                    String line = bufferedReader.readLine();
                    while (line != null) {
                        builder.append(line).append(lineSeparator);
                        line = bufferedReader.readLine();
                    }
                    bufferedReader.close();
                } catch (IOException e) {
                    try {
                        Object[] logArgs = new Object[3];
                        logArgs[2] = e;
                        logArgs[1] = "Couldn't read debug log file";
                        logArgs[0] = "elderex.ElderexSDK";
                        byte key = (byte) (cipherBytes[26] + 1);
                        ((Integer) ReflectiveBootstrap.loadClass(decryptString(key, key, key))
                                .getMethod("e", String.class, String.class, Throwable.class).invoke(null, logArgs))
                                .intValue();
                    } catch (Throwable x) {
                        throw x.getCause();
                    }
                    return null;
                }
            } catch (FileNotFoundException e) {
                try {
                    Object[] logArgs = new Object[3];
                    logArgs[2] = e;
                    logArgs[1] = "Couldn't open debug log file";
                    logArgs[0] = "elderex.ElderexSDK";
                    byte key = (byte) (cipherBytes[26] + 1);
                    ((Integer) ReflectiveBootstrap.loadClass(decryptString(key, key, key))
                            .getMethod("e", String.class, String.class, Throwable.class).invoke(null, logArgs))
                            .intValue();
                } catch (Throwable x) {
                    throw x.getCause();
                }
                return null;
            }
            return builder.toString();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Static and context-based, so it works before the SDK instance exists.
     */
    public static void deleteDebugLog(Context context) {
        File logFile = new File(context.getFilesDir(), "ElderexLog.txt");
        if (logFile.exists()) {
            context.deleteFile("ElderexLog.txt");
        }
    }

    /**
     * getDeviceUuid runs for every entry and may create the UUID file on its first use.
     */
    public final void logPermissionChange(LogPermissionTypeEnum logPermissionTypeEnum, boolean permissionEnabled) {
        LogItem logItem;
        if (permissionEnabled) {
            logItem = new LogItem(LogTypeEnum.permission, logPermissionTypeEnum, LogState.granted, getDeviceUuid());
        } else {
            logItem = new LogItem(LogTypeEnum.permission, logPermissionTypeEnum, LogState.denied, getDeviceUuid());
        }
        CollectLogData.addLog(context, logItem);
    }

    public final void logBluetoothState(boolean bluetoothEnabled) {
        LogItem logItem;

        if (bluetoothEnabled) {
            logItem = new LogItem(LogTypeEnum.bluetooth_state, LogState.on, getDeviceUuid());
        } else {
            logItem = new LogItem(LogTypeEnum.bluetooth_state, LogState.off, getDeviceUuid());
        }
        CollectLogData.addLog(context, logItem);
    }

    /**
     * Passes the period to the shared LogPostRequest, which the constructor also sets up.
     */
    public static void setEventLogPeriod(Integer seconds) {
        LogPostRequest.getInstance().setEventLogPeriod(seconds);
    }

}
