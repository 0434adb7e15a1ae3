/*
 * Fetches the list of routes with a GET to route_list.json, sending only the language as a
 * parameter. The headers are the shared platform, build and device-ID set, and success or failure
 * is handed to the caller's listeners.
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

public class ItineraryListAPI {

    public static void get(Context ctx, Response.Listener reponseListener, Response.ErrorListener errorListener) {
        String url = Config.apiUrl("route_list.json");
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

        // Volley retries up to Config.apiRetry times; with a multiplier of 1.0 each retry doubles
        // the previous timeout.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(Config.apiTimeout,Config.apiRetry,1.0f));
        // Responses are never cached, so every call returns what the server holds at that moment.
        jsonObjReq.setShouldCache(false);

        // Every call goes through the app's one request queue.
        ApiRequest.queue(ctx).add(jsonObjReq);
    }
}
