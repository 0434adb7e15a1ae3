/*
 * Tutorial screen for the HK skyline. Its start button closes it and opens the geo AR world from
 * the AR_geo page, while the back arrow closes it with a fade and then calls popToRootActivity.
 */
package com.Sky.AR.activity;

import android.os.Bundle;
import android.view.View;

import com.Sky.AR.MyApplication;
import com.Sky.AR.R;
import com.Sky.AR.ar.ARModelViewActivity;

/**
 * Tutorial screen for the HK skyline. Start opens the geo AR world, which marks the landmarks of
 * the zone the user is in.
 */
public class ArHkSkylineTutorialActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_hkskyline);

        findViewById(R.id.tv_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();

                // This screen has already finished, so `from` must be set before startARView;
                // ARModelViewActivity's back button reads it to reopen this tutorial.
                ARModelViewActivity.from = ARModelViewActivity.fromARSkyline;
                startARView("arModeGeoLocation", "AR_geo/index.html");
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
