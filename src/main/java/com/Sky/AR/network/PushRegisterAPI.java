/*
 * Registers this device for push messages with a POST to push_register.json. The body carries the
 * language, platform, device ID and the token stored under Config.fcm. The same device ID is sent
 * again in the device-id header, and the caller's listeners receive the result.
 */
package com.Sky.AR.network;

import android.content.Context;

import com.Sky.AR.MyApplication;
import com.Sky.AR.R;
import com.Sky.AR.settings.Config;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;

import helper.InfoHelper;
import helper.StorageHelper;
import helper.network.ApiRequest;

import java.util.HashMap;
import java.util.Map;

public class PushRegisterAPI {

    public static void get(Context ctx, Response.Listener reponseListener, Response.ErrorListener errorListener) {
        String url = Config.apiUrl("push_register.json");
        String lang = MyApplication.getApplication().getString(R.string.lang);

        Map<String,String> params = new HashMap<>();
        params.put("lang",lang);
        params.put("platform","android");
        params.put("device_id",InfoHelper.getInstance(MyApplication.getApplication()).getDeviceID());
        // The string concatenation turns a null from readObject into the text "null" instead of
        // leaving the parameter empty. Any other stored object is sent as its toString value.
        params.put("token",""+ StorageHelper.getInstance(MyApplication.getApplication()).readObject(Config.fcm));

        Map<String,String> headers = new HashMap<>();
        headers.put("platform",  "android");
        headers.put("build", "11");
        headers.put("device-id", InfoHelper.getInstance(MyApplication.getApplication()).getDeviceID());

        ApiRequest jsonObjReq = ApiRequest.ApiBuilder(
                Request.Method.POST,
                url,
                params,
                headers,
                reponseListener,
                errorListener
        );

        // Retries up to Config.apiRetry times, with the timeout doubling on each retry because the
        // multiplier is 1.0; the response is not cached.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(Config.apiTimeout,Config.apiRetry,1.0f));
        jsonObjReq.setShouldCache(false);

        // Every call goes through the app's one request queue.
        ApiRequest.queue(ctx).add(jsonObjReq);
    }

}
