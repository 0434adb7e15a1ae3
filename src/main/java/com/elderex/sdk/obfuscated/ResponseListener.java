/*
 * Handles a successful Volley request. It passes the JSON body to the SDK listener, then calls
 * method e on the helper object made in ApiClient.enqueue. That object's class is found by a name
 * decoded from a byte table.
 */
package com.elderex.sdk.obfuscated;

import com.android.volley.Response;

import org.json.JSONObject;

final class ResponseListener implements Response.Listener<JSONObject> {

    private static final byte[] ENCODED_FUNCTION1 = {95, -59, -14, -10, 4, 65, -69, 21, -17, 19, -15, 73, -67, 17, -5,
            63, -63, 15, -2, -13, 4, 18, 4, -17, 17, 3, 56, -74};
    private static int ENCODED_KEY_FUNCTION1 = 218;

    private Object target;
    private ServerResponseListener callback;

    ResponseListener(ServerResponseListener callback, Object target) {
        this.callback = callback;
        this.target = target;
    }

    @Override
    public final void onResponse(JSONObject response) {
        try {
            if (callback != null) {
                // Exceptions from the listener are swallowed so that e still runs. Errors are not
                // Exceptions, so they still propagate.
                try
                {
                    callback.onResponse(response);
                }
                catch (Exception e) {}
            }

            try {
                ReflectiveLoader.loadClass(decode((short) 0, (byte) -1, (byte) 0)).getMethod("e", null).invoke(target, null);
            } catch (Throwable t) {
                throw t.getCause();
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Rebuilds a string from the encoded byte table
    private static String decode(short seed, byte offset, byte lengthShift) {
        int index = offset + 3;
        byte[] data = ENCODED_FUNCTION1;
        int value = 99 - seed * 4;
        int length = 26 - lengthShift * 3;
        byte[] out = new byte[length];
        int last = length - 1;
        int pos;
        if (data == null) {
            pos = 0;
            value = -last + value + 2;
        } else {
            pos = 0;
        }
        while (true) {
            out[pos] = (byte) value;
            index++;
            if (pos == last) {
                return new String(out, 0);
            }
            pos++;
            value = -data[index] + value + 2;
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
