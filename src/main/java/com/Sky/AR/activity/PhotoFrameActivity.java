/*
 * Lets the user place a photo as a movable sticker inside a square frame, then save or share the
 * result as an image. The photo and the frame arrive in the static fields mBitmap and bmFrame.
 * init crops the photo and registers a layout listener that adds the sticker view once the square
 * has a size. Save and share both set action and go through getPermission, which runs the chosen
 * one now or after the storage permission is granted. The back arrow and hardware back also try to
 * finish both camera screens, while cancel only closes this one.
 */
package com.Sky.AR.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.Sky.AR.MyApplication;
import com.Sky.AR.R;
import com.Sky.AR.Until.Prefs;
import com.Sky.AR.adapter.FrameAdapter;
import com.Sky.AR.settings.Config;
import com.Sky.AR.view.MessageDialog;
import com.Sky.AR.view.SquareLayout;
import com.Sky.AR.view.StickerView;
import com.xiaopo.flying.sticker.DrawableSticker;

import helper.CapturePhotoUtils;
import helper.FileUtil;
import helper.ImageHelper;
import helper.StorageHelper;

import java.io.File;
import java.io.IOException;

public class PhotoFrameActivity extends BaseActivity {
    SquareLayout layoutSquare;
    StickerView stickerView;

    /**
     * Set from outside this class; when it is null, the frame view keeps whatever the layout gives
     * it.
     */
    public static Bitmap bmFrame = null;
    /**
     * The photo to place. init replaces it with a cropped, possibly greyscale copy, and the
     * sticker reads it only at layout time.
     */
    public static Bitmap mBitmap;
    ImageView ivFrame;
    Bitmap bmResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Prefs.putBoolean(PhotoFrameActivity.class.getName(), true);
        setContentView(R.layout.activity_photo_frame);
        init();
    }

    public void init() {
        // Registered before the crop and greyscale steps below. The listener fires after layout,
        // so the sticker still gets the final bitmap.
        getViewSIze(findViewById(R.id.layout_square));
        layoutSquare = (SquareLayout) findViewById(R.id.layout_square);
        // Keeps the top-left square whose side equals the width. The photo must be at least as
        // tall as it is wide, or createBitmap throws.
        mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getWidth());
        stickerView = new StickerView(this);
        stickerView.setBackgroundColor(Color.WHITE);
        stickerView.setLocked(false);
        stickerView.setConstrained(true);
        if (FrameAdapter.BlacknWhite)
            mBitmap = ImageHelper.getInstance().ConvertToBlackAndWhite(mBitmap);

        ivFrame = (ImageView) findViewById(R.id.iv_frame);
        if (bmFrame != null)
            ivFrame.setImageBitmap(bmFrame);
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
                try {
                    // The camera screens are reached through their static mActivity fields. If one
                    // is null or its call fails, the exception is caught and only logged.
                    CameraActivity.mActivity.finish();

                } catch (Exception ex) {
                    Log.i(LOG_TAG, "CameraActivity finish fail");
                }
                try {
                    Camera2Activity.mActivity.finish();

                } catch (Exception ex) {
                    Log.i(LOG_TAG, "Camera2Activity finish fail");
                }

            }
        });
        findViewById(R.id.iv_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 2 means save and 1 means share; getPermission reads this now, or again after the
                // permission reply.
                action = 2;
                getPermission();
            }
        });
        findViewById(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action = 1;
                getPermission();
            }
        });
        // The tutorial overlay keeps showing until a first tap on it saves tutorial_frame as true.
        if (StorageHelper.getInstance(this).getPrefsBoolean(Config.tutorial_frame))
            findViewById(R.id.layout_tutorial).setVisibility(View.GONE);
        else
            findViewById(R.id.layout_tutorial).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StorageHelper.getInstance(PhotoFrameActivity.this).savePrefs(Config.tutorial_frame, true);
                findViewById(R.id.layout_tutorial).setVisibility(View.GONE);
            }
        });
    }

    void getViewSIze(final View view) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {

                int width = view.getWidth();
                int height = view.getHeight();
                Log.i(LOG_TAG, "width :   " + width);
                Log.i(LOG_TAG, "height :   " + height);
                // The listener removes itself on the first pass so the sticker view is added only
                // once. The name of the removal method differs before and after API 16.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // The sticker view fills the square at its measured size.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                stickerView.setLayoutParams(layoutParams);
                ((SquareLayout) view).addView(stickerView);
                stickerView.addSticker(new DrawableSticker(new BitmapDrawable(getResources(), mBitmap)));

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    void getPermission() {
        // Below API 23 the storage permission is granted at install. Above it, a missing
        // permission is requested with code 1, and onRequestPermissionsResult runs the pending
        // action once it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.i(LOG_TAG, "Permission is granted");
                if (action == 1)
                    shareImage();
                else
                    saveImage();
            } else {
                Log.i(LOG_TAG, "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else {
            Log.i(LOG_TAG, "Permission is granted");
            if (action == 1)
                shareImage();
            else
                saveImage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a grant for request 1 reruns getPermission, which then passes the check and
        // performs the pending action. A denial does nothing.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            getPermission();
    }

    void saveImage() {
        // Takes the current drawing of layout_square_1 as the bitmap to save.
        bmResult = ImageHelper.getInstance().getBitmapFromView(findViewById(R.id.layout_square_1));

        // The file name is seconds since the epoch, so two saves within one second share a name. A
        // null file skips writing and says the photo was not saved.
        File file = FileUtil.getInstance().getNewFile(MyApplication.getApplication(), "sky100", System.currentTimeMillis() / 1000 + "");
        if (file != null) {
            FileUtil.getInstance().saveImageToGallery(file, bmResult);
            FileUtil.getInstance().notifySystemGallery(MyApplication.getApplication(), file);
        }
        // The dialog only reports the outcome; its confirm just logs.
        MessageDialog dialog = new MessageDialog(this,
                getString(file != null ? R.string.message_photo_saved : R.string.message_photo_not_saved),
                getString(R.string.button_complete),
                new MessageDialog.AsyncResponse() {
                    @Override
                    public void confirm() {
                        Log.i(LOG_TAG, "confirm");
                    }
                }
        );
        dialog.show();
    }

    void shareImage() {
        try {
            bmResult = ImageHelper.getInstance().getBitmapFromView(findViewById(R.id.layout_square_1));
            // Any failure in rendering, inserting or sharing says the photo was not saved.
            Uri uriToImage = CapturePhotoUtils.insertImage(getContentResolver(), bmResult, System.currentTimeMillis() / 1000 + "", "");
            // The URI comes from inserting the bitmap with epoch seconds and an empty string as
            // the last two arguments. A null result is turned into an exception so it reaches the
            // same dialog as any other failure.
            if (uriToImage == null)
                throw new IOException("the image could not be stored");
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
            shareIntent.setType("image/jpeg");
            // The chooser, titled with share_via, lets the user pick the target app for the stored
            // image.
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
        } catch (Exception ex) {
            ex.printStackTrace();
            new MessageDialog(this, getString(R.string.message_photo_not_saved), getString(R.string.button_ok), null).show();
        }
    }


    /**
     * Pending action for getPermission: 1 shares, and any other value saves. It is kept in a field
     * so it survives the round trip of the permission request.
     */
    int action;

    @Override
    public void onBackPressed() {
        // Hardware back behaves like the back arrow, closing this screen and trying both camera
        // screens.
        back();
        try {
            CameraActivity.mActivity.finish();

        } catch (Exception ex) {
            Log.i(LOG_TAG, "CameraActivity finish fail");
        }
        try {
            Camera2Activity.mActivity.finish();

        } catch (Exception ex) {
            Log.i(LOG_TAG, "Camera2Activity finish fail");
        }
    }

    public void back() {
        finish();
        // The inherited showRatingAlert runs after finish() is called, and the zero animations
        // turn off the exit transition.
        showRatingAlert();
        overridePendingTransition(0, 0);

    }
}
