/*
 * Stand-in for the phone around the Elderex SDK under Robolectric: the system that runs the
 * services an app starts, the BLE radio that hears iBeacons, and Play services reporting geofence
 * transitions. Robolectric's shadows are the device; this feeds them as the device would.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.elderex.sdk.service.ElderexService;
import com.google.android.gms.location.Geofence;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ElderexDevice {

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static Application servicesApp;

    private ElderexDevice() {
    }

    /**
     * Runs the services the app asked to start, in order, as Android would: one instance per
     * service class, created (and bindable) on its first start, then onStartCommand per intent.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices(Application app) throws ClassNotFoundException {
        if (servicesApp != app) {
            services.clear();
            servicesApp = app;
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent);
                IBinder binder = controller.get().onBind(intent);
                if (binder != null) {
                    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, name), binder);
                }
                controller.create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Turns Bluetooth on, as the user would. */
    public static void bluetoothOn(Context context) {
        shadowOf(adapter(context)).setEnabled(true);
    }

    private static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * An iBeacon advertising once: its advertisement bytes (flags, then Apple's manufacturer data
     * 0x02 0x15, UUID, major, minor, one-metre power), received with rssi by every scan running.
     */
    public static void advertise(Context context, String uuid, int major, int minor, int txPower, int rssi) {
        UUID id = UUID.fromString(uuid);
        byte[] adv = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, adv, 0, head.length);
        for (int i = 0; i < 8; i++) {
            adv[9 + i] = (byte) (id.getMostSignificantBits() >>> (56 - 8 * i));
            adv[17 + i] = (byte) (id.getLeastSignificantBits() >>> (56 - 8 * i));
        }
        adv[25] = (byte) (major >> 8);
        adv[26] = (byte) major;
        adv[27] = (byte) (minor >> 8);
        adv[28] = (byte) minor;
        adv[29] = (byte) txPower;
        BluetoothAdapter adapter = adapter(context);
        ScanResult result = new ScanResult(adapter.getRemoteDevice("C0:FF:EE:00:00:01"), ScanRecord.parseFromBytes(adv), rssi,
                SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Play services reporting a transition (Geofence.GEOFENCE_TRANSITION_*) of the geofences with
     * these request ids at a location: it fills the PendingIntent the SDK registered with the
     * GeofencingEvent extras and sends it. Run the started services afterwards.
     */
    public static void geofenceTransition(Context context, int transition, Location location, String... requestIds) throws Exception {
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String id : requestIds) {
            Geofence geofence = new Geofence.Builder().setRequestId(id).setTransitionTypes(transition)
                    .setCircularRegion(location.getLatitude(), location.getLongitude(), 100)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).build();
            Parcel parcel = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(parcel, 0);
            geofences.add(parcel.marshall());
            parcel.recycle();
        }
        Intent registered = new Intent(context, ElderexService.class).setAction(ElderexService.ACTION_GEOFENCE_TRANSITION);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, registered, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent == null) {
            throw new IllegalStateException("No geofences registered");
        }
        Intent fillIn = new Intent();
        fillIn.putExtra("com.google.android.location.intent.extra.transition", transition);
        fillIn.putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
        fillIn.putExtra("com.google.android.location.intent.extra.triggering_location", location);
        pendingIntent.send(context, 0, fillIn);
    }
}
