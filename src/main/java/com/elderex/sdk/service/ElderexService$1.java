package com.elderex.sdk.service;

import android.os.Handler;

import com.elderex.sdk.obfuscated.AreaManager;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;

/**
 * Starts an area manager only after the SDK connection exists. It polls every 100 ms up to 5
 * times, then stops polling without starting monitoring.
 */
final class ElderexService$1 implements Runnable {

	// Encoded table used to resolve the logging class by reflection
	private static final byte[] ENCODED_TABLE = {116, -122, -1, 86, -12, 2, 63, -71, 19, -19, 17, -17, 71, -69, 15, -7, 61, -65,
			13, -4, -15, 2, 16, 2, -19, 15, 1, 54, -22};
	
	final AreaManager areaManager;

	private ElderexService service;
	private Handler handler;

    ElderexService$1(ElderexService vService, Handler vHandler, AreaManager vAreaManager) {
        service = vService;
        handler = vHandler;
        areaManager = vAreaManager;
    }
    
    @Override
    public final void run() {
        try {
        if(service.sdk.service == null){
            // About 500 ms in total before giving up. The counter is reset, so a later start gets
            // a fresh 5 tries.
            if(service.restartAttempts<5) {
                try {
                    Object[] logArgs = new Object[2];
                    logArgs[1] = "Waiting for establish connection with ElderexSDK";
                    logArgs[0] = "elderex.ElderexService";
                    byte seed = (byte) (ENCODED_TABLE[26] - 1);
                    byte next = (byte) seed;
                    ((Integer) ReflectiveBootstrap.loadClass(decode(seed, next, (byte) next)).getMethod("d", String.class, String.class)
                            .invoke(null, logArgs)).intValue();
                } catch (Throwable reflectionError) {
                    throw reflectionError.getCause();
                }
                handler.postDelayed(this, 100);	
                service.restartAttempts++;
            } else {
            	service.restartAttempts = 0;
            }
        } else {
        	service.restartAttempts = 0;
            final AreaManager areaManager2 = this.areaManager;
            // Monitoring is started on the main looper of the manager's own context, not on the
            // caller's handler.
            new Handler(areaManager2.getContext().getMainLooper()).post(new ElderexService$1$3(this));
        }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decodes an entry of the encoded table
    private static String decode(byte indexSeed, short valueSeed, short lengthSeed) {
        // Output length is 26-2*lengthSeed. Reading starts at table[4*indexSeed+4], and each
        // following byte subtracts the next entry.
        int pos = -1;
        int index = indexSeed * 4 + 4;
        byte[] table = ENCODED_TABLE;
        int length = 26 - lengthSeed * 2;
        int value = valueSeed * 3 + 99;
        byte[] out = new byte[length];
        int last = length - 1;
        if (table == null) {
            value += -index;
            index++;
        }
        while (true) {
            pos++;
            out[pos] = (byte) value;
            if (pos == last) {
                return new String(out, 0);
            }
            value += -table[index];
            index++;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
