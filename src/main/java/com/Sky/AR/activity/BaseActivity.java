/*
 * Common base for the app's screens, holding helpers that subclasses call. startARView turns a
 * mode string into an intent for the AR model or geolocation screen, setting the shared static
 * ARModelViewActivity.isLandscape flag first. loadJSONFromAsset and setOptions read asset text and
 * build image-loader settings. showRatingAlert counts visit flags that screens store in Prefs.
 * After a short delay, it may show a one-time rating dialog on the top activity.
 */
package com.Sky.AR.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.Sky.AR.MyApplication;
import com.Sky.AR.R;
import com.Sky.AR.SkyGeoLocationActivity;
import com.Sky.AR.Until.Prefs;
import com.Sky.AR.ar.ARModelViewActivity;
import com.Sky.AR.view.MessageDialog2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.IOException;
import java.io.InputStream;

public class BaseActivity extends AppCompatActivity {

    /**
     * Uses the runtime class, so each subclass logs under its own name.
     */
    String LOG_TAG = this.getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** Opens the AR screen for the given mode and world url. */
    public void startARView(final String arMode, String urlPath, Bundle urlPathSet) {
        // A mode that matches no case starts nothing. A null mode throws NullPointerException from
        // the string switch.
        switch (arMode) {
            case "arMode3dModel": {
                // set here landscape or portrait
                ARModelViewActivity.isLandscape = false;
                Intent intent = new Intent(BaseActivity.this, ARModelViewActivity.class);
                intent.putExtra("activityArchitectTitleString", "Sky100 Model");
                intent.putExtra("activityArchitectWorldUrl",
                        urlPath);
                // The set is attached only when given. The two-argument overload passes null, so
                // its intents carry no set.
                if (urlPathSet != null) {
                    intent.putExtra("activityArchitectWorldUrlSet", urlPathSet);
                }
                startActivity(intent);

            }
            break;
            case "arModeGeoLocation": {

                ARModelViewActivity.isLandscape = false;
                Intent intent = new Intent(BaseActivity.this, SkyGeoLocationActivity.class);
                intent.putExtra("activityArchitectTitleString", "Geo Location");
                intent.putExtra("activityArchitectWorldUrl",
                        urlPath);

                if (urlPathSet != null) {
                    intent.putExtra("activityArchitectWorldUrlSet", urlPathSet);
                }
                startActivity(intent);
            }
            break;

            case "arMode3dModelLandscape": {
                ARModelViewActivity.isLandscape = true;
                Intent intent = new Intent(BaseActivity.this, ARModelViewActivity.class);
                intent.putExtra("activityArchitectTitleString", "Sky100 Model");
                intent.putExtra("activityArchitectWorldUrl",
                        urlPath);

                if (urlPathSet != null) {
                    intent.putExtra("activityArchitectWorldUrlSet", urlPathSet);
                }
                startActivity(intent);
            }
            break;
        }
    }

    public void startARView(final String arMode, String urlPath) {
        startARView(arMode, urlPath, null);
    }

    /** Reads a json file from the assets; returns null on failure. */
    public String loadJSONFromAsset(String fileName) {
        String json = null;
        try {
            // The extension is appended here, so fileName "places" opens "places.json".
            InputStream is = getAssets().open(fileName + ".json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /** Image loader options; falls back to the logo when no drawable is given. */
    public DisplayImageOptions setOptions(int drawable, Boolean isMemoryCache, Boolean isDisk) {
        // Zero means no placeholder was given. For example, setOptions(0, true, false) shows the
        // logo while loading, for empty uris and on failure.
        if (drawable == 0)
            drawable = R.drawable.logo;

        // RGB_565 stores two bytes per pixel and no alpha, which uses half the memory of
        // ARGB_8888.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(drawable)
                .showImageForEmptyUri(drawable)
                .showImageOnFail(drawable)
                .cacheInMemory(isMemoryCache)
                .cacheOnDisk(isDisk)
                .considerExifParams(true) //orientation as given by EXIF
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /** Asks once for a rating after at least four of the tracked screens have been visited. */
    public static void showRatingAlert() {
        // The Handler binds to the calling thread's Looper, so this method needs a thread that has
        // one, such as the main thread. The check runs 500 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Looked up when the delay ends, so the dialog belongs to whatever activity is on
                // top then, not to the caller.
                final Activity activity = MyApplication.getApplication().getTopActivity();
                final String message = activity.getString(R.string.message_rating);
                final String link = activity.getString(R.string.sky100_google_play);
                // setup alert
                boolean isShow = false;

                // Six flags can count here. For example, visiting photo frame, about us, moment
                // and the AR model gives 4, which reaches the threshold.
                int visitedScreens = 0;

                if (Prefs.getBoolean(PhotoFrameActivity.class.getName(), false))
                    visitedScreens++;

                if (Prefs.getBoolean(RewardsActivity.class.getName(), false))
                    visitedScreens++;

                if (Prefs.getBoolean(AboutUsActivity.class.getName(), false))
                    visitedScreens++;

                if (Prefs.getBoolean(ARModelViewActivity.class.getName(), false))
                    visitedScreens++;

                if (Prefs.getBoolean(MomentActivity.class.getName(), false))
                    visitedScreens++;

                if (Prefs.getBoolean(ARModelViewActivity.class.getName() + "GEO", false))
                    visitedScreens++;

                // RatingBox is stored once the dialog shows, so the user is asked at most once per
                // stored preferences.
                if (visitedScreens >= 4 && !Prefs.getBoolean("RatingBox", false))
                    isShow = true;

                // If the app is in the background, nothing is stored, so a later call can still
                // show the dialog.
                if (!MyApplication.getApplication().isAppOnBackground() && isShow) {
                    Prefs.putBoolean("RatingBox", true);
                    MessageDialog2 dialog = new MessageDialog2(activity, message, activity.getString(R.string.button_rate_us_ok), activity.getString(R.string.button_rate_us_no), new MessageDialog2.AsyncResponse() {
                        @Override
                        public void confirm() {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                        }

                        // Declining does nothing more. RatingBox was already set above, so the
                        // prompt does not return.
                        @Override
                        public void dismiss() {
                        }
                    });
                    dialog.show();
                }

            }
        }, 500);
    }
}
