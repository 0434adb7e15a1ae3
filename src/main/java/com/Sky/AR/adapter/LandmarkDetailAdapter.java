/*
 * Pages through the slide banners of a single tour, creating one LandmarkDetailImageFragment per
 * banner with its image passed as arguments. It also records the tag of each fragment it
 * instantiates, so callers can retrieve a page's fragment later by position through the
 * FragmentManager.
 */
package com.Sky.AR.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.Sky.AR.fragment.LandmarkDetailImageFragment;
import com.Sky.AR.object.TourModel;
import com.Sky.AR.settings.Config;

import java.util.HashMap;

public class LandmarkDetailAdapter extends FragmentPagerAdapter {

    FragmentManager fm;
    TourModel model;
    /**
     * Maps each page position to the tag of the fragment instantiated for it. The map is filled in
     * instantiateItem.
     */
    HashMap<Integer, String> mFragmentTags = new HashMap<>();

    public LandmarkDetailAdapter(FragmentManager fm, TourModel model) {
        super(fm);
        this.fm = fm;
        this.model = model;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f = new LandmarkDetailImageFragment();
        Bundle b = new Bundle();
        // For a YouTube entry, the value is a video id: the fragment gets a thumbnail URL built
        // from that id on YouTube's image host, plus the raw id. Any other entry passes its value
        // as the banner.
        if (model.getSlide_banner().get(position).getType().equals("youtube")) {
            String youtubeImage = "https://img.youtube.com/vi/" + model.getSlide_banner().get(position).getValue() + "/maxresdefault.jpg";
            b.putString(Config.tour_banner, youtubeImage);
            b.putString(Config.youtube_id, model.getSlide_banner().get(position).getValue());
        } else {
            b.putString(Config.tour_banner, model.getSlide_banner().get(position).getValue());
        }
        f.setArguments(b);
        return f;
    }

    @Override
    public int getCount() {
        return model.getSlide_banner().size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object obj = super.instantiateItem(container, position);
        if (obj instanceof Fragment) {
            Fragment f = (Fragment) obj;
            String tag = f.getTag();
            mFragmentTags.put(position, tag);
        }
        return obj;
    }

    public Fragment getFragment(int position) {
        String tag = mFragmentTags.get(position);
        // Returns null for a position that has not been instantiated yet, and otherwise whatever
        // the FragmentManager finds under the recorded tag.
        return tag == null ? null : this.fm.findFragmentByTag(tag);
    }
}
