/*
 * Submits survey answers as a GET to survey_submit.json. It uses the caller's parameter and header
 * maps after adding the language, platform, build and device-ID entries, then passes the result to
 * the caller's listeners.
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

import java.util.Map;

public class SurveySubmitAPI {

    /**
     * Both maps must be non-null and mutable; entries are added in place, so a caller-supplied
     * lang or platform is overwritten and the caller's maps keep these keys.
     */
    public static void get(Context ctx, Map<String,String> params, Map<String,String> headers, Response.Listener reponseListener, Response.ErrorListener errorListener) {
        String url = Config.apiUrl("survey_submit.json");
        String lang = MyApplication.getApplication().getString(R.string.lang);

        params.put("lang",lang);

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

        // A backoff multiplier of 1.0 doubles the timeout on each of up to Config.apiRetry
        // retries; caching is turned off below.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(Config.apiTimeout,Config.apiRetry,1.0f));
        jsonObjReq.setShouldCache(false);

        // Every call goes through the app's one request queue.
        ApiRequest.queue(ctx).add(jsonObjReq);
    }
}
