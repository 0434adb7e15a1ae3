/*
 * Shows the coupon list as cards that are either closed (a single redeem button) or open (details,
 * plus a slide bar and a five-box code entry for coupons of type "0"). The coupons and their open,
 * slide, redeemed and answered flags come from the ConfigData singleton, so each click changes
 * that shared state and then calls notifyDataSetChanged to redraw. Redeemed coupon ids kept by
 * StorageHelper under Config.coupon are applied in the constructor, and answered survey ids under
 * Config.survey are applied while binding. Pressing Enter in the fifth box sends the typed code
 * through CouponRedeemAPI, and the reply updates the list, storage and dialogs.
 */
package com.Sky.AR.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;

import com.Sky.AR.R;
import com.Sky.AR.activity.BaseActivity;
import com.Sky.AR.activity.GiftActivity;
import com.Sky.AR.activity.RewardsActivity;
import com.Sky.AR.activity.SurveyActivity;
import com.Sky.AR.data.ConfigData;
import com.Sky.AR.holder.RewardsHolder;
import com.Sky.AR.listener.CodeTouchListener;
import com.Sky.AR.network.CouponRedeemAPI;
import com.Sky.AR.object.CouponModel;
import com.Sky.AR.settings.Config;
import com.Sky.AR.view.CouponEditText;
import com.Sky.AR.view.MessageDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;

import helper.AnalyticsHelper;
import helper.DialogHelper;
import helper.StorageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the Context to be a BaseActivity, since binding and redemption cast it to one, and an
 * Activity, for the page transition after starting another screen.
 */
public class RewardsAdapter extends RecyclerView.Adapter<RewardsHolder> {

