/*
 * Fetches photo frame data from PhotoFrameAPI when the start control is tapped, stores it in the
 * PhotoFrameData singleton, then requests every frame image through ImageLoader before opening a
 * camera screen. downloadImage starts all the loads in one loop, and each completion or failure
 * bumps the shared downloaded counter and calls checkAllDownloaded. The camera screen opens when
 * the counter reaches the number of frames, so a failed frame does not block it. API and parse
 * failures dismiss the progress dialog and offer a retry.
 */
package com.Sky.AR.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.Sky.AR.R;
import com.Sky.AR.activity.BaseFragmentActivity;
import com.Sky.AR.activity.Camera2Activity;
import com.Sky.AR.activity.CameraActivity;
import com.Sky.AR.data.PhotoFrameData;
import com.Sky.AR.network.PhotoFrameAPI;
import com.Sky.AR.settings.Config;
import com.Sky.AR.view.MessageDialog2;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import helper.AnalyticsHelper;
import helper.DialogHelper;
import helper.ImageHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoFrameFragment extends BaseFragment {

    /**
     * Count of frame loads that have ended, successful or not, in the current run; reset to 0 at
     * the start of downloadImage.
     */
    int downloaded = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_photo_frame, container, false);

        ImageView ivBackground = (ImageView) v.findViewById(R.id.iv_background);
        ivBackground.setImageBitmap(ImageHelper.getInstance().getResizeRes(getActivity(), R.drawable.background_photoframe, 2));

        v.findViewById(R.id.tv_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPhotoFrameAPI();
            }
        });

        return v;
    }

    void callPhotoFrameAPI() {
        DialogHelper.getInstance().showProgressDialog(getActivity(), null, getString(R.string.loading), false);
        PhotoFrameAPI.get(getActivity(), new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                Log.i(LOG_TAG, "o :   " + o);
                try {
                    JSONObject object = new JSONObject(String.valueOf(o));
                    // The body must hold a "response" object; Gson maps it to PhotoFrameData,
                    // which the shared instance takes in through setData.
                    String response = object.getJSONObject("response").toString();
                    PhotoFrameData.getInstance(getActivity()).setData(new Gson().fromJson(response, PhotoFrameData.class));
                    // The progress dialog opened above stays up until checkAllDownloaded sees
                    // every frame done.
                    downloadImage();
                } catch (JSONException e) {
                    e.printStackTrace();
                    DialogHelper.getInstance().dismissProgressDialog();
                    apiFailMessage();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                DialogHelper.getInstance().dismissProgressDialog();
                apiFailMessage();
            }
        });
    }

    void apiFailMessage() {
        // Retry repeats the API call and, on success, the full set of frame loads; cancel only
        // closes the dialog.
        MessageDialog2 dialog = new MessageDialog2(getActivity(), getString(R.string.message_no_network), getString(R.string.button_retry), getString(R.string.button_cancel), new MessageDialog2.AsyncResponse() {
            @Override
            public void confirm() {
                callPhotoFrameAPI();
            }

            @Override
            public void dismiss() {

            }
        });
        dialog.show();
    }

    public void downloadImage() {
        downloaded = 0;
        for (int i = 0; i < PhotoFrameData.getInstance(getActivity()).getPhoto_frame().size(); i++) {
            String imageKey = PhotoFrameData.getInstance(getActivity()).getPhoto_frame().get(i).getFrame_image();
            // The loaded bitmap is not kept here; each listener only counts the load as ended.
            // With three frames, the camera opens on the third callback, in whatever order the
            // callbacks arrive.
            ImageLoader.getInstance().loadImage(imageKey, ((BaseFragmentActivity) getActivity()).setOptions(0, true, true), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    downloaded++;
                    checkAllDownloaded();
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    downloaded++;
                    checkAllDownloaded();
                }
            });
        }
        // With no frames there is nothing to wait for.
        if (PhotoFrameData.getInstance(getActivity()).getPhoto_frame().isEmpty()) {
            checkAllDownloaded();
        }
    }

    public void checkAllDownloaded() {
        Log.i(LOG_TAG, "downloaded :   " + downloaded);
        // A load that ends after the screen is gone opens nothing.
        if (!isAdded()) {
            return;
        }
        // Equality rather than greater-or-equal: the screen opens once, on the callback that
        // brings the count to the frame count; with zero frames, that is the direct call from
        // downloadImage.
        if (downloaded == PhotoFrameData.getInstance(getActivity()).getPhoto_frame().size()) {
            DialogHelper.getInstance().dismissProgressDialog();

            // The screen is reported to analytics only after loading, just before the camera
            // opens.
            AnalyticsHelper.getInstance().setScreenTracker(Config.screenPhotoFrame);

            // LOLLIPOP_MR1 is API 22, so devices on 22 or later get Camera2Activity and older ones
            // get CameraActivity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                Log.e(LOG_TAG, "API >= 22");
                startActivity(new Intent(getActivity(), Camera2Activity.class));
            } else {
                Log.e(LOG_TAG, "API < 22");
                startActivity(new Intent(getActivity(), CameraActivity.class));
            }

            // Called after startActivity so that the fade replaces the default animation of
            // whichever camera screen was chosen.
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }
}
