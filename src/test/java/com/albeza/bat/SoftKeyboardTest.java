/*
 * Checks the on-screen keyboard. Showing it adds a text field to the content view, and text
 * committed or deleted through that field's input connection reaches native as key buffer pushes.
 * Hiding removes the field and reports the hide to native once. Pausing the activity with the
 * keyboard shown does the same, and SoftKeyboardDefault reports its own hide.
 */
package com.albeza.bat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardTest {
    /**
     * Returns the content view's last child if it is an EditText, else null. The keyboard's field
     * is looked for there, and null means no field is shown.
     */
    private static EditText field(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View last = content.getChildCount() == 0 ? null : content.getChildAt(content.getChildCount() - 1);
        return last instanceof EditText ? (EditText) last : null;
    }

    @Test
    public void typedTextAndBackspacesReachNativeAsDifferencesAndHideIsReportedOnce() {
        ActivityController<Activity> controller = App.start();
        Activity activity = controller.get();
        ShadowLog.clear();
        KeyInputTest.showKeyboard(activity);
        InputConnection input = field(activity).onCreateInputConnection(new EditorInfo());
        input.commitText("ab1", 1);
        // Each delete before the cursor reaches native as that many backspace characters, one push
        // per call.
        input.deleteSurroundingText(2, 0);
        input.deleteSurroundingText(2, 0);
        input.deleteSurroundingText(1, 0);
        // The second hide logs nothing, so a hide with no keyboard shown stays silent.
        activity.hideKeyboard();
        activity.hideKeyboard();
        assertNull(field(activity));
        assertEquals(Arrays.asList("keyBufferPush(ab)", "keyBufferPush(\b\b)", "keyBufferPush(\b\b)",
                "keyBufferPush(\b)", "onKeyboardHidden()"), App.logged("Native"));

        ShadowLog.clear();
        KeyInputTest.showKeyboard(activity);
        // Pausing with the keyboard shown removes the field and reports the hide, just as an
        // explicit hide does.
        controller.pause();
        assertNull(field(activity));
        assertEquals(Collections.singletonList("onKeyboardHidden()"), App.logged("Native"));
    }

    @Test
    public void defaultKeyboardShowsAndReportsTheHide() {
        Activity activity = App.start().get();
        ShadowLog.clear();
        // SoftKeyboardDefault is driven directly through the SoftKeyboard interface, not through
        // the activity's showKeyboard and hideKeyboard.
        SoftKeyboard keyboard = new SoftKeyboardDefault();
        keyboard.show(activity);
        keyboard.hide(activity);
        assertEquals(Collections.singletonList("onKeyboardHidden()"), App.logged("Native"));
    }
}
