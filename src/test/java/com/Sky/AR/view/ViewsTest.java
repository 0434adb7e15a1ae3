/*
 * Checks MessageDialog2, MessageDialog and CouponEditText inside a plain Robolectric activity.
 * Every callback appends to calls, so the order of the calls is asserted as one string.
 */
package com.Sky.AR.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

import com.Sky.AR.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    Activity activity;
    final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    MessageDialog2 twoButtons() {
        // The listener records confirm for the tv_confirm button and dismiss for tv_cancel; both
        // buttons must also close the dialog.
        MessageDialog2 dialog = new MessageDialog2(activity, "m", "Retry", "Cancel", new MessageDialog2.AsyncResponse() {
            public void confirm() { calls.add("confirm"); }
            public void dismiss() { calls.add("dismiss"); }
        });
        dialog.show();
        return dialog;
    }

    @Test
    public void dialogButtonsCloseAndCallBack() {
        MessageDialog2 dialog = twoButtons();
        assertEquals("Retry", ((android.widget.TextView) dialog.findViewById(R.id.tv_confirm)).getText().toString());
        dialog.findViewById(R.id.tv_confirm).performClick();
        assertFalse(dialog.isShowing());

        dialog = twoButtons();
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());

        MessageDialog one = new MessageDialog(activity, "m", "OK", new MessageDialog.AsyncResponse() {
            public void confirm() { calls.add("ok"); }
        });
        one.show();
        one.findViewById(R.id.tv_confirm).performClick();
        // Runs any work posted to the main looper before the dialog state and the recorded calls
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(one.isShowing());
        // confirm comes from the first MessageDialog2, dismiss from the second, and ok from the
        // single-button MessageDialog.
        assertEquals("[confirm, dismiss, ok]", calls.toString());
    }

    @Test
    public void couponBoxPassesSoftDelAndEnterAndStillEdits() {
        final CouponEditText box = new CouponEditText(activity);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(box);
        box.setOnKeyDownListener(new CouponEditText.OnKeyDownListener() {
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                // Records keyCode:length, where 67 is KEYCODE_DEL and 66 is KEYCODE_ENTER, so the
                // assertion shows the box length each key saw.
                calls.add(keyCode + ":" + box.length());
                return true;
            }
        });
        // Drives the box the way a soft keyboard does, through its InputConnection, rather than
        // through hardware key events.
        InputConnection ic = box.onCreateInputConnection(new EditorInfo());
        ic.commitText("7", 1);
        assertEquals("7", box.getText().toString());

        ic.deleteSurroundingText(1, 0);
        assertEquals("", box.getText().toString());
        // A delete on an already empty box must still reach the listener, with length 0.
        ic.deleteSurroundingText(1, 0);
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        // The listener sees each box before the key is handled: DEL on "7", DEL on "", ENTER.
        assertEquals("[67:1, 67:0, 66:0]", calls.toString());

        box.setText("5");
        box.setSelection(1);
        // The listener returns true, yet a DEL key event still removes "5" before the cursor, so
        // key handling still edits the text.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(box.getText().toString().isEmpty());
    }
}
