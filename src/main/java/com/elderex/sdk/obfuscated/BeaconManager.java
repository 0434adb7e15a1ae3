package com.elderex.sdk.obfuscated;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.android.volley.VolleyError;
import com.elderex.sdk.dto.BeaconRegion;
import com.elderex.sdk.implementation.ElderexArea;
import com.elderex.sdk.implementation.ElderexBeacon;
import com.elderex.sdk.implementation.ElderexBeaconRegion;
import com.elderex.sdk.implementation.ElderexBeaconRegionEvent;
import com.elderex.sdk.implementation.ElderexRule;
import com.elderex.sdk.implementation.ElderexSDK;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches the beacon regions: scans for iBeacon advertisements with the BLE scanner, keeps the
 * last reading of each beacon, and turns a reading that crosses a rule's proximity range, or a
 * beacon that stops advertising, into an entry or exit event of each region it belongs to.
 */
public class BeaconManager extends AreaManager {

    /** Receives the beacon regions and their rules. */
    public interface RulesListener extends ServerResponseListener {
    }

    /** Receives the beacon configuration (max_distance_medium_far, ...). */
    public interface BeaconsListener extends ServerResponseListener {
    }

    /** A beacon not heard for this long has left. */
    static final long BEACON_LOST_MILLIS = 10000;
    private static final long SWEEP_MILLIS = 1000;
    private static final int APPLE_COMPANY_ID = 0x004C;

    /** The last reading of each beacon heard, by createBeaconKey. */
    public final Map<String, ElderexBeacon> measuredBeacons = new ConcurrentHashMap<>();

    private ScanCallback scanCallback;
    private BluetoothLeScanner scanner;

