package com.Sky.AR.activity;

import android.view.View;

import com.Sky.AR.R;

/**
 * A gift coupon (type "2"): SurveyActivity's screen and redeem flow without the survey. The
 * launching intent carries Config.position, an index into the final coupon list, as for
 * SurveyActivity. The slider shows at once; a full slide reveals the five code fields and Enter on
 * the last one redeems the coupon.
 */
public class GiftActivity extends SurveyActivity {

    @Override
    public void init() {
        super.init();
        // There is nothing to answer, so the screen goes straight to the redeem state that
        // SurveyActivity shows for an answered coupon.
        findViewById(R.id.tv_title_survey).setVisibility(View.GONE);
        layoutSurvey.setVisibility(View.GONE);
        tvSubmit.setVisibility(View.GONE);
        layoutRedeem.setVisibility(View.VISIBLE);
        setSeekBarSize();
    }
}
