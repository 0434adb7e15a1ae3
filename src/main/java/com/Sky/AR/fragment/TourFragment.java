/*
 * Drives the tour screen: onCreateView loads the home background, wires a landmark icon and two
 * tour buttons, runs an intro animation and fetches tour data with start=true. Each tour button
 * first calls checkCanPass, which writes the shared canPass field from stored preferences. It then
 * checks Bluetooth, and for the camera also SplashScreen.distance, before opening MapActivity or
 * re-fetching tours and opening RoundActivity. callTourAPI stores the parsed answer in the
 * TourData singleton and sets the static showLandmark, which updateLandmark combines with a stored
 * at_sky100 flag to show or hide iv_sight; onResume repeats that check.
 */
package com.Sky.AR.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.Sky.AR.R;
import com.Sky.AR.activity.MainActivity;
import com.Sky.AR.activity.MapActivity;
import com.Sky.AR.activity.RoundActivity;
import com.Sky.AR.activity.SplashScreen;
import com.Sky.AR.data.ConfigData;
import com.Sky.AR.data.TourData;
import com.Sky.AR.network.TourAPI;
import com.Sky.AR.settings.Config;
import com.Sky.AR.view.MessageDialog;
import com.Sky.AR.view.MessageDialog2;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import helper.AnalyticsHelper;
import helper.DialogHelper;
import helper.StorageHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class TourFragment extends BaseFragment {
    String LOG_TAG = getClass().getName();
    AnimatorSet animatorTitle;
    AnimatorSet animatorTitleSlide;
    AnimatorSet animatorSubTitle;
    AnimatorSet animatorSeekbar;
    /**
     * Static, so every instance of this fragment shares it; onCreateView clears it and only a
     * successful callTourAPI sets it, which keeps the landmark icon hidden until tour data has
     * loaded.
     */
    public static boolean showLandmark = false;
    /**
     * Root of the inflated layout; updateLandmark and doAnim look views up through it, so both
     * need onCreateView to have run first.
     */
    View v;
    /**
     * Written by checkCanPass just before each gate reads it, so its value only reflects the last
     * target checked.
     */
    public boolean canPass = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_tour, container, false);
        // Reset here so a new view keeps the landmark icon hidden until its own fetch succeeds.
        showLandmark = false;

        ImageView iv_background = (ImageView) v.findViewById(R.id.iv_background);
        ImageLoader.getInstance().displayImage(ConfigData.getInstance(getActivity()).getHome_bg_image(), iv_background, setOptions(R.drawable.transparent, true, true));

        // The cast requires this fragment to be hosted by MainActivity, which handles the landmark
        // view when the icon is tapped.
        v.findViewById(R.id.iv_sight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).updateLandmarkVIew();
            }
        });

        v.findViewById(R.id.iv_tour_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accessTourMap();
            }
        });

        v.findViewById(R.id.iv_tour_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accessTourCamera();
            }
        });

        doAnim();

        // With start=true, success only refreshes the landmark icon instead of opening the camera
        // screen.
        callTourAPI(true);

        return v;
    }

    /**
     * Shows a progress dialog, requests tours and dismisses the dialog on either outcome. start
     * decides what success does: true refreshes the landmark icon, false opens RoundActivity. The
     * same flag is carried into the retry dialog, so a retry repeats the original intent.
     */
    void callTourAPI(final boolean start) {
        DialogHelper.getInstance().showProgressDialog(getActivity(), null, getString(R.string.loading), false);
        TourAPI.get(getActivity(), new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                Log.i(LOG_TAG, "o :   " + o);
                DialogHelper.getInstance().dismissProgressDialog();
                try {
                    // The listener receives an Object; its string form is parsed and only the
                    // nested "response" object is handed to Gson, so a missing key lands in the
                    // JSONException branch.
                    String response = new JSONObject(String.valueOf(o)).getJSONObject("response").toString();
                    TourData.getInstance(getActivity()).setData(new Gson().fromJson(response, TourData.class));

                    // Called after setData so it acts on the data just stored in the singleton.
                    TourData.getInstance(getActivity()).getTours().setAll();

                    // Set before the branch so updateLandmark, here or in a later onResume, can
                    // show the icon.
                    showLandmark = true;

                    if (start) updateLandmark();
                    else toCamVIew();
                } catch (JSONException e) {
                    // An answer without a "response" object offers the same retry as a failed
                    // request; showLandmark keeps its previous value.
                    e.printStackTrace();
                    apiFailMessage(start);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                DialogHelper.getInstance().dismissProgressDialog();
                // A network error gets the same retry dialog as an unparseable answer.
                apiFailMessage(start);
            }
        });
    }

    void toCamVIew() {
        startActivity(new Intent(getActivity(), RoundActivity.class));
    }

    /**
     * Cancel closes the dialog with no further call, leaving showLandmark as it was; Retry re-runs
     * the whole fetch, progress dialog included.
     */
    void apiFailMessage(final boolean start) {
        MessageDialog2 dialog = new MessageDialog2(getActivity(), getString(R.string.message_no_network), getString(R.string.button_retry), getString(R.string.button_cancel), new MessageDialog2.AsyncResponse() {
            @Override
            public void dismiss() {
            }

            @Override
            public void confirm() {
                callTourAPI(start);
            }
        });
        dialog.show();
    }

    /**
     * Gates the camera tour in order: a recent saved view, Bluetooth enabled, then
     * SplashScreen.distance at most 400. The first failing check shows a message and stops, and
     * each failure shows the same not-near message. Passing all three logs the screen and fetches
     * tours with start=false, so RoundActivity opens only after the data loads.
     */
    public void accessTourCamera() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth adapter gets null here and is treated as Bluetooth off.
        boolean isOn = mBluetoothAdapter == null ? false : mBluetoothAdapter.isEnabled();
        // Must run before the canPass test below, which reads the field this call writes.
        checkCanPass("cam");

        if (!canPass) {
            MessageDialog dialog = new MessageDialog(getActivity(), getString(R.string.message_not_near_sky100), getString(R.string.button_ok), new MessageDialog.AsyncResponse() {
                @Override
                public void confirm() {

                }
            });
            dialog.show();
        } else if (!isOn) {
            MessageDialog dialog = new MessageDialog(getActivity(), getString(R.string.message_not_near_sky100), getString(R.string.button_ok), new MessageDialog.AsyncResponse() {
                @Override
                public void confirm() {
                }
            });
            dialog.show();
        } else if (SplashScreen.distance > 400) {
            MessageDialog dialog = new MessageDialog(getActivity(), getString(R.string.message_not_near_sky100), getString(R.string.button_ok), new MessageDialog.AsyncResponse() {
                @Override
                public void confirm() {
                }
            });
            dialog.show();
        } else {
            AnalyticsHelper.getInstance().setScreenTracker(Config.screenTourCam);
            callTourAPI(false);
        }
    }

    /**
     * Gates the map like the camera, but the first check needs a stored map image name, and
     * disabled Bluetooth gets its own message. Success logs the screen and opens MapActivity
     * directly without a fetch.
     */
    public void accessTourMap() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isOn = mBluetoothAdapter == null ? false : mBluetoothAdapter.isEnabled();
        checkCanPass("map");

        if (!canPass) {
            MessageDialog dialog = new MessageDialog(getActivity(), getString(R.string.message_not_near_sky100), getString(R.string.button_ok), new MessageDialog.AsyncResponse() {
                @Override
                public void confirm() {

                }
            });
            dialog.show();
        } else if (!isOn) {
            MessageDialog dialog = new MessageDialog(getActivity(), getString(R.string.message_bluetooth_not_enable), getString(R.string.button_ok), new MessageDialog.AsyncResponse() {
                @Override
                public void confirm() {
                }
            });
            dialog.show();
        } else {
            AnalyticsHelper.getInstance().setScreenTracker(Config.screenTourMap);
            startElderexMap();
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Starts MapActivity with a fade transition.
     */
    public void startElderexMap() {
        startActivity(new Intent(getActivity(), MapActivity.class));
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Re-evaluates the icon each time the fragment returns, since at_sky100 in preferences may
     * have changed meanwhile.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateLandmark();
    }

    /**
     * Both conditions are required: showLandmark from a successful fetch and at_sky100 stored as
     * true; otherwise the icon is GONE and takes no layout space.
     */
    void updateLandmark() {
        if (showLandmark && StorageHelper.getInstance(getActivity()).getPrefsBoolean(Config.at_sky100))
            v.findViewById(R.id.iv_sight).setVisibility(View.VISIBLE);
        else v.findViewById(R.id.iv_sight).setVisibility(View.GONE);

    }

    /**
     * Writes canPass from stored preferences for "cam" or "map"; any other target leaves canPass
     * at its previous value.
     */
    void checkCanPass(String target) {
        if (target.equals("cam")) {
                // Current time in whole seconds, narrowed to int to compare with the stored int
                // timestamp.
                Long tsLong = System.currentTimeMillis() / 1000;
                int ts = tsLong.intValue();
                // the last saved view expires after two hours
                if (StorageHelper.getInstance(getActivity()).getPrefsInt(Config.latestViewTs) != 0 && (ts - StorageHelper.getInstance(getActivity()).getPrefsInt(Config.latestViewTs)) >= (2 * 60 * 60)) {
                    // A stored timestamp of 0 skips the expiry check. Example: a saved value of
                    // 1000 and a current time of 8200 give 7200 seconds, which reaches the limit,
                    // so the timestamp becomes 8200 and latestView is emptied, making canPass
                    // false below.
                    StorageHelper.getInstance(getActivity()).savePrefs(Config.latestViewTs, ts);
                    StorageHelper.getInstance(getActivity()).savePrefs(Config.latestView, "");
                }

                // Only a non-empty latestView grants the camera; a blank one, whether never saved
                // or just expired, refuses it.
                if (!StorageHelper.getInstance(getActivity()).getPrefsString(Config.latestView).equalsIgnoreCase("")) {
                    canPass = true;
                } else {
                    canPass = false;
                }
            }
        else if (target.equals("map")) {
            // The map needs a stored map_image_name; an empty one refuses it.
            if (!StorageHelper.getInstance(getActivity()).getPrefsString(Config.map_image_name).equalsIgnoreCase("")) {
                canPass = true;
            } else {
                canPass = false;
            }
        }
    }

    /**
     * Zero-duration sets first hide tv_tour_1 (shifted down 80), tv_tour_2 and layout_tour at
     * once. A chain of listeners then reveals them: after one second the title fades in over 500
     * ms and slides up over 400 ms, then tv_tour_2 fades in over 300 ms, then layout_tour fades in
     * over 300 ms, about 2.5 s in total.
     */
    void doAnim() {
        animatorTitle = new AnimatorSet();
        animatorTitle.playTogether(
                ObjectAnimator.ofFloat(v.findViewById(R.id.tv_tour_1), "alpha", 1, 0),
                ObjectAnimator.ofFloat(v.findViewById(R.id.tv_tour_1), "translationY", 0, 80));
        animatorTitle.setDuration(0);
        animatorTitle.start();

        animatorSubTitle = new AnimatorSet();
        animatorSubTitle.playTogether(
                ObjectAnimator.ofFloat(v.findViewById(R.id.tv_tour_2), "alpha", 1, 0),
                ObjectAnimator.ofFloat(v.findViewById(R.id.layout_tour), "alpha", 1, 0));
        animatorSubTitle.setDuration(0);
        animatorSubTitle.start();

        // The field is reassigned after the instant set has started, so the listener attached
        // below belongs to this fade-in instance, not the hiding one.
        animatorSubTitle = new AnimatorSet();
        animatorSubTitle.playTogether(
                ObjectAnimator.ofFloat(v.findViewById(R.id.tv_tour_2), "alpha", 0, 1));
        animatorSubTitle.setDuration(300);

        animatorSeekbar = new AnimatorSet();
        animatorSeekbar.playTogether(
                ObjectAnimator.ofFloat(v.findViewById(R.id.layout_tour), "alpha", 0, 1));
        animatorSeekbar.setDuration(300);

        // The timer's onFinish reads animatorTitle when it fires, so it starts this fade-in
        // instance.
        animatorTitle = new AnimatorSet();
        animatorTitle.playTogether(
                ObjectAnimator.ofFloat(v.findViewById(R.id.tv_tour_1), "alpha", 0, 1));
        animatorTitle.setDuration(500);

        animatorTitleSlide = new AnimatorSet();
        animatorTitleSlide.playTogether(
                ObjectAnimator.ofFloat(v.findViewById(R.id.tv_tour_1), "translationY", 80, 0));
        animatorTitleSlide.setDuration(400);

        // With equal total and interval, this timer only serves as a one-second delay; onTick does
        // nothing.
        new CountDownTimer(1000, 1000) {
            @Override
            public void onFinish() {
                animatorTitle.start();
                // Attached right after start on the same thread, before the 500 ms animation can
                // end, so the slide still follows the fade.
                animatorTitle.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animatorTitleSlide.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }

            @Override
            public void onTick(long millisUntilFinished) {

            }
        }.start();

        // Links the end of the slide to the tv_tour_2 fade-in.
        animatorTitleSlide.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animatorSubTitle.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Links the end of the tv_tour_2 fade-in to the layout_tour fade-in, the last step of the
        // chain.
        animatorSubTitle.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animatorSeekbar.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }
}
