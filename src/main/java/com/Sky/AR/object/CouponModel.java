package com.Sky.AR.object;

import java.util.ArrayList;
import java.util.List;

/**
 * One coupon of config.json's coupon_list. coupon_type "0" is redeemed in place with a code, "1"
 * needs a survey first, "2" is a gift. The transient flags are screen state kept on the model,
 * never read from JSON.
 */
public class CouponModel {
    private String coupon_id;
    private String coupon_type;
    private String coupon_imageUrl;
    private String coupon_amount;
    private String shop_name;
    private String reminder;
    private String content;
    private List<SurveyModel> survey_array = new ArrayList<>();

    private transient boolean open;
    private transient boolean slide;
    private transient boolean redeemed;
    private transient boolean answered;

    public String getCoupon_id() {
        return coupon_id;
    }

    public String getCoupon_type() {
        return coupon_type;
    }

    public String getCoupon_imageUrl() {
        return coupon_imageUrl;
    }

    public String getCoupon_amount() {
        return coupon_amount;
    }

    public String getShop_name() {
        return shop_name;
    }

    public String getReminder() {
        return reminder;
    }

    public String getContent() {
        return content;
    }

    public List<SurveyModel> getSurvey_array() {
        return survey_array;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isSlide() {
        return slide;
    }

    public void setSlide(boolean slide) {
        this.slide = slide;
    }

    public boolean isRedeemed() {
        return redeemed;
    }

    public void setRedeemed(boolean redeemed) {
        this.redeemed = redeemed;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    /** Forgets every answer chosen in this coupon's survey. */
    public void clearAnswer() {
        if (survey_array == null) {
            return;
        }
        for (SurveyModel survey : survey_array) {
            survey.setAnswer("");
        }
    }
}
