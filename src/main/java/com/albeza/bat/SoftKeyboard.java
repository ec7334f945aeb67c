/*
 * Contract for a soft keyboard that Activity shows, hides, pauses and consults on each key event.
 */
package com.albeza.bat;

import android.view.KeyEvent;

public interface SoftKeyboard {
    void show(Activity activity);
    void hide(Activity activity);
    void onPause(Activity activity);
    boolean handlesKeyboardInput(KeyEvent event);
}
