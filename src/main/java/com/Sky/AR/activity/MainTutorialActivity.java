/*
 * Pages through the first-run tutorial. A FragmentPagerAdapter creates each MainTutorialFragment
 * when it is needed and passes its index in the Config.position argument. System back closes the
 * screen with a fade.
 */
package com.Sky.AR.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.Sky.AR.R;
import com.Sky.AR.fragment.MainTutorialFragment;
import com.Sky.AR.settings.Config;

/**
 * First-run tutorial: seven MainTutorialFragment pages, each told its page by the Config.position
 * argument. The last page's skip button finishes this screen.
 */
public class MainTutorialActivity extends BaseActivity {

    /**
     * Fixed page count returned by getCount, so the page indices run from 0 to 6.
     */
    static final int PAGES = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_main);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The index is passed as an argument rather than a field, so the fragment still
                // knows its page after the system recreates it.
                Bundle args = new Bundle();
                args.putInt(Config.position, position);
                Fragment fragment = new MainTutorialFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return PAGES;
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
