/*
 * Shows and hides the system soft keyboard against the activity's decor view without any text
 * field. It claims no key events, so Activity turns each key press into buffer input itself.
 */
package com.albeza.bat;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

public class SoftKeyboardDefault implements SoftKeyboard {
    @Override
    public void show(final Activity activity) {
        // show is posted to the UI thread, but hide runs on the caller's thread and reports the
        // keyboard hidden at once.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputMethodManager m = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                m.showSoftInput(activity.getWindow().getDecorView(), InputMethodManager.SHOW_FORCED);
                activity.notifyKeybaordShown();
            }
        });
    }

    @Override
    public void hide(Activity activity) {
        InputMethodManager m = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        m.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        activity.notifyKeyboardHidden();
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public boolean handlesKeyboardInput(KeyEvent event) {
        return false;
    }
}
