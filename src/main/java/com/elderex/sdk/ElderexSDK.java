package com.elderex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Entry point of the Elderex Contextual Interactions SDK for the application. It wraps the
 * internal {@link com.elderex.sdk.implementation.ElderexSDK} singleton.
 * <p>
 * The server and the application namespace can be set before the first call with the system
 * properties {@code elderex.base.url} and {@code elderex.namespace}; without them the stored or
 * default server and the stored namespace are used.
 * </p>
 */
public class ElderexSDK {

    public static final String BASE_URL_PROPERTY = "elderex.base.url";
    public static final String NAMESPACE_PROPERTY = "elderex.namespace";

    private static final String VERSION = "3.0.0";
    private static final int VERSION_CODE = 300;

    private static ElderexSDK sharedInstance;

    private final com.elderex.sdk.implementation.ElderexSDK sdk;

    private ElderexSDK(com.elderex.sdk.implementation.ElderexSDK sdk) {
        this.sdk = sdk;
    }

    /**
     * Returns the SDK, initialising it with the application context on the first call.
     */
    public static synchronized ElderexSDK getSharedInstance(Context context) {
        if (sharedInstance == null) {
            Context appContext = context.getApplicationContext();
            String namespace = System.getProperty(NAMESPACE_PROPERTY);
            if (namespace != null) {
                // Stored before the internal SDK starts, since its constructor registers the user.
                appContext.getSharedPreferences("com.elderex.sdk.PREFERENCE_ELDEREX", Context.MODE_PRIVATE)
                        .edit().putString("namespace", namespace).commit();
            }
            sharedInstance = new ElderexSDK(com.elderex.sdk.implementation.ElderexSDK
                    .initialize(appContext, System.getProperty(BASE_URL_PROPERTY)));
        }
        return sharedInstance;
    }

    public static String getVersion() {
        return VERSION;
    }

    public static int getVersionCode() {
        return VERSION_CODE;
    }

    /**
     * Stores the user's external id, tags and properties with the device data, then registers the
     * user with the server. The callback, which may be null, gets the outcome.
     */
    public void setUserInformation(ElderexUser user, ElderexCompletionCallback callback) {
        SharedPreferences preferences = sdk.preferences;
        try {
            JSONObject userJson = new JSONObject(preferences.getString("user.data", sdk.getUserDataJson()));
            userJson.remove("ext_id");
            userJson.remove("tags");
            userJson.remove("properties");
            if (user != null) {
                if (user.userId() != null) userJson.put("ext_id", user.userId());
                if (user.tags() != null) userJson.put("tags", new JSONArray(user.tags()));
                if (user.properties() != null) {
                    JSONObject properties = new JSONObject();
                    for (Map.Entry<String, String> property : user.properties().entrySet()) {
                        properties.put(property.getKey(), property.getValue());
                    }
                    userJson.put("properties", properties);
                }
            }
            preferences.edit().putString("user.data", userJson.toString()).commit();
        } catch (JSONException e) {
            if (callback != null) callback.onError("Couldn't encode user information: " + e.getMessage());
            return;
        }
        sdk.registerCurrentUser(callback);
    }
}
