/*
 * Robolectric tests cover the tour features: the tour page inside MainActivity, the map, the
 * panorama in RoundActivity, landmark details, image zoom and the map tutorial. setUp points
 * sky.api.base at a local AppServer, clears the stored zone, map name, tutorial flags and
 * direction records, empties TourData and enables Bluetooth. inZone writes the zone and its
 * timestamp, which the screens check before letting the visitor in. Tests that need landmark data
 * call loadConfigAndTours first; started and waitFor poll the main looper; tearDown nulls the SDK
 * singletons.
 */
package com.Sky.AR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.Sky.AR.activity.LandmarkDetailActivity;
import com.Sky.AR.activity.MainActivity;
import com.Sky.AR.activity.MapActivity;
import com.Sky.AR.activity.MapTutorialActivity;
import com.Sky.AR.activity.RoundActivity;
import com.Sky.AR.activity.ZoomImageActivity;
import com.Sky.AR.adapter.LandmarkDetailAdapter;
import com.Sky.AR.data.ConfigData;
import com.Sky.AR.data.TourData;
import com.Sky.AR.fragment.TourFragment;
import com.Sky.AR.network.ConfigAPI;
import com.Sky.AR.network.TourAPI;
import com.Sky.AR.settings.Config;
import com.android.volley.Response;
import com.elderex.fragment.MapFragment;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import helper.StorageHelper;
import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class TourTest {
    AppServer server;
    Application app;
    StorageHelper storage;

    @Before
    public void setUp() throws Exception {
        server = new AppServer().start();
        System.setProperty("sky.api.base", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        storage = StorageHelper.getInstance(app);
        // The zone state as BeaconService leaves it before any beacon is heard; nothing seen yet.
        storage.savePrefs(Config.latestView, "");
        storage.savePrefs(Config.latestViewTs, 0);
        storage.savePrefs(Config.at_sky100, false);
        storage.savePrefs(Config.map_image_name, "");
        // Saving null clears the tutorial flags and the four direction records, so each screen
        // shows its first-run behaviour.
        for (String key : new String[]{Config.tutorial_camera, Config.tutorial_map, Config.tutorial_main,
                Config.viewN, Config.viewE, Config.viewS, Config.viewW}) {
            storage.saveObject(key, null);
        }
        // An empty TourData forces the tour page to load the tours from the server.
        TourData.getInstance(app).setData(new TourData());
        // Bluetooth is on by default; one test turns it off to reach the Bluetooth message.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // The screens start the Elderex SDK; its singletons outlive this test's application.
        for (Class<?> c : new Class<?>[]{com.elderex.sdk.ElderexSDK.class, com.elderex.sdk.implementation.ElderexSDK.class,
                com.elderex.sdk.helper.UserRegistrationMgr.class, com.elderex.sdk.log.LogPostRequest.class}) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                // Each static field typed as its own class is nulled through reflection, made
                // accessible first.
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** As BeaconService records the zone the visitor is facing, heard now. */
    void inZone(String zone) {
        storage.savePrefs(Config.latestView, zone);
        // The time is stored in whole seconds as an int; one test backdates it by 7200 s to reach
        // the expiry.
        storage.savePrefs(Config.latestViewTs, (int) (System.currentTimeMillis() / 1000));
    }

    void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 200 rounds, each running 50 ms of looper time and sleeping 50 ms, so at most about
        // 10 s.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /** The config and the tours from the stand-in, stored as the splash and tour screens store them. */
    void loadConfigAndTours() throws Exception {
        final List<Object> answers = new ArrayList<>();
        Response.Listener keep = answers::add;
        ConfigAPI.get(app, keep, null);
        // Waiting for the first answer before the second call keeps index 0 the config and index 1
        // the tours; both calls pass a null error listener.
        waitFor(() -> answers.size() == 1);
        TourAPI.get(app, keep, null);
        waitFor(() -> answers.size() == 2);
        Gson gson = new Gson();
        // Only each answer's response object is deserialised with Gson into the matching
        // singleton.
        ConfigData.getInstance(app).setData(gson.fromJson(response(answers.get(0)), ConfigData.class));
        TourData.getInstance(app).setData(gson.fromJson(response(answers.get(1)), TourData.class));
        TourData.getInstance(app).getTours().setAll();
    }

    static String response(Object answer) throws Exception {
        return new JSONObject(String.valueOf(answer)).optJSONObject("response").toString();
    }

    /** The next started activity of that class (waiting for it), skipping others started before it. */
    Intent started(android.app.Activity from, Class<?> cls) throws Exception {
        // The one-slot array lets the lambda record the match. Each poll drains the activity's
        // started intents until the match; others are dropped for good, so a later call cannot
        // find them.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static String latestMessage() {
        // Tests read gate refusals from the message of the most recently shown dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString();
    }

    @Test
    public void tourPageLoadsToursShowsLandmarkButtonAndGatesWithoutZone() throws Exception {
        // On site, main loads the four served tours and then shows the landmark button.
        storage.savePrefs(Config.at_sky100, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> TourData.getInstance(app).getTours().getAll().size() == 4);
        waitFor(() -> main.findViewById(R.id.iv_sight).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.iv_sight).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_landmark).getVisibility());

        // No zone and no map yet: both entries say the visitor is not on the deck.
        main.findViewById(R.id.iv_tour_2).performClick();
        assertEquals(app.getString(R.string.message_not_near_sky100), latestMessage());
        main.findViewById(R.id.iv_tour_1).performClick();
        assertEquals(app.getString(R.string.message_not_near_sky100), latestMessage());

        // Once a map image name is stored, tour 1 opens the map even with no zone.
        storage.savePrefs(Config.map_image_name, "deck_map");
        main.findViewById(R.id.iv_tour_1).performClick();
        started(main, MapActivity.class);
    }

    @Test
    public void anAnswerWithoutResponseOffersTheRetryOnTheTourPageAndTheMap() throws Exception {
        loadConfigAndTours();
        // Every request now gets the 500 answer. The tour page shows one retry offer, and with
        // zone E the camera in the map makes a second failing request, giving two offers at once.
        OneAnswerServer error = new OneAnswerServer("{\"meta\":{\"code\":500}}");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> retries() == 1);
        inZone("E");
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        map.get().findViewById(R.id.iv_camera).performClick();
        waitFor(() -> retries() == 2);
        error.stop();
        // The map is taken through its lifecycle to the end so it does not outlive the test.
        map.pause().stop().destroy();
    }

    /** Retry offers on screen. */
    long retries() {
        // Counts the showing dialogs whose tv_message equals message_no_network.
        String text = app.getString(R.string.message_no_network);
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(R.id.tv_message) != null
                && ((TextView) d.findViewById(R.id.tv_message)).getText().toString().equals(text)).count();
    }

    @Test
    public void landmarkDetailPagesBannersImageZoomsAndVideoOpensYouTube() throws Exception {
        loadConfigAndTours();
        // Landmark "21" from the served tours has two pages, a banner and a video.
        LandmarkDetailActivity detail = Robolectric.buildActivity(LandmarkDetailActivity.class,
                new Intent(app, LandmarkDetailActivity.class).putExtra(Config.landmark_id, "21")).setup().get();
        assertEquals("Victoria Harbour", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        ViewPager pager = detail.findViewById(R.id.viewPager);
        LandmarkDetailAdapter adapter = (LandmarkDetailAdapter) pager.getAdapter();
        assertEquals(2, adapter.getCount());

        // Tapping the banner starts the zoom screen and sets its static mUrl; the zoom screen is
        // then built without an intent and reads that field.
        adapter.getFragment(0).getView().findViewById(R.id.iv_photo).performClick();
        started(detail, ZoomImageActivity.class);
        assertTrue(ZoomImageActivity.mUrl.endsWith("/img/banner_e21_2e6fa7_640x360.png"));
        ZoomImageActivity zoom = Robolectric.buildActivity(ZoomImageActivity.class).setup().get();
        final ImageView photo = zoom.findViewById(R.id.iv_photo);
        // Waits until the image has loaded at the 640 px width of the served file.
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 640);

        View video = adapter.getFragment(1).getView();
        assertEquals(View.VISIBLE, video.findViewById(R.id.iv_play).getVisibility());
        video.findViewById(R.id.iv_photo).performClick();
        // The video page opens the YouTube scheme with the video id, without //.
        Intent youtube = shadowOf(detail).getNextStartedActivity();
        assertEquals("vnd.youtube:eastView001", youtube.getDataString());
    }

    @Test
    public void withAZoneCameraOpensThatZonesPanoramaWithItsLandmarks() throws Exception {
        loadConfigAndTours();
        inZone("E");
        // Zone E is heard now, and its direction record is marked as seen.
        storage.saveObject(Config.viewE, "view");
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        map.get().findViewById(R.id.iv_camera).performClick();
        Intent toRound = started(map.get(), RoundActivity.class);
        map.pause().stop().destroy();
        // The camera path sets this static flag on the tour fragment.
        assertTrue(TourFragment.showLandmark);

        RoundActivity round = Robolectric.buildActivity(RoundActivity.class, toRound).setup().get();
        WebView webView = round.findViewById(R.id.webView);
        // The panorama for zone E loads video_east.
        assertEquals(app.getString(R.string.video_east), shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, round.findViewById(R.id.iv_video).getVisibility());

        // First run: three tutorial steps, buttons ignored until the last one is gone.
        View shadow = round.findViewById(R.id.layout_shadow);
        assertEquals(View.VISIBLE, round.findViewById(R.id.layout_tutorial_1).getVisibility());
        // While tutorial step 1 shows, the landmark button is ignored.
        round.findViewById(R.id.iv_landmark).performClick();
        assertEquals(View.GONE, round.findViewById(R.id.layout_landmark).getVisibility());
        // One tap on the shadow moves to step 2, and two more remove the shadow and store the
        // tutorial flag as "yes".
        shadow.performClick();
        assertEquals(View.VISIBLE, round.findViewById(R.id.layout_tutorial_2).getVisibility());
        shadow.performClick();
        shadow.performClick();
        assertEquals(View.GONE, shadow.getVisibility());
        assertEquals("yes", storage.readObject(Config.tutorial_camera));

        // The landmark panel: every tour, the zone seen today without its shadow.
        round.findViewById(R.id.iv_landmark).performClick();
        final RecyclerView grid = round.findViewById(R.id.recyclerview);
        // Waits for one grid cell per loaded tour, four in all.
        waitFor(() -> grid.getChildCount() == 4);
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.iv_shadow).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.iv_shadow).getVisibility());
        grid.getChildAt(2).findViewById(R.id.iv_photo).performClick();
        assertEquals("31", started(round, LandmarkDetailActivity.class).getStringExtra(Config.landmark_id));

        // Panorama links with a tour_id are intercepted and open the detail for that id.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://sky100//tour?tour_id=41"));
        assertEquals("41", started(round, LandmarkDetailActivity.class).getStringExtra(Config.landmark_id));

        round.findViewById(R.id.iv_video).performClick();
        // This screen builds the YouTube link with //, unlike the detail page.
        assertEquals("vnd.youtube://eastView001", shadowOf(round).getNextStartedActivity().getDataString());

        // The map button starts the map and finishes the panorama.
        round.findViewById(R.id.iv_map).performClick();
        started(round, MapActivity.class);
        assertTrue(round.isFinishing());
    }

    @Test
    public void withoutARecentZoneOrBluetoothTheGatesRefuse() throws Exception {
        // With the tutorial already marked as done, the buttons respond at once; with no zone, the
        // map button is refused.
        storage.saveObject(Config.tutorial_camera, "yes");
        RoundActivity round = Robolectric.buildActivity(RoundActivity.class).setup().get();
        round.findViewById(R.id.iv_map).performClick();
        assertEquals(app.getString(R.string.message_not_near_sky100), latestMessage());

        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        // A zone heard two hours ago has expired and is cleared.
        inZone("W");
        // A timestamp 7200 s old counts as expired, so the camera refuses and latestView is reset
        // to "".
        storage.savePrefs(Config.latestViewTs, (int) (System.currentTimeMillis() / 1000) - 2 * 60 * 60);
        map.get().findViewById(R.id.iv_camera).performClick();
        assertEquals(app.getString(R.string.message_not_near_sky100), latestMessage());
        assertEquals("", storage.getPrefsString(Config.latestView));

        inZone("W");
        // A fresh zone with Bluetooth off gives the Bluetooth message instead.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        map.get().findViewById(R.id.iv_camera).performClick();
        assertEquals(app.getString(R.string.message_bluetooth_not_enable), latestMessage());
        map.pause().stop().destroy();
    }

    @Test
    public void mapShowsItsTutorialOnceThenTheMap() throws Exception {
        loadConfigAndTours();
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class).setup();
        // The map screen hosts the shared MapFragment instance.
        assertEquals(MapFragment.getInstance(), map.get().getSupportFragmentManager().findFragmentById(R.id.map_fragment));
        // With no map tutorial flag stored, opening the map starts the tutorial.
        Intent toTutorial = started(map.get(), MapTutorialActivity.class);
        map.pause().stop().destroy();

        MapTutorialActivity tutorial = Robolectric.buildActivity(MapTutorialActivity.class, toTutorial).setup().get();
        final ImageView sequence = tutorial.findViewById(R.id.iv_sequence);
        waitFor(() -> sequence.getDrawable() instanceof BitmapDrawable);
        // The first time, tv_start shows the overlay, and tapping the overlay finishes the
        // tutorial.
        tutorial.findViewById(R.id.tv_start).performClick();
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.layout_tutorial).getVisibility());
        tutorial.findViewById(R.id.layout_tutorial).performClick();
        assertTrue(tutorial.isFinishing());

        // The first run is remembered, so on a second run tv_start finishes the tutorial at once.
        MapTutorialActivity again = Robolectric.buildActivity(MapTutorialActivity.class, toTutorial).setup().get();
        again.findViewById(R.id.tv_start).performClick();
        assertTrue(again.isFinishing());
    }
}
