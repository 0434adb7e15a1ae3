package com.Sky.AR.object;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * config.json's coupon_list. base holds the coupons as sent. The final list is what the screens
 * show and index by position: the base coupons themselves (the same objects, so their screen
 * state is shared), in the server's order.
 */
public class CouponListModel {
    private List<CouponModel> base = new ArrayList<>();

    private transient List<CouponModel> finalCoupon;

    public List<CouponModel> getBase() {
        return base;
    }

    /** Builds the final list from base again and returns it (ctx is not needed for that). */
    public List<CouponModel> setFinalCoupon(Context ctx) {
        finalCoupon = new ArrayList<>();
        if (base != null) {
            finalCoupon.addAll(base);
        }
        return finalCoupon;
    }

    /** The final list, built on first use. */
    public List<CouponModel> getFinalCoupon(Context ctx) {
        return finalList();
    }

    private List<CouponModel> finalList() {
        if (finalCoupon == null) {
            setFinalCoupon(null);
        }
        return finalCoupon;
    }

    /** Opens the coupon at position and closes every other one: one card is open at a time. */
    public void Open(int position) {
        List<CouponModel> list = finalList();
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setOpen(i == position);
        }
    }

    public void Close(int position) {
        finalList().get(position).setOpen(false);
    }

    public void CloseAll() {
        for (CouponModel model : finalList()) {
            model.setOpen(false);
        }
    }
}