    String LOG_TAG = getClass().getName();
    private Context mContext;
    /**
     * Read once in the constructor; item count, view type and binding all index into it by adapter
     * position.
     */
    private List<CouponModel> list;
    public RewardsAdapter(Context ctx) {
        mContext = ctx;
        // setFinalCoupon runs first, then getFinalCoupon supplies the list this adapter shows.
        ConfigData.getInstance(ctx).getCoupon_list().setFinalCoupon(ctx);
        list = ConfigData.getInstance(ctx).getCoupon_list().getFinalCoupon(ctx);
        // Ids saved by earlier redemptions are matched against the coupons by coupon id, and a
        // match sets that coupon's redeemed flag, so closed cards show the redeemed label from the
        // first bind. An id with no matching coupon changes nothing, and a repeated id only sets
        // the same flag again.
        if(StorageHelper.getInstance(ctx).readObject(Config.coupon)!=null){
            List<String> redeemedCouponIds = (List<String>) StorageHelper.getInstance(ctx).readObject(Config.coupon);
            for ( int i=0;i<redeemedCouponIds.size();i++){
                for ( int j=0;j<list.size();j++){
                    if(redeemedCouponIds.get(i).equals(list.get(j).getCoupon_id())){
                        // The flag is set on the entry at index j of getFinalCoupon, the same
                        // index that matched in list.
                        ConfigData.getInstance(ctx).getCoupon_list().getFinalCoupon(ctx).get(j).setRedeemed(true);
                    }
                }
            }

        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows rather than an exception.
        return list != null ? list.size() : 0;
    }

    @Override
    public void onBindViewHolder(final RewardsHolder holder, final int position) {

        // Every listener below captures this model and position as finals, so a callback acts on
        // the values from this bind.
        final CouponModel model = list.get(position);
        final RewardsHolder mainHolder = holder;

        // The image loads through the shared ImageLoader with options built by the hosting
        // BaseActivity's setOptions.
        ImageLoader.getInstance().displayImage(model.getCoupon_imageUrl(), mainHolder.ivPhoto, ((BaseActivity) mContext).setOptions(R.drawable.transparent, true, true));
        mainHolder.tvCoupon.setText(model.getCoupon_amount());
        mainHolder.tvName.setText(model.getShop_name());
        // Open cards get the details, code entry and close button; closed cards only get the
        // redeem button, which the else branch sets up.
        if (model.isOpen()) {
            mainHolder.tvReminder.setText(model.getReminder());
            // All five boxes are emptied on every bind, so a recycled holder never shows
            // characters typed for another coupon.
            mainHolder.etCode1.setText("");
            mainHolder.etCode2.setText("");
            mainHolder.etCode3.setText("");
            mainHolder.etCode4.setText("");
            mainHolder.etCode5.setText("");
            // Each box gets its own CodeTouchListener, and each listener is given all five boxes.
            mainHolder.etCode1.setOnTouchListener(new CodeTouchListener(mContext, mainHolder.etCode1, mainHolder.etCode2, mainHolder.etCode3, mainHolder.etCode4, mainHolder.etCode5));
            mainHolder.etCode2.setOnTouchListener(new CodeTouchListener(mContext, mainHolder.etCode1, mainHolder.etCode2, mainHolder.etCode3, mainHolder.etCode4, mainHolder.etCode5));
            mainHolder.etCode3.setOnTouchListener(new CodeTouchListener(mContext, mainHolder.etCode1, mainHolder.etCode2, mainHolder.etCode3, mainHolder.etCode4, mainHolder.etCode5));
            mainHolder.etCode4.setOnTouchListener(new CodeTouchListener(mContext, mainHolder.etCode1, mainHolder.etCode2, mainHolder.etCode3, mainHolder.etCode4, mainHolder.etCode5));
            mainHolder.etCode5.setOnTouchListener(new CodeTouchListener(mContext, mainHolder.etCode1, mainHolder.etCode2, mainHolder.etCode3, mainHolder.etCode4, mainHolder.etCode5));

            // When KeyEvent.KEYCODE_DEL is pressed in an empty box, focus moves back one
            // box and that box is cleared. The first box has no such listener because there is
            // nothing before it.
            mainHolder.etCode2.setOnKeyDownListener(new CouponEditText.OnKeyDownListener() {
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    Log.e(LOG_TAG, "keyCode :   " + keyCode);
                    if(keyCode==KeyEvent.KEYCODE_DEL){
                        if(mainHolder.etCode2.getText().length()==0) {
                            mainHolder.etCode1.requestFocus();
                            mainHolder.etCode1.setText("");

                        }
                    }
                    return true;
                }
            });
            mainHolder.etCode3.setOnKeyDownListener(new CouponEditText.OnKeyDownListener() {
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    Log.e(LOG_TAG, "keyCode :   " + keyCode);
                    if(keyCode==KeyEvent.KEYCODE_DEL){
                        if(mainHolder.etCode3.getText().length()==0) {
                            mainHolder.etCode2.requestFocus();
                            mainHolder.etCode2.setText("");
                        }
                    }
                    return true;
                }
            });
            mainHolder.etCode4.setOnKeyDownListener(new CouponEditText.OnKeyDownListener() {
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    Log.e(LOG_TAG, "keyCode :   " + keyCode);
                    if(keyCode==KeyEvent.KEYCODE_DEL){
                        if(mainHolder.etCode4.getText().length()==0) {
                            mainHolder.etCode3.requestFocus();
                            mainHolder.etCode3.setText("");
                        }
                    }
                    return true;
                }
            });
            mainHolder.etCode5.setOnKeyDownListener(new CouponEditText.OnKeyDownListener() {
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    Log.e(LOG_TAG, "keyCode :   " + keyCode);
                    if(keyCode==KeyEvent.KEYCODE_DEL){

                        if(mainHolder.etCode5.getText().length()==0){
                            mainHolder.etCode4.requestFocus();
                            mainHolder.etCode4.setText("");
                        }
                    }else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // Enter in the last box submits the code. A progress dialog with the
                        // loading text is shown first, and both the response listener and the
                        // error listener dismiss it.
                        DialogHelper.getInstance().showProgressDialog((BaseActivity) mContext, null, mContext.getString(R.string.loading), false);
                        // No headers are sent; this map stays empty.
                        HashMap<String, String> headers = new HashMap<>();
                        HashMap<String, String> params = new HashMap<>();
                        params.put("coupon_id", model.getCoupon_id());
                        // The password is the five boxes joined in order with nothing between
                        // them, e.g. boxes 1, 2, 3, 4, 5 give "12345". An empty box adds nothing,
                        // so a shorter code is sent as typed.
                        params.put("coupon_password", mainHolder.etCode1.getText() + "" + mainHolder.etCode2.getText() + "" + mainHolder.etCode3.getText() + "" + mainHolder.etCode4.getText() + "" + mainHolder.etCode5.getText());
                        CouponRedeemAPI.get((BaseActivity) mContext, params, headers, new Response.Listener() {
                            @Override
                            public void onResponse(Object o) {
                                Log.i(LOG_TAG, "o :   " + o);
                                // The dialog is dismissed before parsing. A JSONException (an
                                // answer without meta or response) shows the no-network message.
                                DialogHelper.getInstance().dismissProgressDialog();
                                try {
                                    // The reply is turned into text with String.valueOf before
                                    // parsing, so the listener's Object argument is accepted
                                    // whatever its type.
                                    final JSONObject obj = new JSONObject(String.valueOf(o));
                                    // optInt and optBoolean give 0 and false when the field is
                                    // absent, so a missing code counts as a non-200 reply and a
                                    // missing result as a rejected password.
                                    int code = obj.getJSONObject("meta").optInt("code");
                                    boolean result = obj.getJSONObject("response").optBoolean("result");
                                    // Three outcomes are possible. Code 200 with result true
                                    // redeems the coupon, code 200 with result false rejects the
                                    // password, and any other code shows the no-network message.
                                    if (code == 200) {
                                        if (result) {
                                            // The model's redeemed flag is set before CloseAll, so
                                            // the redraw shows this coupon closed and marked
                                            // redeemed.
                                            model.setRedeemed(true);

                                            ConfigData.getInstance(mContext).getCoupon_list().CloseAll();

                                            // The stored id list is read, the new id is appended
                                            // and the whole list is saved back. Starting from an
                                            // empty list covers the first redemption, when nothing
                                            // is stored yet. Inside this block this local list
                                            // hides the adapter's list field.
                                            List<String> list = new ArrayList<>();
                                            if(StorageHelper.getInstance(mContext).readObject(Config.coupon)!=null){
                                                 list = (List<String>) StorageHelper.getInstance(mContext).readObject(Config.coupon);
                                            }
                                            list.add(model.getCoupon_id());
                                            StorageHelper.getInstance(mContext).saveObject(Config.coupon,list);

                                            // Every row is redrawn because CloseAll may have
                                            // changed any of them; the activity then scrolls back
                                            // to this coupon.
                                            notifyDataSetChanged();
                                            RewardsActivity.scrollTo(position);
                                            // Records an analytics event with the coupon id under
                                            // the password category and the click action.
                                            AnalyticsHelper.getInstance().setEventTracker(Config.categoryPassword, Config.actionClick, "coupon_id - " + model.getCoupon_id());
                                            MessageDialog dialog = new MessageDialog(mContext, mContext.getString(R.string.message_coupon_redeemed), mContext.getString(R.string.button_complete), new MessageDialog.AsyncResponse() {
                                                @Override
                                                public void confirm() {
                                                }
                                            });
                                            dialog.show();

                                        } else {

                                            // When the password is rejected, the boxes are cleared
                                            // through the holder passed to this bind so the user
                                            // can type again; the card stays open.
                                            holder.etCode1.setText("");
                                            holder.etCode2.setText("");
                                            holder.etCode3.setText("");
                                            holder.etCode4.setText("");
                                            holder.etCode5.setText("");

                                            MessageDialog dialog = new MessageDialog(mContext, mContext.getString(R.string.message_password_not_valid), mContext.getString(R.string.button_ok), new MessageDialog.AsyncResponse() {
                                                @Override
                                                public void confirm() {
                                                }
                                            });
                                            dialog.show();
                                        }
                                    }else{
                                        // A reply whose meta code is not 200 gets the same message
                                        // as a network failure.
                                        MessageDialog dialog = new MessageDialog(mContext, mContext.getString(R.string.message_no_network), mContext.getString(R.string.button_cancel), new MessageDialog.AsyncResponse() {
                                            @Override
                                            public void confirm() {
                                            }
                                        });
                                        dialog.show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // This dialog is created with a null callback, so it has no
                                    // confirm action.
                                    new MessageDialog(mContext, mContext.getString(R.string.message_no_network), mContext.getString(R.string.button_cancel), null).show();
                                }

                            }


                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                // On a Volley error the progress dialog is dismissed before the
                                // message is shown.
                                DialogHelper.getInstance().dismissProgressDialog();
                                MessageDialog dialog = new MessageDialog(mContext, mContext.getString(R.string.message_no_network), mContext.getString(R.string.button_cancel), new MessageDialog.AsyncResponse() {
                                    @Override
                                    public void confirm() {
                                        // This card closes and the list redraws only after the
                                        // user confirms the message, so the typed code stays on
                                        // screen while the message is up.
                                        ConfigData.getInstance(mContext).getCoupon_list().Close(position);
                                        notifyDataSetChanged();
                                    }
                                });
                                dialog.show();
                            }
                        });
                    }
                    return true;
                }
            });
            // The watchers only move focus between this holder's own boxes, so a recycled
            // holder keeps the ones it got on its first bind instead of adding more.
            if (mainHolder.etCode1.getTag() == null) {
                // The holder is stored as the tag, and a non-null tag marks that the watchers
                // below are already attached.
                mainHolder.etCode1.setTag(mainHolder);
                mainHolder.etCode1.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        Log.e(LOG_TAG, "s1 :   " + s);
                        // Typing any character into box 1 moves focus to box 2. For example,
                        // typing "7" gives length 1 and focus moves; clearing the box gives length
                        // 0 and focus stays where it is.
                        if (s.length() >= 1) {
                            mainHolder.etCode2.requestFocus();
                            // If the next box already holds text, the caret goes to index 1, after
                            // its first character.
                            if (mainHolder.etCode2.length() > 0) {
                                mainHolder.etCode2.setSelection(1);
                            }
                        }

                    }
                });

                // Boxes 2 to 4 repeat the same forward move to the following box.
                mainHolder.etCode2.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        Log.e(LOG_TAG, "s2 :   " + s);

                        if (s.length() >= 1) {
                            mainHolder.etCode3.requestFocus();
                            if (mainHolder.etCode3.length() > 0) {
                                mainHolder.etCode3.setSelection(1);
                            }
                        }
                    }
                });

                mainHolder.etCode3.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        Log.e(LOG_TAG, "s3 :   " + s);
                        if (s.length() >= 1) {
                            mainHolder.etCode4.requestFocus();
                            if (mainHolder.etCode4.length() > 0) {
                                mainHolder.etCode4.setSelection(1);
                            }
                        }
                    }
                });

                mainHolder.etCode4.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        Log.e(LOG_TAG, "s4 :   " + s);
                        if (s.length() >= 1) {
                            mainHolder.etCode5.requestFocus();
                            if (mainHolder.etCode5.length() > 0) {
                            mainHolder.etCode5.setSelection(1);
                            }
                        }
                    }
                });

                mainHolder.etCode5.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        Log.e(LOG_TAG, "s5 :   " + s);
                        // The last box has no box after it, so its watcher only logs; the code is
                        // submitted only by Enter in this box.
                        if (s.length() >= 1) {

                        }
                    }
                });
            }
            // Long clicks on the web view are consumed and long clicking is turned off, so
            // pressing and holding the coupon content has no effect.
            mainHolder.webview.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            mainHolder.webview.setLongClickable(false);
            // Loads the coupon's HTML content as UTF-8 text, with no base URL and no history URL.
            mainHolder.webview.loadDataWithBaseURL(null, model.getContent(), "text/html", "utf-8", null);
            mainHolder.tvClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close collapses only this row; the full redraw and the scroll keep the list
                    // in step with the collapsed card.
                    ConfigData.getInstance(mContext).getCoupon_list().Close(position);
                    notifyDataSetChanged();
                    RewardsActivity.scrollTo(position);
                }
            });
            // Only type "0" coupons have the slide bar and its handling; other open types skip
            // this block.
            if(model.getCoupon_type().equals("0")) {
                ViewTreeObserver vto = mainHolder.seekBar.getViewTreeObserver();
                // The thumb is sized in a pre-draw listener because the bar's measured height is
                // known only after layout. The listener removes itself after its first run, so
                // each bind scales the thumb once.
                vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        Resources res = mContext.getResources();
                        Drawable thumb = mContext.getResources().getDrawable(R.drawable.seekbar_icon_rewards);

                        // scale the thumb to the bar height, 1.5 times as wide
                        final int h = mainHolder.seekBar.getMeasuredHeight();
                        // With integer division, a bar 40 px high gives w = 40 + 20 = 60, a 60 by
                        // 40 thumb; a 41 px bar gives 41 + 20 = 61.
                        final int w = h + h / 2;

                        // The cast requires seekbar_icon_rewards to load as a BitmapDrawable.
                        Bitmap bmpOrg = ((BitmapDrawable) thumb).getBitmap();
                        Bitmap bmpScaled = Bitmap.createScaledBitmap(bmpOrg, w, h, true);
                        Drawable newThumb = new BitmapDrawable(res, bmpScaled);
                        newThumb.setBounds(0, 0, newThumb.getIntrinsicWidth(), newThumb.getIntrinsicHeight());
                        mainHolder.seekBar.setThumb(newThumb);
                        // Padding of half the thumb width on each side lets the thumb's centre
                        // reach both ends of the bar; with w = 60 that is 30 px on each side.
                        mainHolder.seekBar.setPadding(w / 2, 0, w / 2, 0);
                        mainHolder.seekBar.getViewTreeObserver().removeOnPreDrawListener(this);
                        return true;
                    }
                });

                // The slide flag remembers a finished slide, so a card bound again goes straight
                // to the password boxes; otherwise the bar is reset to 0 and the redeem layout
                // shows.
                if (model.isSlide()) {
                    mainHolder.layoutRedeem.setVisibility(View.GONE);
                    mainHolder.layoutPassword.setVisibility(View.VISIBLE);
                } else {
                    mainHolder.layoutRedeem.setVisibility(View.VISIBLE);
                    mainHolder.seekBar.setProgress(0);
                    mainHolder.layoutPassword.setVisibility(View.GONE);
                }

                mainHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                        Log.i(LOG_TAG, "alpha i:   " + i);
                        // alpha = 1 - (i / 100) * 3.5 fades the slide label over the start of the
                        // bar. For example, i = 0 gives 1.0, i = 20 gives 0.3, and the value
                        // reaches 0 near i = 28.6 (100 / 3.5).
                        float position = i/100f;
                        float rate =3.5f;

                        float alpha = 1.0f-position*rate;
                        Log.i(LOG_TAG, "alpha :   " + alpha);
                        mainHolder.tvGetCoupon.setAlpha(alpha);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                        // Only a release at exactly 100 shows the password layout and records the
                        // slide in the model. Any release below 100 snaps the bar back to 0 and
                        // keeps the redeem layout.
                        if (seekBar.getProgress() == 100) {
                            model.setSlide(true);
                            mainHolder.layoutRedeem.setVisibility(View.GONE);
                            mainHolder.layoutPassword.setVisibility(View.VISIBLE);
                        } else {
                            seekBar.setProgress(0);
                            model.setSlide(false);
                            mainHolder.layoutRedeem.setVisibility(View.VISIBLE);
                            mainHolder.layoutPassword.setVisibility(View.GONE);
                        }
                    }
                });
            }
        } else {

            // On closed type "1" cards the label depends on both the redeemed flag and whether the
            // survey was answered; on other types it depends only on the redeemed flag.
            if (model.getCoupon_type().equals("1")) {

                if(model.isRedeemed()){
                        mainHolder.tvRedeem.setText(mContext.getString(R.string.rewards_redeemed));
                        mainHolder.tvRedeem.setBackgroundColor(mContext.getResources().getColor(R.color.blue_1));

                }else{
                    // Survey ids saved under Config.survey are compared with this coupon's id, and
                    // a match marks the coupon at this position as answered.
                    if (StorageHelper.getInstance(mContext).readObject(Config.survey) != null) {
                        List<String> list = (List<String>) StorageHelper.getInstance(mContext).readObject(Config.survey);
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).equals(model.getCoupon_id())) {
                                ConfigData.getInstance(mContext).getCoupon_list().getFinalCoupon(mContext).get(position).setAnswered(true);
                            }
                        }
                    }
                    // An answered survey shows the redeem label and an unanswered one the get
                    // label. Both use blue_2, while redeemed cards use blue_1.
                    if (ConfigData.getInstance(mContext).getCoupon_list().getFinalCoupon(mContext).get(position).isAnswered()) {
                        mainHolder.tvRedeem.setText(mContext.getString(R.string.rewards_redeem));
                    } else {
                        mainHolder.tvRedeem.setText(mContext.getString(R.string.rewards_get));
                    }


                    mainHolder.tvRedeem.setBackgroundColor(mContext.getResources().getColor(R.color.blue_2));
                }


            } else {
                if(model.isRedeemed()){
                    mainHolder.tvRedeem.setText(mContext.getString(R.string.rewards_redeemed));
                    mainHolder.tvRedeem.setBackgroundColor(mContext.getResources().getColor(R.color.blue_1));
                }else{
                    mainHolder.tvRedeem.setText(mContext.getString(R.string.rewards_redeem));
                    mainHolder.tvRedeem.setBackgroundColor(mContext.getResources().getColor(R.color.blue_2));
                }

            }
            mainHolder.tvRedeem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click on a redeemed coupon does nothing.
                    if(!model.isRedeemed()) {
                        // Clearing the slide flag makes the card open on the slide bar again
                        // rather than on the password boxes.
                        model.setSlide(false);
                        if (model.getCoupon_type().equals("0")) {
                            // Type "0" opens inline. Open(position) changes the shared state, and
                            // the redraw below gives this row the open layout through
                            // getItemViewType.
                            ConfigData.getInstance(mContext).getCoupon_list().Open(position);
                        } else {
                            // Other types close every card and continue on another screen. Type
                            // "2" goes to GiftActivity and any other type, such as "1", goes to
                            // SurveyActivity; both get this position under Config.position.
                            ConfigData.getInstance(mContext).getCoupon_list().CloseAll();
                            if (model.getCoupon_type().equals("2")) {
                                mContext.startActivity(new Intent(mContext, GiftActivity.class).putExtra(Config.position, position));
                            } else {
                                mContext.startActivity(new Intent(mContext, SurveyActivity.class).putExtra(Config.position, position));
                            }
                            ((Activity) mContext).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }
                        notifyDataSetChanged();
                        RewardsActivity.scrollTo(position);
                    }
                }
            });

        }
    }


    /**
     * View type 0 means an open type "0" coupon and selects the open layout. Every other case
     * returns 2 and gets the closed layout; for example, an open coupon of type "1" still gets 2.
     */
    @Override
    public int getItemViewType(int position) {
        if (list.get(position).isOpen()) {
            if (list.get(position).getCoupon_type().equals("0")) {
                return 0;
            }
            return 2;
        }
        return 2;
    }

    @Override
    public RewardsHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        RewardsHolder listHolder;
        ViewGroup mainGroup;
        LayoutInflater mInflater = LayoutInflater.from(viewGroup.getContext());

        // Any view type other than 0 inflates the closed layout.
        if (viewType == 0) {
            mainGroup = (ViewGroup) mInflater.inflate(R.layout.item_rewards_open_a, viewGroup, false);
        } else {
            mainGroup = (ViewGroup) mInflater.inflate(R.layout.item_rewards_close, viewGroup, false);
        }
        listHolder = new RewardsHolder(mainGroup);
        return listHolder;
    }


}
