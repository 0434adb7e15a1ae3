// Stand-in for the sticker library's view (com.xiaopo.flying.sticker.StickerView; the library is
// not available from the registries here). It draws its stickers with their matrices; a finger on
// a sticker drags it, two fingers scale and rotate it about their midpoint. Locked, it ignores
// touches; constrained, a sticker's centre stays inside the view.
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class StickerView extends View {
    private final List<Sticker> stickers = new ArrayList<>();
    private final List<Sticker> unplaced = new ArrayList<>();
    private boolean locked;
    private boolean constrained;

    private Sticker handling;
    private final Matrix downMatrix = new Matrix();
    private float downX, downY;
    private float downDistance, downAngle, midX, midY;
    private boolean twoFingers;

    public StickerView(Context context) {
        super(context);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
    }

    /** Adds the sticker on top, fitted into the view and centred once the view has a size. */
    public void addSticker(Sticker sticker) {
        stickers.add(sticker);
        if (getWidth() > 0 && getHeight() > 0) {
            place(sticker);
        } else {
            unplaced.add(sticker);
        }
        invalidate();
    }

    private void place(Sticker sticker) {
        float scale = Math.min((float) getWidth() / sticker.getWidth(), (float) getHeight() / sticker.getHeight());
        Matrix matrix = sticker.getMatrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - sticker.getWidth() * scale) / 2f,
                (getHeight() - sticker.getHeight() * scale) / 2f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            for (Sticker sticker : unplaced) {
                place(sticker);
            }
            unplaced.clear();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Sticker sticker : stickers) {
            canvas.save();
            canvas.concat(sticker.getMatrix());
            sticker.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handling = topStickerAt(event.getX(), event.getY());
                if (handling == null) {
                    return false;
                }
                twoFingers = false;
                startDrag(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (handling != null && event.getPointerCount() == 2) {
                    twoFingers = true;
                    downMatrix.set(handling.getMatrix());
                    downDistance = distance(event);
                    downAngle = angle(event);
                    midX = (event.getX(0) + event.getX(1)) / 2f;
                    midY = (event.getY(0) + event.getY(1)) / 2f;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (handling == null) {
                    return false;
                }
                Matrix matrix = handling.getMatrix();
                matrix.set(downMatrix);
                if (twoFingers && event.getPointerCount() >= 2) {
                    if (downDistance > 0) {
                        float scale = distance(event) / downDistance;
                        matrix.postScale(scale, scale, midX, midY);
                    }
                    matrix.postRotate(angle(event) - downAngle, midX, midY);
                } else {
                    matrix.postTranslate(event.getX() - downX, event.getY() - downY);
                }
                if (constrained) {
                    constrain(handling);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (handling != null && twoFingers) {
                    // The finger left on the sticker carries on dragging from where it is.
                    twoFingers = false;
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    startDrag(event.getX(remaining), event.getY(remaining));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handling = null;
                twoFingers = false;
                return true;
            default:
                return true;
        }
    }

    private void startDrag(float x, float y) {
        downX = x;
        downY = y;
        downMatrix.set(handling.getMatrix());
    }

    private Sticker topStickerAt(float x, float y) {
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).contains(x, y)) {
                return stickers.get(i);
            }
        }
        return null;
    }

    private void constrain(Sticker sticker) {
        float[] center = sticker.mappedCenter();
        float dx = Math.max(0, Math.min(getWidth(), center[0])) - center[0];
        float dy = Math.max(0, Math.min(getHeight(), center[1])) - center[1];
        sticker.getMatrix().postTranslate(dx, dy);
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }
}
