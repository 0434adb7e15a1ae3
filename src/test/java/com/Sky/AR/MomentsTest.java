/*
 * Robolectric tests for the moment gallery, the photo-frame camera flow and their failure paths,
 * run against a local AppServer in native graphics mode so bitmap pixels can be read. setUp resets
 * the StorageHelper and DialogHelper singletons and clears the stored moment date. It then fetches
 * the config through ConfigAPI and stores it in ConfigData, so MainActivity can be built directly.
 * Each test clicks a view on one screen, catches the intent that click starts with started(), and
 * builds the next activity from that intent. The PhoneCamera shadows replace the camera session
 * and the image reader, so a capture returns the JPEG bytes a test installs.
 */
package com.Sky.AR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Sky.AR.activity.Camera2Activity;
import com.Sky.AR.activity.MainActivity;
import com.Sky.AR.activity.MomentActivity;
import com.Sky.AR.activity.PhotoFrameActivity;
import com.Sky.AR.activity.ZoomImageActivity;
import com.Sky.AR.fragment.Camera2Fragment;
import com.Sky.AR.fragment.MomentFragment;
import com.Sky.AR.fragment.PhotoFrameFragment;
import com.Sky.AR.data.ConfigData;
import com.Sky.AR.data.MomentDetailsData;
import com.Sky.AR.data.PhotoFrameData;
import com.Sky.AR.network.ConfigAPI;
import com.Sky.AR.settings.Config;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import helper.DialogHelper;
import helper.StorageHelper;
import stubs.AppServer;
import stubs.PhoneCamera;

