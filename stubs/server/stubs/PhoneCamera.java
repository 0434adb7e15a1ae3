/*
 * Stands in for the phone's back camera (camera2) and for the display that gives a TextureView its
 * surface, neither of which Robolectric has: a back-facing camera "0" whose sensor is turned 90
 * degrees, a still capture that lands the sensor's JPEG in the ImageReader it targets, and the
 * preview surfaces of the views on screen. Register the two shadows in @Config(shadows = ...).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class PhoneCamera {
    private static final Set<TextureView> shown = Collections.newSetFromMap(new WeakHashMap<TextureView, Boolean>());

    /** Fits the back camera; its stills are this JPEG (as the sensor sees it, landscape). */
    public static void install(Context context, byte[] jpeg) {
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics backShadow = Shadow.extract(back);
        backShadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        backShadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        Reader.picture = jpeg;
    }

    /** The display gives each TextureView on screen its surface, once. */
    public static void showPreviews(View v) {
        if (v instanceof TextureView && v.isShown() && ((TextureView) v).getSurfaceTextureListener() != null && shown.add((TextureView) v)) {
            ((TextureView) v).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), v.getWidth(), v.getHeight());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) showPreviews(((ViewGroup) v).getChildAt(i));
        }
    }

    /** The camera device: a still request lands its picture in the reader it targets. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            for (Surface target : request.getTargets()) {
                target.unlockCanvasAndPost(target.lockCanvas(null));
            }
            return 1;
        }
    }

    /** What the camera wrote into a JPEG reader: the picture's bytes in one plane. */
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        static byte[] picture;

        @Implementation
        protected Image acquireLatestImage() {
            return new Image() {
                public int getFormat() { return ImageFormat.JPEG; }
                public int getWidth() { return 0; }
                public int getHeight() { return 0; }
                public long getTimestamp() { return 0; }
                public int getTransform() { return 0; }
                public int getScalingMode() { return 0; }
                public void close() { }
                public Plane[] getPlanes() {
                    return new Plane[]{new Plane() {
                        public int getRowStride() { return 0; }
                        public int getPixelStride() { return 0; }
                        public ByteBuffer getBuffer() { return ByteBuffer.wrap(picture); }
                    }};
                }
            };
        }
    }
}
