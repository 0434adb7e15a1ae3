/*
 * Runs the older camera flow. onResume opens the back camera, first asking for the camera
 * permission from Android M on. The preview starts only once both the camera and the SurfaceView's
 * surface exist: openCamera and surfaceCreated both call startPreview, so whichever comes second
 * starts it. The shutter decodes the JPEG and passes it through showPhoto to PhotoFrameActivity,
 * together with whatever frame ivFrame shows. onPause releases the camera, so every resume opens
 * it again.
 */
package com.Sky.AR.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.Sky.AR.R;
import com.Sky.AR.data.PhotoFrameData;
import com.Sky.AR.fragment.FrameFragment;
import com.Sky.AR.object.PhotoFrameModel;

import java.io.IOException;

/**
 * Photo-frame camera below API 22 (android.hardware.Camera): the back camera's preview with the
 * chosen frame over its top square, the frame strip (FrameFragment) below, and a shutter button.
 */
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback {

    /** This screen while it is open, so PhotoFrameActivity can close it. */
    public static Activity mActivity;
    /** The frame overlay that FrameAdapter draws the chosen frame into. */
    public static ImageView ivFrame;

    /**
     * Request code that onRequestPermissionsResult matches before reopening the camera after a
     * grant.
     */
    private static final int REQUEST_CAMERA = 1;

    /**
     * Null before onResume, after onPause, and when opening failed; takePicture and startPreview
     * both check it.
     */
    Camera camera;
    /**
     * Index of the first back-facing camera found in openCamera; stays 0 when no camera reports
     * facing back.
     */
    int cameraId = 0;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; startPreview needs it non-null.
     */
    SurfaceHolder surfaceHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        setContentView(R.layout.activity_camera);
        ivFrame = (ImageView) findViewById(R.id.iv_frame);
        ((SurfaceView) findViewById(R.id.surface_view)).getHolder().addCallback(this);

        // Read by FrameFragment when it builds its adapter; false selects this screen's path,
        // whose ivFrame is assigned above before the fragment is added.
        FrameFragment.isFromCamera2 = false;
        // On recreation the fragment manager restores the existing FrameFragment, so only a fresh
        // start adds one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.frame_container, new FrameFragment()).commit();
        }

        findViewById(R.id.iv_capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing lets the next onResume open the camera again; nulling it keeps takePicture and
        // startPreview off a released camera.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mActivity == this) {
            mActivity = null;
        }
    }

    void openCamera() {
        // Without the permission it returns here, and onRequestPermissionsResult calls openCamera
        // again after a grant; a denial leaves camera null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Stops at the first back-facing camera; with none, cameraId stays 0.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        try {
            // Camera.open throws RuntimeException when the camera is busy or unavailable; camera
            // then stays null and the shutter does nothing.
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "camera not available", e);
            return;
        }
        // Re-read for cameraId, because after a loop without a match info still holds the last
        // camera checked.
        Camera.getCameraInfo(cameraId, info);
        // The sensor is mounted sideways; the portrait screen shows it turned by its orientation.
        camera.setDisplayOrientation(info.orientation);
        // Returns at once if the surface is not created yet; surfaceCreated then starts the
        // preview.
        startPreview();
    }

    void startPreview() {
        if (camera == null || surfaceHolder == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(LOG_TAG, "preview failed", e);
        }
    }

    void takePicture() {
        if (camera == null) {
            return;
        }
        // Only the JPEG callback is given. The preview stops after a shot, so the failure branch
        // below restarts it.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
                // decodeByteArray returns null for data it cannot decode.
                if (picture == null) {
                    Log.e(LOG_TAG, "no picture");
                    c.startPreview();
                    return;
                }
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, info);
                showPhoto(CameraActivity.this, picture, info.orientation, ivFrame);
            }
        });
    }

    /**
     * Hands a picture to PhotoFrameActivity: turned upright by the sensor orientation (and to
     * portrait, which its square crop needs), with the chosen frame's bitmap or null.
     */
    public static void showPhoto(Activity activity, Bitmap picture, int orientation, ImageView overlay) {
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        // Turns the result to portrait. With orientation 90 and a 4000x3000 shot, the left side is
        // false and the right side is true, so there is no extra turn and the 90° rotation alone
        // gives 3000x4000. With orientation 0 and a landscape shot, both sides are true, so 90° is
        // added.
        if ((orientation % 180 == 0) == (picture.getWidth() > picture.getHeight())) {
            matrix.postRotate(90);
        }
        PhotoFrameActivity.mBitmap = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);

        // Reset first so a frame from an earlier shot is not reused when no frame is selected.
        PhotoFrameActivity.bmFrame = null;
        Drawable frame = overlay.getDrawable();
        // If any frame model is selected, the overlay's current bitmap is taken; the image comes
        // from the overlay, not from the model.
        for (PhotoFrameModel model : PhotoFrameData.getInstance(activity).getPhoto_frame()) {
            if (model.isSelect() && frame instanceof BitmapDrawable) {
                PhotoFrameActivity.bmFrame = ((BitmapDrawable) frame).getBitmap();
            }
        }
        activity.startActivity(new Intent(activity, PhotoFrameActivity.class));
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant reopens the camera; a denial leaves the screen with no preview.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so a later startPreview does not bind a surface that is gone.
        surfaceHolder = null;
    }
}
