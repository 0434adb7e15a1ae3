/*
 * Robolectric tests of the two AR entry points, run against a local stub API server. Each test
 * opens a tutorial screen, presses its start button and builds the activity from the intent that
 * was started. One test checks the model world's page list and the pages it loads. The other loads
 * tours from the server, stores the east zone, and checks the points the location world gets
 * before and after the zone is left. setUp points the app at the stub server and resets the
 * preference singleton; tearDown stops the server.
 */
package com.Sky.AR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Sky.AR.Until.Prefs;
import com.Sky.AR.activity.ArHkSkylineTutorialActivity;
import com.Sky.AR.activity.ArMiniIccTutorialActivity;
import com.Sky.AR.ar.ARModelViewActivity;
import com.Sky.AR.data.TourData;
import com.Sky.AR.network.TourAPI;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.wikitude.architect.ArchitectView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import helper.StorageHelper;
import stubs.AppServer;

/**
 * Runs under the app's own application class, so its start-up code runs in every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class ArTest {
    /**
     * A fresh stub server for each test; its base url is passed to the app through the
     * sky.api.base system property.
     */
    AppServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = new AppServer().start();
        // Set before any activity in the test is built.
        System.setProperty("sky.api.base", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // The preference singleton must bind to this test's application.
        ReflectionHelpers.setStaticField(StorageHelper.class, "mHelper", null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 200 times, each time running 50 ms of main-looper time and sleeping 50 ms of
     * real time, so answers from worker threads can arrive and be delivered. The final check fails
     * the test if the condition still does not hold, after roughly 10 s at most.
     */
    void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /**
     * Shared start step: clicking tv_start must finish the tutorial. The intent it started is
     * returned so the test can build the next screen from it.
     */
    Intent startFrom(Activity tutorial) {
        tutorial.findViewById(R.id.tv_start).performClick();
        assertTrue(tutorial.isFinishing());
        return shadowOf(tutorial).getNextStartedActivity();
    }

    @Test
    public void miniIccStartOpensTheWorldWithItsEightPagesAndBackReturnsToTheTutorial() {
        Intent intent = startFrom(Robolectric.buildActivity(ArMiniIccTutorialActivity.class).setup().get());
        assertEquals(ARModelViewActivity.class.getName(), intent.getComponent().getClassName());

        ARModelViewActivity ar = Robolectric.buildActivity(ARModelViewActivity.class, intent).setup().get();
        ArchitectView world = ar.findViewById(R.id.architectView);
        // The first page's world is loaded as soon as the activity is set up.
        assertEquals("AR_fun/index_sky100_01.html", world.getLoadedUrl());
        assertEquals("Sky100 Model", ((TextView) ar.findViewById(R.id.tv_title)).getText().toString());
        // Opening the AR activity sets a preference flag keyed by the activity's class name.
        assertTrue(Prefs.getBoolean(ARModelViewActivity.class.getName(), false));

        LinearLayout pages = ar.findViewById(R.id.layout_pages);
        // Eight page entries, the last labelled "(BLANK)". Clicking the one at index 6 loads file
        // 07, so index i loads page number i + 1.
        assertEquals(8, pages.getChildCount());
        assertEquals("I LOVE SKY100", ((TextView) pages.getChildAt(0)).getText().toString());
        assertEquals("(BLANK)", ((TextView) pages.getChildAt(7)).getText().toString());
        pages.getChildAt(6).performClick();
        assertEquals("AR_fun/index_sky100_07.html", world.getLoadedUrl());

        // Back starts the tutorial again rather than only closing the AR screen.
        ar.onBackPressed();
        assertEquals(ArMiniIccTutorialActivity.class.getName(), shadowOf(ar).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void skylineStartHandsTheZonesToursToTheWorldAsJsonAndNoZoneAsEmpty() throws Exception {
        final Object[] answer = new Object[1];
        // The server's answer is read back as JSON text, and its "response" member is turned by
        // Gson into the TourData the app shares.
        TourAPI.get(app, (Response.Listener) o -> answer[0] = o, null);
        waitFor(() -> answer[0] != null);
        String response = new JSONObject(String.valueOf(answer[0])).optJSONObject("response").toString();
        TourData.getInstance(app).setData(new Gson().fromJson(response, TourData.class));
        // The latest view is set to "E" before the tutorial starts; the later checks expect
        // exactly one point for it.
        StorageHelper.getInstance(app).savePrefs(com.Sky.AR.settings.Config.latestView, "E");
        // Location permission and an enabled GPS provider are set before the tutorial, so the geo
        // activity starts with location available.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        Intent intent = startFrom(Robolectric.buildActivity(ArHkSkylineTutorialActivity.class).setup().get());
        assertEquals(SkyGeoLocationActivity.class.getName(), intent.getComponent().getClassName());
        SkyGeoLocationActivity geo = Robolectric.buildActivity(SkyGeoLocationActivity.class, intent).setup().get();
        assertTrue(Prefs.getBoolean(ARModelViewActivity.class.getName() + "GEO", false));

        // The points go to the world only once the device has a location.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(22.3034);
        here.setLongitude(114.1602);
        shadowOf(locationManager).simulateLocation(here);
        List<String> calls = ((ArchitectView) geo.findViewById(R.id.architectView)).getJavaScriptCalls();
        // Polled, because the points are handed over only after the simulated location is
        // delivered.
        waitFor(() -> calls.size() == 1);
        String call = calls.get(0);
        assertTrue(call, call.startsWith("World.loadPoisFromJsonData(") && call.endsWith(");"));
        // The text between the first "(" and the last ")" is parsed as a JSON array of points.
        JSONArray pois = new JSONArray(call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')));
        assertEquals(1, pois.length());
        assertEquals("21", pois.getJSONObject(0).getString("id"));
        assertEquals("Victoria Harbour", pois.getJSONObject(0).getString("name"));
        assertEquals("500", pois.getJSONObject(0).getString("altitude"));

        // Leaving the zone stores "", and the router refreshes the geo world: it gets no points.
        StorageHelper.getInstance(app).savePrefs(com.Sky.AR.settings.Config.latestView, "");
        MyApplication.getApplication().clearReality();
        // Exactly one more call is expected, and it carries an empty array.
        waitFor(() -> calls.size() == 2);
        assertEquals("World.loadPoisFromJsonData([]);", calls.get(1));
        geo.finish();
    }
}
