/*
 * Queues log entries in one shared instance and posts them from a main-thread loop that startLoop
 * begins. Each period post serializes a snapshot of the pending list and sends it with Volley; a
 * success callback removes exactly the entries that were sent, and an error leaves them for the
 * next period. The posting flag keeps one request in flight at a time. post sends nothing until
 * setNamespace and setBaseServerUrl have given it a namespace that isn't empty and a URL.
 */
package com.elderex.sdk.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.elderex.sdk.util.Network;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts the collected log entries to the server's log_multi URL once per period, as
 * {"logs": [...]}. Entries stay queued while there is no namespace or no network, and after a
 * failed post.
 */
public final class LogPostRequest {

    private static final String TAG = "elderex.LogPostRequest";
    /**
     * Periods are multiplied by 1000L, so a large number of seconds does not overflow int.
     */
    static final int DEFAULT_PERIOD_SECONDS = 60;

    private static LogPostRequest instance;

    public static synchronized LogPostRequest getInstance() {
        if (instance == null) instance = new LogPostRequest();
        return instance;
    }

    private final List<LogItem> pending = new ArrayList<LogItem>();
    private final Gson gson = new Gson();
    private String namespace = "";
    private String baseServerUrl;
    private Network network;
    private int periodSeconds = DEFAULT_PERIOD_SECONDS;
    private Handler handler;
    private RequestQueue requestQueue;
    /**
     * Set from queuing a request until its callback runs, so the same entries are never sent twice
     * at once.
     */
    private boolean posting;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            post();
            // Reschedules right after post queues the request, so the period runs from one start
            // to the next, not from the answer.
            handler.postDelayed(this, periodSeconds * 1000L);
        }
    };

    private LogPostRequest() {
    }

    public synchronized void setNamespace(String namespace) {
        this.namespace = namespace == null ? "" : namespace;
    }

    /**
     * The full URL the entries are posted to.
     */
    public synchronized void setBaseServerUrl(String baseServerUrl) {
        this.baseServerUrl = baseServerUrl;
    }

    public synchronized void setNetwork(Network network) {
        this.network = network;
    }

    /**
     * Sets the period in seconds; null or a value below 1 keeps the current one. A running loop
     * continues with the new period from now.
     */
    public synchronized void setEventLogPeriod(Integer seconds) {
        // For example, 30 sets the period to 30 seconds and moves the next run to 30 seconds from
        // now.
        if (seconds == null || seconds < 1) return;
        periodSeconds = seconds;
        if (handler != null) {
            // Removing first keeps a single scheduled run; otherwise two loops would post side by
            // side.
            handler.removeCallbacks(loop);
            handler.postDelayed(loop, periodSeconds * 1000L);
        }
    }

    /**
     * Starts posting on the main thread once per period. Later calls do nothing.
     */
    public synchronized void startLoop(Context context) {
        // A handler that isn't null means the loop has started, so this check also guards creating
        // the request queue.
        if (handler != null) return;
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(loop, periodSeconds * 1000L);
    }

    synchronized void add(LogItem item) {
        pending.add(item);
    }

    private synchronized void post() {
        if (posting || pending.isEmpty() || namespace.isEmpty() || baseServerUrl == null) return;
        // A null network skips the connectivity check.
        if (network != null && !network.networkConnectionIsAvailable()) return;

        // Example: 5 entries are sent and 2 are added meanwhile; success clears the first 5 and
        // keeps the 2, since add only appends.
        final int count = pending.size();
        JsonObject body = new JsonObject();
        JsonArray logs = new JsonArray();
        // Gson leaves out null fields by default, so unset LogData fields are not sent.
        for (LogItem item : pending) logs.add(gson.toJsonTree(item));
        body.add("logs", logs);
        try {
            posting = true;
            requestQueue.add(new JsonObjectRequest(Request.Method.POST, baseServerUrl, new JSONObject(body.toString()),
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Volley delivers callbacks on the main thread, while add may come
                            // from other threads, hence the lock.
                            synchronized (LogPostRequest.this) {
                                // Entries added while posting stay for the next period.
                                pending.subList(0, count).clear();
                                posting = false;
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            synchronized (LogPostRequest.this) {
                                // The entries stay queued and are sent again next period.
                                posting = false;
                            }
                            Log.e(TAG, "Couldn't post " + count + " log entries to " + baseServerUrl, error);
                        }
                    }));
        } catch (JSONException e) {
            // No request was queued, so the next period may try again.
            posting = false;
            Log.e(TAG, "Couldn't encode log entries", e);
        }
    }
}
