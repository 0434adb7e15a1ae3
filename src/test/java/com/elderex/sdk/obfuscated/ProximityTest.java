/*
 * Robolectric tests that drive the SDK end to end against a local ElderexServer, with Bluetooth
 * switched on through ElderexDevice before each test. Each test starts the SDK, either through the
 * public ElderexSDK with system properties or through initialize with a namespace written to
 * shared preferences. It waits until the beacon or geofence manager is running with its areas
 * loaded, then feeds advertisements or geofence transitions and checks what reaches the shadow
 * NotificationManager. Server answers and notifications arrive from other threads, so await polls
 * the main looper until a condition holds, and settle lets stray work finish before a count is
 * asserted. tearDown nulls the static singleton fields of four SDK classes so the next test builds
 * them against its own application.
 */
package com.elderex.sdk.obfuscated;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;

import com.elderex.sdk.ElderexAreaDelegate;
import com.elderex.sdk.ElderexBeaconManager;
import com.elderex.sdk.ElderexCompletionCallback;
import com.elderex.sdk.ElderexGeofenceManager;
import com.elderex.sdk.ElderexSDK;
import com.elderex.sdk.ElderexUser;
import com.elderex.sdk.helper.UserRegistrationMgr;
import com.elderex.sdk.implementation.ElderexArea;
import com.elderex.sdk.implementation.ElderexBeacon;
import com.elderex.sdk.implementation.ElderexBeaconRegion;
import com.elderex.sdk.implementation.ElderexEvent;
import com.elderex.sdk.log.LogPostRequest;
import com.elderex.sdk.service.ElderexService;
import com.google.android.gms.location.Geofence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.ElderexDevice;
import stubs.ElderexServer;

/** Beacon and geofence events through the rules, from stubs/data/elderex/rules.json. */
@RunWith(RobolectricTestRunner.class)
public class ProximityTest {

    /**
     * Beacon UUID for the sky-ar namespace; the first test expects its major 100, minor 1 beacon
     * to produce the East view notification.
     */
    private static final String ZONES = "e2a5c100-5a1e-4b2d-9c3f-5ea7de000100";
    /**
     * Beacon UUID for the sdk-test namespace: minor 1 belongs to t-once, minor 3 to t-exit, and
     * minor 2 to an area that posts nothing in onlyAnOpenAreaNotifies.
     */
    private static final String TEST = "0e1de000-7e57-4000-8000-000000000001";

    private ElderexServer server;
    private Application app;
    /**
     * Set by startSdk or, in the first test, after registration succeeds; the helpers below read
     * its managers, so they must not run before one of those.
     */
    private com.elderex.sdk.implementation.ElderexSDK sdk;

