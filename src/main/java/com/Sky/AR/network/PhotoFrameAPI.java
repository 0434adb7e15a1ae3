/*
 * Fetches photo frame data with a GET to photo_frame.json, sending only the language as a
 * parameter. The platform, build and device-ID headers are added, and the outcome goes to the
 * caller's listeners.
 */
package com.Sky.AR.network;

import android.content.Context;

import com.Sky.AR.MyApplication;
import com.Sky.AR.R;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.Sky.AR.settings.Config;

import helper.InfoHelper;
import helper.network.ApiRequest;

import java.util.HashMap;
import java.util.Map;

public class PhotoFrameAPI {

    public static void get(Context ctx, Response.Listener reponseListener, Response.ErrorListener errorListener) {
        String url = Config.apiUrl("photo_frame.json");
        String lang = MyApplication.getApplication().getString(R.string.lang);

        Map<String,String> params = new HashMap<>();
        params.put("lang",lang);

        Map<String,String> headers = new HashMap<>();
        headers.put("platform",  "android");
        headers.put("build", "11");
        headers.put("device-id", InfoHelper.getInstance(MyApplication.getApplication()).getDeviceID());

        ApiRequest jsonObjReq = ApiRequest.ApiBuilder(
                Request.Method.GET,
                url,
                params,
                headers,
                reponseListener,
                errorListener
        );

        // Up to Config.apiRetry retries; a multiplier of 1.0 doubles the timeout on each, so 5000
        // ms would grow to 10000 ms.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(Config.apiTimeout,Config.apiRetry,1.0f));
        // Uncached, so each call fetches fresh frame data from the server.
        jsonObjReq.setShouldCache(false);

        // Every call goes through the app's one request queue.
        ApiRequest.queue(ctx).add(jsonObjReq);
    }
}
