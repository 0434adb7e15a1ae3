package com.Sky.AR.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.Sky.AR.R;
import com.Sky.AR.adapter.LandmarkDetailAdapter;
import com.Sky.AR.data.TourData;
import com.Sky.AR.object.TourModel;
import com.Sky.AR.settings.Config;

/**
 * One landmark: its title and a pager of its slide banners. The landmark is the tour whose id came
 * in Config.landmark_id; an id no loaded tour has closes the screen.
 */
public class LandmarkDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landmark_detail);

        String id = getIntent().getStringExtra(Config.landmark_id);
        TourModel model = null;
        for (TourModel tour : TourData.getInstance(this).getTours().getAll()) {
            if (tour.getTour_id().equals(id)) model = tour;
        }
        if (model == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.tv_title)).setText(model.getTour_title());
        ((ViewPager) findViewById(R.id.viewPager)).setAdapter(new LandmarkDetailAdapter(getSupportFragmentManager(), model));

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }
}
