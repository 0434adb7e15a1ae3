/*
 * Fetches moment details with a GET to moment_detail.json, sending only the language as a
 * parameter. The headers are the fixed platform and build values plus the device ID, and the
 * caller's listeners receive the response or error.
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

public class MomentAPI {

    public static void get(Context ctx, Response.Listener reponseListener, Response.ErrorListener errorListener) {
        String url = Config.apiUrl("moment_detail.json");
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
        // Retries up to Config.apiRetry times; a backoff multiplier of 1.0 doubles the timeout
        // each time, for example 5000 ms then 10000 ms.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(Config.apiTimeout,Config.apiRetry,1.0f));
        // Caching is off, so an earlier response is never replayed.
        jsonObjReq.setShouldCache(false);

        // Every call goes through the app's one request queue.
        ApiRequest.queue(ctx).add(jsonObjReq);
    }
}
