package com.elderex.sdk.obfuscated;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Receives the answer to a {@link ServerRequest} sent through {@link ApiClient}.
 */
public interface ServerResponseListener {

    /**
     * Called on the main thread with the JSON object the server answered. Exceptions thrown here
     * are swallowed by the caller.
     */
    void onResponse(JSONObject response) throws Exception;

    /**
     * Called on the main thread when the request to url failed.
     */
    void onError(VolleyError error, String url);
}
