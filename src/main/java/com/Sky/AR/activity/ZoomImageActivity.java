package com.Sky.AR.activity;

import android.os.Bundle;
import android.view.View;

import com.Sky.AR.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import uk.co.senab.photoview.PhotoView;

/**
 * Shows the image at mUrl full screen; pinch or double-tap zooms it.
 */
public class ZoomImageActivity extends BaseActivity {

    /** Set by the caller just before starting this screen. */
    public static String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom_image);

        PhotoView ivPhoto = (PhotoView) findViewById(R.id.iv_photo);
        ImageLoader.getInstance().displayImage(mUrl, ivPhoto, setOptions(R.drawable.transparent, true, true));

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
