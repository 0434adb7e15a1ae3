/*
 * Robolectric tests for the three kinds of coupon the rewards screen lists from the config of a
 * local AppServer. setUp clears the stored redeemed-coupon and survey lists and loads the config
 * into ConfigData, and openRewards then reaches the rewards screen through MenuActivity. Codes are
 * entered with simulated touch and key events into CouponEditText boxes, and slideToEnd pushes the
 * slider. Results are read from the latest MessageDialog and from the lists StorageHelper keeps
 * under Config.coupon and Config.survey.
 */
package com.Sky.AR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Sky.AR.activity.GiftActivity;
import com.Sky.AR.activity.MenuActivity;
import com.Sky.AR.activity.RewardsActivity;
import com.Sky.AR.activity.SurveyActivity;
import com.Sky.AR.data.ConfigData;
import com.Sky.AR.holder.RewardsHolder;
import com.Sky.AR.network.ConfigAPI;
import com.Sky.AR.settings.Config;
import com.Sky.AR.view.CouponEditText;
import com.android.volley.Response;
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

/** Coupons from the stand-in's config: redeemed in place, after a survey, or as a gift. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {
    AppServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = new AppServer().start();
        System.setProperty("sky.api.base", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // Cleared so each test starts with nothing redeemed and no survey done.
        StorageHelper.getInstance(app).saveObject(Config.coupon, null);
        StorageHelper.getInstance(app).saveObject(Config.survey, null);
        // The config as the splash screen stores it.
        final List<Object> answers = new ArrayList<>();
        // Only the response object of the JSON reply is parsed into ConfigData, as in the other
        // test classes.
        ConfigAPI.get(app, (Response.Listener) answers::add, null);
        waitFor(() -> answers.size() == 1);
        String response = new JSONObject(String.valueOf(answers.get(0))).optJSONObject("response").toString();
        ConfigData.getInstance(app).setData(new Gson().fromJson(response, ConfigData.class));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /** The message of the latest MessageDialog, or "" while the latest dialog is another one. */
    static String latestMessage() {
        // Also returns "" when no dialog exists yet, so a waitFor on a message keeps polling
        // instead of throwing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.tv_message);
        return message == null ? "" : message.getText().toString();
    }

    List<String> stored(String key) {
        // An unchecked cast; null when nothing was saved under the key, which the tests assert
        // before any redemption.
        return (List<String>) StorageHelper.getInstance(app).readObject(key);
    }

    /** Rewards opened from the menu, as the visitor does. */
    ActivityController<RewardsActivity> openRewards() throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.layout_rewards).performClick();
        // Takes the first started intent only, so the menu click must start RewardsActivity before
        // anything else.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(RewardsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<RewardsActivity> rewards = Robolectric.buildActivity(RewardsActivity.class, intent).setup();
        // Idling lets the card list lay out, so card() can find bound view holders.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return rewards;
    }

    static RewardsHolder card(RewardsActivity rewards, int position) {
        RecyclerView list = rewards.findViewById(R.id.recyclerview);
        // Returns null for a position that is not laid out, and the callers then fail with a
        // NullPointerException.
        return (RewardsHolder) list.findViewHolderForAdapterPosition(position);
    }

    /** The screen a closed card's button starts, built from the started intent. */
    static <T extends Activity> T open(RewardsActivity rewards, int position, Class<T> cls) {
        // Used only for cards whose button starts another screen, and that screen's intent must be
        // the first one started.
        card(rewards, position).tvRedeem.performClick();
        Intent intent = shadowOf(rewards).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static void slideToEnd(SeekBar seekBar) {
        // Setting the progress is not a drag, so the stop-tracking callback is invoked by hand for
        // the screen's listener to see a release at 100.
        seekBar.setProgress(100);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps a code box, types the code into whichever box has the focus, then presses Enter. */
    static void typeCode(Activity screen, CouponEditText box, String code) {
        // A down event and an up event at (1,1) make a tap on the box.
        long now = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        for (char c : code.toCharArray()) {
            // Digits only: each character maps to its key code, e.g. '7' gives KEYCODE_0 + 7,
            // which is KEYCODE_7.
            press(screen, KeyEvent.KEYCODE_0 + (c - '0'));
        }
        press(screen, KeyEvent.KEYCODE_ENTER);
    }

    static void press(Activity screen, int keyCode) {
        // Each key goes to whichever view has focus now, so the boxes' own focus moves decide
        // where each digit lands.
        View focused = screen.getWindow().getDecorView().findFocus();
        focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void inPlaceCouponRefusesAWrongCodeThenRedeemsTheRightOne() throws Exception {
        RewardsActivity rewards = openRewards().get();
        RecyclerView list = rewards.findViewById(R.id.recyclerview);
        // Three cards, and the tests use them in order: 0 is redeemed in place, 1 opens a survey
        // and 2 opens the gift screen.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("10% OFF", card(rewards, 0).tvCoupon.getText().toString());

        // The first tap opens the card's redeem row with the slider, and the code boxes stay
        // hidden until the slider reaches the end.
        card(rewards, 0).tvRedeem.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RewardsHolder open = card(rewards, 0);
        assertEquals(View.VISIBLE, open.layoutRedeem.getVisibility());
        assertEquals(View.GONE, open.layoutPassword.getVisibility());
        slideToEnd(open.seekBar);
        assertEquals(View.VISIBLE, open.layoutPassword.getVisibility());

        // The code is typed after tapping box 3. A wrong code shows the not-valid message, empties
        // all five boxes and stores nothing.
        typeCode(rewards, open.etCode3, "99999");
        waitFor(() -> latestMessage().equals(app.getString(R.string.message_password_not_valid)));
        for (CouponEditText box : new CouponEditText[]{open.etCode1, open.etCode2, open.etCode3, open.etCode4, open.etCode5}) {
            assertEquals("", box.getText().toString());
        }
        assertEquals(null, stored(Config.coupon));

        // Tapping any box starts again at the first one; each character moves on to the next box.
        typeCode(rewards, open.etCode5, "12345");
        // Although box 5 was tapped, the first digit lands in box 1 and the fifth in box 5.
        assertEquals("1", open.etCode1.getText().toString());
        assertEquals("5", open.etCode5.getText().toString());
        waitFor(() -> latestMessage().equals(app.getString(R.string.message_coupon_redeemed)));
        // After the right code, the stored list holds one entry, 101.
        assertEquals("[101]", stored(Config.coupon).toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After a relayout, the card's button shows the redeemed text.
        assertEquals(app.getString(R.string.rewards_redeemed), card(rewards, 0).tvRedeem.getText().toString());
    }

    @Test
    public void surveySubmitsOnlyWhenAllAnsweredAndThenShowsTheSlider() throws Exception {
        RewardsActivity rewards = openRewards().get();
        assertEquals(app.getString(R.string.rewards_get), card(rewards, 1).tvRedeem.getText().toString());
        SurveyActivity survey = open(rewards, 1, SurveyActivity.class);
        LinearLayout questions = survey.findViewById(R.id.layout_survey);
        assertEquals(4, questions.getChildCount());
        assertEquals(View.GONE, survey.findViewById(R.id.layout_redeem).getVisibility());

        ((RadioButton) ((RadioGroup) questions.getChildAt(1)).getChildAt(1)).performClick();
        // Only the group at child 1 is answered, so submit does nothing visible: no dialog appears
        // and no survey is stored.
        survey.findViewById(R.id.tv_submit).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(null, stored(Config.survey));

        ((RadioButton) ((RadioGroup) questions.getChildAt(3)).getChildAt(0)).performClick();
        // With the group at child 3 answered as well, submit hides the questions and the button,
        // shows the redeem row and stores 102.
        survey.findViewById(R.id.tv_submit).performClick();
        waitFor(() -> survey.findViewById(R.id.layout_redeem).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, questions.getVisibility());
        assertEquals(View.GONE, survey.findViewById(R.id.tv_submit).getVisibility());
        assertEquals("[102]", stored(Config.survey).toString());
    }

    @Test
    public void giftCouponIsRedeemedOnItsOwnScreen() throws Exception {
        // The controller is kept so the rewards screen can be paused and resumed after the gift is
        // redeemed.
        ActivityController<RewardsActivity> rewards = openRewards();
        GiftActivity gift = open(rewards.get(), 2, GiftActivity.class);
        assertEquals("Free gift", ((TextView) gift.findViewById(R.id.tv_coupon)).getText().toString());
        assertEquals(View.GONE, gift.findViewById(R.id.layout_survey).getVisibility());
        assertEquals(View.GONE, gift.findViewById(R.id.tv_submit).getVisibility());
        assertEquals(View.VISIBLE, gift.findViewById(R.id.layout_redeem).getVisibility());

        slideToEnd(gift.seekBar);
        assertEquals(View.VISIBLE, gift.layoutPassword.getVisibility());
        typeCode(gift, gift.etCode1, "34567");
        waitFor(() -> latestMessage().equals(app.getString(R.string.message_coupon_redeemed)));
        // Confirming the success dialog finishes the gift screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(gift.isFinishing());
        assertEquals("[103]", stored(Config.coupon).toString());

        // Pausing and resuming rebuilds the card list from storage, so card 2 shows as redeemed.
        rewards.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(app.getString(R.string.rewards_redeemed), card(rewards.get(), 2).tvRedeem.getText().toString());
    }
}
