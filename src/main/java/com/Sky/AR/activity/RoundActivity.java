/*
 * Landscape screen for the last viewed direction, read as the letter S, E, N or W from the stored
 * Config.latestView value. init loads the matching web page and video thumbnail, wires the
 * buttons, shows a three-step first-run tutorial and adds a LandmarkFragment. Links in the page
 * that carry the tour prefix open LandmarkDetailActivity, and the video button opens the matching
 * video id through a vnd.youtube intent. On each resume the fragment is rebuilt and the beacon SDK
 * user tags are cut to "questionnaire"; on destroy the language tag is added back. While the
 * tutorial overlay is visible, the map, landmark and video buttons do nothing; the map button also
 * checks latestView and Bluetooth before it opens MapActivity.
 */
package com.Sky.AR.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.Sky.AR.MyApplication;
import com.Sky.AR.R;
import com.Sky.AR.data.ConfigData;
import com.Sky.AR.fragment.LandmarkFragment;
import com.Sky.AR.settings.Config;
import com.Sky.AR.view.MessageDialog;
import com.elderex.sdk.ElderexCompletionCallback;
import com.elderex.sdk.ElderexSDK;
import com.elderex.sdk.ElderexUser;

import helper.AnalyticsHelper;
import helper.StorageHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

public class RoundActivity extends Activity {

    String LOG_TAG = this.getClass().getName();
    /**
     * Static, so the last result of checkCanPass is kept across instances; it is true only when
     * latestView is non-empty.
     */
    public static boolean canPass = false;

