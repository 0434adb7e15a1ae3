/*
 * Keeps a stored flag of whether Bluetooth is on in step with the adapter, and tells the SDK only
 * when the state differs from the last stored one. The previous state is kept in the SDK's shared
 * preferences, so the comparison holds across broadcasts and process restarts. Any exception on
 * that path is passed, with its message, to a static method b on a class whose name decode()
 * rebuilds from the byte table.
 */
package com.elderex.sdk.helper;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elderex.sdk.implementation.ElderexSDK;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;

public class BluetoothStateChangedBroadcastReceiver extends BroadcastReceiver {
    // Encoded string data, decoded at run time by decode()
    private static final byte[] ENCODED = {11, 11, -93, -107, -12, 2, 63, -71, 19, -19, 17, -17, 71, -69, 15, -7, 61,
            -65, 13, -4, -15, 2, 16, 2, -19, 15, 1, 54, -22};
    private static int decodeSeed = 253;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            ElderexSDK sdk = ElderexSDK.getInstance();
            if (sdk != null) {
                // The default of false means the first broadcast seen while Bluetooth is on counts
                // as a change.
                boolean wasEnabled = sdk.preferences.getBoolean("bluetoothEnabled", false);
                // getDefaultAdapter() returns null on devices without Bluetooth; the
                // NullPointerException that follows lands in the catch below.
                boolean enabled = BluetoothAdapter.getDefaultAdapter().isEnabled();

                final SharedPreferences.Editor editor = sdk.preferences.edit();
                editor.putBoolean("bluetoothEnabled", enabled);
                editor.commit();

                if (wasEnabled != enabled) {
                    sdk.logBluetoothState(enabled);
                }
            }
        } catch (Exception e) {
            String message = e.getMessage();
            try {
                // One key, taken from a table entry, is passed as all three seeds.
                byte key = (byte) (ENCODED[26] - 1);
                ((Integer) ReflectiveBootstrap.classForName(decode(key, key, key))
                        .getMethod("b", String.class, String.class)
                        .invoke(null, "BluetoothStateChangedBroadcastReceiver", message)).intValue();
            } catch (Throwable reflectionError) {
                // An exception thrown inside the invoked method arrives as the cause of the
                // InvocationTargetException, and that cause is rethrown unchecked.
                throw sneakyThrow(reflectionError.getCause());
            }
        }
    }

    // Decodes a string from the encoded bytes
    private static String decode(short indexSeed, byte valueSeed, int lengthSeed) {
        byte[] source = ENCODED;
        // For example, a seed of 1 gives 29 chars, a first value of 102 and a start index of -1,
        // which is incremented to 0 before the first read; each later char is the previous one
        // minus the next table byte.
        int value = valueSeed * 3 + 99;
        int length = lengthSeed * 3 + 26;
        int index = 3 - indexSeed * 4;
        byte[] out = new byte[length];
        int last = length - 1;
        int position;
        if (source == null) {
            position = 0;
            value = index + -last;
        } else {
            position = 0;
        }
        while (true) {
            index++;
            out[position] = (byte) value;
            if (position == last) {
                // The hibyte constructor maps each byte to the char with the same low 8 bits and a
                // zero high byte.
                return new String(out, 0);
            }
            position++;
            value += -source[index];
        }
    }

    // Rethrows a throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
