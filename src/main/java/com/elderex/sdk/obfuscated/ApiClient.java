/*
 * Sends GET requests described by a ServerRequest through one shared Volley queue, and routes the
 * JSON result or the error to that request's listener. The constructor must run before enqueue,
 * because it creates the static queue and sets the context used for the User-Agent header. For
 * each request, enqueue does these steps in order: it builds the URL and creates a helper object
 * from a class whose name is decoded from a byte table. It wraps the listener in ResponseListener
 * and ErrorResponseListener, which both hold that object, and merges headers. It then queues the
 * request and calls method b on the helper.
 */
package com.elderex.sdk.obfuscated;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class ApiClient {
    private static RequestQueue requestQueue;
    private static Context appContext;
    private static final byte[] ENCODED_CLASS_NAME = {6, -110, -90, 11, 10, -4, -65, 69, -21, 17, -19, 15, -73, 67,
            -17, 5, -63, 63, -15, 2, 13, -4, -18, -4, 17, -17, -3, -56, 74};
    private static int ENCODED_CLASS_NAME_KEY = 222;

    /**
     * The queue and context are static: the first ApiClient makes the queue and every later one
     * shares it, while each replaces the context.
     */
    public ApiClient(Context context) {
        // Only the first construction creates the queue. It uses a HurlStack with no URL rewriter
        // and a socket factory from FetchRequest.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context, new HurlStack(null, new FetchRequest.SecureSocketFactory()));
        appContext = context;
    }

    /**
     * Builds a User-Agent such as Mobile SDK/1.2 (Android; Android 13). The /version part is left
     * out when no context is set or the package lookup fails. A new map is returned on each call,
     * so callers may add entries to it.
     */
    public static HashMap buildHeaders() {
        StringBuilder agentString = new StringBuilder();
        agentString.append("Mobile SDK");
        if (appContext != null) {
            try {
                agentString.append('/').append(
                        appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException ignored) {}
        }
        agentString.append(" (");
        agentString.append("Android").append("; ");
        agentString.append("Android " + Build.VERSION.RELEASE);
        agentString.append(")");

        HashMap headers = new HashMap();
        headers.put("User-Agent", agentString.toString());

        return headers;
    }

    public final void enqueue(final ServerRequest apiRequest)
    {
        try {
            String url = apiRequest.buildUrl();

            Object request;
            // A reflection failure is replaced by its cause. If the throwable has no cause,
            // throwing null raises a NullPointerException instead.
            try {
                request = ReflectiveLoader.loadClass(decode(0, (short) 0, (short) 0))
                        .getDeclaredConstructor(null).newInstance(null);
            } catch (Throwable t) {
                throw t.getCause();
            }

            Response.Listener<JSONObject> responseListener;

            responseListener = new ResponseListener(apiRequest.listener, request);

            Response.ErrorListener errorListener = new ErrorResponseListener (apiRequest.listener, url, request);

            JsonObjectRequest objRequest = new JsonObjectRequest(
                    Request.Method.GET, url, (JSONObject) null, responseListener, errorListener)
            {
                @Override
                public final Map<String, String> getHeaders() throws AuthFailureError
                {
                    // Defaults go in first, so an entry in apiRequest.headers with the same name,
                    // such as User-Agent, overrides the default.
                    Map<String,String> headers = buildHeaders();
                    if (apiRequest.headers != null) {
                        for (Map.Entry<String, String> entry
                                : (Set<Map.Entry<String, String>>) apiRequest.headers.entrySet()) {
                            headers.put(entry.getKey(), entry.getValue());
                        }
                    }
                    return headers;
                }
            };

            // Volley adds timeout times multiplier to the timeout on each retry. With 2 retries,
            // the 20 s timeout becomes 40 s and then 80 s.
            objRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0f));

            // This check comes after the request and helper are built, so both are created even
            // when no ApiClient was constructed.
            if (requestQueue == null)
                throw new IllegalStateException("RequestQueue not initialized");

            requestQueue.add(objRequest);

            // Method b runs only after the request is queued. The listeners later call method e on
            // this same object when the response or error arrives.
            try {
                ReflectiveLoader.loadClass(decode(0, (short) 0, (short) 0)).getMethod("b", null).invoke(request, null);
            } catch (Throwable t) {
                throw t.getCause();
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Rebuilds a string from the encoded byte table
    private static String decode(int seed, short offset, short lengthShift) {
        int index = offset * 4 + 4;
        int length = 26 - lengthShift * 3;
        int value = seed * 2 + 99;
        byte[] data = ENCODED_CLASS_NAME;
        byte[] out = new byte[length];
        int last = length - 1;
        int pos;
        if (data == null) {
            pos = 0;
            value = index + last + 2;
            index++;
        } else {
            pos = 0;
        }
        while (true) {
            out[pos] = (byte) value;
            if (pos == last) {
                return new String(out, 0);
            }
            pos++;
            value = data[index] + value + 2;
            index++;
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Appends URL-encoded name=value pairs, using ? if the URL has no ? yet and & otherwise.
     * URLEncoder.encode(String) uses the platform default charset and turns a space into +, so
     * adding a=1 2 to base/r gives base/r?a=1+2.
     */
    public static final class QueryBuilder {
        private String url;

        public QueryBuilder(String url) {
            this.url = url;
        }

        public final QueryBuilder addParam(String name, String value) {
            if (url.contains("?")) {
                url = url + "&" + URLEncoder.encode(name) + "=" + URLEncoder.encode(value);
            } else {
                url = url + "?" + URLEncoder.encode(name) + "=" + URLEncoder.encode(value);
            }
            return this;
        }

        @Override
        public final String toString() {
            return url;
        }
    }
}
