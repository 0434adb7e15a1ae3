/*
 * Offers the same helpers as BaseActivity to screens that extend this class instead: launching the
 * AR screens by mode string, reading JSON assets and building image-loader options. Its
 * startARView takes no page set, so its intents carry only the title and world url. It has no
 * rating prompt.
 */
package com.Sky.AR.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.Sky.AR.R;
import com.Sky.AR.SkyGeoLocationActivity;
import com.Sky.AR.ar.ARModelViewActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.IOException;
import java.io.InputStream;

public class BaseFragmentActivity extends AppCompatActivity {

    /**
     * Built from the runtime class, so subclasses log under their own names.
     */
    String LOG_TAG = this.getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** Opens the AR screen for the given mode and world url. */
    public void startARView(final String arMode, String urlPath) {
        // An unmatched mode opens nothing. A null mode throws NullPointerException from the string
        // switch.
        switch (arMode) {
            case "arMode3dModel": {
                // set here landscape or portrait
                ARModelViewActivity.isLandscape = false;
                Intent intent = new Intent(BaseFragmentActivity.this, ARModelViewActivity.class);
                intent.putExtra("activityArchitectTitleString", "Sky100 Model");
                intent.putExtra("activityArchitectWorldUrl",
                        urlPath);
                startActivity(intent);

            }
            break;
            case "arModeGeoLocation": {

                // Reset to portrait here too, so a landscape value left by an earlier launch does
                // not carry over.
                ARModelViewActivity.isLandscape = false;
                Intent intent = new Intent(BaseFragmentActivity.this, SkyGeoLocationActivity.class);
                intent.putExtra("activityArchitectTitleString", "Geo Location");
                intent.putExtra("activityArchitectWorldUrl",
                        urlPath);
                startActivity(intent);
            }
            break;

            case "arMode3dModelLandscape": {
                // Only this mode sets the shared static flag to true. The other two cases reset
                // it.
                ARModelViewActivity.isLandscape = true;
                Intent intent = new Intent(BaseFragmentActivity.this, ARModelViewActivity.class);
                intent.putExtra("activityArchitectTitleString", "Sky100 Model");
                intent.putExtra("activityArchitectWorldUrl",
                        urlPath);
                startActivity(intent);
            }
            break;
        }
    }

    /** Reads a json file from the assets; returns null on failure. */
    public String loadJSONFromAsset(String fileName) {
        String json = null;
        try {
            // ".json" is appended, so fileName "menu" opens "menu.json".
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
        // Zero stands for no placeholder, so the logo is shown while loading, for empty uris and
        // on failure.
        if (drawable == 0)
            drawable = R.drawable.logo;

        // RGB_565 halves memory per pixel compared with ARGB_8888 by dropping alpha.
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

}