    ImageView ivVideo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_round);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateLandmark();
        hideBeaconMessage();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        showBeaconMessage();
    }
    /**
     * Sends user information with no id or properties and two tags: the language string resource
     * and "questionnaire". Both callbacks ignore the result. It is called from onDestroy and
     * undoes hideBeaconMessage, which onResume calls.
     */
    public void showBeaconMessage(){
        ElderexSDK mSDK = ElderexSDK.getSharedInstance(this);

        mSDK.setUserInformation(new ElderexUser(){
            @Override
            public String userId() {
                return null;
            }
            @Override
            public Map<String, String> properties() {
                return null;
            }
            @Override
            public Collection<String> tags() {
                Collection<String> tags = new HashSet<>();
                tags.add(getString(R.string.language));
                tags.add("questionnaire");
                return tags;
            }
        }, new ElderexCompletionCallback() {
            @Override
            public void onSuccess() {
            }
            @Override
            public void onError(String s) {
            }
        });
    }

    /**
     * Number of the tutorial page shown so far. init sets it to 1 while page 1 is visible. Each
     * tap on the overlay shows page tutorialNumber + 1 and then increments it: 1 shows page 2, 2
     * shows page 3, and 3 saves the done flag and hides the overlay, so three taps close it.
     */
    int tutorialNumber;

    /*
     * Initialize
     */

    void init() {

        ivVideo = findViewById(R.id.iv_video);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);

        // Picks the page, thumbnail and video id from the stored direction letter. Each branch
        // hides the video button when that direction's video id is an empty string.
        if(StorageHelper.getInstance(this).getPrefsString(Config.latestView).
                equals("S")){
            webView.loadUrl(getString(R.string.video_south));
            ivVideo.setImageResource(R.drawable.ar_video_s);
            if(ConfigData.getInstance(this).getYoutube_vdo_id_south().equals("")){
                ivVideo.setVisibility(View.GONE);
            }
        }else if(StorageHelper.getInstance(this).getPrefsString(Config.latestView).
                equals("E")){
            webView.loadUrl(getString(R.string.video_east));
            ivVideo.setImageResource(R.drawable.ar_video_e);
            if(ConfigData.getInstance(this).getYoutube_vdo_id_east().equals("")){
                ivVideo.setVisibility(View.GONE);
            }

        } else if(StorageHelper.getInstance(this).getPrefsString(Config.latestView).
                equals("N")){
            webView.loadUrl(getString(R.string.video_north));
            ivVideo.setImageResource(R.drawable.ar_video_n);
            if(ConfigData.getInstance(this).getYoutube_vdo_id_north().equals("")){
                ivVideo.setVisibility(View.GONE);
            }

        } else if(StorageHelper.getInstance(this).getPrefsString(Config.latestView).
                equals("W")){
            webView.loadUrl(getString(R.string.video_west));
            ivVideo.setImageResource(R.drawable.ar_video_w);
            if(ConfigData.getInstance(this).getYoutube_vdo_id_west().equals("")){
                ivVideo.setVisibility(View.GONE);
            }

        } else{

            // Any other stored value, such as an empty one, gets the east page and no video
            // button.
            webView.loadUrl(getString(R.string.video_east));
            ivVideo.setVisibility(View.GONE);
        }

        // Returning true stops the WebView from loading the URL itself. Returning false lets it
        // load the URL in place.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(LOG_TAG, "url :   " + url);

                boolean valueReturn = false;

                // Tour links carry the landmark id after this prefix
                String link = "http://sky100//tour?tour_id=";
                // Every occurrence of the prefix is removed, and the rest of the URL is passed as
                // the landmark id. For example, the prefix followed by "12" sends the id "12".
                if (url.contains(link)) {
                    url = url.replace(link, "");

                    Intent i = new Intent(RoundActivity.this, LandmarkDetailActivity.class)
                            .putExtra(Config.landmark_id, url);

                    RoundActivity.this.startActivity(i);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                    valueReturn = true;
                }
                return valueReturn;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back icon and the system back key both go to the application's root activity
                // instead of simply finishing this screen.
                MyApplication.getApplication().popToRootActivity();
            }
        });

        findViewById(R.id.iv_map).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignored while the tutorial overlay is visible, so the tutorial has to be
                // dismissed first.
                if (findViewById(R.id.layout_shadow).getVisibility() == View.GONE) {
                    accessTourMap();
                }
            }
        });

        // Tapping the landmark panel itself hides it. The iv_landmark button below toggles it.
        findViewById(R.id.layout_landmark).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                findViewById(R.id.layout_landmark).setVisibility(View.GONE);
            }
        });

        findViewById(R.id.iv_landmark).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (findViewById(R.id.layout_shadow).getVisibility() == View.GONE) {
                    AnalyticsHelper.getInstance().
                            setEventTracker(Config.categoryReality, Config.actionClick, "viewed_landmarks");

                    if (findViewById(R.id.layout_landmark).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.layout_landmark).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.layout_landmark).setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        findViewById(R.id.iv_video).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (findViewById(R.id.layout_shadow).getVisibility() == View.GONE) {

                    Intent intent;
                    // Checks E, N and S in turn. Any other value, W included, opens the west
                    // video. When latestView matches no letter, init has already hidden this
                    // button.
                    if(StorageHelper.getInstance(RoundActivity.this).getPrefsString(Config.latestView).
                            equals("E")){
                        AnalyticsHelper.getInstance().
                                setEventTracker(Config.categoryReality, Config.actionClick, "east_video");
                        intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("vnd.youtube://"+ConfigData.getInstance(RoundActivity.this).getYoutube_vdo_id_east()));
                        // Extra read by the receiving video app to ask for fullscreen playback.
                        intent.putExtra("force_fullscreen",true);
                        RoundActivity.this.startActivity(intent);


                    } else if(StorageHelper.getInstance(RoundActivity.this).getPrefsString(Config.latestView).
                            equals("N")){
                        AnalyticsHelper.getInstance().
                                setEventTracker(Config.categoryReality, Config.actionClick, "north_video");
                        intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("vnd.youtube://"+ConfigData.getInstance(RoundActivity.this).getYoutube_vdo_id_north()));
                        intent.putExtra("force_fullscreen",true);
                        RoundActivity.this.startActivity(intent);


                    } else if(StorageHelper.getInstance(RoundActivity.this).getPrefsString(Config.latestView).
                            equals("S")){
                        AnalyticsHelper.getInstance().
                                setEventTracker(Config.categoryReality, Config.actionClick, "south_video");
                        intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("vnd.youtube://"+ConfigData.getInstance(RoundActivity.this).getYoutube_vdo_id_south()));
                        intent.putExtra("force_fullscreen",true);
                        RoundActivity.this.startActivity(intent);

                    } else {
                        AnalyticsHelper.getInstance().
                                setEventTracker(Config.categoryReality, Config.actionClick, "west_video");
                        intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("vnd.youtube://"+ConfigData.getInstance(RoundActivity.this).getYoutube_vdo_id_west()));
                        intent.putExtra("force_fullscreen",true);
                        RoundActivity.this.startActivity(intent);

                    }
                }
            }
        });

        // The tutorial shows only while nothing is stored under Config.tutorial_camera. The last
        // tap saves "yes" there, so later visits skip it.
        if (StorageHelper.getInstance(this).readObject(Config.tutorial_camera) == null) {

            tutorialNumber = 1;
            findViewById(R.id.layout_shadow).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_tutorial_1).setVisibility(View.VISIBLE);

            findViewById(R.id.layout_shadow).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    hiddenTutorial();

                    if (tutorialNumber == 0) {
                        findViewById(R.id.layout_tutorial_1).setVisibility(View.VISIBLE);

                    } else if (tutorialNumber == 1) {
                        findViewById(R.id.layout_tutorial_2).setVisibility(View.VISIBLE);

                    } else if (tutorialNumber == 2) {
                        findViewById(R.id.layout_tutorial_3).setVisibility(View.VISIBLE);

                    } else {
                        StorageHelper.getInstance(RoundActivity.this).saveObject(Config.tutorial_camera, "yes");
                        findViewById(R.id.layout_shadow).setVisibility(View.GONE);
                    }
                    tutorialNumber++;
                }
            });
        }


        // Adds the first LandmarkFragment to frag_container. updateLandmark replaces it with a new
        // instance on every resume.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        fm.beginTransaction();
        ft.add(R.id.frag_container, new LandmarkFragment());
        ft.commit();
    }



    /**
     * Sends user information with only the "questionnaire" tag, dropping the language tag that
     * showBeaconMessage sets. Both callbacks ignore the result.
     */
    public void hideBeaconMessage(){
        ElderexSDK mSDK = ElderexSDK.getSharedInstance(this);

        mSDK.setUserInformation(new ElderexUser(){
            @Override
            public String userId() {
                return null;
            }
            @Override
            public Map<String, String> properties() {
                return null;
            }
            @Override
            public Collection<String> tags() {
                Collection<String> tags = new HashSet<>();
                tags.add("questionnaire");

                return tags;
            }
        }, new ElderexCompletionCallback() {
            @Override
            public void onSuccess() {
            }
            @Override
            public void onError(String s) {
            }
        });
    }

    /**
     * Hides all three tutorial pages, so the overlay handler can then show just the next one.
     */
    public void hiddenTutorial() {
        findViewById(R.id.layout_tutorial_1).setVisibility(View.GONE);
        findViewById(R.id.layout_tutorial_2).setVisibility(View.GONE);
        findViewById(R.id.layout_tutorial_3).setVisibility(View.GONE);
    }


    /**
     * Uses replace rather than add, so each resume leaves a single new LandmarkFragment in the
     * container, built again from current data.
     */
    public void updateLandmark() {
        Fragment newFragment = new LandmarkFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.replace(R.id.frag_container, newFragment);
        transaction.commit();
    }


    /**
     * Treats any non-empty latestView as having passed the location check.
     */
    void checkCanPass() {

        if (!StorageHelper.getInstance(this).getPrefsString(Config.latestView).equals("")) {

            canPass = true;

        } else {
            canPass = false;

        }
    }


    /*
     * Action
     */

    public void accessTourMap() {

        // A null adapter, which occurs on devices without Bluetooth, counts as Bluetooth not
        // enabled.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean bleIsEnable = mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();

        checkCanPass();

        // The location check comes before Bluetooth, so at most one dialog shows. Each dialog only
        // informs the user, since its confirm does nothing.
        if (!canPass) {
            MessageDialog dialog = new MessageDialog(this,
                    getString(R.string.message_not_near_sky100),
                    getString(R.string.button_ok),
                    new MessageDialog.AsyncResponse() {
                        @Override
                        public void confirm() {
                        }
                    });
            dialog.show();

        } else if (!bleIsEnable) {
            MessageDialog dialog = new MessageDialog(this,
                    getString(R.string.message_bluetooth_not_enable),
                    getString(R.string.button_ok),
                    new MessageDialog.AsyncResponse() {
                        @Override
                        public void confirm() {
                        }
                    });
            dialog.show();

        } else {
            AnalyticsHelper.getInstance().setScreenTracker(Config.screenTourMap);

            // The map is started and this activity then finishes, so leaving the map does not come
            // back to this screen.
            startElderexMap();
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Opens MapActivity with a fade transition.
     */
    public void startElderexMap() {
        startActivity(new Intent(RoundActivity.this, MapActivity.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Goes to the application's root activity rather than the previous screen.
        MyApplication.getApplication().popToRootActivity();
    }
}
