package com.Sky.AR.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * One box of a coupon code. Every key press reaches the OnKeyDownListener before the box handles
 * it, so the listener sees the box as it was (e.g. DEL in an empty box). The key is then handled
 * as usual whatever the listener returns. Soft keyboards often delete through the input
 * connection and finish with an editor action instead of key events, so those arrive as DEL and
 * ENTER key presses too.
 */
public class CouponEditText extends EditText {

    public interface OnKeyDownListener {
        boolean onKeyDown(int keyCode, KeyEvent event);
    }

    private OnKeyDownListener onKeyDownListener;

    public CouponEditText(Context context) {
        super(context);
    }

    public CouponEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CouponEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnKeyDownListener(OnKeyDownListener listener) {
        onKeyDownListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && onKeyDownListener != null) {
            onKeyDownListener.onKeyDown(event.getKeyCode(), event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        if (connection == null) {
            return null;
        }
        return new InputConnectionWrapper(connection, true) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // A one-character backspace becomes a DEL key press, which also deletes.
                if (beforeLength == 1 && afterLength == 0) {
                    pressKey(KeyEvent.KEYCODE_DEL);
                    return true;
                }
                return super.deleteSurroundingText(beforeLength, afterLength);
            }

            @Override
            public boolean performEditorAction(int editorAction) {
                pressKey(KeyEvent.KEYCODE_ENTER);
                return true;
            }
        };
    }

    private void pressKey(int keyCode) {
        long now = SystemClock.uptimeMillis();
        dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, 0, -1, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
        dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, 0, -1, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
    }
}
