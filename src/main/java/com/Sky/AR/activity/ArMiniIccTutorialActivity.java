/*
 * Tutorial screen for the fromARMini AR fun mode. Tapping start records analytics, finishes this
 * screen, sets ARModelViewActivity.from to the mini mode, and opens the portrait AR model view on
 * the first of eight pages. All eight label-to-asset pairs are passed along as the page set. Back
 * finishes with a fade and then calls popToRootActivity.
 */
package com.Sky.AR.activity;

import android.os.Bundle;
import android.view.View;

import com.Sky.AR.MyApplication;
import com.Sky.AR.R;
import com.Sky.AR.ar.ARModelViewActivity;
import com.Sky.AR.settings.Config;

import helper.AnalyticsHelper;

public class ArMiniIccTutorialActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_miniicc);

        findViewById(R.id.tv_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.getInstance().setScreenTracker(Config.screenArFunMiniIcc);
                // Finishing before the AR view starts keeps this tutorial out of the back stack,
                // so leaving the AR view does not return here.
                finish();

                ARModelViewActivity.from = ARModelViewActivity.fromARMini;
                Bundle bundle = new Bundle();
                // Keys are display labels and values are asset html paths. The first path is also
                // passed below as the starting world url.
                bundle.putString("1_I LOVE SKY100", "AR_fun/index_sky100_01.html");
                bundle.putString("2_I LOVE HK", "AR_fun/index_sky100_02.html");
                bundle.putString("3_I LOVE U", "AR_fun/index_sky100_03.html");
                bundle.putString("4_SKY100", "AR_fun/index_sky100_04.html");
                bundle.putString("5_WHERE AM I", "AR_fun/index_sky100_05.html");
                bundle.putString("6_HAPPY BIRTHDAY", "AR_fun/index_sky100_06.html");
                bundle.putString("7_TOP OF HK", "AR_fun/index_sky100_07.html");
                bundle.putString("8_(BLANK)", "AR_fun/index_sky100_08.html");

                startARView("arMode3dModel", "AR_fun/index_sky100_01.html", bundle);
            }
        });

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });
    }

    public void back() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        MyApplication.getApplication().popToRootActivity();
    }
}
