/*
 * Sends synthetic MotionEvents to a StickerView to check that one finger moves the touched
 * sticker, two fingers scale and turn it, and a constrained view keeps the sticker's centre within
 * its bounds. touch builds each event from x,y pairs with pointer ids 0, 1, and so on, and
 * assertPlaced reads the sticker's matrix back as centre, scale and angle.
 */
package com.Sky.AR.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import com.xiaopo.flying.sticker.DrawableSticker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StickerViewTest {
    private StickerView view;

    @Test
    public void dragMovesPinchScalesAndTurnsTheTouchedSticker() {
        Application app = RuntimeEnvironment.getApplication();
        view = new StickerView(app);
        view.setLocked(false);
        view.setConstrained(true);
        // Added before layout, as PhotoFrameActivity does: fitted (x4) and centred once sized.
        DrawableSticker sticker = new DrawableSticker(new BitmapDrawable(app.getResources(),
                Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        view.addSticker(sticker);
        view.layout(0, 0, 400, 400);
        // A 100x100 bitmap in a 400x400 view is scaled by 4 and centred at (200,200) once layout
        // gives the view its size.
        assertPlaced(sticker, 200, 200, 4, 0);

        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 250, 220);
        touch(MotionEvent.ACTION_UP, 250, 220);
        // The finger moved by (50,20), so the centre goes from (200,200) to (250,220), with scale
        // and angle unchanged.
        assertPlaced(sticker, 250, 220, 4, 0);

        // Two fingers 100 apart, then 200 apart and turned a quarter about their midpoint.
        touch(MotionEvent.ACTION_DOWN, 200, 220);
        // The pointer index 1 is packed into the action's shifted bits, so the second finger is
        // the one going down.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 220, 300, 220);
        // The fingers go from (200,220) and (300,220), which are 100 apart along x, to (250,120)
        // and (250,320), which are 200 apart along y, with the same midpoint (250,220). The scale
        // therefore doubles from 4 to 8 and the angle turns 90 degrees.
        touch(MotionEvent.ACTION_MOVE, 250, 120, 250, 320);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 250, 120, 250, 320);
        // The finger left drags on; constrained, the centre stops at the view's edge.
        touch(MotionEvent.ACTION_MOVE, 1250, 1120);
        touch(MotionEvent.ACTION_UP, 1250, 1120);
        assertPlaced(sticker, 400, 400, 8, 90);
    }

    private void touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Passing the pointer count and per-pointer coordinates lets one helper build both
        // single-touch and multi-touch events.
        MotionEvent event = MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void assertPlaced(DrawableSticker sticker, float centerX, float centerY, float scale, float degrees) {
        // (50,50) is the bitmap's centre and (1,0) a unit x vector; mapped through the matrix they
        // give the on-screen centre, and the vector's length and angle give the scale and
        // rotation.
        float[] center = {50, 50};
        sticker.getMatrix().mapPoints(center);
        float[] unit = {1, 0};
        sticker.getMatrix().mapVectors(unit);
        assertEquals(centerX, center[0], 0.01);
        assertEquals(centerY, center[1], 0.01);
        assertEquals(scale, Math.hypot(unit[0], unit[1]), 0.01);
        assertEquals(degrees, Math.toDegrees(Math.atan2(unit[1], unit[0])), 0.01);
    }
}
