/*
 * Robolectric tests that run the app against two stub servers, one for the app API and one for the
 * Elderex SDK, plus a stub Bluetooth device. startMain goes through the splash into the main
 * screen and waits until the beacon service has loaded the deck's rules. Each test then advertises
 * a beacon or simulates a geofence entry and checks the resulting dialog, stored preferences,
 * started activity or notification. tearDown stops both servers, clears the SDK system properties
 * and nulls the SDK singletons, so each test starts with new SDK instances.
 */
package com.Sky.AR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.Sky.AR.activity.AboutUsActivity;
import com.Sky.AR.activity.MainActivity;
import com.Sky.AR.activity.MapActivity;
import com.Sky.AR.activity.RewardsActivity;
import com.Sky.AR.activity.RoundActivity;
import com.Sky.AR.activity.SplashScreen;
import com.Sky.AR.settings.Config;
import com.elderex.sdk.ElderexSDK;
import com.elderex.sdk.helper.UserRegistrationMgr;
import com.elderex.sdk.implementation.ElderexArea;
import com.elderex.sdk.log.LogPostRequest;
import com.google.android.gms.location.Geofence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import helper.StorageHelper;
import stubs.AppServer;
import stubs.ElderexDevice;
import stubs.ElderexServer;

/** Beacons heard by the Elderex SDK (rules from stubs/data/elderex/rules.json) become the app's messages and zone state. */
@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {

    /**
     * The beacon id that every advertisement in these tests carries.
     */
    private static final String DECK = "e2a5c100-5a1e-4b2d-9c3f-5ea7de000100";

    private AppServer appServer;
    private ElderexServer elderex;
    private Application app;
    private StorageHelper storage;

    @Before
    public void setUp() throws Exception {
        appServer = new AppServer().start();
        elderex = new ElderexServer().start();
        System.setProperty("sky.api.base", appServer.baseUrl());
        // These must be set before startMain builds the main screen, which starts the beacon
        // service.
        System.setProperty(ElderexSDK.BASE_URL_PROPERTY, elderex.baseUrl());
        System.setProperty(ElderexSDK.NAMESPACE_PROPERTY, "sky-ar");
        app = RuntimeEnvironment.getApplication();
        storage = StorageHelper.getInstance(app);
        // Bluetooth is switched on in the stub device before any screen starts.
        ElderexDevice.bluetoothOn(app);
    }

    @After
    public void tearDown() throws Exception {
        appServer.stop();
        elderex.stop();
        System.clearProperty(ElderexSDK.BASE_URL_PROPERTY);
        System.clearProperty(ElderexSDK.NAMESPACE_PROPERTY);
        // The SDK's singletons outlive a test's application.
        for (Class<?> c : Arrays.asList(ElderexSDK.class, com.elderex.sdk.implementation.ElderexSDK.class,
                UserRegistrationMgr.class, LogPostRequest.class)) {
            for (Field f : c.getDeclaredFields()) {
                // Only static fields whose type is the declaring class itself are cleared, that
                // is, the singleton instances; other static state is kept.
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    @Test
    public void zoneBeaconShowsItsMessageOnceAndOpensTheTourGates() throws Exception {
        MainActivity main = startMain().get();
        // The value after DECK picks the rule that fires: in these tests 100 gives the zone
        // message, 200 the coupon, 400 the AR offer and 500 the web link.
        ElderexDevice.advertise(app, DECK, 100, 1, -59, -65);
        await(() -> message(ShadowDialog.getLatestDialog()).startsWith("You are at the East view"));
        Dialog zoneMessage = ShadowDialog.getLatestDialog();
        assertEquals("E", storage.getPrefsString(Config.latestView));
        // The zone time stamp is stored in epoch seconds and must lie within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - storage.getPrefsInt(Config.latestViewTs)) < 60);
        assertEquals("map_east", storage.getPrefsString(Config.map_image_name));
        assertTrue(storage.getPrefsBoolean(Config.at_sky100));
        // tv_cancel closes the message without starting anything.
        zoneMessage.findViewById(R.id.tv_cancel).performClick();

        // Back in the zone the same day: no second message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The same advertisement again, after 11 s of looper time.
        ElderexDevice.advertise(app, DECK, 100, 1, -59, -65);
        // settle is used instead of await because the expected outcome is that nothing new
        // appears; it only gives other threads about half a second.
        settle();
        // assertSame proves that no newer dialog was created.
        assertSame(zoneMessage, ShadowDialog.getLatestDialog());

        // With the zone stored, tour 2 opens RoundActivity and tour 1 opens MapActivity. The first
        // is awaited, so a start that comes late is still seen.
        main.findViewById(R.id.iv_tour_2).performClick();
        await(() -> started(main, RoundActivity.class));
        main.findViewById(R.id.iv_tour_1).performClick();
        assertTrue(started(main, MapActivity.class));
    }

    @Test
    public void couponBeaconStoresTheCouponAndItsDialogOpensRewards() throws Exception {
        MainActivity main = startMain().get();
        ElderexDevice.advertise(app, DECK, 200, 1, -59, -60);
        await(() -> message(ShadowDialog.getLatestDialog()).startsWith("A new coupon is waiting"));
        // The coupon id is added to a list stored as an object under Config.beacon.
        assertTrue(((List<?>) storage.readObject(Config.beacon)).contains("102"));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(started(main, RewardsActivity.class));
    }

    @Test
    public void couponDialogOpensRewardsAlsoWhenTheMainScreenIsGone() throws Exception {
        ActivityController<MainActivity> main = startMain();
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // The main screen is destroyed while the about screen stays. The coupon's confirm button
        // must then start Rewards from the remaining activity.
        main.pause().stop().destroy();
        ElderexDevice.advertise(app, DECK, 200, 1, -59, -60);
        await(() -> message(ShadowDialog.getLatestDialog()).startsWith("A new coupon is waiting"));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(started(about, RewardsActivity.class));
    }

    @Test
    public void webLinkAndArRulesOfferTheirLinkAndTheArPage() throws Exception {
        MainActivity main = startMain().get();
        ElderexDevice.advertise(app, DECK, 500, 1, -59, -60);
        await(() -> message(ShadowDialog.getLatestDialog()).startsWith("See today's events"));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        // The web link's confirm starts a VIEW intent from the application, not from the main
        // activity.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/deck/events", browser.getDataString());

        ElderexDevice.advertise(app, DECK, 400, 1, -59, -60);
        await(() -> message(ShadowDialog.getLatestDialog()).startsWith("Try the AR view"));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        // The AR rule's confirm moves the main pager to page 1 instead of starting an activity.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void geofenceEntryShowsItsMessageThroughTheSameDelegate() throws Exception {
        startMain();
        final com.elderex.sdk.implementation.ElderexSDK sdk = com.elderex.sdk.implementation.ElderexSDK.getInstance(app);
        // Waits until the geofence manager is running with its single area loaded.
        await(() -> sdk.getGeofenceManager().running && sdk.getGeofenceManager().getAreas().size() == 1);
        Location deck = new Location("gps");
        deck.setLatitude(22.3034);
        deck.setLongitude(114.1602);
        await(() -> { // once the geofences are registered with Play services
            // Run on each round so that services the app started get to execute before the
            // transition is tried.
            ElderexDevice.runStartedServices(app);
            try {
                ElderexDevice.geofenceTransition(app, Geofence.GEOFENCE_TRANSITION_ENTER, deck, "icc-tower");
                return true;
            } catch (IllegalStateException notYet) {
                return false;
            }
        });
        // The transition is handled through started services, so they are run again on each round
        // until the dialog shows.
        await(() -> {
            ElderexDevice.runStartedServices(app);
            return message(ShadowDialog.getLatestDialog()).startsWith("Welcome to the deck!");
        });
    }

    @Test
    public void inTheBackgroundTheCouponEventPostsANotificationOpeningTheSplash() throws Exception {
        ActivityController<MainActivity> main = startMain();
        // Paused and stopped but not destroyed, the app is in the background, and the coupon event
        // becomes a notification instead of a dialog.
        main.pause().stop();
        ElderexDevice.advertise(app, DECK, 200, 1, -59, -60);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("A new coupon is waiting for you. Open your rewards?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification opens the splash screen, the same entry point as the launcher.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());
    }

    /**
     * The start command: the launcher's splash loads the config and opens the main screen, which
     * starts BeaconService and registers the user; waits until the deck's rules for that user are in.
     */
    private ActivityController<MainActivity> startMain() throws Exception {
        // Location permission is granted before the splash is built.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        final Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the latest started intent, and the wait ends
        // once that intent targets MainActivity.
        await(() -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(MainActivity.class.getName()));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        splash.pause().stop().destroy(); // finished: the system takes it down once main shows
        final com.elderex.sdk.implementation.ElderexSDK sdk = com.elderex.sdk.implementation.ElderexSDK.getInstance(app);
        // Ready only when the beacon manager is running and area "zone-E" holds both of its rules.
        // Started services run on each round so the beacon service gets to start.
        await(() -> {
            ElderexDevice.runStartedServices(app);
            for (com.elderex.sdk.ElderexArea area : sdk.getBeaconManager().getAreas()) {
                if (area.id().equals("zone-E")) return sdk.getBeaconManager().running && ((ElderexArea) area).mRules.size() == 2;
            }
            return false;
        });
        return main;
    }

    /**
     * Gives "" for a missing dialog or message view, so await conditions can call startsWith
     * before any dialog exists.
     */
    private static String message(Dialog dialog) {
        TextView text = dialog == null ? null : (TextView) dialog.findViewById(R.id.tv_message);
        return text == null ? "" : text.getText().toString();
    }

    private static boolean started(android.app.Activity from, Class<?> cls) {
        // getNextStartedActivity removes each intent it returns, so the intents checked here are
        // consumed, and a later call cannot find them again.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return true;
        }
        return false;
    }

    private static void settle() throws Exception {
        // About half a second: ten rounds of a 50 ms sleep, each followed by running whatever the
        // main looper has due.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until the condition holds; answers come from other threads. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 s of wall time. Each round runs 50 ms of looper time, checks the
        // condition, then sleeps 20 ms so other threads can answer.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
        }
        // Reached only when the condition never held within the 10 s.
        throw new AssertionError("timed out");
    }
}
