/*
 * Handles a failed Volley request. It reports the error and the request URL to the SDK listener,
 * then calls method e on the helper object made in ApiClient.enqueue. That object's class is found
 * by a name decoded from a byte table.
 */
package com.elderex.sdk.obfuscated;

import com.android.volley.Response;
import com.android.volley.VolleyError;

final class ErrorResponseListener implements Response.ErrorListener {

    private static final byte[] ENCODED_FUNCTION2 = {89, 102, -88, -62, 10, -4, -65, 69, -21, 17, -19, 15, -73, 67,
            -17, 5, -63, 63, -15, 2, 13, -4, -18, -4, 17, -17, -3, -56, 74};
    private static int ENCODED_KEY_FUNCTION2 = 51;

    private String  url;
    private Object target;
    private ServerResponseListener callback;

    ErrorResponseListener (ServerResponseListener callback, String url, Object target) {
        this.callback = callback;
        this.url = url;
        this.target = target;
    }
    
    /**
     * An exception from onError is not caught here, so it propagates and 'e' is not invoked
     * on the target.
     */
    @Override
    public final void onErrorResponse(VolleyError error) {
        try {
            if (callback != null) callback.onError(error, url);
            // ResponseListener also calls e on the same object, so e follows whichever outcome
            // arrives.
            try {
                ReflectiveLoader.loadClass(decode((byte) -1, (short) 0, (byte) 0)).getMethod("e", null).invoke(target, null);
            } catch (Throwable t) {
                throw t.getCause();
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Rebuilds a string from the encoded byte table
    private static String decode(byte offset, short seed, byte lengthShift) {
        int index = offset + 4;
        int length = 26 - lengthShift * 3;
        int value = seed * 4 + 99;
        int pos = -1;
        byte[] data = ENCODED_FUNCTION2;
        byte[] out = new byte[length];
        int last = length - 1;
        if (data == null) {
            value = index + value + 2;
        }
        while (true) {
            pos++;
            out[pos] = (byte) value;
            index++;
            if (pos == last) {
                return new String(out, 0);
            }
            value = data[index] + value + 2;
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
