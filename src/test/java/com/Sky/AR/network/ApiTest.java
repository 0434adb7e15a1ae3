/*
 * Runs the app's API classes against a local HTTP server started for each test, reached through
 * the sky.api.base system property, with a fixed ANDROID_ID in secure settings. One listener pair
 * stores either the response or the VolleyError in answer; await pumps the main looper until that
 * field is set, then clears it so the next call starts empty, and fails on a timeout or an error.
 * The tests cover config parsing, coupon redeem, survey submit, push registration, request-queue
 * sharing and error delivery.
 */
package com.Sky.AR.network;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;

import com.Sky.AR.data.ConfigData;
import com.Sky.AR.settings.Config;
import com.android.volley.NetworkDispatcher;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import helper.StorageHelper;
import stubs.AppServer;

/** The API classes as the app calls them, against the stand-in server (stubs.AppServer). */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private AppServer server;
    private Context ctx;
    /**
     * Written by the listeners on the main looper and read by the test thread; calls are awaited
     * one at a time because a second answer would overwrite the first.
     */
    private Object answer;

    @Before
    public void start() throws Exception {
        server = new AppServer().start();
        // The API calls find the server through this property, and stop clears it again so no
        // later test reaches a stopped server.
        System.setProperty("sky.api.base", server.baseUrl());
        ctx = RuntimeEnvironment.getApplication();
        // pushRegistrationIsRecorded later looks up the stored token under this id, "device-1".
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void stop() {
        System.clearProperty("sky.api.base");
        server.stop();
    }

    private final Response.Listener<Object> ok = new Response.Listener<Object>() {
        @Override
        public void onResponse(Object o) {
            answer = o;
        }
    };
    private final Response.ErrorListener err = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError e) {
            answer = e;
        }
    };

    /** Volley answers on its own threads; the listeners run on the main looper. */
    private JSONObject await() throws Exception {
        // Up to 200 rounds of 50 ms, about 10 seconds; each round runs queued main-looper work,
        // which is where ok or err gets called.
        for (int i = 0; i < 200 && answer == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        Object o = answer;
        answer = null;
        assertFalse("no answer or an error: " + o, o == null || o instanceof VolleyError);
        // String.valueOf lets the answer be re-parsed as a JSONObject whether it arrived as a
        // JSONObject or as a String.
        return new JSONObject(String.valueOf(o));
    }

    private JSONObject redeem(String id, String password) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("coupon_id", id);
        params.put("coupon_password", password);
        CouponRedeemAPI.get(ctx, params, new HashMap<String, String>(), ok, err);
        return await();
    }

    private int submit(String id, String ans) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("coupon_id", id);
        params.put("survey_ans", ans);
        SurveySubmitAPI.get(ctx, params, new HashMap<String, String>(), ok, err);
        // Only meta.code is returned, because the survey check reports acceptance (200) or
        // rejection (400) there.
        return await().optJSONObject("meta").optInt("code");
    }

    @Test
    public void configIsParsedIntoConfigData() throws Exception {
        ConfigAPI.get(ctx, ok, err);
        String response = await().optJSONObject("response").toString();
        ConfigData.getInstance(ctx).setData(new Gson().fromJson(response, ConfigData.class));

        ConfigData data = ConfigData.getInstance(ctx);
        assertEquals("11", data.getForce_update().getVersion_android());
        assertFalse(data.getForce_update().isEnable());
        assertEquals(3, data.getCoupon_list().getBase().size());
        // Splash image URLs come back absolute, on the server's img/ path in place of api/.
        assertTrue(((String) data.getSplash_images().get(0)).startsWith(server.baseUrl().replace("api/", "img/")));
    }

    @Test
    public void couponRedeemChecksThePassword() throws Exception {
        // Both right and wrong passwords give code 200, and the match shows only in
        // response.result; an unknown coupon id gives 404 in meta.code.
        JSONObject right = redeem("101", "12345");
        assertEquals(200, right.optJSONObject("meta").optInt("code"));
        assertTrue(right.optJSONObject("response").optBoolean("result"));

        JSONObject wrong = redeem("101", "12344");
        assertEquals(200, wrong.optJSONObject("meta").optInt("code"));
        assertFalse(wrong.optJSONObject("response").optBoolean("result"));

        assertEquals(404, redeem("999", "12345").optJSONObject("meta").optInt("code"));
    }

    @Test
    public void surveyAnswersAreChecked() throws Exception {
        assertEquals(200, submit("102", "[2,4]"));
        // 9 is not an answer of the second question; coupon 101 has no survey.
        assertEquals(400, submit("102", "[2,9]"));
        assertEquals(400, submit("101", "[1]"));
    }

    @Test
    public void pushRegistrationIsRecorded() throws Exception {
        StorageHelper.getInstance(ctx).saveObject(Config.fcm, "token-1");
        PushRegisterAPI.get(ctx, ok, err);
        await();
        assertEquals("token-1", server.registeredToken("device-1"));
    }

    @Test
    public void callsShareOneRequestQueue() throws Exception {
        int before = dispatchers();
        ConfigAPI.get(ctx, ok, err);
        await();
        TourAPI.get(ctx, ok, err);
        await();
        MomentAPI.get(ctx, ok, err);
        await();
        // At most the one queue's four network threads, started by the first call.
        assertTrue(dispatchers() - before <= 4);
    }

    private static int dispatchers() {
        int n = 0;
        // Counts live NetworkDispatcher threads across the whole JVM, including any left by
        // earlier tests, hence the difference from before.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof NetworkDispatcher && t.isAlive()) n++;
        return n;
    }

    @Test
    public void serverErrorReachesTheErrorListener() throws Exception {
        // The extra "missing/" segment makes the request fail on the server, which Volley reports
        // to err; await is not used because it would fail on a VolleyError.
        System.setProperty("sky.api.base", server.baseUrl() + "missing/");
        TourAPI.get(ctx, ok, err);
        for (int i = 0; i < 200 && answer == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(String.valueOf(answer), answer instanceof VolleyError);
    }
}
