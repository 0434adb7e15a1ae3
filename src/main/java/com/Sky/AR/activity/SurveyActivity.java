/*
 * Shows one coupon's details and takes the user through two stages on one screen: answering its
 * survey, then redeeming it with a password typed into five boxes. The coupon is chosen by an
 * index, passed in the launching intent, into the final coupon list held by ConfigData, and the
 * survey questions edited here come from that coupon's survey_array. Radio groups record an answer
 * per question and enable submit once every question has one. A successful submit hides the
 * survey, shows the slide-to-redeem bar and stores the coupon id so later visits go straight to
 * redemption. Sliding the bar fully shows the password boxes, and a successful redeem stores the
 * id under a second storage key before closing.
 */
package com.Sky.AR.activity;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Sky.AR.R;
import com.Sky.AR.data.ConfigData;
import com.Sky.AR.listener.CodeTouchListener;
import com.Sky.AR.network.CouponRedeemAPI;
import com.Sky.AR.network.SurveySubmitAPI;
import com.Sky.AR.object.CouponModel;
import com.Sky.AR.object.SurveyModel;
import com.Sky.AR.settings.Config;
import com.Sky.AR.view.CouponEditText;
import com.Sky.AR.view.FontRadioButton;
import com.Sky.AR.view.LightTextView;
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
 * Handles clicks for the close and submit buttons itself. All other listeners are anonymous
 * classes created in init.
 */
