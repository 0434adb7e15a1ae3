package com.Sky.AR.receiver;

import android.util.Log;

import com.Sky.AR.settings.Config;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import helper.StorageHelper;

/**
 * Keeps the device's push token. SplashScreen starts it on every launch; the token is stored as an
 * object under Config.fcm, where SplashScreen and PushRegisterAPI read it to register the device.
 */
public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    private static final String LOG_TAG = MyFirebaseInstanceIdService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.i(LOG_TAG, "token: " + token);
        if (token != null) {
            StorageHelper.getInstance(this).saveObject(Config.fcm, token);
        }
    }
}