/**
 * NATIVE graphics mode is what makes getPixel return real colours for the near() checks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(application = MyApplication.class, shadows = {PhoneCamera.Session.class, PhoneCamera.Reader.class})
public class MomentsTest {
    AppServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = new AppServer().start();
        System.setProperty("sky.api.base", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // The preference singleton must bind to this test's application.
        ReflectionHelpers.setStaticField(StorageHelper.class, "mHelper", null);
        // DialogHelper is reset too, so loading() reads the progress dialog of this test's
        // instance.
        ReflectionHelpers.setStaticField(DialogHelper.class, "mHelper", null);
        // Cleared so no date saved by an earlier test carries over into this one.
        StorageHelper.getInstance(app).saveObject(Config.momentModifyDate, null);
        // The config the splash screen stores before the main screen opens.
        final Object[] answer = new Object[1];
        // The raw listener keeps whatever object the reply delivers. Its string form is parsed as
        // JSON and only its response object becomes ConfigData. If no reply arrives, waitFor fails
        // setUp after about ten seconds.
        ConfigAPI.get(app, (Response.Listener) o -> answer[0] = o, null);
        waitFor(() -> answer[0] != null);
        ConfigData.getInstance(app).setData(new Gson().fromJson(
                new JSONObject(String.valueOf(answer[0])).optJSONObject("response").toString(), ConfigData.class));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    // Polls until an intent for cls appears, discarding other started intents on the way. The loop
    // stops as soon as a match is found, so any later intents stay queued for the next call.
    Intent started(Activity from, Class<?> cls) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    // Returns the view of the first attached fragment of the given type; both the moment page and
    // the frame page must be present after MainActivity is set up. Otherwise it fails with the
    // class name.
    View page(MainActivity main, Class<? extends Fragment> cls) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return f.getView();
        }
        throw new AssertionError(cls.getName());
    }

    @Test
    public void momentShowsTheStandInsImagesWithTheirDateAndATapZoomsTheOneShown() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        page(main, MomentFragment.class).findViewById(R.id.tv_enjoy).performClick();
        Intent intent = started(main, MomentActivity.class);
        // The three middle images, each kept at half size (300x600 served).
        assertEquals(3, MomentFragment.bmList.size());
        assertEquals(150, MomentFragment.bmList.get(2).getWidth());
        // Pixel (10,10) of the third image is compared through near(), which allows for small
        // decoding differences.
        assertTrue(near(MomentFragment.bmList.get(2).getPixel(10, 10), 0x264653));

        MomentActivity moment = Robolectric.buildActivity(MomentActivity.class, intent).setup().get();
        // The expected date is a fixed millisecond value formatted with the app's own date_format
        // pattern, so the check matches whatever locale the pattern produces.
        assertEquals(new SimpleDateFormat(app.getString(R.string.date_format)).format(new Date(1704067200000L)),
                ((TextView) moment.findViewById(R.id.tv_date)).getText().toString());
        // tv_end shows the number of images.
        assertEquals("3", ((TextView) moment.findViewById(R.id.tv_end)).getText().toString());
        RecyclerView strip = moment.findViewById(R.id.recyclerview);
        assertEquals(3, strip.getAdapter().getItemCount());

        // The big picture follows the strip: one tile (300 px) along shows the second image.
        strip.scrollBy(Config.imageScale + 10, 0);
        // Scrolling Config.imageScale + 10 pixels moves just past one tile, so the one-based
        // counter reads 2 and the big picture is bmList index 1.
        assertEquals("2", ((TextView) moment.findViewById(R.id.tv_current)).getText().toString());
        ImageView photo = moment.findViewById(R.id.iv_photo);
        // An identity comparison: the screen shows the very Bitmap held in the fragment's static
        // list.
        assertTrue(((BitmapDrawable) photo.getDrawable()).getBitmap() == MomentFragment.bmList.get(1));

        photo.performClick();
        started(moment, ZoomImageActivity.class);
        // mUrl is static, so it can be read without building the zoom screen; its path names the
        // second image's big version.
        assertTrue(ZoomImageActivity.mUrl, ZoomImageActivity.mUrl.endsWith("/img/big/moment2_e76f51_300x600.png"));
        moment.finish();
    }

    @Test
    public void frameChosenPictureTakenSavedWithTheFrameOverItAndSharedAsJpeg() throws Exception {
        // Both permissions are granted up front, so neither the camera step nor the save step
        // stops for a runtime request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The sensor's picture: landscape, green.
        Bitmap sensor = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        sensor.eraseColor(Color.GREEN);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        sensor.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        // The installed bytes are what the shadowed camera returns on capture; the size checks
        // below confirm it.
        PhoneCamera.install(app, jpeg.toByteArray());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        page(main, PhotoFrameFragment.class).findViewById(R.id.tv_start).performClick();
        Camera2Activity camera = Robolectric.buildActivity(Camera2Activity.class, started(main, Camera2Activity.class)).setup().get();

        // Frame 0 is put over the preview first; the mono frame is then chosen.
        waitFor(() -> shows(Camera2Fragment.ivFrame, 0xf2c14e));
        // Strip position 1 holds the mono frame. Each wait confirms the frame shown by checking
        // ivFrame's pixel at (5,5).
        RecyclerView strip = camera.findViewById(R.id.recyclerview);
        strip.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_photo).performClick();
        waitFor(() -> shows(Camera2Fragment.ivFrame, 0x333333));

        // The preview surface appears, the camera opens and its session starts; then the shutter.
        TextureView preview = camera.findViewById(R.id.texture_view);
        // The listener is called directly with a new SurfaceTexture, so the preview surface counts
        // as available and the camera can open.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), preview.getWidth(), preview.getHeight());
        // Idling the looper lets the camera open and the session start before the shutter is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        camera.findViewById(R.id.iv_capture).performClick();
        Intent toFrame = started(camera, PhotoFrameActivity.class);
        // Turned upright by the sensor orientation.
        assertEquals(300, PhotoFrameActivity.mBitmap.getWidth());
        // The 400x300 sensor picture comes out 300 wide and 400 high, a quarter turn.
        assertEquals(400, PhotoFrameActivity.mBitmap.getHeight());
        // bmFrame is static and already holds the chosen frame before PhotoFrameActivity is built.
        assertTrue(near(PhotoFrameActivity.bmFrame.getPixel(5, 5), 0x333333));

        PhotoFrameActivity frame = Robolectric.buildActivity(PhotoFrameActivity.class, toFrame).setup().get();
        // The mono frame turns the green photo grey.
        int grey = PhotoFrameActivity.mBitmap.getPixel(150, 150);
        // The test checks that red, green and blue are equal rather than a fixed value; grey is
        // kept to compare with the saved file.
        assertTrue(Integer.toHexString(grey), Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
        View tutorial = frame.findViewById(R.id.layout_tutorial);
        // The tutorial overlay shows at first and one tap hides it.
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        tutorial.performClick();
        assertEquals(View.GONE, tutorial.getVisibility());

        frame.findViewById(R.id.iv_save).performClick();
        // The save goes to a sky100 folder under the public Pictures directory, and one click must
        // leave exactly one file there.
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "sky100").listFiles();
        assertEquals(1, saved.length);
        byte[] file = java.nio.file.Files.readAllBytes(saved[0].toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(file, 0, file.length);
        // The frame is a border: the photo shows inside it.
        assertTrue(near(picture.getPixel(2, picture.getHeight() / 2), 0x333333));
        // grey & 0xffffff passes only the RGB part to near(), which checks the decoded pixel is
        // opaque and close on each channel.
        assertTrue(near(picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2), grey & 0xffffff));
        assertEquals(app.getString(R.string.message_photo_saved),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());

        frame.findViewById(R.id.iv_share).performClick();
        // Share starts a chooser; the test checks only that the intent inside it is typed
        // image/jpeg and carries a stream extra.
        Intent chooser = shadowOf(frame).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }

    @Test
    public void playbackScrollsTheStripOnTheUiThread() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        page(main, MomentFragment.class).findViewById(R.id.tv_enjoy).performClick();
        MomentActivity moment = Robolectric.buildActivity(MomentActivity.class, started(main, MomentActivity.class)).setup().get();
        // A thread-safe list, because the listener records the thread it runs on while waitFor
        // reads the list from the test thread.
        final List<Thread> scrolledOn = new CopyOnWriteArrayList<>();
        ((RecyclerView) moment.findViewById(R.id.recyclerview)).addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                scrolledOn.add(Thread.currentThread());
            }
        });
        // No scroll is made by the test, so the first scroll-state change comes from the screen's
        // own playback.
        waitFor(() -> !scrolledOn.isEmpty());
        moment.finish();
        // The first recorded thread must be the main looper's, so playback must post its scrolls
        // to the UI thread.
        assertSame(Looper.getMainLooper().getThread(), scrolledOn.get(0));
    }

    @Test
    public void momentAnswerWithoutResponseOrImagesOffersTheRetry() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View enjoy = page(main, MomentFragment.class).findViewById(R.id.tv_enjoy);
        // Creating a OneAnswerServer overwrites sky.api.base, so the next tap's request reaches
        // it. A 500 meta code and then a 200 reply with an empty image list must each add one
        // no-network dialog and end loading.
        OneAnswerServer answer = new OneAnswerServer("{\"meta\":{\"code\":500}}");
        enjoy.performClick();
        // saying() counts only dialogs still showing, so after the second failure the count is 2.
        waitFor(() -> saying(R.string.message_no_network) == 1 && !loading());
        answer.stop();
        answer = new OneAnswerServer("{\"meta\":{\"code\":200},\"response\":{\"modify_date\":1,\"image_file_name\":[]}}");
        enjoy.performClick();
        waitFor(() -> saying(R.string.message_no_network) == 2 && !loading());
        answer.stop();
    }

    @Test
    public void frameAnswerWithoutResponseOffersTheRetryAndNoFramesStillOpenTheCamera() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View start = page(main, PhotoFrameFragment.class).findViewById(R.id.tv_start);
        OneAnswerServer answer = new OneAnswerServer("{\"meta\":{\"code\":500}}");
        start.performClick();
        waitFor(() -> saying(R.string.message_no_network) == 1 && !loading());
        answer.stop();
        // An empty frame list is not treated as a failure: the camera screen still opens and no
        // progress dialog remains.
        answer = new OneAnswerServer("{\"meta\":{\"code\":200},\"response\":{\"photo_frame\":[]}}");
        start.performClick();
        started(main, Camera2Activity.class);
        assertFalse(loading());
        answer.stop();
    }

    @Test
    public void leavingWhileTheImagesLoadOpensNothing() throws Exception {
        // Both data stores start empty, so the waits below succeed only once new replies have been
        // applied.
        MomentDetailsData.getInstance(app).setData(new MomentDetailsData());
        PhotoFrameData.getInstance(app).setData(new PhotoFrameData());
        // With the memory cache cleared and the loader paused, image loads cannot finish, so the
        // screen is destroyed while they are pending.
        ImageLoader.getInstance().clearMemoryCache();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ImageLoader.getInstance().pause();
        try {
            page(main.get(), MomentFragment.class).findViewById(R.id.tv_enjoy).performClick();
            page(main.get(), PhotoFrameFragment.class).findViewById(R.id.tv_start).performClick();
            waitFor(() -> !MomentDetailsData.getInstance(app).getImage_file_name().isEmpty()
                    && !PhotoFrameData.getInstance(app).getPhoto_frame().isEmpty());
            // The finally block resumes the shared ImageLoader even if a wait fails, so it is
            // never left paused for other tests.
            main.pause().stop().destroy();
        } finally {
            ImageLoader.getInstance().resume();
        }
        // About a second of looper time and real time lets the resumed loads finish after the
        // screen is gone.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // The next tap starts the moment's images again.
        assertTrue(MomentFragment.bmList.isEmpty());
        // Other started screens are allowed; a moment or camera screen started after destruction
        // fails the test, matched on the component's string form.
        for (Intent i; (i = shadowOf(main.get()).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(i.getComponent()).matches(".*(MomentActivity|Camera2Activity).*"));
        }
    }

    // Storage is unmounted and the static fields are set by hand, so the frame screen opens with a
    // 300x400 photo and no frame.
    @Test
    public void aGrantedStorageRequestGoesOnWithTheSaveAndNoStorageSaysNotSaved() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        PhotoFrameActivity.bmFrame = null;
        PhotoFrameActivity.mBitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        PhotoFrameActivity frame = Robolectric.buildActivity(PhotoFrameActivity.class).setup().get();
        // Storage permission is not granted yet, so the first save click shows no not-saved
        // message.
        frame.findViewById(R.id.iv_save).performClick();
        assertEquals(0, saying(R.string.message_photo_not_saved));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant result is delivered by a direct call; the save then runs, fails on the
        // unmounted storage and shows one not-saved message and no saved one.
        frame.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, saying(R.string.message_photo_not_saved));
        assertEquals(0, saying(R.string.message_photo_saved));
    }

    /** How many message dialogs on screen say that. */
    long saying(int message) {
        // Counts shown dialogs that are still visible and have a tv_message whose text equals the
        // resource string exactly.
        String text = app.getString(message);
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(R.id.tv_message) != null
                && ((TextView) d.findViewById(R.id.tv_message)).getText().toString().equals(text)).count();
    }

    // True while DialogHelper's private progressDialog field is non-null, read by reflection; this
    // works only because the field is cleared when loading ends.
    static boolean loading() {
        return ReflectionHelpers.getField(DialogHelper.getInstance(), "progressDialog") != null;
    }

    // Samples only pixel (5,5), so a frame is recognised by its corner colour.
    static boolean shows(ImageView view, int rgb) {
        return view.getDrawable() instanceof BitmapDrawable && near(((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(5, 5), rgb);
    }

    /** Within JPEG and RGB_565 rounding of the colour. */
    static boolean near(int color, int rgb) {
        // Needs full opacity and each channel within 9 of the target, e.g. a red of 0x30 passes
        // against 0x33 but 0x28 fails.
        return Color.alpha(color) == 255 && Math.abs(Color.red(color) - Color.red(rgb)) < 10
                && Math.abs(Color.green(color) - Color.green(rgb)) < 10 && Math.abs(Color.blue(color) - Color.blue(rgb)) < 10;
    }
}
