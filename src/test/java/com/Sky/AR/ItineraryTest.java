/*
 * Robolectric tests that drive the itinerary list and the zip download screen against a local
 * AppServer, started fresh before each test and stopped after it. setUp points the app at the
 * server through the sky.api.base system property. The zip test also sets sky.zip.url, which
 * tearDown clears. Both screens fill from network replies that arrive off the test thread, so each
 * check waits through waitFor, which advances the main looper while real time passes.
 */
package com.Sky.AR;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Sky.AR.activity.AboutUsActivity;
import com.Sky.AR.activity.DownloadZipActivity;
import com.Sky.AR.activity.ItineraryListActivity;
import com.Sky.AR.holder.RouteListHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.AppServer;

/** Itinerary routes and locations from the stand-in; its zip downloaded and unzipped. */
@RunWith(RobolectricTestRunner.class)
public class ItineraryTest {
    /**
     * Created and started in setUp; the zip test builds its zip URL by replacing the /api/ part of
     * this server's baseUrl().
     */
    AppServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = new AppServer().start();
        // Set before any screen is built, so the requests the screens make go to the local server.
        System.setProperty("sky.api.base", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
        // Only the zip URL needs clearing here, because the next setUp overwrites sky.api.base.
        System.clearProperty("sky.zip.url");
    }

    /**
     * Polls up to 200 times. Each round runs the main-looper tasks due in the next 50 ms, then
     * sleeps 50 ms of real time so background threads can deliver, which gives about ten seconds
     * in all. The condition is called again after the loop, so it must tolerate repeated calls,
     * and assertTrue fails the test if it never held.
     */
    void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /**
     * Casts the child at index to TextView; an index past the end gives a null child and fails
     * with a NullPointerException.
     */
    static String text(LinearLayout layout, int index) {
        return ((TextView) layout.getChildAt(index)).getText().toString();
    }

    @Test
    public void routesShowAsTabsAndEachTabListsItsLocations() throws Exception {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        about.findViewById(R.id.layout_itinerary).performClick();
        Intent intent = null;
        // Drains every intent the click started and keeps the last one naming
        // ItineraryListActivity, so any other screens started on the way are ignored.
        for (Intent i; (i = shadowOf(about).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(ItineraryListActivity.class.getName())) intent = i;
        }
        ItineraryListActivity screen = Robolectric.buildActivity(ItineraryListActivity.class, intent).setup().get();
        final RecyclerView tabs = screen.findViewById(R.id.recyclerview_route);
        final LinearLayout locations = screen.findViewById(R.id.layout_location);

        // The first route is selected and its three locations are listed, each with coordinates.
        waitFor(() -> locations.getChildCount() == 6 && tabs.getChildCount() == 2);
        // Six children for three locations means each location adds two TextViews, a numbered name
        // followed by its coordinates. Index 0 is the first name, 1 its coordinates and 4 the
        // third name.
        RouteListHolder first = (RouteListHolder) tabs.findViewHolderForAdapterPosition(0);
        RouteListHolder second = (RouteListHolder) tabs.findViewHolderForAdapterPosition(1);
        assertEquals("Harbour walk", first.tvRoute.getText().toString());
        assertEquals("Heritage trail", second.tvRoute.getText().toString());
        // The selected route's tab is marked by the blue_2 text colour.
        assertEquals(app.getResources().getColor(R.color.blue_2), first.tvRoute.getCurrentTextColor());
        assertEquals("1. Star Ferry Pier", text(locations, 0));
        assertEquals("22.2938, 114.1686", text(locations, 1));
        assertEquals("3. West Kowloon Waterfront", text(locations, 4));

        // Selecting the second route reloads the list. The wait also checks the static loading
        // flag, so the assertions run only after the reply is applied; four children mean two
        // locations.
        second.tvRoute.performClick();
        waitFor(() -> locations.getChildCount() == 4 && !ItineraryListActivity.loading);
        assertEquals("1. Tin Hau Temple", text(locations, 0));
        assertEquals("2. Kowloon Park", text(locations, 2));
        // Half a second of looper time lets the tab list rebind, and the holders are fetched again
        // because the earlier ones may no longer be bound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        first = (RouteListHolder) tabs.findViewHolderForAdapterPosition(0);
        second = (RouteListHolder) tabs.findViewHolderForAdapterPosition(1);
        // The two tab colours have swapped: the newly selected tab is blue_2 and the first one is
        // grey_dark.
        assertEquals(app.getResources().getColor(R.color.blue_2), second.tvRoute.getCurrentTextColor());
        assertEquals(app.getResources().getColor(R.color.grey_dark), first.tvRoute.getCurrentTextColor());
    }

    @Test
    public void downloadScreenFetchesTheZipAndUnzipsItsFiles() throws Exception {
        System.setProperty("sky.zip.url", server.baseUrl().replace("/api/", "/content.zip"));
        Robolectric.buildActivity(DownloadZipActivity.class).setup();
        final File unzipped = new File(app.getFilesDir(), "content");
        // A relative path, resolved from the test's working directory; every file in it is
        // compared by content with its unpacked copy.
        File source = new File("stubs/data/app/content");
        // The wait checks two known entries only; the loop below then compares the bytes of every
        // source file, using the file name as the failure message.
        waitFor(() -> new File(unzipped, "readme.txt").isFile() && new File(unzipped, "index.html").isFile());
        for (String name : source.list()) {
            assertArrayEquals(name, Files.readAllBytes(new File(source, name).toPath()),
                    Files.readAllBytes(new File(unzipped, name).toPath()));
        }
    }
}
