/*
 * The camera is opened from onResume when the texture already exists, otherwise from
 * onSurfaceTextureAvailable, and onPause closes it again. Opening runs in steps: openCamera picks
 * the camera and builds the JPEG ImageReader, onOpened calls startPreview, and onConfigured starts
 * the repeating preview and sets session. takePicture needs that session; its still lands in the
 * reader's listener, which decodes it and calls CameraActivity.showPhoto with the sensor
 * orientation and ivFrame. Every camera, session and image callback is posted to one Handler,
 * bound to the looper of the thread that constructs the fragment.
 */
package com.Sky.AR.fragment;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.Sky.AR.R;
import com.Sky.AR.activity.CameraActivity;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Camera2 preview of the back camera with the chosen frame over its top square. The shutter takes
 * a JPEG still and hands it to PhotoFrameActivity.
 */
public class Camera2Fragment extends Fragment implements TextureView.SurfaceTextureListener {

    /** The frame overlay that FrameAdapter draws the chosen frame into. */
    public static ImageView ivFrame;

    /**
     * This code is matched in onRequestPermissionsResult to reopen the camera after a grant.
     */
    private static final int REQUEST_CAMERA = 1;

    String LOG_TAG = getClass().getName();
    TextureView textureView;
    SurfaceTexture surfaceTexture;
    CameraDevice cameraDevice;
    CameraCaptureSession session;
    ImageReader imageReader;
    int sensorOrientation;
    Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_camera2, container, false);
        // ivFrame is static, so each new view replaces the one that earlier views set.
        ivFrame = (ImageView) v.findViewById(R.id.iv_frame);
        textureView = (TextureView) v.findViewById(R.id.texture_view);
        textureView.setSurfaceTextureListener(this);
        v.findViewById(R.id.iv_capture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a pause the texture already exists and onSurfaceTextureAvailable does not fire
        // again, so the camera must be opened here.
        if (textureView.isAvailable()) {
            surfaceTexture = textureView.getSurfaceTexture();
            openCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        closeCamera();
    }

    void openCamera() {
        // Before Android 6.0 the permission comes with installation. Otherwise the request is sent
        // and this call ends; onRequestPermissionsResult calls openCamera again once it is
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            return;
        }
        CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
        try {
            // The back camera, or the first one when there is none.
            String cameraId = null;
            CameraCharacteristics characteristics = null;
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics c = manager.getCameraCharacteristics(id);
                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                // Ids are visited in list order: the first is taken at once and any back-facing
                // one replaces it. With 0 (back) and 1 (front) the result is 0; with 0 (front) and
                // 1 (back) it is 1; with several back cameras the last one wins.
                if (cameraId == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)) {
                    cameraId = id;
                    characteristics = c;
                }
            }
            if (cameraId == null) {
                Log.e(LOG_TAG, "no camera");
                return;
            }
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // The sensor's rotation in degrees from the device's natural orientation, 0 when not
            // reported.
            sensorOrientation = orientation != null ? orientation : 0;

            // Stills at the largest JPEG size the camera lists, or at the preview's size.
            Size size = new Size(textureView.getWidth(), textureView.getHeight());
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null) {
                for (Size s : map.getOutputSizes(ImageFormat.JPEG)) {
                    // Pixel counts are compared as long so they cannot overflow; 4032x3024
                    // (12,192,768) beats a 1080x1920 view (2,073,600).
                    if ((long) s.getWidth() * s.getHeight() > (long) size.getWidth() * size.getHeight()) {
                        size = s;
                    }
                }
            }
            // With maxImages 1 the reader holds a single still, so each image must be closed
            // before the next capture can be delivered.
            imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 1);
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // This can be null when no new image is ready.
                    Image image = reader.acquireLatestImage();
                    if (image == null) {
                        return;
                    }
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] jpeg = new byte[buffer.remaining()];
                    buffer.get(jpeg);
                    // The image is closed as soon as its bytes are copied, before decoding, so the
                    // reader's only slot is free again.
                    image.close();
                    Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                    // getActivity() is null once the fragment is detached, for example when a
                    // capture arrives after leaving the screen; the picture is then dropped.
                    if (picture != null && getActivity() != null) {
                        CameraActivity.showPhoto(getActivity(), picture, sensorOrientation, ivFrame);
                    }
                }
            }, handler);

            // Opening is asynchronous and startPreview runs only from onOpened, so surfaceTexture
            // and imageReader must already be set, as they are above.
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    cameraDevice = camera;
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    camera.close();
                    // Clearing cameraDevice lets onConfigured see that the device went away.
                    cameraDevice = null;
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(LOG_TAG, "camera error " + error);
                    camera.close();
                    cameraDevice = null;
                }
            }, handler);
        } catch (CameraAccessException | SecurityException e) {
            Log.e(LOG_TAG, "camera not available", e);
        }
    }

    void startPreview() {
        try {
            Surface preview = new Surface(surfaceTexture);
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(preview);
            // The reader's surface must be in the session from the start, because a capture can
            // only target surfaces the session was built with; the repeating preview request
            // targets the preview alone.
            cameraDevice.createCaptureSession(Arrays.asList(preview, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession s) {
                    // The device may have been closed by onPause or a disconnect while the session
                    // was being configured.
                    if (cameraDevice == null) {
                        return;
                    }
                    session = s;
                    try {
                        session.setRepeatingRequest(builder.build(), null, handler);
                    } catch (CameraAccessException e) {
                        Log.e(LOG_TAG, "preview failed", e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession s) {
                    Log.e(LOG_TAG, "preview not configured");
                }
            }, handler);
        } catch (CameraAccessException e) {
            Log.e(LOG_TAG, "preview failed", e);
        }
    }

    void takePicture() {
        // session is set only once the preview runs, so a tap before that, or after closeCamera,
        // does nothing.
        if (session == null) {
            return;
        }
        try {
            CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(imageReader.getSurface());
            // No capture callback is given; the result arrives only through the ImageReader
            // listener set in openCamera.
            session.capture(builder.build(), null, handler);
        } catch (CameraAccessException e) {
            Log.e(LOG_TAG, "capture failed", e);
        }
    }

    void closeCamera() {
        // Session, then device, then reader are closed, each set to null, so a second call and
        // takePicture find nothing open.
        if (session != null) {
            session.close();
            session = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The camera opens here only when the texture already exists; otherwise
        // onSurfaceTextureAvailable opens it.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && surfaceTexture != null) {
            openCamera();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceTexture = surface;
        openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the texture; clearing the field keeps a
        // later permission grant from opening the camera onto it.
        surfaceTexture = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
