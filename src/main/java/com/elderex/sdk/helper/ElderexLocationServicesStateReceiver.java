/*
 * Below API level 23, asks the SDK to check the location permission again on each broadcast it
 * receives; from API level 23 on it does nothing. An exception from that check is passed, with TAG
 * and its message, to a static method b on a class whose name decode() builds from the table
 * filled in by the static initializer.
 */
package com.elderex.sdk.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.elderex.sdk.implementation.ElderexSDK;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;

/**
 * Below API level 23, notifies the SDK when the location services state changes. Does nothing on API level 23 and above.
 */
public class ElderexLocationServicesStateReceiver extends BroadcastReceiver {

    private static int decodeSeed;
    // Encoded string data, decoded at run time by decode()
    private static byte[] encoded = null;
    public static final String TAG;

    static {
        // This must run after the `encoded = null` initializer above. Static initializers run in
        // text order, so moving this block above that field would leave the table null when
        // decode() reads it.
        initEncoded();
        // getCanonicalName gives the fully qualified class name, and it is used as the report tag.
        TAG = ElderexLocationServicesStateReceiver.class.getCanonicalName();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                ElderexSDK sdk = ElderexSDK.getInstance();
                if (sdk != null) {
                    sdk.checkLocationPermission();
                }
            } catch (Exception e) {
                String tag = TAG;
                String message = e.getMessage();
                try {
                    // The key is one table entry plus one, passed as all three seeds.
                    byte key = (byte) (encoded[26] + 1);
                    ((Integer) ReflectiveBootstrap.classForName(decode(key, key, key))
                            .getMethod("b", String.class, String.class)
                            .invoke(null, tag, message)).intValue();
                } catch (Throwable reflectionError) {
                    // An exception thrown inside the invoked method reaches here as the cause of
                    // the reflection error and is rethrown without a throws clause.
                    throw sneakyThrow(reflectionError.getCause());
                }
            }
        }
    }

    // Decodes a string from the encoded bytes
    private static String decode(int indexSeed, byte valueSeed, int lengthSeed) {
        byte[] source = encoded;
        // For example, a seed of 1 gives 22 chars, a first value of 103 and reads starting at
        // index 8. Unlike the Bluetooth receiver's decoder, each step adds the table byte.
        int length = 26 - lengthSeed * 4;
        int value = valueSeed * 4 + 99;
        int index = indexSeed * 4 + 4;
        byte[] out = new byte[length];
        int last = length - 1;
        int position;
        if (source == null) {
            // Position starts at -1 because it is incremented before each write.
            position = -1;
            index++;
            value += last;
        } else {
            position = -1;
        }
        while (true) {
            position++;
            out[position] = (byte) value;
            if (position == last) {
                return new String(out, 0);
            }
            byte step = source[index];
            index++;
            value += step;
        }
    }

    private static void initEncoded() {
        encoded = new byte[]{37, -11, 20, 93, 12, -2, -63, 71, -19, 19, -17, 17, -71, 69, -15, 7, -61, 65, -13, 4, 15,
                -2, -16, -2, 19, -15, -1, -54, 22};
        decodeSeed = 222;
    }

    // Rethrows a throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is thrown unchanged whether it is checked or
        // not; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
