/*
 * Runs the Elderex SDK against a local server started for each test, reached through the base-URL
 * and namespace system properties. The tests cover user registration with tags, a refused
 * namespace, fetching global limits after a connectivity broadcast, periodic log posting and the
 * debug log file. stopServer nulls each static field whose type is its own class on the listed SDK
 * classes, so the next test gets new instances bound to its own Application. await idles the main
 * looper every 20 ms until a condition holds or 10 seconds pass.
 */
package com.elderex.sdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.Sky.AR.R;
import com.elderex.sdk.counter.GlobalLimitsCounter;
import com.elderex.sdk.counter.GlobalLimitsCounterPersistor;
import com.elderex.sdk.helper.UserRegistrationMgr;
import com.elderex.sdk.log.LogPostRequest;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.ElderexServer;

@RunWith(RobolectricTestRunner.class)
public class ElderexSDKTest {

    private ElderexServer server;
    private Application app;
    /**
     * A one-element array lets the anonymous callback store "success" or the onError message; it
     * stays null until a callback runs.
     */
    private final String[] outcome = new String[1];

    @Before
    public void startServer() throws Exception {
        server = new ElderexServer().start();
        System.setProperty(ElderexSDK.BASE_URL_PROPERTY, server.baseUrl());
        // "sky-ar" is the namespace the tests expect to be accepted; it is checked again as
        // u_application_uid and used as the key for the log lookup.
        System.setProperty(ElderexSDK.NAMESPACE_PROPERTY, "sky-ar");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        System.clearProperty(ElderexSDK.BASE_URL_PROPERTY);
        System.clearProperty(ElderexSDK.NAMESPACE_PROPERTY);
        // The SDK's singletons outlive a test's application.
        for (Class<?> c : Arrays.asList(ElderexSDK.class, com.elderex.sdk.implementation.ElderexSDK.class,
                UserRegistrationMgr.class, LogPostRequest.class, GlobalLimitsCounterPersistor.class)) {
            for (Field f : c.getDeclaredFields()) {
                // Only static fields typed as the class itself are cleared, which are the
                // singleton instances; other static fields keep their values.
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    @Test
    public void appTaggingCallRegistersUserWithItsTags() throws Exception {
        // The tags are the app's language string and "questionnaire", and the server must store
        // them as a JSON array in that order.
        ElderexSDK.getSharedInstance(app).setUserInformation(user(app.getString(R.string.language), "questionnaire"), callback());
        await(() -> outcome[0] != null);

        assertEquals("success", outcome[0]);
        JsonObject stored = server.user(udid());
        assertEquals("sky-ar", stored.get("u_application_uid").getAsString());
        assertEquals("[\"" + app.getString(R.string.language) + "\",\"questionnaire\"]", stored.get("tags").toString());
        assertEquals("Android", stored.get("system_name").getAsString());
    }

    @Test
    public void registrationRefusedForUnknownNamespaceReachesOnError() throws Exception {
        // This replaces the namespace set in startServer for this test only; stopServer clears it
        // afterwards.
        System.setProperty(ElderexSDK.NAMESPACE_PROPERTY, "not-an-app");
        ElderexSDK.getSharedInstance(app).setUserInformation(user("questionnaire"), callback());
        await(() -> outcome[0] != null);

        assertTrue(outcome[0], outcome[0].startsWith("Couldn't register user on server"));
        // A refused registration must leave no user stored for this device.
        assertNull(server.user(udid()));
    }

    @Test
    public void reconnectionFetchesLimitsIntoGlobalCounter() throws Exception {
        ElderexSDK.getSharedInstance(app);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Advancing the main looper by 2 seconds lets delayed work from the broadcast run; the
        // test then waits for the GLOBAL_LIMITS_FETCHED preference flag.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> preferences().getBoolean("GLOBAL_LIMITS_FETCHED", false));

        GlobalLimitsCounter counter = GlobalLimitsCounterPersistor.getInstance(app).findGlobalLimitsCounter(new GlobalLimitsCounter());
        // findGlobalLimitsCounter is given a new counter, and the one it returns must carry the
        // stored limit of 5.
        assertEquals(5, counter.getLimit());
    }

    @Test
    public void logItemIsPostedOnItsPeriod() throws Exception {
        ElderexSDK.getSharedInstance(app);
        com.elderex.sdk.implementation.ElderexSDK.getInstance().logBluetoothState(false);
        // Sixty seconds of looper time are run first, since the test expects the log to be posted
        // on a period rather than at once.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        await(() -> !server.logs("sky-ar").isEmpty());

        List<JsonObject> logs = server.logs("sky-ar");
        assertEquals(1, logs.size());
        assertEquals(udid(), logs.get(0).get("udid").getAsString());
        // A false Bluetooth state must be posted as type bluetooth_state with state "off", tagged
        // with this device's udid.
        assertEquals("{\"type\":\"bluetooth_state\",\"state\":\"off\"}", logs.get(0).get("data").toString());
    }

    @Test
    public void debugLogFileKeepsEveryLine() throws Exception {
        // The flag is set before the SDK is created, so the start line is already in the file and
        // the later line must be the last one.
        preferences().edit().putBoolean("FileLogEnabled", true).commit();
        ElderexSDK.getSharedInstance(app);
        com.elderex.sdk.implementation.ElderexSDK sdk = com.elderex.sdk.implementation.ElderexSDK.getInstance();
        sdk.writeDebugLog("second line");

        String log = sdk.readDebugLog();
        assertTrue(log, log.contains(" Elderex SDK start\n") && log.endsWith(" second line\n"));
    }

    private ElderexUser user(final String... tags) {
        return new ElderexUser() {
            @Override
            public String userId() {
                // userId and properties return null; these tests rely only on tags.
                return null;
            }

            @Override
            public Map<String, String> properties() {
                return null;
            }

            @Override
            public Collection<String> tags() {
                return Arrays.asList(tags);
            }
        };
    }

    private ElderexCompletionCallback callback() {
        return new ElderexCompletionCallback() {
            @Override
            public void onSuccess() {
                outcome[0] = "success";
            }

            @Override
            public void onError(String message) {
                outcome[0] = message;
            }
        };
    }

    private String udid() throws Exception {
        return com.elderex.sdk.implementation.ElderexSDK.getInstance().getDeviceUuid();
    }

    private android.content.SharedPreferences preferences() {
        return app.getSharedPreferences("com.elderex.sdk.PREFERENCE_ELDEREX", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds; Volley answers on its own threads. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The sleep sits in the loop's update step, so the first check runs straight after the
        // first idle with no wait before it.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
            if (condition.call()) return;
        }
        throw new AssertionError("timed out");
    }
}
