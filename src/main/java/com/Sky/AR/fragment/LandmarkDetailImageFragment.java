/*
 * Shows one landmark image taken from the fragment arguments and decides what a tap on it does. If
 * the image URL contains "youtube", a play icon is shown and a tap opens the video by the id from
 * the arguments; otherwise the icon is hidden and a tap opens the same URL in ZoomImageActivity.
 */
package com.Sky.AR.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.Sky.AR.R;
import com.Sky.AR.activity.ZoomImageActivity;
import com.Sky.AR.settings.Config;
import com.nostra13.universalimageloader.core.ImageLoader;

public class LandmarkDetailImageFragment extends BaseFragment {

    String LOG_TAG = getClass().getName();

    ImageView ivPhoto;
    String image;
    String youtubeID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_landmark_detail_image, container, false);
        // The arguments must carry a non-null string under Config.tour_banner, since contains is
        // called on it below.
        image = getArguments().getString(Config.tour_banner);
        Log.e(LOG_TAG, "image :   " + image);
        ivPhoto = (ImageView) v.findViewById(R.id.iv_photo);
        ImageLoader.getInstance().displayImage(image, ivPhoto, setOptions(R.drawable.transparent, true, true));

        if (image.contains("youtube")) {
            v.findViewById(R.id.iv_play).setVisibility(View.VISIBLE);

            youtubeID = getArguments().getString(Config.youtube_id);
            ivPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This is an implicit intent, so if no installed app handles the vnd.youtube
                    // scheme, startActivity throws ActivityNotFoundException.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("vnd.youtube:" + youtubeID));
                    intent.putExtra("VIDEO_ID", youtubeID);
                    intent.putExtra("force_fullscreen", true);
                    startActivity(intent);
                }
            });
        } else {
            v.findViewById(R.id.iv_play).setVisibility(View.GONE);

            ivPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is passed through a static field, so it must be set before the
                    // activity starts; each later tap overwrites it.
                    ZoomImageActivity.mUrl = image;
                    startActivity(new Intent(getActivity(), ZoomImageActivity.class));
                }
            });
        }

        return v;
    }
}
