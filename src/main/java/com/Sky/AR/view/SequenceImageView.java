package com.Sky.AR.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Plays a list of images in turn, one frame every FRAME_MS, looping. The images are loaded through
 * the app's ImageLoader (any URI it takes); frames still loading or failed are skipped.
 */
public class SequenceImageView extends ImageView {

    static final long FRAME_MS = 200;

    private Bitmap[] frames = new Bitmap[0];
    private int index = -1;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            showNext();
            postDelayed(this, FRAME_MS);
        }
    };

    public SequenceImageView(Context context) {
        super(context);
    }

    public SequenceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SequenceImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Replaces any sequence already playing and starts from the first image. */
    public void setImageSequence(String[] uris) {
        removeCallbacks(nextFrame);
        final Bitmap[] loaded = new Bitmap[uris.length];
        frames = loaded;
        index = -1;
        for (int i = 0; i < uris.length; i++) {
            final int n = i;
            ImageLoader.getInstance().loadImage(uris[i], new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    loaded[n] = loadedImage;
                }
            });
        }
        if (uris.length > 0) {
            post(nextFrame);
        }
    }

    /** Moves to the next loaded frame after the current one, if any is loaded. */
    private void showNext() {
        for (int tries = 0; tries < frames.length; tries++) {
            index = (index + 1) % frames.length;
            if (frames[index] != null) {
                setImageBitmap(frames[index]);
                return;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(nextFrame);
        if (frames.length > 0) {
            post(nextFrame);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(nextFrame);
        super.onDetachedFromWindow();
    }
}
