/*
 * Handles the result of a registration started by a ReconnectionTask. On success it sets the SDK's
 * userUpdated flag through the owner chain. On error it logs by calling a static method on a class
 * that is loaded by name at run time. decryptString builds that name from the byte table filled in
 * the static block.
 */
package com.elderex.sdk.implementation;

import com.elderex.sdk.ElderexCompletionCallback;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;

/**
 * Completion callback for the registration retried after connectivity returns.
 */
final class ReconnectionRegistrationCallback implements ElderexCompletionCallback {

    private static byte[] cipherBytes;
    private static int cipherOffset;
    static {
        cipherBytes = new byte[]{
                64, -68, 39, -17, -12, 2, 63, -71,
                19, -19, 17, -17, 71, -69, 15, -7,
                61, -65, 13, -4, -15, 2, 16, 2,
                -19, 15, 1, 54, -22,
        };
        cipherOffset = 80;
    }
    /**
     * 26 + lengthKey * 4 characters. The first value is 99 + valueKey * 4, and each character
     * subtracts the table entry read from offsetKey * 3 + 4 onward.
     */
    private static String decryptString(byte offsetKey, int lengthKey, byte valueKey) {
        int index = offsetKey * 3 + 4;
        byte[] table = cipherBytes;
        int length = lengthKey * 4 + 26;
        int value = valueKey * 4 + 99;
        byte[] result = new byte[length];
        int last = length - 1;
        int pos;
        if (table == null) {
            pos = 0;
            value = last + -value;
            index++;
        } else {
            pos = 0;
        }
        // One byte is written per step and the loop stops after the last one, so exactly length
        // bytes are produced.
        while (true) {
            result[pos] = (byte) value;
            if (pos == last) {
                // This String constructor maps each byte to one char whose high byte is 0.
                return new String(result, 0);
            }
            byte delta = table[index];
            pos++;
            value += -delta;
            index++;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The task that started the registration; onSuccess reaches the SDK through it and through its
     * own owner.
     */
    private ReconnectionTask owner;

    ReconnectionRegistrationCallback (ReconnectionTask owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess() {
        // Marks the user as registered, so later reconnections skip registration.
        owner.owner.sdk.userUpdated = true;
    }

    @Override
    public void onError(String errorMessage) {
        try {
            // A failure is only reported. userUpdated stays false, so the next reconnection tries
            // again.
            String message = "Could not update user information. " + errorMessage;
            try {
                Object[] logArgs = new Object[2];
                logArgs[1] = message;
                logArgs[0] = "elderex.ElderexSDK";
                // The same table entry supplies all three keys, so the offset, length and first
                // value are fixed for this call.
                byte key = (byte) (cipherBytes[26] - 1);
                ((Integer) ReflectiveBootstrap.loadClass(decryptString(key, key, key)).getMethod("d", String.class, String.class)
                        .invoke(null, logArgs)).intValue();
            } catch (Throwable x) {
                // Reflection wraps the invoked method's own exception, and getCause unwraps it
                // before it is rethrown.
                throw x.getCause();
            }
        } catch (Throwable thrown) {
            // rethrow uses an unchecked cast on a generic type parameter, so a checked Throwable
            // can leave a method that declares none.
            throw rethrow(thrown);
        }
    }
}
