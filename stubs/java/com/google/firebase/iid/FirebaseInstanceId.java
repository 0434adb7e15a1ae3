// Stand-in for Firebase's instance id (com.google.firebase.iid.FirebaseInstanceId; Firebase is not
// available here and push delivery is not rebuilt). The token is a random id made on this device,
// kept in the app's preferences; it exists once the instance id service has run.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private Context context;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** Called by FirebaseInstanceIdService when it starts. */
    synchronized void attach(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The device's token, or null before the instance id service has run. */
    public synchronized String getToken() {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
