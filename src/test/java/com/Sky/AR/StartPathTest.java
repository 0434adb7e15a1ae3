/*
 * Robolectric tests drive the app's start path: SplashScreen fetching its config, then
 * MainActivity, the menu, the about pages, the main tutorial and the rating prompt. The config
 * comes from a local AppServer whose address is published under the sky.api.base system property,
 * and the SDK talks to an ElderexServer. Each test builds activities and reads what they launched
 * through the application's shadow. nextScreen skips runtime permission requests, and waitFor
 * polls asynchronous work while advancing the main looper. setUp and tearDown start and stop both
 * servers and null static singletons, so state from one test does not reach the next.
 */
package com.Sky.AR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.Sky.AR.Until.Prefs;
import com.Sky.AR.activity.AboutUsActivity;
import com.Sky.AR.activity.AboutWebActivity;
import com.Sky.AR.activity.MainActivity;
import com.Sky.AR.activity.MainTutorialActivity;
import com.Sky.AR.activity.MenuActivity;
import com.Sky.AR.activity.MomentActivity;
import com.Sky.AR.activity.PhotoFrameActivity;
import com.Sky.AR.activity.RewardsActivity;
import com.Sky.AR.activity.SplashScreen;
import com.Sky.AR.activity.WebActivity;
import com.Sky.AR.fragment.ArFragment;
import com.Sky.AR.fragment.MomentFragment;
import com.Sky.AR.fragment.PhotoFrameFragment;
import com.Sky.AR.fragment.TourFragment;
import com.Sky.AR.settings.Config;
import com.elderex.sdk.ElderexSDK;
import com.elderex.sdk.helper.UserRegistrationMgr;
import com.elderex.sdk.log.LogPostRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import helper.StorageHelper;
import stubs.AppServer;
import stubs.ElderexServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPathTest {
    /**
     * Action of the intent recorded when an activity asks for runtime permissions; nextScreen
     * skips intents carrying it, and the location test answers one.
     */
    private static final String ASK = "android.content.pm.action.REQUEST_PERMISSIONS";
    AppServer server;
    ElderexServer elderex;
    Application app;

    @Before
    public void setUp() throws Exception {
        // start() also publishes this server's base url under sky.api.base, so the app's requests
        // reach it.
        server = start(new AppServer());
        elderex = new ElderexServer().start();
        // Hands the ElderexServer's address to the SDK through its base-url property before any
        // screen is built.
        System.setProperty(ElderexSDK.BASE_URL_PROPERTY, elderex.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // the helper keeps the preferences of the first test's application
        ReflectionHelpers.setStaticField(StorageHelper.class, "mHelper", null);
    }

    @After
    public void tearDown() {
        // server always holds the latest instance, because tests that swap servers reassign the
        // field after stopping the old one.
        server.stop();
        elderex.stop();
        // the splash and main start the Elderex SDK, whose singletons outlive this application
        for (Class<?> c : new Class<?>[]{ElderexSDK.class, com.elderex.sdk.implementation.ElderexSDK.class,
                UserRegistrationMgr.class, LogPostRequest.class}) {
            // For each listed class, every static field whose type is that class itself is set to
            // null, so the next test's application builds a fresh instance; static fields of other
            // types are left as they are.
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) ReflectionHelpers.setStaticField(c, f.getName(), null);
            }
        }
    }

    /**
     * Tests that replace the server mid-test call this again, so sky.api.base follows the new
     * server.
     */
    AppServer start(AppServer s) throws Exception {
        s.start();
        System.setProperty("sky.api.base", s.baseUrl());
        return s;
    }

    /**
     * Polls up to 200 rounds. Each round runs main-looper tasks due within 100 ms of virtual time,
     * then sleeps 50 ms of real time so background threads can post their answers; at worst that
     * is 20 s of looper time and 10 s of real time. If the condition never held, the final assert
     * fails the test.
     */
    void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    /** The next screen the app started, past permission requests. */
    Intent nextScreen() {
        Intent next;
        // Started intents are consumed in order, so a returned null means nothing else was
        // started; permission requests are dropped along the way.
        do next = shadowOf(app).getNextStartedActivity(); while (next != null && ASK.equals(next.getAction()));
        return next;
    }

    /**
     * Returns the first showing dialog whose tv_message text equals the given string resource, or
     * null when none matches; dialogs without that view are passed over.
     */
    Dialog dialogSaying(int message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView tv = d.findViewById(R.id.tv_message);
            if (d.isShowing() && tv != null && tv.getText().toString().equals(app.getString(message))) return d;
        }
        return null;
    }

    /**
     * Main is built from the exact intent the splash started, so any extras the splash passed on
     * reach it.
     */
    ActivityController<MainActivity> splashToMain() throws Exception {
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(() -> splash.isFinishing());
        Intent main = nextScreen();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    @Test
    public void splashShowsTheImageOfTheTimeOfDayThenMain() throws Exception {
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(() -> splash.isFinishing());
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.layout_splash).getVisibility());
        // stand-in config: day 06:00-18:00, sunset to 19:30, then night; images in these colours
        LocalTime now = LocalTime.now().withSecond(0).withNano(0);
        // The expected value follows the current wall-clock time. At 18:45 neither outer bound
        // holds but it is after 18:00, so the second value is expected. At exactly 19:30, isAfter
        // is false, so the second value still applies.
        int expected = now.isBefore(LocalTime.of(6, 0)) || now.isAfter(LocalTime.of(19, 30)) ? 0x1a2340
                : now.isAfter(LocalTime.of(18, 0)) ? 0xff8c42 : 0x87ceeb;
        Bitmap shown = ((BitmapDrawable) ((ImageView) splash.findViewById(R.id.iv_splash)).getDrawable()).getBitmap();
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // Checks the three low bytes (shifts 0, 8 and 16), each within 8 of the expected value, so
        // small differences in the decoded pixels still pass; alpha is not compared.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue(Math.abs((pixel >> shift & 0xff) - (expected >> shift & 0xff)) <= 8);
        }
    }

    @Test
    public void forcedUpdateShowsItsDialogAndStopsThere() throws Exception {
        server.stop();
        // Only plain files of the data directory are copied to a temporary one, so the edit below
        // never touches the shared stub data.
        Path data = Files.createTempDirectory("app");
        for (File f : new File("stubs/data/app").listFiles()) if (f.isFile()) Files.copy(f.toPath(), data.resolve(f.getName()));
        Path config = data.resolve("config.json");
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(config), StandardCharsets.UTF_8)).getAsJsonObject();
        // The test expects this block, enabled with version_android "12", to make the splash
        // demand an update.
        json.getAsJsonObject("force_update").addProperty("version_android", "12");
        json.getAsJsonObject("force_update").addProperty("enable", true);
        Files.write(config, json.toString().getBytes(StandardCharsets.UTF_8));
        // The field takes the new server so tearDown stops it.
        server = start(new AppServer(data.toFile()));

        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.message_force_update), shadowOf(update).getMessage().toString());
        // Runs 3 s of looper time (30 × 100 ms) to show that the splash does not move on by itself
        // while the dialog is up.
        for (int i = 0; i < 30; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(nextScreen());
        assertFalse(splash.isFinishing());

        // The positive button opens the store details page for the package and finishes the
        // splash.
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.Sky.AR", nextScreen().getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void networkFailureOffersRetryWhichGoesOn() throws Exception {
        // With no server listening, the config request fails and the splash shows its retry
        // dialog.
        server.stop();
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(() -> dialogSaying(R.string.message_no_network_config) != null);
        Dialog retry = dialogSaying(R.string.message_no_network_config);
        assertEquals(app.getString(R.string.button_retry), ((TextView) retry.findViewById(R.id.tv_confirm)).getText().toString());

        // A fresh server is started before retry is pressed, so the retried request succeeds and
        // the splash goes on to main.
        server = start(new AppServer());
        retry.findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> splash.isFinishing());
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void anAnswerWithoutResponseOffersTheRetryToo() throws Exception {
        // The answer carries meta code 500 and no response field; the test expects the same retry
        // dialog as for a network failure.
        OneAnswerServer error = new OneAnswerServer("{\"meta\":{\"code\":500}}");
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        waitFor(() -> dialogSaying(R.string.message_no_network_config) != null);
        error.stop();

        // The property is set back to the regular server so the retried request reaches it.
        System.setProperty("sky.api.base", server.baseUrl());
        dialogSaying(R.string.message_no_network_config).findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> splash.isFinishing());
    }

    @Test
    public void locationGrantAtTheVenueKeepsTheUserOnSite() throws Exception {
        LocationManager location = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // With GPS enabled, the first thing the splash starts is a permission request.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(ASK, ask.getAction());
        String[] names = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Every requested permission is granted. The result has one zero per name, and zero equals
        // PackageManager.PERMISSION_GRANTED, so the splash sees all of them granted.
        shadowOf(app).grantPermissions(names);
        shadowOf(splash).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
        // After the grant, the splash has registered for location updates.
        assertFalse(shadowOf(location).getRequestLocationUpdateListeners().isEmpty());

        Location venue = new Location(LocationManager.GPS_PROVIDER);
        venue.setLatitude(22.3034);
        venue.setLongitude(114.1602);
        venue.setTime(System.currentTimeMillis());
        // The fix, timestamped now, goes to the registered listeners; the test expects these
        // coordinates to count as on site.
        shadowOf(location).simulateLocation(venue);
        waitFor(() -> splash.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the splash's last checks
        // The static flag stays false on site, so the about page is not forced later.
        assertFalse(SplashScreen.showAboutUs);
        // on site, a first start shows the tutorial rather than the menu
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, nextScreen()).setup();
        assertEquals(MainTutorialActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertNotNull(main.get());
    }

    @Test
    public void mainShowsItsFourPagesAndTheWeatherOfTheConfig() throws Exception {
        // splashToMain has already asserted that the splash chose main.
        MainActivity main = splashToMain().get();
        ViewPager pager = main.findViewById(R.id.viewPager);
        assertEquals(4, pager.getAdapter().getCount());
        Set<Class<?>> pages = new HashSet<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f.getView() != null) pages.add(f.getClass());
        assertTrue(pages.containsAll(Arrays.asList(TourFragment.class, ArFragment.class, MomentFragment.class, PhotoFrameFragment.class)));
        // The weather icon and the time come from the config served by AppServer, not from the
        // clock.
        assertEquals(R.drawable.weather_50, shadowOf(((ImageView) main.findViewById(R.id.iv_weather)).getDrawable()).getCreatedFromResId());
        assertEquals("18:05", ((TextView) main.findViewById(R.id.tv_time)).getText().toString());
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        splashToMain();
        // off site (no location): main opened the menu, which opens about us once
        Robolectric.buildActivity(MenuActivity.class, nextScreen()).setup();
        assertEquals(AboutUsActivity.class.getName(), nextScreen().getComponent().getClassName());

        // Parallel arrays give, for the i-th row, the screen it must start and, for web rows, the
        // url WebActivity must load; null means no page check.
        int[] rows = {R.id.layout_about, R.id.layout_rewards, R.id.layout_post_card, R.id.layout_tripadvisor};
        Class<?>[] opened = {AboutUsActivity.class, RewardsActivity.class, WebActivity.class, WebActivity.class};
        String[] links = {null, null, app.getString(R.string.post_card), app.getString(R.string.tripadvisor)};
        for (int i = 0; i < rows.length; i++) {
            // A fresh menu per row means nextScreen returns only the intent this row's click
            // started.
            Robolectric.buildActivity(MenuActivity.class).setup().get().findViewById(rows[i]).performClick();
            Intent next = nextScreen();
            assertEquals(opened[i].getName(), next.getComponent().getClassName());
            if (links[i] != null) {
                WebActivity web = Robolectric.buildActivity(WebActivity.class, next).setup().get();
                assertEquals(links[i], shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
            }
        }
        // The settings row opens the app-details settings for this package.
        Robolectric.buildActivity(MenuActivity.class).setup().get().findViewById(R.id.layout_settings).performClick();
        Intent settings = nextScreen();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.Sky.AR", settings.getDataString());

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.layout_language).performClick();
        // The language row first shows a confirm dialog, and confirming opens the system locale
        // settings.
        dialogSaying(R.string.message_language).findViewById(R.id.tv_confirm).performClick();
        assertEquals(Settings.ACTION_LOCALE_SETTINGS, nextScreen().getAction());
        // The moment row starts no screen: it moves main's static pager to index 2 and closes the
        // menu.
        menu.findViewById(R.id.layout_moment).performClick();
        assertEquals(2, MainActivity.viewPager.getCurrentItem());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void aboutRowOpensItsPageWithItsLink() throws Exception {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // With no tutorial record saved, opening about us starts the main tutorial first.
        assertEquals(MainTutorialActivity.class.getName(), nextScreen().getComponent().getClassName());
        about.findViewById(R.id.layout_ticket).performClick();
        Intent page = nextScreen();
        // The Config.from extra tells AboutWebActivity which row was chosen; "ticket" selects
        // about_link_2 and the ticket title.
        assertEquals("ticket", page.getStringExtra(Config.from));

        AboutWebActivity web = Robolectric.buildActivity(AboutWebActivity.class, page).setup().get();
        WebView view = web.findViewById(R.id.webView);
        assertEquals(app.getString(R.string.about_link_2), shadowOf(view).getLastLoadedUrl());
        assertEquals(app.getString(R.string.ticket_information), ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
        // links followed inside the page come back without the site's header
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.example.com/a?b=1"));
        assertEquals("https://www.example.com/a?b=1&skip_header=YES", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void tutorialHasSevenPagesAndTheLastSkips() throws Exception {
        MainTutorialActivity tutorial = Robolectric.buildActivity(MainTutorialActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.viewPager);
        assertEquals(7, pager.getAdapter().getCount());
        // The skip label is hidden on the first page.
        assertEquals(View.INVISIBLE, page(tutorial, 0).findViewById(R.id.tv_skip).getVisibility());
        // Jumps to the last page without animation, then idles so the pager creates that page's
        // fragment.
        pager.setCurrentItem(6, false);
        shadowOf(Looper.getMainLooper()).idle();
        View last = page(tutorial, 6);
        assertEquals(app.getString(R.string.tutorial_main_title_7), ((TextView) last.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, last.findViewById(R.id.tv_skip).getVisibility());
        last.findViewById(R.id.tv_skip).performClick();
        assertTrue(tutorial.isFinishing());
    }

    View page(MainTutorialActivity tutorial, int position) {
        for (Fragment f : tutorial.getSupportFragmentManager().getFragments()) {
            // Only fragments the pager has already created are searched, so a page that was never
            // built yields null.
            if (f.getArguments().getInt(Config.position) == position) return f.getView();
        }
        return null;
    }

    @Test
    public void ratingPromptComesOnceAfterFourVisitedScreens() throws Exception {
        // The tutorial is marked as seen so about us does not start it. Visited screens are
        // booleans in Prefs keyed by class name; two are set here.
        StorageHelper.getInstance(app).saveObject(Config.tutorial_main, "yes");
        Prefs.putBoolean(RewardsActivity.class.getName(), true);
        Prefs.putBoolean(MomentActivity.class.getName(), true);
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class).setup();
        visitAboutUs(menu); // with about us: 3 screens
        assertNull(dialogSaying(R.string.message_rating));

        // A fourth visited screen makes the prompt appear when the menu resumes.
        Prefs.putBoolean(PhotoFrameActivity.class.getName(), true);
        visitAboutUs(menu); // 4 screens
        Dialog rating = dialogSaying(R.string.message_rating);
        assertNotNull(rating);
        rating.findViewById(R.id.tv_confirm).performClick();
        // Confirming opens the store page.
        assertEquals(app.getString(R.string.sky100_google_play), shadowOf(app).getNextStartedActivity().getDataString());

        // A later return to the menu shows no prompt, so it comes only once.
        visitAboutUs(menu);
        assertNull(dialogSaying(R.string.message_rating));
    }

    /** Opens about us over the menu and leaves it with its back button. */
    void visitAboutUs(ActivityController<MenuActivity> menu) {
        // The lifecycle calls follow real navigation: the menu pauses before about us is created
        // and stops after it. Back is then pressed, and the menu restarts and resumes while about
        // us stops and is destroyed.
        menu.pause();
        ActivityController<AboutUsActivity> about = Robolectric.buildActivity(AboutUsActivity.class).setup();
        menu.stop();
        about.get().findViewById(R.id.iv_back).performClick();
        about.pause();
        menu.restart().resume();
        about.stop().destroy();
        // 600 ms of looper time lets delayed tasks run, so the prompt is in place before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Drains every started intent so the caller's later checks start from an empty queue.
        while (shadowOf(app).getNextStartedActivity() != null) { }
    }
}
