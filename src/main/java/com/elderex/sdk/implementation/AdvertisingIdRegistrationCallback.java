/*
 * Receives the outcome of the user registration that AdvertisingIdTask starts. On success it sets
 * userUpdated on the shared ElderexSDK through the task's sdk field, so later reconnections and
 * advertising-id checks do not register the user again. On error it prefixes the message and
 * passes it, with a fixed tag, to a method "d" of a class that ReflectiveBootstrap loads under a
 * name built by decryptString.
 */
package com.elderex.sdk.implementation;

import com.elderex.sdk.ElderexCompletionCallback;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;

final class AdvertisingIdRegistrationCallback implements ElderexCompletionCallback {

    /**
     * Table read by decryptString: each byte after the first becomes the previous byte plus the
     * next entry of this array.
     */
    private static byte[] cipherBytes;
    private static int cipherOffset;
    static {
        cipherBytes = new byte[]{
                2, -5, 47, -72, 12, -2, -63, 71,
                -19, 19, -17, 17, -71, 69, -15, 7,
                -61, 65, -13, 4, 15, -2, -16, -2,
                19, -15, -1, -54, 22,
        };
        cipherOffset = 230;
    }
    /**
     * Builds a string of lengthKey*4+26 bytes. The first byte is 99-valueKey*4, and each following
     * byte adds the table entry at a running index that starts at 4-offsetKey*2. With lengthKey 0
     * it reads 25 entries. The hibyte-0 String constructor maps each byte to a char from 0 to 255.
     */
    private static String decryptString(int lengthKey, byte valueKey, short offsetKey) {
        int length = lengthKey * 4 + 26;
        byte[] table = cipherBytes;
        int start = 4 - offsetKey * 2;
        int value = 99 - valueKey * 4;
        byte[] result = new byte[length];
        int last = length - 1;
        int index;
        int pos;
        if (table == null) {
            index = start;
            index++;
            value = last + start;
            pos = 0;
        } else {
            index = start;
            pos = 0;
        }
        while (true) {
            result[pos] = (byte) value;
            int next = pos + 1;
            if (pos == last) {
                return new String(result, 0);
            }
            byte delta = table[index];
            index++;
            value += delta;
            pos = next;
        }
    }

    /**
     * Unchecked cast to T lets any Throwable, checked ones included, leave a method that declares
     * none. The RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private AdvertisingIdTask owner;

    AdvertisingIdRegistrationCallback (AdvertisingIdTask owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess() {
        // Reading owner.sdk works because the task keeps its SDK in a package-visible final field.
        owner.sdk.userUpdated = true;
    }

    @Override
    public void onError(String errorMessage) {
        try {
            String message = "Could not update user information. " + errorMessage;
            try {
                Object[] logArgs = new Object[2];
                logArgs[1] = message;
                logArgs[0] = "elderex.ElderexSDK";
                // All three decryptString arguments take the same key, derived from table entry
                // 26.
                byte key = (byte) (cipherBytes[26] + 1);
                ((Integer) ReflectiveBootstrap.loadClass(decryptString(key, key, key)).getMethod("d", String.class, String.class)
                        .invoke(null, logArgs)).intValue();
            } catch (Throwable x) {
                // Method.invoke wraps an exception thrown by the logging method in
                // InvocationTargetException; getCause unwraps it so the outer catch rethrows the
                // original.
                throw x.getCause();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
}
