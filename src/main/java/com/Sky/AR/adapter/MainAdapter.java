/*
 * Creates the main screen's four page fragments when the pager first needs them;
 * FragmentPagerAdapter then keeps each one in the fragment manager instead of calling getItem
 * again.
 */
package com.Sky.AR.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.Sky.AR.fragment.ArFragment;
import com.Sky.AR.fragment.MomentFragment;
import com.Sky.AR.fragment.PhotoFrameFragment;
import com.Sky.AR.fragment.TourFragment;

/**
 * The main screen's pages, in the order MainActivity.scrollTo and the menu use: 0 tour, 1 AR,
 * 2 moment, 3 photo frame.
 */
public class MainAdapter extends FragmentPagerAdapter {

    public MainAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new TourFragment();
            case 1:
                return new ArFragment();
            case 2:
                return new MomentFragment();
            // Every index other than 0 to 2 gives the photo frame page; getCount keeps the pager's
            // indices from 0 to 3.
            default:
                return new PhotoFrameFragment();
        }
    }

    @Override
    public int getCount() {
        return 4;
    }
}
