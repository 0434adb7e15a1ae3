/*
 * Fetches moment details from MomentAPI when the enjoy control is tapped, stores them in the
 * MomentDetailsData singleton, then fetches the listed images one at a time into the public static
 * bmList before opening MomentActivity. callMomentAPI, loopDownload and checkAllDownloaded form a
 * chain: each finished load bumps downloaded and calls checkAllDownloaded, which either opens the
 * next screen or starts the next load. A saved modify date decides whether cached images are still
 * usable; when it changes, both image caches and bmList are cleared. API errors, parse errors and
 * an empty image list dismiss the progress dialog and offer a retry.
 */
package com.Sky.AR.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.Sky.AR.R;
import com.Sky.AR.activity.BaseFragmentActivity;
import com.Sky.AR.activity.MomentActivity;
import com.Sky.AR.data.MomentDetailsData;
import com.Sky.AR.network.MomentAPI;
import com.Sky.AR.settings.Config;
import com.Sky.AR.view.MessageDialog2;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import helper.DialogHelper;
import helper.ImageHelper;
import helper.StorageHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MomentFragment extends BaseFragment {

    /**
     * Recreated empty in onCreateView and shared by every instance; once a download run finishes,
     * it holds one half-size bitmap per image file name, in list order.
     */
    public static List<Bitmap> bmList;
    /**
     * Index of the next image to load, and also the count of images finished in the current run;
     * downloadImage resets it to 0.
     */
    int downloaded = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_moment, container, false);

        bmList = new ArrayList<>();

        ImageView ivBackground = (ImageView) v.findViewById(R.id.iv_background);
        ivBackground.setImageBitmap(ImageHelper.getInstance().getResizeRes(getActivity(), R.drawable.background_moment, 2));

        v.findViewById(R.id.tv_enjoy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callMomentAPI();
            }
        });

        return v;
    }

    void callMomentAPI() {
        // The dialog stays open across the API call and the whole download chain, and it is
        // dismissed where the chain ends in a screen or in the retry offer.
        DialogHelper.getInstance().showProgressDialog(getActivity(), null, getString(R.string.loading), false);
        MomentAPI.get(getActivity(), new Response.Listener() {
            @Override
            public void onResponse(Object o) {
                Log.i(LOG_TAG, "o :   " + o);
                try {
                    // The body must be a JSON object holding a "response" object; Gson maps that
                    // inner JSON to MomentDetailsData, which is handed to the shared instance
                    // through setData.
                    JSONObject object = new JSONObject(String.valueOf(o));
                    String response = object.getJSONObject("response").toString();
                    MomentDetailsData.getInstance(getActivity()).setData(new Gson().fromJson(response, MomentDetailsData.class));

                    //compare date
                    if (StorageHelper.getInstance(getActivity()).readObject(Config.momentModifyDate) == null) {
                        StorageHelper.getInstance(getActivity()).saveObject(Config.momentModifyDate, MomentDetailsData.getInstance(getActivity()).getModify_date());
                    } else {
                        // The stored value is cast to Double, so the saved date must be a Double;
                        // a different date means the cached images are out of date.
                        if ((Double) StorageHelper.getInstance(getActivity()).readObject(Config.momentModifyDate) == MomentDetailsData.getInstance(getActivity()).getModify_date()) {
                            //all api call is same

                        } else {
                            //api return diff date, dont read the image from the cache
                            Log.e(LOG_TAG, "clearCache");

                            ImageLoader.getInstance().clearDiskCache();
                            ImageLoader.getInstance().clearMemoryCache();

                            StorageHelper.getInstance(getActivity()).saveObject(Config.momentModifyDate, MomentDetailsData.getInstance(getActivity()).getModify_date());

                            bmList.clear();
                        }
                    }

                    // A moment without images cannot be played, so it gets the retry offer. A
                    // non-empty bmList means images from an earlier tap in this view are still
                    // current, so the download is skipped.
                    if (MomentDetailsData.getInstance(getActivity()).getImage_file_name().isEmpty()) {
                        DialogHelper.getInstance().dismissProgressDialog();
                        apiFailMessage();
                    } else if (bmList.size() == 0) {
                        downloadImage();
                    } else {
                        DialogHelper.getInstance().dismissProgressDialog();
                        startActivity(new Intent(getActivity(), MomentActivity.class));
                        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                } catch (JSONException e) {
                    // A malformed body, or one without a "response" object, lands here and is
                    // treated like a network failure.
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
        // Retry reruns the whole sequence from the API call; cancel does nothing and leaves the
        // user on this screen.
        MessageDialog2 dialog = new MessageDialog2(getActivity(), getString(R.string.message_no_network), getString(R.string.button_retry), getString(R.string.button_cancel), new MessageDialog2.AsyncResponse() {
            @Override
            public void confirm() {
                callMomentAPI();
            }

            @Override
            public void dismiss() {

            }
        });
        dialog.show();
    }

    public void downloadImage() {
        downloaded = 0;
        // Clearing here keeps bmList in step with downloaded, so entry i belongs to file name i.
        bmList.clear();
        loopDownload();
    }

    void loopDownload() {
        // The full image URL is the middle-size prefix joined to the file name at index
        // downloaded; downloaded must be below the list size, which checkAllDownloaded checks
        // before each call.
        String imageKeyMiddle = MomentDetailsData.getInstance(getActivity()).getMiddle_url_prefix() + MomentDetailsData.getInstance(getActivity()).getImage_file_name().get(downloaded);
        ImageLoader.getInstance().loadImage(imageKeyMiddle, ((BaseFragmentActivity) getActivity()).setOptions(0, true, true), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Once the screen is gone the sequence stops, and the next tap starts it again.
                if (!isAdded()) {
                    bmList.clear();
                    return;
                }

                // Halves each side, so an 800 by 600 image is stored as 400 by 300, a quarter of
                // the pixels.
                bmList.add(Bitmap.createScaledBitmap(loadedImage, loadedImage.getWidth() / 2, loadedImage.getHeight() / 2, false));

                downloaded++;
                checkAllDownloaded();
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (!isAdded()) {
                    bmList.clear();
                    return;
                }
                // A failed image is replaced by a half-size transparent bitmap, so the list keeps
                // one entry per file name and the run continues.
                Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.transparent);
                bmList.add(Bitmap.createScaledBitmap(bm, bm.getWidth() / 2, bm.getHeight() / 2, false));

                downloaded++;
                checkAllDownloaded();
            }
        });
    }

    public void checkAllDownloaded() {
        Log.i(LOG_TAG, "downloaded :   " + downloaded);

        // Integer percent of images done, shown plus one; for example, 1 of 3 done gives 100 / 3 =
        // 33 and the dialog reads 34%.
        int proegrss = downloaded * 100 / MomentDetailsData.getInstance(getActivity()).getImage_file_name().size();
        DialogHelper.getInstance().updateProgressDialog(getString(R.string.loading) + "     " + (proegrss + 1) + "%");

        if (downloaded == MomentDetailsData.getInstance(getActivity()).getImage_file_name().size()) {
            DialogHelper.getInstance().dismissProgressDialog();
            startActivity(new Intent(getActivity(), MomentActivity.class));
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else {
            loopDownload();
        }
    }
}
