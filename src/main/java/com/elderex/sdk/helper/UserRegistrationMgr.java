/*
 * Registers an app user on a server and keeps a record of success in a private preferences file.
 * One shared instance is created by getInstance(Context) and can then be reached through
 * getInstance(); it holds the context and one Volley request queue. registerUser wraps the
 * caller's JSON user data with the app namespace and UDID and posts it. On a successful response
 * it stores the registered flag, forces both area managers to fetch again, and then calls
 * onSuccess; on failure it reports details and calls onError. Reports go through reflectively
 * invoked static methods on classes whose names are rebuilt from byte tables.
 */
package com.elderex.sdk.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.elderex.sdk.ElderexCompletionCallback;
import com.elderex.sdk.implementation.ElderexSDK;
import com.elderex.sdk.obfuscated.AreaManager;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegistrationMgr {
    /**
     * This tag goes with every report made by this class.
     */
    public static final String TAG = "UserRegistrationMgr";
    /**
     * The flag lives in its own preferences file, apart from the SDK's preferences, under
     * PREF_KEY.
     */
    public final static String PREFS_NAME = "userRegistration";

    public final static String PREF_KEY = "isRegistered";

    private static UserRegistrationMgr instance = null;

    // Encoded string data, decoded at run time by decode()
    private static final byte[] ENCODED = {60, -93, 108, 10, -12, 2, 63, -71, 19, -19, 17, -17, 71, -69, 15, -7, 61,
            -65, 13, -4, -15, 2, 16, 2, -19, 15, 1, 54, -22};
    private static int decodeSeed = 10;

    /**
     * Meant for code that runs after setup. It throws a checked Exception instead of creating an
     * instance, because no context is available here.
     */
    public synchronized static UserRegistrationMgr getInstance() throws Exception {
        if (instance == null) throw new Exception("UserRegistrationMgr should be initialized with context first.");
        return instance;
    }

    /**
     * Only the first caller's context is kept; once the instance exists, later contexts are
     * ignored. Synchronizing the method keeps two threads from creating two instances, each with
     * its own request queue.
     */
    public synchronized static UserRegistrationMgr getInstance(Context context) {
        if (instance == null) {
            instance = new UserRegistrationMgr(context);
        }
        return instance;
    }

    /**
     * User registration manager is responsible for user registration on the server. It will save given registered status to shared preferences.
     * You can get the registration status with isUserRegistered method.
     * @param context App context.
     */
    private UserRegistrationMgr(Context context) {
        this.context = context;
        // The queue is made once, in the constructor, so every registration goes through the same
        // queue.
        requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * Package-private, and also read by the response listener to open the preferences file.
     */
    Context context;
    private RequestQueue requestQueue;

    /**
     * User registration process - it posts given user data as well as app namespace and UDID to the server.
     * @param serverUrl URL of the server where user will be registered.
     * @param udid UDID of the Android device.
     * @param appNamespace Application namespace.
     * @param userdata JSON string containing user data.
     * @param callback ElderexCompletionCallback.
     */
    public void registerUser(final String serverUrl, final String udid, final String appNamespace, final String userdata, final ElderexCompletionCallback callback) {
        // userdata must parse as a JSON object. Otherwise the JSONException is logged below, no
        // request is sent and the callback's onError is called.
        try {
            // The posted body has the shape {"u_app_user": {userdata fields, "u_application_uid":
            // namespace, "udid": udid}}.
            JSONObject jsonObjectUserData = new JSONObject();
            JSONObject jsonObjectAppUser = new JSONObject(userdata);
            // put replaces any key of the same name already in userdata, so these two values
            // override the caller's.
            jsonObjectAppUser.put("u_application_uid", appNamespace);
            jsonObjectAppUser.put("udid", udid);
            jsonObjectUserData.put("u_app_user", jsonObjectAppUser);

            // The request runs asynchronously: registerUser returns once the request is queued,
            // and the listeners below run when it completes.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    serverUrl,
                    jsonObjectUserData,
                    new Response.Listener<JSONObject>() {
                        // Encoded string data, decoded at run time by decodeResponseLog()
                        private final byte[] responseEncoded = {100, 21, 13, -126, 12, -2, -63, 71, -19, 19, -17, 17,
                                -71, 69, -15, 7, -61, 65, -13, 4, 15, -2, -16, -2, 19, -15, -1, -54, 22};
                        private int responseDecodeSeed = 242;

                        @Override
                        public final void onResponse(JSONObject jsonObject) {
                            // Uses the same file and key that isUserRegistered reads.
                            SharedPreferences preferences = UserRegistrationMgr.this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                            final SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean(PREF_KEY, true);
                            // commit() writes synchronously before the area refresh and the
                            // callback, so code in onSuccess already sees isUserRegistered()
                            // return true.
                            editor.commit();
                            try {
                                // Any failure from here to the second fetch is caught below and
                                // does not stop the callback. That includes a null SDK instance,
                                // which makes getBeaconManager() throw.
                                ElderexSDK sdk = ElderexSDK.getInstance();

                                // force a fetch of the areas of both managers
                                AreaManager beaconAreaManager = sdk.getBeaconManager();
                                // Each manager is checked separately, so a missing beacon manager
                                // does not skip the geofence fetch.
                                if (beaconAreaManager != null) {
                                    beaconAreaManager.logger.log("elderex.ElderexAreaManager forceFetchAreas");
                                    beaconAreaManager.areaFetcher().forceFetch();
                                }

                                AreaManager geofenceAreaManager = sdk.getGeofenceManager();
                                if (geofenceAreaManager != null) {
                                    geofenceAreaManager.logger.log("elderex.ElderexAreaManager forceFetchAreas");
                                    geofenceAreaManager.areaFetcher().forceFetch();
                                }
                            } catch (Exception e) {
                                try {
                                    byte key = responseEncoded[26];
                                    // The table entry is the index seed, and that entry plus one
                                    // is both the value seed and the length seed. The invoked
                                    // method e receives the tag, a message and the exception.
                                    byte lengthKey = (byte) (key + 1);
                                    ((Integer) ReflectiveBootstrap.classForName(decodeResponseLog(key, lengthKey, lengthKey))
                                            .getMethod("e", String.class, String.class, Throwable.class)
                                            .invoke(null, TAG, "Problem while updating areas", e)).intValue();
                                } catch (Throwable reflectionError) {
                                    throw sneakyThrow(reflectionError.getCause());
                                }
                            }
                            // Reached whether or not the area refresh succeeded.
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }

                        // Decodes a string from the encoded bytes
                        private String decodeResponseLog(byte indexSeed, int valueSeed, int lengthSeed) {
                            // The first char is 99 minus three times valueSeed, the length is
                            // 3·lengthSeed + 26, and the first byte read sits at indexSeed + 5.
                            // Each step adds the table byte. The seeds must keep every read inside
                            // the 29-entry table, or an ArrayIndexOutOfBoundsException is thrown.
                            int value = 99 - valueSeed * 3;
                            int index = indexSeed + 4;
                            byte[] source = responseEncoded;
                            int length = lengthSeed * 3 + 26;
                            byte[] out = new byte[length];
                            int last = length - 1;
                            int position;
                            if (source == null) {
                                position = 0;
                                value = last + value;
                            } else {
                                position = 0;
                            }
                            while (true) {
                                out[position] = (byte) value;
                                index++;
                                if (position == last) {
                                    return new String(out, 0);
                                }
                                byte step = source[index];
                                position++;
                                value += step;
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // Encoded string data, decoded at run time by decodeErrorLog()
                        private final byte[] errorEncoded = {46, 92, -52, -112, -12, 2, 63, -71, 19, -19, 17, -17, 71,
                                -69, 15, -7, 61, -65, 13, -4, -15, 2, 16, 2, -19, 15, 1, 54, -22};
                        private int errorDecodeSeed = 92;

                        @Override
                        public final void onErrorResponse(VolleyError volleyError) {
                            if (volleyError != null) {
                                // Holds the error message for the %s in the template passed to a.
                                Object[] formatArgs = {volleyError.getMessage()};
                                try {
                                    // The invoked method a gets the tag, the template and
                                    // formatArgs as its three parameters.
                                    byte key = (byte) (errorEncoded[26] - 1);
                                    ((Integer) ReflectiveBootstrap.classForName(decodeErrorLog(key, key, key))
                                            .getMethod("a", String.class, String.class, Object[].class)
                                            .invoke(null, new Object[]{TAG, "Couldn't register user on server, got error message '%s'", formatArgs})).intValue();
                                } catch (Throwable reflectionError) {
                                    throw sneakyThrow(reflectionError.getCause());
                                }
                            }
                            try {
                                // networkResponse is null when no HTTP response arrived, and
                                // volleyError itself may be null; either case throws a
                                // NullPointerException that is caught below. The body is decoded
                                // as UTF-8 and must be a JSON object, or a JSONException follows.
                                String dataStr = new String(volleyError.networkResponse.data, "utf-8");
                                String logMessage = "Couldn't register user on server, server data response: " + new JSONObject(dataStr).toString();
                                try {
                                    // This reflective call sits inside the outer try, so an
                                    // Exception rethrown from its catch falls into one of the
                                    // catch clauses below.
                                    byte key = (byte) (errorEncoded[26] - 1);
                                    ((Integer) ReflectiveBootstrap.classForName(decodeErrorLog(key, key, key))
                                            .getMethod("b", String.class, String.class)
                                            .invoke(null, TAG, logMessage)).intValue();
                                } catch (Throwable reflectionError) {
                                    throw sneakyThrow(reflectionError.getCause());
                                }
                            } catch (NullPointerException e) {
                                try {
                                    byte key = (byte) (errorEncoded[26] - 1);
                                    ((Integer) ReflectiveBootstrap.classForName(decodeErrorLog(key, key, key))
                                            .getMethod("e", String.class, String.class, Throwable.class)
                                            .invoke(null, TAG, "No network response", e)).intValue();
                                } catch (Throwable reflectionError) {
                                    throw sneakyThrow(reflectionError.getCause());
                                }
                            } catch (UnsupportedEncodingException e) {
                                try {
                                    byte key = (byte) (errorEncoded[26] - 1);
                                    ((Integer) ReflectiveBootstrap.classForName(decodeErrorLog(key, key, key))
                                            .getMethod("e", String.class, String.class, Throwable.class)
                                            .invoke(null, TAG, "Failed to parse server response for register user request as JSON data", e)).intValue();
                                } catch (Throwable reflectionError) {
                                    throw sneakyThrow(reflectionError.getCause());
                                }
                            } catch (JSONException e) {
                                try {
                                    byte key = (byte) (errorEncoded[26] - 1);
                                    ((Integer) ReflectiveBootstrap.classForName(decodeErrorLog(key, key, key))
                                            .getMethod("e", String.class, String.class, Throwable.class)
                                            .invoke(null, TAG, "Failed to parse server response for register user request as JSON data", e)).intValue();
                                } catch (Throwable reflectionError) {
                                    throw sneakyThrow(reflectionError.getCause());
                                }
                            } catch (Exception e) {
                                try {
                                    byte key = (byte) (errorEncoded[26] - 1);
                                    ((Integer) ReflectiveBootstrap.classForName(decodeErrorLog(key, key, key))
                                            .getMethod("e", String.class, String.class, Throwable.class)
                                            .invoke(null, TAG, "Failed to parse server response for register user request as JSON data", e)).intValue();
                                } catch (Throwable reflectionError) {
                                    throw sneakyThrow(reflectionError.getCause());
                                }
                            }
                            // Runs after each path above, so onError is called once for each
                            // failed request whose reports complete.
                            if (callback != null) callback.onError("Couldn't register user on server, got error message: " + volleyError.getMessage());
                        }

                        // Decodes a string from the encoded bytes
                        private String decodeErrorLog(short valueSeed, int indexSeed, int lengthSeed) {
                            byte[] source = errorEncoded;
                            // For example, a seed of 1 gives 28 chars and a first value of 101.
                            // The index starts at 1 and is incremented to 2 before the first read,
                            // and each step subtracts the table byte.
                            int value = valueSeed * 2 + 99;
                            int length = lengthSeed * 2 + 26;
                            int index = 3 - indexSeed * 2;
                            byte[] out = new byte[length];
                            int last = length - 1;
                            int position;
                            if (source == null) {
                                value = last + -index;
                                position = 0;
                            } else {
                                position = 0;
                            }
                            while (true) {
                                index++;
                                out[position] = (byte) value;
                                int next = position + 1;
                                if (position == last) {
                                    return new String(out, 0);
                                }
                                value += -source[index];
                                position = next;
                            }
                        }
                    }
            );
            // After this, Volley sends the request on its own threads; only the JSON building
            // above can fail before anything is queued.
            requestQueue.add(jsonObjectRequest);
        } catch (JSONException e) {
            try {
                // Reached when userdata does not parse or building the body fails; no request is
                // queued in that case.
                byte key = (byte) (ENCODED[26] - 1);
                ((Integer) ReflectiveBootstrap.classForName(decode(key, key, key))
                        .getMethod("e", String.class, String.class, Throwable.class)
                        .invoke(null, TAG, "Couldn't register user", e)).intValue();
            } catch (Throwable reflectionError) {
                throw sneakyThrow(reflectionError.getCause());
            }
            // The caller still gets onError after the report, unless the reflective report itself
            // fails and its rethrow leaves the method first.
            if (callback != null) callback.onError("Couldn't register user: " + e.getMessage());
        }
    }

    /**
     * Returns false until a successful server response has been committed; nothing in this class
     * ever sets the flag back to false.
     */
    public boolean isUserRegistered() {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(PREF_KEY, false);
    }

    // Decodes a string from the encoded bytes
    private static String decode(int lengthSeed, byte valueSeed, byte indexSeed) {
        // The parameter order differs from the other decoders: the length seed comes first. For
        // example, with every seed at 1, this gives 29 chars, a first value of 101 and a start
        // index of 1. Here the byte is read before the index advances, unlike the pre-increment in
        // the listener decoders.
        int index = 4 - indexSeed * 3;
        int length = lengthSeed * 3 + 26;
        int value = valueSeed * 2 + 99;
        byte[] source = ENCODED;
        byte[] out = new byte[length];
        int position;
        if (source == null) {
            value += -index;
            index++;
            position = 0;
        } else {
            position = 0;
        }
        while (true) {
            int next = position + 1;
            out[position] = (byte) value;
            // Stops after exactly length chars by checking the next position, which matches
            // position == last in the other decoders.
            if (next == length) {
                return new String(out, 0);
            }
            value += -source[index];
            index++;
            position = next;
        }
    }

    // Rethrows a throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the throwable is thrown as is, checked or not.
        throw (T) thrown;
    }
}