    private final Runnable sweep = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            sweepLostBeacons();
            startScan();
            handler.postDelayed(this, SWEEP_MILLIS);
        }
    };

    protected BeaconManager(Context context, ElderexSDK sdk) {
        super(context, sdk);
    }

    /** Null below Android 5, which has no BLE scanner. */
    public static BeaconManager create(Context context, ElderexSDK sdk) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new BeaconManager(context, sdk) : null;
    }

    public static String getApiPath() {
        return "/u_applications/beacons/configuration.json";
    }

    @Override
    public String getRulesPath() {
        return "/u_applications/beacon_regions.json";
    }

    @Override
    protected Class<? extends ElderexArea> areaType() {
        return ElderexBeaconRegion.class;
    }

    @Override
    protected ElderexArea parseArea(String json) {
        return linkRules(new ElderexBeaconRegion(complete(GSON.fromJson(json, BeaconRegion.class))));
    }

    public static String createBeaconKey(String uuid, Integer major, Integer minor) {
        return uuid.toLowerCase(Locale.US) + "/" + major + "/" + minor;
    }

    /** True while monitoring an area with this area's id. */
    public boolean isMonitoringArea(ElderexArea area) {
        return running && area != null && findArea(area.id()) != null;
    }

    /** True while some beacon of the region is heard. */
    public boolean isInsideRegion(ElderexBeaconRegion region) {
        for (ElderexBeacon beacon : measuredBeacons.values()) {
            if (region.matchesBeacon(beacon)) {
                return true;
            }
        }
        return false;
    }

    /** The beacon configuration is kept in the SDK preferences, so both readers see one value. */
    public String getConfigValue(String key, String def) {
        return getStringPreference(key, def);
    }

    /** Fetches the regions with their rules, and the beacon configuration. */
    @Override
    protected void fetchAreas(final ServerResponseListener listener) {
        new RulesFetchRequest(context, this, new RulesListener() {
            @Override
            public void onResponse(JSONObject response) throws Exception {
                listener.onResponse(response);
            }

            @Override
            public void onError(VolleyError error, String url) {
                listener.onError(error, url);
            }
        }, new BeaconsListener() {
            @Override
            public void onResponse(JSONObject config) {
                SharedPreferences.Editor editor = sdk.preferences.edit();
                for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    editor.putString(key, config.optString(key));
                }
                editor.apply();
            }

            @Override
            public void onError(VolleyError error, String url) {
                Log.e(TAG, "Cannot fetch the beacon configuration from " + url, error);
            }
        }).fetchRules();
    }

    @Override
    protected void onStartMonitoring() {
        startScan();
        handler.postDelayed(sweep, SWEEP_MILLIS);
    }

    @Override
    protected void onStopMonitoring() {
        handler.removeCallbacks(sweep);
        if (scanner != null && scanCallback != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (RuntimeException e) {
                Log.e(TAG, "Cannot stop the BLE scan", e);
            }
        }
        scanner = null;
        scanCallback = null;
        measuredBeacons.clear();
    }

    /** Starts scanning unless it already is; without a Bluetooth radio that is on, tries again on the next sweep. */
    private void startScan() {
        if (scanCallback != null) {
            return;
        }
        BluetoothManager bluetooth = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetooth != null ? bluetooth.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            return;
        }
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onAdvertisement(result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    onAdvertisement(result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.e(TAG, "BLE scan failed: " + errorCode);
                scanCallback = null;
            }
        };
        // Only iBeacon frames: Apple's manufacturer data starting 0x02 0x15.
        ScanFilter iBeacons = new ScanFilter.Builder()
                .setManufacturerData(APPLE_COMPANY_ID, new byte[]{0x02, 0x15}, new byte[]{(byte) 0xff, (byte) 0xff}).build();
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            scanner = adapter.getBluetoothLeScanner();
            scanner.startScan(Collections.singletonList(iBeacons), scanSettings, callback);
            scanCallback = callback;
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot start the BLE scan", e);
        }
    }

    private void onAdvertisement(ScanResult result) {
        ElderexBeacon beacon = result.getScanRecord() == null ? null : parseIBeacon(result.getScanRecord().getBytes(), result.getRssi());
        if (beacon != null && running) {
            onBeacon(beacon);
        }
    }

    /**
     * Reads an iBeacon from raw advertisement data: a manufacturer-specific structure (type 0xFF)
     * of Apple (0x4C 0x00) holding 0x02 0x15, the 16-byte proximity UUID, major and minor (big
     * endian) and the signed power measured at one metre. Null for anything else.
     */
    static ElderexBeacon parseIBeacon(byte[] data, int rssi) {
        for (int i = 0; data != null && i + 1 < data.length && data[i] != 0; i += (data[i] & 0xff) + 1) {
            int length = data[i] & 0xff;
            int p = i + 2;
            if ((data[i + 1] & 0xff) == 0xff && length >= 26 && i + length < data.length
                    && data[p] == 0x4c && data[p + 1] == 0x00 && data[p + 2] == 0x02 && data[p + 3] == 0x15) {
                StringBuilder uuid = new StringBuilder();
                for (int b = 0; b < 16; b++) {
                    if (b == 4 || b == 6 || b == 8 || b == 10) uuid.append('-');
                    uuid.append(String.format("%02x", data[p + 4 + b] & 0xff));
                }
                int major = ((data[p + 20] & 0xff) << 8) | (data[p + 21] & 0xff);
                int minor = ((data[p + 22] & 0xff) << 8) | (data[p + 23] & 0xff);
                return new ElderexBeacon(uuid.toString(), major, minor, data[p + 24], rssi);
            }
        }
        return null;
    }

    /** A new reading: the previous one becomes its secondary reading, then each region's rules see it. */
    void onBeacon(ElderexBeacon beacon) {
        beacon.seenAt = SystemClock.elapsedRealtime();
        ElderexBeacon previous = measuredBeacons.put(createBeaconKey(beacon.getProximityUuid(), beacon.getMajor(), beacon.getMinor()), beacon);
        if (previous != null) {
            beacon.secondaryProximity = previous.getProximity();
            beacon.secondaryDistance = previous.getDistance();
        }
        dispatch(beacon, 3);
    }

    /** Beacons not heard for BEACON_LOST_MILLIS are dropped, and their regions' exit rules see it. */
    private void sweepLostBeacons() {
        long now = SystemClock.elapsedRealtime();
        for (Map.Entry<String, ElderexBeacon> entry : measuredBeacons.entrySet()) {
            if (now - entry.getValue().seenAt > BEACON_LOST_MILLIS && measuredBeacons.remove(entry.getKey(), entry.getValue())) {
                dispatch(entry.getValue(), 4);
            }
        }
    }

    /**
     * Kind 3 is a new reading, kind 4 a lost beacon. Each region matching the beacon, by rule
     * priority, gets an event for each rule whose kind the reading gives (see
     * ElderexBeaconRegion.evaluateProximity).
     */
    private void dispatch(ElderexBeacon beacon, int kind) {
        List<ElderexBeaconRegion> regions = new ArrayList<>();
        for (ElderexArea area : currentAreas()) {
            ElderexBeaconRegion region = (ElderexBeaconRegion) area;
            if (region.mRules != null && !region.mRules.isEmpty() && region.matchesBeacon(beacon)) {
                regions.add(region);
            }
        }
        Collections.sort(regions);
        for (ElderexBeaconRegion region : regions) {
            for (ElderexRule rule : new ArrayList<>(region.mRules)) {
                int eventKind = ElderexBeaconRegion.evaluateProximity(kind, rule, beacon);
                if (eventKind != -1 && eventKind == rule.eventConfiguration().beaconEventKind()) {
                    region.handleEvent(new ElderexBeaconRegionEvent(region, rule, beacon, eventKind));
                }
            }
        }
    }
}
