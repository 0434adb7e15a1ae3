/*
 * Shows the coupon rewards list in a RecyclerView filled by RewardsAdapter, records in Prefs that
 * the screen was created, and reports the screen to analytics. init sets up the list, the back
 * button and the static layout manager, which the static scrollTo lets other code use to move the
 * list. Each resume refreshes the list and shows the back icon, and each pause hides it. On
 * destroy the ids of the final coupon list are saved without duplicates under Config.read, and
 * back closes all coupons before finishing.
 */
package com.Sky.AR.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.Sky.AR.R;
import com.Sky.AR.Until.Prefs;
import com.Sky.AR.adapter.RewardsAdapter;
import com.Sky.AR.data.ConfigData;
import com.Sky.AR.settings.Config;

import helper.AnalyticsHelper;
import helper.HideSoftKeyboard;
import helper.StorageHelper;

import java.util.ArrayList;
import java.util.List;

public class RewardsActivity extends BaseActivity {

    RecyclerView mRecyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards);

        // Stores true under this class's fully qualified name, marking that the rewards screen has
        // been created at least once.
        Prefs.putBoolean(RewardsActivity.class.getName(), true);
        AnalyticsHelper.getInstance().setScreenTracker(Config.screenReward);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
        // Refreshes the rows on every return to the screen, so changes made to the coupon data
        // while another screen was in front are shown.
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }
    @Override
    protected void onPause() {
        super.onPause();
        findViewById(R.id.iv_back).setVisibility(View.INVISIBLE);
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Collects each coupon id once, in list order; for example ids [a, b, a] give [a, b]. The
        // result is saved under Config.read.
        List<String> readList = new ArrayList<>();
        for (int i = 0; i < ConfigData.getInstance(this).getCoupon_list().getFinalCoupon(this).size(); i++) {
            if (!readList.contains(ConfigData.getInstance(this).getCoupon_list().getFinalCoupon(this).get(i).getCoupon_id())) {
                readList.add(ConfigData.getInstance(this).getCoupon_list().getFinalCoupon(this).get(i).getCoupon_id());
            }
        }
        StorageHelper.getInstance(this).saveObject(Config.read, readList);
        // Clears the static manager only if it still belongs to this instance's list, so a newer
        // RewardsActivity that already replaced it keeps scrollTo working.
        if (layoutManager == mRecyclerView.getLayoutManager())
            layoutManager = null;
    }

    /*
     * Initialize
     */

    public void init() {
        HideSoftKeyboard.getInstance().setupUI(this, findViewById(R.id.rootview));
        mRecyclerView = findViewById(R.id.recyclerview);
        layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);

        mRecyclerView.setAdapter(new RewardsAdapter(this));
        mRecyclerView.getAdapter().notifyDataSetChanged();


        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

    }
    public void updateList() {
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Static and set only in init, so scrollTo works only while a RewardsActivity that has run
     * init is not destroyed.
     */
    public static LinearLayoutManager layoutManager;
    public static void scrollTo(int pos){
        if (layoutManager != null)
            layoutManager.scrollToPositionWithOffset(pos, 0);
    }

    @Override
    public void onBackPressed() {
        back();
    }

    public void back(){
        // Every coupon is closed before the screen finishes, whether the exit came from the back
        // icon or the system back key.
        ConfigData.getInstance(this).getCoupon_list().CloseAll();
        finish();
        showRatingAlert();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
