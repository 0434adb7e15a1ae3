/*
 * Builds the AR menu screen: a background image and three tappable images, each opening a
 * different tutorial activity with a fade in place of the default transition. Nothing is kept
 * between taps; each tap builds a fresh Intent from the current host activity.
 */
package com.Sky.AR.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.Sky.AR.R;
import com.Sky.AR.activity.ArHkSkylineTutorialActivity;
import com.Sky.AR.activity.ArMiniIccTutorialActivity;
import com.Sky.AR.activity.ArTallestBuildingTutorialActivity;

import helper.ImageHelper;

public class ArFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ar, container, false);

        ImageView ivBackground = (ImageView) v.findViewById(R.id.iv_background);
        // The background bitmap is fetched through ImageHelper with the extra argument 2 and set
        // once each time the view is created.
        ivBackground.setImageBitmap(ImageHelper.getInstance().getResizeRes(getActivity(), R.drawable.background_ar, 2));

        v.findViewById(R.id.iv_ar_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ArMiniIccTutorialActivity.class));
                // overridePendingTransition only takes effect after startActivity, so the fade
                // pair replaces the system animation for this launch alone; the other two images
                // repeat the same pattern.
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        v.findViewById(R.id.iv_ar_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ArHkSkylineTutorialActivity.class));
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        v.findViewById(R.id.iv_ar_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ArTallestBuildingTutorialActivity.class));
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        return v;
    }
}
