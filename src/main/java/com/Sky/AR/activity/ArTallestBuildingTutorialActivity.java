/*
 * Tutorial screen for the fromARTallest AR fun mode, built the same way as the mini one but with
 * the "_big" pages. Tapping start records analytics, finishes this screen, sets
 * ARModelViewActivity.from, and opens the portrait AR model view on the first page with all eight
 * pages as the set. Back finishes with a fade and then calls popToRootActivity.
 */
package com.Sky.AR.activity;

import android.os.Bundle;
import android.view.View;

import com.Sky.AR.MyApplication;
import com.Sky.AR.R;
import com.Sky.AR.ar.ARModelViewActivity;
import com.Sky.AR.settings.Config;

import helper.AnalyticsHelper;

public class ArTallestBuildingTutorialActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_tallestbuilding);

        findViewById(R.id.tv_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.getInstance().setScreenTracker(Config.screenArFunIccTallestBuilding);
                // Finished first so that backing out of the AR view skips this tutorial.
                finish();

                ARModelViewActivity.from = ARModelViewActivity.fromARTallest;

                Bundle bundle = new Bundle();
                // Same labels as the mini mode, each mapped to its "_big" asset. The first entry
                // is repeated below as the starting page.
                bundle.putString("1_I LOVE SKY100", "AR_fun/index_sky100_01_big.html");
                bundle.putString("2_I LOVE HK", "AR_fun/index_sky100_02_big.html");
                bundle.putString("3_I LOVE U", "AR_fun/index_sky100_03_big.html");
                bundle.putString("4_SKY100", "AR_fun/index_sky100_04_big.html");
                bundle.putString("5_WHERE AM I", "AR_fun/index_sky100_05_big.html");
                bundle.putString("6_HAPPY BIRTHDAY", "AR_fun/index_sky100_06_big.html");
                bundle.putString("7_TOP OF HK", "AR_fun/index_sky100_07_big.html");
                bundle.putString("8_(BLANK)", "AR_fun/index_sky100_08_big.html");

                startARView("arMode3dModel", "AR_fun/index_sky100_01_big.html", bundle);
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
