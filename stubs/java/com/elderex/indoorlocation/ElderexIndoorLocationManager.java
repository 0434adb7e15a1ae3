// Stand-in for the Elderex indoor-location engine's manager (closed SDK driving a BLE device and map
// data, not available here). It keeps the strategy, map and delegate it is given; start succeeds
// once the SDK has a namespace. With no radio and no map data it computes no positions itself.
package com.elderex.indoorlocation;

import com.elderex.beacon.ScanningStrategy;

public class ElderexIndoorLocationManager {
    private final ElderexIndoorLocationSDK sdk;
    private ScanningStrategy scanningStrategy;
    private String mapId;
    private ElderexIndoorLocationDelegate delegate;
    private boolean running;

    ElderexIndoorLocationManager(ElderexIndoorLocationSDK sdk) {
        this.sdk = sdk;
    }

    public void setBeaconScanningStrategy(ScanningStrategy scanningStrategy) {
        this.scanningStrategy = scanningStrategy;
    }

    public void setMap(String mapId) {
        this.mapId = mapId;
    }

    public void setIndoorLocationDelegate(ElderexIndoorLocationDelegate delegate) {
        this.delegate = delegate;
    }

    /** Fails while the SDK has no namespace; otherwise runs. */
    public void start(ElderexStartCallback callback) {
        if (sdk.namespace == null) {
            running = false;
            callback.onFailure();
            return;
        }
        running = true;
        callback.onSuccess();
    }

    public void stop() {
        running = false;
    }
}
