/*
 * Sends hardware key events to the launcher activity and checks what native receives. A digit,
 * Delete and a multi-character event become key buffer pushes, and Enter and Back each close a
 * shown keyboard and report it. A second Back with nothing shown neither pushes nor finishes the
 * activity. showKeyboard is shared with SoftKeyboardTest.
 */
package com.albeza.bat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KeyInputTest {
    /**
     * A down followed by an up, as a physical key sends them.
     */
    static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Shows the keyboard and lets the frame that lays out its field pass, as before a user's key. */
    static void showKeyboard(Activity activity) {
        activity.showKeyboard();
        // Idling the main looper runs the layout of the keyboard's field, which is posted rather
        // than done inside showKeyboard.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keysReachNativeAndEnterAndBackHideTheKeyboard() {
        Activity activity = App.start().get();
        ShadowLog.clear();
        press(activity, KeyEvent.KEYCODE_5);
        showKeyboard(activity);
        // Delete reaches native as a single backspace character.
        press(activity, KeyEvent.KEYCODE_DEL);
        // This KeyEvent constructor makes an ACTION_MULTIPLE event carrying the text "xy", which
        // is pushed as one string.
        activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "xy", 0, 0));
        // Enter hides the keyboard and reports it. The keyboard is shown again next so that Back
        // has one to hide.
        press(activity, KeyEvent.KEYCODE_ENTER);
        showKeyboard(activity);
        // The first Back hides the keyboard and reports it once. The second finds none shown, logs
        // nothing and still does not finish the activity.
        press(activity, KeyEvent.KEYCODE_BACK);
        press(activity, KeyEvent.KEYCODE_BACK);
        assertFalse(activity.isFinishing());
        assertEquals(Arrays.asList("keyBufferPush(5)", "keyBufferPush(\b)", "keyBufferPush(xy)",
                "onKeyboardHidden()", "onKeyboardHidden()"), App.logged("Native"));
    }
}
