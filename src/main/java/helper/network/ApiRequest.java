package helper.network;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

/**
 * The request every API class queues. The answer is delivered as a JSONObject, so the listeners'
 * new JSONObject(String.valueOf(o)) reads it back; a body that is not JSON goes to the error
 * listener as a ParseError.
 */
public class ApiRequest extends Request<JSONObject> {

    private static RequestQueue queue;

    private final Response.Listener<JSONObject> listener;
    private final Map<String, String> params;
    private final Map<String, String> headers;

    private ApiRequest(int method, String url, Map<String, String> params, Map<String, String> headers,
                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.params = params;
        this.headers = headers;
    }

    /**
     * Volley sends getParams() only as a body, so GET parameters are appended to the url as a
     * query string here; other methods send them as a form body.
     */
    @SuppressWarnings("unchecked")
    public static ApiRequest ApiBuilder(int method, String url, Map<String, String> params, Map<String, String> headers,
                                        Response.Listener listener, Response.ErrorListener errorListener) {
        if (method == Method.GET && params != null && !params.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + query(params);
        }
        return new ApiRequest(method, url, params, headers, listener, errorListener);
    }

    /** The app's one request queue, started on the first call and kept for the app's life. */
    public static RequestQueue queue(Context ctx) {
        if (queue == null) {
            queue = Volley.newRequestQueue(ctx.getApplicationContext());
        }
        return queue;
    }

    private static String query(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers != null ? headers : Collections.<String, String>emptyMap();
    }

    @Override
    protected Map<String, String> getParams() {
        // Already in the url for GET.
        return getMethod() == Method.GET ? null : params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
