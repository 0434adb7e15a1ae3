/*
 * Clears the event counters of every area held by the geofence manager and the beacon manager,
 * locking each area while it is reset. Each manager has its own try: if a pass fails, for example
 * because that manager is still null and the loop throws NullPointerException, the exception is
 * logged and the other pass still runs. The log call goes to a method "a" of a reflectively loaded
 * class, with its name from decryptString and unwrapped through getCause.
 */
package com.elderex.sdk.implementation;

import com.elderex.sdk.ElderexArea;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;

public final class EventCountersResetTask implements Runnable {

    private static byte[] cipherBytes;
    private static int cipherOffset;
    static {
        cipherBytes = new byte[]{
                49, 119, -112, 72, -12, 2, 63, -71,
                19, -19, 17, -17, 71, -69, 15, -7,
                61, -65, 13, -4, -15, 2, 16, 2,
                -19, 15, 1, 54, -22,
        };
        cipherOffset = 177;
    }
    /**
     * Length is 26-lengthKey*4, the first byte is 99-valueKey*3, and the index starts at
     * 4-offsetKey*2. Each next byte subtracts the table entry at that running index.
     */
    private static String decryptString(int valueKey, int lengthKey, byte offsetKey) {
        int value = 99 - valueKey * 3;
        byte[] table = cipherBytes;
        int length = 26 - lengthKey * 4;
        int index = 4 - offsetKey * 2;
        byte[] result = new byte[length];
        int last = length - 1;
        int pos;
        if (table == null) {
            pos = 0;
            value += -last;
            index++;
        } else {
            pos = 0;
        }
        while (true) {
            result[pos] = (byte) value;
            if (pos == last) {
                return new String(result, 0);
            }
            byte delta = table[index];
            pos++;
            value += -delta;
            index++;
        }
    }

    /**
     * Unchecked cast to T lets run, which cannot declare checked exceptions, rethrow any Throwable
     * unchanged.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private ElderexSDK sdk;
    final static private String LOG_TAG = "elderex.ElderexSDK";

    public EventCountersResetTask(ElderexSDK sdk) {
        this.sdk = sdk;
    }

    @Override
    public void run() {
        try {
            try {
                for (ElderexArea elderexArea : sdk.geofenceManager.getAreas()) {
                    if (elderexArea != null) {
                        // Locking on the area keeps a reset from interleaving with other code that
                        // synchronizes on the same area object.
                        synchronized (elderexArea) {
                            elderexArea.resetAllEventsCounters();
                        }
                    }
                }
            } catch (Exception ex) {
                try {
                    Object[] logArgs = new Object[3];
                    logArgs[2] = ex;
                    logArgs[1] = "No geofence areas counters to reset";
                    logArgs[0] = LOG_TAG;
                    // The key is entry 26 minus 1, used for all three decryptString arguments.
                    byte key = (byte) (cipherBytes[26] - 1);
                    ((Integer) ReflectiveBootstrap.loadClass(decryptString(key, key, key))
                            .getMethod("a", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
                } catch (Throwable x) {
                    throw x.getCause();
                }
            }
            try {
                // Runs even when the geofence pass failed, because that failure was caught and
                // logged above.
                for (ElderexArea elderexArea : sdk.beaconManager.getAreas()) {
                    if (elderexArea != null) {
                        synchronized (elderexArea) {
                            elderexArea.resetAllEventsCounters();
                        }
                    }
                }
            } catch (Exception ex) {
                try {
                    Object[] logArgs = new Object[3];
                    logArgs[2] = ex;
                    logArgs[1] = "No beacon areas counters to reset";
                    logArgs[0] = LOG_TAG;
                    byte key = (byte) (cipherBytes[26] - 1);
                    ((Integer) ReflectiveBootstrap.loadClass(decryptString(key, key, key))
                            .getMethod("a", String.class, String.class, Throwable.class).invoke(null, logArgs)).intValue();
                } catch (Throwable x) {
                    throw x.getCause();
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
}
