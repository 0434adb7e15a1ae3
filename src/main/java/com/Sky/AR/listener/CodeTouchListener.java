/*
 * Steers taps on five coupon code fields. On a down touch it focuses the first empty field among
 * the first four, or the fifth once those four all hold text, and asks the soft keyboard to show
 * for it. Down, up and move events are consumed, so the touched view's own touch handling is
 * skipped. Focus therefore follows fill order rather than where the user tapped.
 */
package com.Sky.AR.listener;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.Sky.AR.view.CouponEditText;

public class CodeTouchListener implements View.OnTouchListener {
	/**
	 * Taken from the runtime class, so a subclass logs under its own name.
	 */
	String LOG_TAG = getClass().getName();
	Context mContext;
	CouponEditText etCode1, etCode2, etCode3, etCode4, etCode5;

	public CodeTouchListener(Context ctx,
							 CouponEditText etCode1,
							 CouponEditText etCode2,
							 CouponEditText etCode3,
							 CouponEditText etCode4,
							 CouponEditText etCode5) {
		mContext = ctx;
		this.etCode1 = etCode1;
		this.etCode2 = etCode2;
		this.etCode3 = etCode3;
		this.etCode4 = etCode4;
		this.etCode5 = etCode5;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Stays false for any other action, such as ACTION_CANCEL, so that event still reaches the
		// view's normal handling.
		boolean consume = false;

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Log.e(LOG_TAG, "action_down");
			moveTo();
			consume = true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			Log.e(LOG_TAG, "action_up");
			consume = true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			Log.e(LOG_TAG, "action_move");
			consume = true;
		}
		return consume;
	}

	// Focuses the first empty code field (or the last one) and shows the keyboard for it
	void moveTo() {
		Log.e(LOG_TAG, " 1 :   " + etCode1.getText());
		Log.e(LOG_TAG, " 2 :   " + etCode2.getText());
		Log.e(LOG_TAG, " 3 :   " + etCode3.getText());
		Log.e(LOG_TAG, " 4 :   " + etCode4.getText());
		Log.e(LOG_TAG, " 5 :   " + etCode5.getText());

		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Checked strictly in order 1 to 4: with contents "7", "3", "", "" the third field wins,
		// even though the fourth is also empty.
		if (etCode1.length() == 0) {
			etCode1.requestFocus();
			imm.showSoftInput(etCode1, InputMethodManager.SHOW_IMPLICIT);
			Log.e(LOG_TAG, "moveTo s1 :   ");
		} else if (etCode2.length() == 0) {
			etCode2.requestFocus();
			imm.showSoftInput(etCode2, InputMethodManager.SHOW_IMPLICIT);
			Log.e(LOG_TAG, "moveTo s2 :   ");
		} else if (etCode3.length() == 0) {
			etCode3.requestFocus();
			imm.showSoftInput(etCode3, InputMethodManager.SHOW_IMPLICIT);
			Log.e(LOG_TAG, "moveTo s3 :   ");
		} else if (etCode4.length() == 0) {
			etCode4.requestFocus();
			imm.showSoftInput(etCode4, InputMethodManager.SHOW_IMPLICIT);
			Log.e(LOG_TAG, "moveTo s4 :   ");
		} else {
			// Reached when fields 1 to 4 all hold text, whether field 5 is empty or not.
			etCode5.requestFocus();
			if (etCode5.length() > 0) {
				// Puts the cursor after the first character; the length check avoids an
				// out-of-range index 1 on an empty field.
				etCode5.setSelection(1);
			}
			imm.showSoftInput(etCode5, InputMethodManager.SHOW_IMPLICIT);
			Log.e(LOG_TAG, "moveTo s5 :   ");
		}
	}
}
