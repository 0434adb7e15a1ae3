/*
 * Checks the app's data singletons and models under Robolectric: ConfigData filled from a config
 * envelope through Gson, the coupon list shown on screen with its open, closed and redeemed state,
 * TourData's merge of its zone lists, and PhotoFrameData's single selection. Each test starts with
 * the static mData fields set to null, so the values it reads come from its own setData calls or
 * from the defaults. loadConfig takes only the "response" object out of the meta/response envelope
 * before Gson sees it.
 */
package com.Sky.AR.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.Sky.AR.object.CouponListModel;
import com.Sky.AR.object.CouponModel;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    Application app;

    /**
     * Holds three coupons of types "0", "1" and "2": the first has a numeric coupon_amount and an
     * open flag, and the second has a survey with one question whose single answer id is the
     * number 3. youtube_vdo_id_west is empty and no north id is given at all.
     */
    static final String CONFIG = "{\"meta\":{\"code\":200},\"response\":{"
            + "\"splash_images\":[\"d.jpg\",\"s.jpg\",\"n.jpg\"],\"home_bg_image\":\"h.jpg\","
            + "\"splash_online\":{\"morning_time_android\":\"06:00:00\",\"sunset_time_android\":\"18:00:00\",\"evening_time_android\":\"19:30:00\"},"
            + "\"sun_set_time\":\"18:05\",\"weather_info\":{\"weather_id\":\"50\"},"
            + "\"force_update\":{\"version_android\":12,\"enable\":true,\"android_update_url\":\"market://x\"},"
            + "\"tutorial_sequence_setting\":[\"1.png\",\"2.png\"],\"youtube_vdo_id_east\":\"abc\",\"youtube_vdo_id_west\":\"\","
            + "\"coupon_list\":{\"base\":["
            + "{\"coupon_id\":\"1\",\"coupon_type\":\"0\",\"coupon_amount\":50,\"open\":true},"
            + "{\"coupon_id\":\"2\",\"coupon_type\":\"1\",\"survey_array\":[{\"question\":\"Q\",\"answers\":[{\"id\":3,\"ans\":\"A\"}]}]},"
            + "{\"coupon_id\":\"3\",\"coupon_type\":\"2\"}]}}}";

    @Before
    public void fresh() {
        app = RuntimeEnvironment.getApplication();
        // Resetting these static fields keeps parsed data from one test out of the next; without
        // it, readableBeforeTheFirstAnswer could not see the empty defaults.
        ConfigData.mData = null;
        TourData.mData = null;
        PhotoFrameData.mData = null;
    }

    /** The splash screen's parse: the envelope's response, through Gson, into the singleton. */
    void loadConfig() throws Exception {
        String response = new JSONObject(CONFIG).optJSONObject("response").toString();
        ConfigData.getInstance(app).setData(new Gson().fromJson(response, ConfigData.class));
    }

    @Test
    public void readableBeforeTheFirstAnswer() {
        // Before any setData, the singletons must still give empty lists and an empty string
        // rather than failing, so screens can read them before the first network answer.
        assertEquals(0, ConfigData.getInstance(app).getCoupon_list().getBase().size());
        assertEquals(0, ConfigData.getInstance(app).getCoupon_list().getFinalCoupon(app).size());
        assertEquals("", ConfigData.getInstance(app).getYoutube_vdo_id_north());
        assertEquals(0, TourData.getInstance(app).getTours().getAll().size());
    }

    @Test
    public void configAnswerParsesIntoConfigData() throws Exception {
        loadConfig();
        ConfigData data = ConfigData.getInstance(app);
        assertEquals("n.jpg", data.getSplash_images().get(2));
        assertEquals("h.jpg", data.getHome_bg_image());
        assertEquals("18:00:00", data.getSplash_online().getSunset_time_android());
        assertEquals("50", data.getWeather_info().getWeather_id());
        // version_android is the JSON number 12 but comes back as a string, hence the parseInt; in
        // the same way coupon_amount 50 reads back as "50" and answer id 3 as "3".
        assertEquals(12, Integer.parseInt(data.getForce_update().getVersion_android()));
        assertTrue(data.getForce_update().isEnable());
        assertEquals(2, data.getTutorial_sequence_setting().size());
        assertEquals("abc", data.getYoutube_vdo_id_east());
        // The north id is absent from CONFIG, yet it reads as "" rather than null.
        assertEquals("", data.getYoutube_vdo_id_north());
        CouponModel coupon = data.getCoupon_list().getBase().get(0);
        assertEquals("50", coupon.getCoupon_amount());
        // open is screen state: a JSON "open" is not taken.
        assertFalse(coupon.isOpen());
        assertEquals("3", data.getCoupon_list().getBase().get(1).getSurvey_array().get(0).getAnswers().get(0).getId());
    }

    @Test
    public void finalCouponListKeepsModelsOrderAndState() throws Exception {
        loadConfig();
        CouponListModel coupons = ConfigData.getInstance(app).getCoupon_list();
        // setFinalCoupon returns the displayed list; all three base coupons appear in base order,
        // so index 1 is coupon "2".
        List<CouponModel> shown = coupons.setFinalCoupon(app);
        assertEquals(3, shown.size());
        assertEquals("2", shown.get(1).getCoupon_id());

        // The redeemed flag is set through getFinalCoupon and read later through the rebuilt list,
        // so both must hand out the same CouponModel objects.
        coupons.getFinalCoupon(app).get(2).setRedeemed(true);
        // Open(1) after Open(0) leaves only coupon 1 open: opening one coupon closes the one
        // opened before.
        coupons.Open(0);
        coupons.Open(1);
        assertFalse(shown.get(0).isOpen());
        assertTrue(shown.get(1).isOpen());

        // Rebuilding keeps the same objects, so state set through either list stays.
        List<CouponModel> rebuilt = coupons.setFinalCoupon(app);
        for (int i = 0; i < shown.size(); i++) assertSame(shown.get(i), rebuilt.get(i));
        assertTrue(rebuilt.get(2).isRedeemed());

        // Close(1) closes just that coupon; CloseAll then closes whichever one Open(0) left open.
        coupons.Close(1);
        assertFalse(rebuilt.get(1).isOpen());
        coupons.Open(0);
        coupons.CloseAll();
        assertFalse(rebuilt.get(0).isOpen());

        CouponModel survey = rebuilt.get(1);
        // A survey answer starts as "" and clearAnswer puts a set answer ("3") back to "".
        assertEquals("", survey.getSurvey_array().get(0).getAnswer());
        survey.getSurvey_array().get(0).setAnswer("3");
        survey.clearAnswer();
        assertEquals("", survey.getSurvey_array().get(0).getAnswer());
    }

    @Test
    public void toursMergeInZoneOrderWithTheirZone() {
        // The JSON lists zones as E, N, W, yet after setAll N's two tours sit at indices 0 and 1
        // and E's tour at 2, so the merge follows zone order and not key order.
        String json = "{\"tours\":{\"E\":[{\"tour_id\":\"5\"}],\"N\":[{\"tour_id\":\"1\"},{\"tour_id\":\"2\"}],\"W\":[{\"tour_id\":\"9\",\"tour_zone\":\"W\"}]}}";
        TourData.getInstance(app).setData(new Gson().fromJson(json, TourData.class));
        // getAll shows the merged list only after setAll has been called.
        TourData.getInstance(app).getTours().setAll();
        List<com.Sky.AR.object.TourModel> all = TourData.getInstance(app).getTours().getAll();
        assertEquals(4, all.size());
        assertEquals("1", all.get(0).getTour_id());
        assertEquals("5", all.get(2).getTour_id());
        // Tour 5 has no tour_zone in the JSON and takes "E" from the list it came under.
        assertEquals("E", all.get(2).getTour_zone());
        // The JSON has no "S" list, but getS() still gives a non-null value.
        assertNotNull(TourData.getInstance(app).getTours().getS());
    }

    @Test
    public void photoFrameSelectionReturnsThePreviousOne() {
        String json = "{\"photo_frame\":[{\"frame_image\":\"a.png\",\"is_black\":false},{\"frame_image\":\"b.png\",\"is_black\":true},{\"frame_image\":\"c.png\",\"is_black\":false}]}";
        PhotoFrameData frames = PhotoFrameData.getInstance(app);
        frames.setData(new Gson().fromJson(json, PhotoFrameData.class));
        assertTrue(frames.getPhoto_frame().get(1).is_black());

        // setSelect returns the index selected before: with nothing selected it returns its own
        // index (2), then selecting 0 returns 2 and unselects frame 2, and selecting 0 again
        // returns 0.
        assertEquals(2, frames.setSelect(2));
        assertEquals(2, frames.setSelect(0));
        assertTrue(frames.getPhoto_frame().get(0).isSelect());
        assertFalse(frames.getPhoto_frame().get(2).isSelect());
        assertEquals(0, frames.setSelect(0));

        frames.unselectAll();
        for (int i = 0; i < 3; i++) assertFalse(frames.getPhoto_frame().get(i).isSelect());
        // After unselectAll, nothing is selected, so setSelect(1) returns its own index, as on the
        // first selection.
        assertEquals(1, frames.setSelect(1));
    }
}
