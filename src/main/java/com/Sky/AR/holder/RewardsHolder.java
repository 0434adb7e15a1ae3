/*
 * Caches every view of a reward list item in public fields, found once by id in the constructor.
 * An adapter can then bind a photo, texts, a seek bar, survey, redeem and password sections, five
 * code boxes and a web view without searching the item again. Each cast must match the type
 * declared in the item layout, or the constructor throws ClassCastException; an id missing from
 * the layout leaves its field null.
 */
package com.Sky.AR.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Sky.AR.R;
import com.Sky.AR.view.CouponEditText;

public class RewardsHolder extends RecyclerView.ViewHolder {

    public ImageView ivPhoto;
    public ImageView ivSubmit;


    public TextView tvCoupon;
    public TextView tvName;
    public TextView tvRedeem;
    public TextView tvGetCoupon;
    public TextView tvReminder;
    public TextView tvClose;

    public SeekBar seekBar;

    public LinearLayout layoutSurvey;
    /**
     * Unlike the other two sections, this one is cast to RelativeLayout, so the layout must
     * declare it as one.
     */
    public RelativeLayout layoutRedeem;
    public LinearLayout layoutPassword;

    public CouponEditText etCode1;
    public CouponEditText etCode2;
    public CouponEditText etCode3;
    public CouponEditText etCode4;
    public CouponEditText etCode5;

    /**
     * Bound to the id webView, the only id here written in camelCase rather than with underscores.
     */
    public WebView webview;

    public RewardsHolder(View view) {
        super(view);

        ivPhoto         = (ImageView) view.findViewById(R.id.iv_photo);
        ivSubmit           = (ImageView) view.findViewById(R.id.iv_submit);

        tvCoupon        = (TextView) view.findViewById(R.id.tv_coupon);
        tvName          = (TextView) view.findViewById(R.id.tv_name);
        tvRedeem          = (TextView) view.findViewById(R.id.tv_redeem);
        tvGetCoupon     = (TextView) view.findViewById(R.id.tv_get_coupon);
        tvReminder      = (TextView) view.findViewById(R.id.tv_reminder);
        tvClose         = (TextView) view.findViewById(R.id.tv_close);

        seekBar        = (SeekBar) view.findViewById(R.id.seekBar);

        layoutSurvey    = (LinearLayout) view.findViewById(R.id.layout_survey);
        layoutPassword    = (LinearLayout) view.findViewById(R.id.layout_password);
        layoutRedeem    = (RelativeLayout) view.findViewById(R.id.layout_redeem);

        etCode1 = (CouponEditText) view.findViewById(R.id.et_code_1);
        etCode2 = (CouponEditText) view.findViewById(R.id.et_code_2);
        etCode3 = (CouponEditText) view.findViewById(R.id.et_code_3);
        etCode4 = (CouponEditText) view.findViewById(R.id.et_code_4);
        etCode5 = (CouponEditText) view.findViewById(R.id.et_code_5);

        webview     = (WebView) view.findViewById(R.id.webView);

    }

}
