package com.Sky.AR.fragment;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

import com.Sky.AR.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Shared helpers for the pager and gallery pages, as BaseActivity gives them to screens: the log
 * tag and image loader options.
 */
public class BaseFragment extends Fragment {

    String LOG_TAG = this.getClass().getName();

    /** Image loader options; falls back to the logo when no drawable is given. */
    public DisplayImageOptions setOptions(int drawable, Boolean isMemoryCache, Boolean isDisk) {
        if (drawable == 0)
            drawable = R.drawable.logo;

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