    @Before
    public void setUp() throws Exception {
        server = new ElderexServer().start();
        app = RuntimeEnvironment.getApplication();
        ElderexDevice.bluetoothOn(app);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Cleared so that a later test using startSdk does not inherit the base URL and namespace
        // the first test set.
        System.clearProperty(ElderexSDK.BASE_URL_PROPERTY);
        System.clearProperty(ElderexSDK.NAMESPACE_PROPERTY);
        // The SDK's singletons outlive a test's application.
        for (Class<?> c : Arrays.asList(ElderexSDK.class, com.elderex.sdk.implementation.ElderexSDK.class,
                UserRegistrationMgr.class, LogPostRequest.class)) {
            for (Field f : c.getDeclaredFields()) {
                // Only fields typed as their own declaring class are reset, which picks out the
                // singleton slots and leaves other static state alone.
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    @Test
    public void zoneBeaconNotifiesOnceAfterRegistrationAndItsMaximumStopsTheNext() throws Exception {
        // Here the base URL and namespace go in through system properties, unlike startSdk, which
        // writes the namespace to preferences and passes the URL to initialize.
        System.setProperty(ElderexSDK.BASE_URL_PROPERTY, server.baseUrl());
        System.setProperty(ElderexSDK.NAMESPACE_PROPERTY, "sky-ar");
        // A one-slot array lets the anonymous callbacks report back; it stays null until either
        // callback runs, which is what the await below waits for.
        final String[] outcome = new String[1];
        ElderexSDK.getSharedInstance(app).setUserInformation(new ElderexUser() {
            public String userId() { return null; }
            public Map<String, String> properties() { return null; }
            public Collection<String> tags() { return Arrays.asList("EN", "questionnaire"); }
        }, new ElderexCompletionCallback() {
            public void onSuccess() { outcome[0] = "success"; }
            public void onError(String message) { outcome[0] = message; }
        });
        await(() -> outcome[0] != null);
        assertEquals("success", outcome[0]);
        // Read only after registration has reported success, instead of through startSdk.
        sdk = com.elderex.sdk.implementation.ElderexSDK.getInstance();
        // Robolectric does not run started services by itself, so the services started so far are
        // run here before the beacon manager can reach running.
        ElderexDevice.runStartedServices(app);
        // Waiting for zone-E's two rules ensures the advertisement below is matched against loaded
        // rules, not an empty area.
        await(() -> sdk.getBeaconManager().running && rules("zone-E") == 2);

        ElderexDevice.advertise(app, ZONES, 100, 1, -59, -65);
        await(() -> notifications().size() == 1);
        Notification n = notifications().get(0);
        assertEquals("You are at the East view. See what you can spot from here?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The beacon is treated as gone and then heard again. A second notification would need the
        // rule to allow another event, so the count must stay at 1.
        leaveAndComeBack(ZONES, 100, 1);
        // await cannot wait for something not to happen, so settle gives a late second
        // notification time to appear before the count is checked.
        settle();
        assertEquals(1, notifications().size());
    }

    @Test
    public void onlyAnOpenAreaNotifies() throws Exception {
        // The minor 2 beacon is advertised first, so the single notification that follows, from
        // minor 1, shows that minor 2 posted nothing.
        startBeacons(null);
        ElderexDevice.advertise(app, TEST, 1, 2, -59, -65);
        ElderexDevice.advertise(app, TEST, 1, 1, -59, -65);
        await(() -> notifications().size() == 1);
        settle();
        assertEquals(1, notifications().size());
        assertEquals("Entered t-once", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void exitRuleFiresOnceItsLatchTimeHasPassed() throws Exception {
        startBeacons(null);
        ElderexDevice.advertise(app, TEST, 1, 3, -59, -65);
        // Eleven simulated seconds of silence are not enough on their own: nothing is posted yet.
        // The exit notification only comes while await keeps idling afterwards.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(0, notifications().size());
        await(() -> notifications().size() == 1);
        assertEquals("Left t-exit", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void anAreaWithALatchedRuleStillSerializes() throws Exception {
        startBeacons(null);
        ElderexDevice.advertise(app, TEST, 1, 3, -59, -65);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        await(() -> notifications().size() == 1);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The t-exit area is taken after its rule has fired and latched, then round-tripped
        // through Java serialization; the copy keeps its id and a latch time of 1.
        new ObjectOutputStream(bytes).writeObject(sdk.getBeaconManager().findArea("t-exit"));
        ElderexArea copy = (ElderexArea) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("t-exit", copy.id());
        assertEquals(1, copy.mRules.iterator().next().antecedant().latchTime().intValue());
    }

    @Test
    public void aRegionForAnyMajorAndMinorStaysSoThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        new ElderexBeaconRegion(TEST, null, null).writeToParcel(parcel, 0);
        // Rewinding the parcel is required; without it createFromParcel would start reading at the
        // end of what was written.
        parcel.setDataPosition(0);
        ElderexBeaconRegion copy = ElderexBeaconRegion.CREATOR.createFromParcel(parcel);
        // Major and minor were null, and the copy still matches a beacon with arbitrary values 7
        // and 9, so "any" survives the parcel.
        assertTrue(copy.matchesBeacon(new ElderexBeacon(TEST, 7, 9, -59, -65)));
    }

    @Test
    public void theGeofenceManagerStoppingLeavesTheServiceToTheBeacons() throws Exception {
        startBeacons(null);
        // The service is told the geofence manager stopped while beacon monitoring is running;
        // after the service runs, the shadow shows it did not stop itself.
        app.startService(new Intent(app, ElderexService.class).setAction(ElderexService.ACTION_GEOFENCE_MANAGER_STOPPED));
        ElderexDevice.runStartedServices(app);
        assertFalse(shadowOf(sdk.service).isStoppedBySelf());
    }

    @Test
    public void delegateVetoCancelsAndUndoesTheCount() throws Exception {
        final List<String> asked = new ArrayList<>();
        startBeacons(new ElderexAreaDelegate() {
            public boolean shouldNotifyUserForEvent(ElderexEvent event) {
                asked.add(event.rule().id());
                // The answer is false for the first question only, so the first entry is vetoed
                // and any later one is allowed; asked records each rule id in order.
                return asked.size() > 1;
            }
            public void notifyUserForEvent(ElderexEvent event) { }
            public void notificationActionTriggeredForEvent(ElderexEvent event, String customAction) { }
        });
        ElderexDevice.advertise(app, TEST, 1, 1, -59, -65);
        await(() -> asked.size() == 1);
        settle();
        // The delegate was asked once, and its veto left no notification.
        assertEquals(0, notifications().size());

        // t-once allows one event: the veto gave it back, so the next entry notifies.
        leaveAndComeBack(TEST, 1, 1);
        await(() -> notifications().size() == 1);
        // Both questions came from the same rule, which shows the vetoed event did not use up
        // t-once's single allowed event.
        assertEquals(Arrays.asList("t-once-entry", "t-once-entry"), asked);
    }

    @Test
    public void geofenceTransitionFiresItsRule() throws Exception {
        startSdk("sdk-test");
        assertTrue(ElderexGeofenceManager.getInstance(sdk.getGeofenceManager()).start());
        ElderexDevice.runStartedServices(app);
        // Only one geofence area is expected on sdk-test, and the transition below must find it
        // loaded.
        await(() -> sdk.getGeofenceManager().running && sdk.getGeofenceManager().getAreas().size() == 1);

        Location here = new Location("gps");
        here.setLatitude(22.3034);
        here.setLongitude(114.1601);
        ElderexDevice.geofenceTransition(app, Geofence.GEOFENCE_TRANSITION_ENTER, here, "t-fence");
        // The transition is delivered as a service intent, so services are run again to process
        // it.
        ElderexDevice.runStartedServices(app);
        await(() -> notifications().size() == 1);
        assertEquals("Entered t-fence", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The manager keeps the location that came with the transition, checked to within 1e-9
        // degrees.
        assertEquals(22.3034, sdk.getGeofenceManager().lastLocation.getLatitude(), 1e-9);
    }

    private void startSdk(String namespace) {
        // commit writes synchronously, so the namespace is stored before initialize runs on the
        // next line.
        app.getSharedPreferences("com.elderex.sdk.PREFERENCE_ELDEREX", Context.MODE_PRIVATE).edit().putString("namespace", namespace).commit();
        sdk = com.elderex.sdk.implementation.ElderexSDK.initialize(app, server.baseUrl());
    }

    /** The SDK on the test namespace with beacon monitoring running and its regions fetched. */
    private void startBeacons(ElderexAreaDelegate delegate) throws Exception {
        startSdk("sdk-test");
        ElderexBeaconManager beacons = ElderexBeaconManager.getInstance(sdk.getBeaconManager());
        beacons.setDelegate(delegate);
        assertTrue(beacons.start());
        ElderexDevice.runStartedServices(app);
        // Three areas are expected for sdk-test: those at minors 1, 2 and 3 of TEST.
        await(() -> sdk.getBeaconManager().running && sdk.getBeaconManager().getAreas().size() == 3);
    }

    /** The beacon goes silent until it counts as gone, then is heard again. */
    private void leaveAndComeBack(String uuid, int major, int minor) {
        // Advances the main looper's clock by 11 s without real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        ElderexDevice.advertise(app, uuid, major, minor, -59, -65);
    }

    private int rules(String areaId) {
        ElderexArea area = sdk.getBeaconManager().findArea(areaId);
        // Returns 0 while the area has not been fetched, so await can poll this before the areas
        // load.
        return area == null ? 0 : area.mRules.size();
    }

    private List<Notification> notifications() {
        // Every notification posted during the test, read from the Robolectric shadow.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Lets whatever is under way (worker threads, main looper) finish. */
    private static void settle() throws Exception {
        // Ten rounds of a 50 ms sleep followed by a looper idle, so at least 500 ms of wall time.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Runs the main looper until the condition holds; answers and notifications come from other threads. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 s of wall time. The 20 ms sleep runs only after a false check, so a
        // condition already true returns after one idle with no sleep.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
            if (condition.call()) return;
        }
        // Thrown as AssertionError, so a timeout fails the test like any failed assertion.
        throw new AssertionError("timed out");
    }
}