public class SurveyActivity extends BaseActivity implements View.OnClickListener {
    public TextView tvClose, tvCoupon, tvName, tvGetCoupon, tvSubmit, tvReminder;
    public ImageView ivPhoto;
    public LinearLayout layoutSurvey, layoutPassword;
    public RelativeLayout layoutRedeem;
    /**
     * The final coupon list from ConfigData. rewardModel is its entry at rewardPosition.
     */
    public List<CouponModel> rewardsList;
    public CouponModel rewardModel;
    public SeekBar seekBar;
    public int rewardPosition;
    public CouponEditText etCode1;
    public CouponEditText etCode2;
    public CouponEditText etCode3;
    public CouponEditText etCode4;
    public CouponEditText etCode5;
    /**
     * Taken from the selected coupon's survey_array. The radio listeners store answers on these
     * objects, and submitAnswer reads them back in order.
     */
    public List<SurveyModel> surveyList;
    /**
     * Set only by the radio listener, and true once every question has an answer. onClick ignores
     * taps on submit while it is false.
     */
    boolean canSubmit = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);

        // init looks up views by id, so it must run after setContentView.
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the answers on the coupon at rewardPosition when the screen closes. The answered
        // and redeemed ids saved to storage are not touched by this step.
        ConfigData.getInstance(this).getCoupon_list().setFinalCoupon(this)
                .get(rewardPosition).clearAnswer();
    }

    /**
     * Loads the coupon, restores its answered flag from storage, wires every view and listener,
     * and builds the survey questions. The answered flag decides whether the survey or the redeem
     * bar is shown first.
     */
    public void init() {
        rewardsList = ConfigData.getInstance(this).getCoupon_list().getFinalCoupon(this);
        // The caller must pass a valid index. Without the extra, the default of -1 makes the get
        // on the next line fail.
        rewardPosition = getIntent().getIntExtra(Config.position, -1);
        rewardModel = rewardsList.get(rewardPosition);

        WebView webView = (WebView) findViewById(R.id.webView);
        // Consuming every long press keeps the WebView from starting text selection on the coupon
        // content.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.setLongClickable(false);
        String content = rewardModel.getContent();
        // The coupon content is an HTML string loaded with no base URL, so the page is built only
        // from what the string itself carries.
        webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);

        // Storage under Config.survey holds the ids of coupons whose survey was already submitted.
        // A match here marks this coupon as answered, so the survey is skipped below.
        if (StorageHelper.getInstance(this).readObject(Config.survey) != null) {
            List<String> list = (List<String>) StorageHelper.getInstance(this).readObject(Config.survey);
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).equals(rewardModel.getCoupon_id())) {
                    ConfigData.getInstance(this).getCoupon_list().getFinalCoupon(this)
                            .get(rewardPosition).setAnswered(true);
                }
            }
        }
        surveyList = ConfigData.getInstance(this).getCoupon_list()
                .getFinalCoupon(this).get(rewardPosition).getSurvey_array();

        tvCoupon = (TextView) findViewById(R.id.tv_coupon);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvClose = (TextView) findViewById(R.id.tv_close);
        tvGetCoupon = (TextView) findViewById(R.id.tv_get_coupon);
        ivPhoto = (ImageView) findViewById(R.id.iv_photo);
        tvSubmit = (TextView) findViewById(R.id.tv_submit);
        tvReminder = (TextView) findViewById(R.id.tv_reminder);
        layoutPassword = (LinearLayout) findViewById(R.id.layout_password);
        layoutSurvey = (LinearLayout) findViewById(R.id.layout_survey);
        layoutRedeem = (RelativeLayout) findViewById(R.id.layout_redeem);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        etCode1 = (CouponEditText) findViewById(R.id.et_code_1);
        etCode2 = (CouponEditText) findViewById(R.id.et_code_2);
        etCode3 = (CouponEditText) findViewById(R.id.et_code_3);
        etCode4 = (CouponEditText) findViewById(R.id.et_code_4);
        etCode5 = (CouponEditText) findViewById(R.id.et_code_5);

        ScrollView layoutRoot = (ScrollView) findViewById(R.id.layout_scroll);
        layoutRoot.requestChildFocus(ivPhoto, null);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                Log.i(LOG_TAG, "alpha i:   " + i);
                // Fade the hint text out as the slider moves
                float percentage = i;
                float rate = 3.5F;
                // At progress 0 alpha is 1. At 20 it is 1 - 0.2 * 3.5 = 0.3. Near 29 it reaches
                // about zero, so the hint is gone well before the slide ends.
                float alpha = 1.0F - ((percentage / 100.0F) * rate);
                Log.i(LOG_TAG, "alpha :   " + alpha);
                tvGetCoupon.setAlpha(alpha);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only a release at progress 100 opens the password boxes. Any shorter slide snaps
                // the bar back to 0 and keeps the redeem row showing.
                if (seekBar.getProgress() == 100) {
                    layoutRedeem.setVisibility(View.GONE);
                    layoutPassword.setVisibility(View.VISIBLE);
                } else {
                    seekBar.setProgress(0);
                    layoutRedeem.setVisibility(View.VISIBLE);
                    layoutPassword.setVisibility(View.GONE);
                }
            }
        });

        tvClose.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);

        // The transparent drawable is passed as the placeholder image while the coupon photo
        // loads.
        ImageLoader.getInstance().displayImage(rewardModel.getCoupon_imageUrl(), ivPhoto
                , setOptions(R.drawable.transparent, true, true));
        tvCoupon.setText(rewardModel.getCoupon_amount());
        tvName.setText(rewardModel.getShop_name());
        tvReminder.setText(rewardModel.getReminder());

        // An answered coupon goes straight to the redeem bar. Otherwise the survey and submit
        // button show, and the bar stays hidden until submitAnswer succeeds.
        if (ConfigData.getInstance(this).getCoupon_list().getFinalCoupon(this).get(rewardPosition).isAnswered()) {
            findViewById(R.id.tv_title_survey).setVisibility(View.GONE);
            layoutSurvey.setVisibility(View.GONE);
            tvSubmit.setVisibility(View.GONE);
            layoutRedeem.setVisibility(View.VISIBLE);
            // The thumb is sized only when the bar is made visible, here or after a successful
            // submit.
            setSeekBarSize();
        } else {
            findViewById(R.id.tv_title_survey).setVisibility(View.VISIBLE);
            layoutSurvey.setVisibility(View.VISIBLE);
            tvSubmit.setVisibility(View.VISIBLE);
            layoutRedeem.setVisibility(View.GONE);
        }


        // The password boxes stay hidden in both cases until the slider is released at 100.
        layoutPassword.setVisibility(View.GONE);

        // The text watchers are attached further down, so clearing the boxes here triggers none of
        // them.
        etCode1.setText("");
        etCode2.setText("");
        etCode3.setText("");
        etCode4.setText("");
        etCode5.setText("");

        // Each box gets its own touch listener, and every listener is given all five boxes.
        etCode1.setOnTouchListener(new CodeTouchListener(this, etCode1, etCode2, etCode3, etCode4, etCode5));
        etCode2.setOnTouchListener(new CodeTouchListener(this, etCode1, etCode2, etCode3, etCode4, etCode5));
        etCode3.setOnTouchListener(new CodeTouchListener(this, etCode1, etCode2, etCode3, etCode4, etCode5));
        etCode4.setOnTouchListener(new CodeTouchListener(this, etCode1, etCode2, etCode3, etCode4, etCode5));
        etCode5.setOnTouchListener(new CodeTouchListener(this, etCode1, etCode2, etCode3, etCode4, etCode5));
        // Delete on an empty field moves back to the previous one
        etCode2.setOnKeyDownListener(new CouponEditText.OnKeyDownListener() {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                Log.e(LOG_TAG, "keyCode :   " + keyCode);
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    // Backspace in an empty box moves focus to the previous box and empties it, so
                    // a single press steps back and erases the prior character. etCode3, etCode4
                    // and etCode5 follow the same rule one box later.
                    if (etCode2.getText().length() == 0) {
                        etCode1.requestFocus();
                        etCode1.setText("");

                    }
                }
                return true;
            }
        });
        etCode3.setOnKeyDownListener(new CouponEditText.OnKeyDownListener() {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                Log.e(LOG_TAG, "keyCode :   " + keyCode);
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (etCode3.getText().length() == 0) {
                        etCode2.requestFocus();
                        etCode2.setText("");
                    }
                }
                return true;
            }
        });
        etCode4.setOnKeyDownListener(new CouponEditText.OnKeyDownListener() {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                Log.e(LOG_TAG, "keyCode :   " + keyCode);
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (etCode4.getText().length() == 0) {
                        etCode3.requestFocus();
                        etCode3.setText("");
                    }
                }
                return true;
            }
        });
        etCode5.setOnKeyDownListener(new CouponEditText.OnKeyDownListener() {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                Log.e(LOG_TAG, "keyCode :   " + keyCode);
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (etCode5.getText().length() == 0) {
                        etCode4.requestFocus();
                        etCode4.setText("");
                    }
                } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    couponRedeem();
                }
                return true;
            }
        });
        // Typing into a box moves focus forward to the next one. Together with the backspace rule,
        // this makes the five boxes behave like a single code field.
        etCode1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.e(LOG_TAG, "s1 :   " + s);
                if (s.length() >= 1) {
                    etCode2.requestFocus();
                    // If the next box already holds a character, the cursor is placed after it.
                    // The length check keeps the selection index in range.
                    if (etCode2.length() > 0) {
                        etCode2.setSelection(1);
                    }
                }
            }
        });
        etCode2.addTextChangedListener(new TextWatcher() {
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
                    etCode3.requestFocus();
                    if (etCode3.length() > 0) {
                        etCode3.setSelection(1);
                    }
                }
            }
        });
        etCode3.addTextChangedListener(new TextWatcher() {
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
                    etCode4.requestFocus();
                    if (etCode4.length() > 0) {
                        etCode4.setSelection(1);
                    }
                }
            }
        });
        etCode4.addTextChangedListener(new TextWatcher() {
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
                    etCode5.requestFocus();
                    if (etCode5.length() > 0) {
                        etCode5.setSelection(1);
                    }
                }
            }
        });
        etCode5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Log.e(LOG_TAG, "s5 :   " + s);
                // The last box has nothing to advance to, so its watcher only logs.
                if (s.length() >= 1) {
                }
            }
        });

        // Clears the survey container so the questions below are the only views it holds.
        layoutSurvey.removeAllViews();
        for (int i = 0; i < surveyList.size(); i++) {
            SurveyModel model = surveyList.get(i);

            LightTextView tvQuestion = new LightTextView(this);
            tvQuestion.setTextColor(getResources().getColor(R.color.black));
            tvQuestion.setText(model.getQuestion());
            layoutSurvey.addView(tvQuestion);

            RadioGroup group = new RadioGroup(this);
            // The group's tag is the question index. The listener reads it back to find which
            // SurveyModel to update.
            group.setTag(i);
            for (int j = 0; j < model.getAnswers().size(); j++) {
                FontRadioButton radioButton = new FontRadioButton(this);
                radioButton.setTextColor(getResources().getColor(R.color.black));
                radioButton.setText(model.getAnswers().get(j).getAns());
                // Each button's tag is the answer id, which is the value stored on the question
                // and later sent to the server.
                radioButton.setTag(model.getAnswers().get(j).getId());
                group.addView(radioButton);
            }
            layoutSurvey.addView(group);

            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The buttons are created without ids. RadioGroup assigns an id to each child
                    // that lacks one when it is added, and checkedId is that assigned id.
                    RadioButton currentButton = (RadioButton) layoutSurvey.findViewById(checkedId);
                    Log.i(LOG_TAG, "option :   " + currentButton.getText());
                    Log.i(LOG_TAG, "id :   " + currentButton.getTag());
                    Log.i(LOG_TAG, "option id :   " + group.getTag());
                    surveyList.get((int) group.getTag()).setAnswer(currentButton.getTag().toString());

                    int count = 0;
                    for (int i = 0; i < surveyList.size(); i++) {
                        // A question counts as answered when its answer is not the empty string.
                        // This expects unanswered questions to start as the empty string, not
                        // null.
                        if (!surveyList.get(i).getAnswer().equals("")) {
                            count++;
                        }
                    }
                    // For example, with 3 questions and 2 answered, count is 2, so submit stays
                    // grey and disabled. Answering the third makes it blue and sets canSubmit.
                    if (count == surveyList.size()) {
                        tvSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_blue_button));
                        tvSubmit.setTextColor(getResources().getColor(R.color.blue_3));
                        canSubmit = true;
                    } else {
                        tvSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_grey_button));
                        tvSubmit.setTextColor(getResources().getColor(R.color.grey_light));
                        canSubmit = false;
                    }
                }
            });

        }
    }

    /**
     * Sends the coupon id and the five-box password to the redeem endpoint. On success, the coupon
     * is recorded as redeemed both in storage and on the model, then a dialog closes the screen.
     */
    public void couponRedeem() {
        // Shows a progress dialog the user cannot cancel. Both the response listener and the error
        // listener dismiss it.
        DialogHelper.getInstance().showProgressDialog(this, null, getString(R.string.loading), false);

        HashMap<String, String> hashMap = new HashMap();
        hashMap.put("coupon_id", rewardModel.getCoupon_id());
        // The leading empty string turns the sum into string concatenation. For example, boxes
        // holding 1, 2, A, B and 3 send "12AB3".
        hashMap.put("coupon_password", "" + etCode1.getText() + etCode2.getText() + etCode3.getText() + etCode4.getText() + etCode5.getText());

        CouponRedeemAPI.get(this, hashMap, new HashMap<String, String>(), new Response.Listener() {
                    @Override
                    public void onResponse(Object o) {
                        Log.i(LOG_TAG, "o :   " + o);
                        DialogHelper.getInstance().dismissProgressDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(String.valueOf(o));
                            // getJSONObject throws if meta or response is missing. That lands in
                            // the catch and shows the network failure message.
                            int code = jsonObject.getJSONObject("meta").optInt("code");
                            boolean result = jsonObject.getJSONObject("response").optBoolean("result");
                            // A meta code of 200 means the request went through. The response
                            // result then tells whether the password matched.
                            if (code == 200) {
                                if (result) {
                                    List<String> list = new ArrayList<>();
                                    // Storage under Config.coupon keeps a list of redeemed coupon
                                    // ids. The stored list is extended when present, or a new one
                                    // is started.
                                    if (StorageHelper.getInstance(SurveyActivity.this).readObject(Config.coupon) != null) {
                                        list = (List<String>) StorageHelper.getInstance(SurveyActivity.this).readObject(Config.coupon);
                                    }
                                    list.add(rewardModel.getCoupon_id());
                                    StorageHelper.getInstance(SurveyActivity.this).saveObject(Config.coupon, list);
                                    AnalyticsHelper.getInstance().setEventTracker(Config.categoryPassword, Config.actionClick, "" + "coupon_id - " + rewardModel.getCoupon_id());
                                    rewardModel.setRedeemed(true);
                                    ConfigData.getInstance(SurveyActivity.this).getCoupon_list().CloseAll();
                                    // The screen closes only when the user confirms this dialog,
                                    // not when the request finishes.
                                    MessageDialog messageDialog = new MessageDialog(SurveyActivity.this, getString(R.string.message_coupon_redeemed), getString(R.string.button_complete), new MessageDialog.AsyncResponse() {
                                        @Override
                                        public void confirm() {
                                            back();
                                        }
                                    });
                                    messageDialog.show();
                                } else {
                                    // Clearing the boxes fires their watchers with empty text, so
                                    // focus does not move. The user retypes from wherever focus
                                    // is.
                                    etCode1.setText("");
                                    etCode2.setText("");
                                    etCode3.setText("");
                                    etCode4.setText("");
                                    etCode5.setText("");
                                    MessageDialog messageDialog = new MessageDialog(SurveyActivity.this, getString(R.string.message_password_not_valid), getString(R.string.button_ok), new MessageDialog.AsyncResponse() {
                                        @Override
                                        public void confirm() {
                                        }
                                    });
                                    messageDialog.show();
                                }
                            } else {
                                // A code other than 200 is reported with the same message as a
                                // network failure.
                                MessageDialog messageDialog = new MessageDialog(SurveyActivity.this, getString(R.string.message_no_network), getString(R.string.button_cancel), new MessageDialog.AsyncResponse() {
                                    @Override
                                    public void confirm() {
                                    }
                                });
                                messageDialog.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that cannot be parsed is treated like a failed request.
                            apiFailMessage();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        DialogHelper.getInstance().dismissProgressDialog();
                        apiFailMessage();
                    }
                }
        );

    }

    /**
     * Shows the network failure dialog. Its confirm does nothing beyond dismissing it.
     */
    void apiFailMessage() {
        MessageDialog messageDialog = new MessageDialog(SurveyActivity.this, getString(R.string.message_no_network), getString(R.string.button_cancel), new MessageDialog.AsyncResponse() {
            @Override
            public void confirm() {
            }
        });
        messageDialog.show();
    }

    /**
     * Sends every question's chosen answer id, in survey order, together with the coupon id. On a
     * 200 meta code it switches the screen to the redeem stage.
     */
    public void submitAnswer() {
        DialogHelper.getInstance().showProgressDialog(this, null, getString(R.string.loading), false);

        String ans = "";
        // Brackets and commas are added around the answer ids. For example, answers 4, 7 and 9
        // give "[4,7,9]", and a single answer 4 gives "[4]" because both the first and last
        // branches run. An empty survey leaves ans as "".
        for (int i = 0; i < surveyList.size(); i++) {
            Log.i(LOG_TAG, "answer :   " + surveyList.get(i).getAnswer());
            if (i == 0) {
                ans += "[";
            }
            if (i == surveyList.size() - 1) {
                ans += surveyList.get(i).getAnswer() + "]";
            } else {
                ans += surveyList.get(i).getAnswer() + ",";
            }
        }

        HashMap<String, String> hashMap = new HashMap();
        hashMap.put("coupon_id", rewardModel.getCoupon_id());
        hashMap.put("survey_ans", ans);

        SurveySubmitAPI.get(this, hashMap, new HashMap<String, String>(), new Response.Listener() {
                    @Override
                    public void onResponse(Object o) {
                        Log.i(LOG_TAG, "o :   " + o);
                        DialogHelper.getInstance().dismissProgressDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(String.valueOf(o));
                            // The survey counts as submitted only when meta.code is 200. Any other
                            // code shows the network message, and the survey stays open for
                            // another try.
                            int metaCode = jsonObject.optJSONObject("meta").optInt("code");
                            if (metaCode == 200) {
                                // These are the same view changes init makes for an already
                                // answered coupon, so reopening the screen later looks the same.
                                findViewById(R.id.tv_title_survey).setVisibility(View.GONE);
                                layoutSurvey.setVisibility(View.GONE);
                                tvSubmit.setVisibility(View.GONE);
                                layoutRedeem.setVisibility(View.VISIBLE);
                                setSeekBarSize();

                                // The answered flag is set in memory and the id is appended to the
                                // Config.survey list. init reads that list on later visits.
                                ConfigData.getInstance(SurveyActivity.this).getCoupon_list().getFinalCoupon(SurveyActivity.this).get(rewardPosition).setAnswered(true);
                                List<String> list = new ArrayList<>();
                                if (StorageHelper.getInstance(SurveyActivity.this).readObject(Config.survey) != null) {
                                    list = (List<String>) StorageHelper.getInstance(SurveyActivity.this).readObject(Config.survey);
                                }
                                list.add(rewardModel.getCoupon_id());
                                StorageHelper.getInstance(SurveyActivity.this).saveObject(Config.survey, list);
                            } else {
                                MessageDialog messageDialog = new MessageDialog(SurveyActivity.this, getString(R.string.message_no_network), getString(R.string.button_cancel), new MessageDialog.AsyncResponse() {
                                    @Override
                                    public void confirm() {
                                    }
                                });
                                messageDialog.show();
                            }
                        } catch (JSONException e) {
                            // Parse failures are only logged. The progress dialog was already
                            // dismissed, and no message is shown.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A failed request only removes the progress dialog. The survey stays as
                        // it was, so the user can submit again.
                        DialogHelper.getInstance().dismissProgressDialog();
                    }
                }
        );


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_close:
                back();
                break;
            case R.id.tv_submit:
                if (canSubmit) {
                    submitAnswer();
                }
                break;
        }
    }

    /**
     * Scales the slider thumb to the bar's measured height once, just before the next draw, so the
     * thumb fits bars of any height.
     */
    public void setSeekBarSize() {
        // A measure spec of 0 means unspecified, so the bar is measured at its own preferred size
        // before the listener reads it.
        seekBar.measure(0, 0);
        ViewTreeObserver vto = seekBar.getViewTreeObserver();
        // The work is deferred to a pre-draw callback so the measured height is available when the
        // thumb is built.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                Resources res = getResources();
                Drawable thumb = getResources().getDrawable(R.drawable.seekbar_icon_rewards);

                // Scale the thumb to the bar height
                int h = seekBar.getMeasuredHeight();
                // The thumb is 1.5 times as wide as it is tall. For example, a height of 40 gives
                // a width of 60.
                int w = h + h / 2;

                // The cast requires the thumb resource to be a bitmap drawable.
                Bitmap bmpOrg = ((BitmapDrawable) thumb).getBitmap();
                Bitmap bmpScaled = Bitmap.createScaledBitmap(bmpOrg, w, h, true);

                Drawable newThumb = new BitmapDrawable(res, bmpScaled);
                newThumb.setBounds(0, 0, newThumb.getIntrinsicWidth(), newThumb.getIntrinsicHeight());

                seekBar.setThumb(newThumb);
                // Half the thumb width of padding on each side lets the thumb's centre reach both
                // ends of the track. At width 60 that is 30 on each side.
                seekBar.setPadding(w / 2, 0, w / 2, 0);

                // The listener removes itself so the thumb is rebuilt only once. Returning true
                // lets the frame draw.
                seekBar.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        back();
    }

    public void back() {
        // The fade transition is set right after finish so it applies to this activity's exit.
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

}
