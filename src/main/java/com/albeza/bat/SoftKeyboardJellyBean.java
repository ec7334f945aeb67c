/*
 * Captures soft-keyboard typing by adding an EditText to the activity's content view, focusing it
 * and forcing the input method open. A text watcher compares each edit with the previous text and
 * pushes either the added characters or one backspace per removed character to the native key
 * buffer. hide removes the field and notifies the activity, so each show after a hide builds a new
 * field. Digits are left to Activity.dispatchKeyEvent, so the watcher strips them. show and hide
 * both run on the UI thread under lock.
 */
package com.albeza.bat;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class SoftKeyboardJellyBean implements SoftKeyboard {
    /**
     * Non-null only while the keyboard is shown: created in show, removed and nulled in hide.
     */
    private EditText editText;
    /**
     * Guards editText; show and hide both take it inside their UI-thread runnables.
     */
    private Object lock = new Object();

    @Override
    public void show(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // The first show builds and attaches the field; a repeat show while it exists
                    // only refocuses it.
                    if (editText == null) {
                        editText = new EditText(activity);
                        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        // Seeds one placeholder character so a backspace on an otherwise empty
                        // field still changes the text and gets reported.
                        editText.append("h");

                        ViewGroup root = activity.findViewById(android.R.id.content);
                        root.addView(editText);

                        // An empty filter array installs no length or character filters.
                        editText.setFilters(new InputFilter[0]);

                        editText.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                boolean handled = false;

                                // Back pressed while the field has focus goes to handleBack and is
                                // consumed; other keys fall through to default handling.
                                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                                    activity.handleBack();
                                    handled = true;
                                }

                                return handled;
                            }
                        });

                        editText.addTextChangedListener(new TextWatcher() {
                            // prevText is captured in beforeTextChanged and compared in
                            // onTextChanged; bufferHack silences both while afterTextChanged
                            // reinserts the placeholder.
                            private String prevText;
                            private boolean bufferHack;

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                if (!bufferHack) {
                                    String newText = s.toString();
                                    int prevTextLength = prevText.length();
                                    int newTextLength = newText.length();

                                    // Example: prevText "h" and newText "hab" push "ab", and "h1a"
                                    // pushes "a" because digits are removed. Edits that are
                                    // neither a pure append nor a pure truncation, such as
                                    // replacing a middle character, push nothing.
                                    if (newTextLength > prevTextLength) {
                                        if (newText.startsWith(prevText))
                                            Native.keyBufferPush(newText.substring(prevTextLength).replaceAll("[0-9]", ""));
                                    }
                                    else if (newTextLength < prevTextLength) {
                                        if (prevText.startsWith(newText)) {
                                            // backspace was pressed
                                            StringBuilder sb = new StringBuilder(prevTextLength - newTextLength);
                                            for (int i = 0; i < prevTextLength - newTextLength; i++)
                                                sb.append('\b');

                                            Native.keyBufferPush(sb.toString().replaceAll("[0-9]", ""));
                                        }
                                    }
                                }
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                if (!bufferHack)
                                    prevText = s.toString();
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // keep a placeholder character so further backspaces are still reported
                                if (s.length() == 0) {
                                    // The append fires beforeTextChanged and onTextChanged again
                                    // synchronously; the flag keeps that "h" from being pushed as
                                    // typed text.
                                    bufferHack = true;
                                    s.append('h');
                                    bufferHack = false;
                                }
                            }
                        });

                        setKeyboardFocus(activity);
                    }
                    else
                        setKeyboardFocus(activity);
                }
            }
        });
    }

    @Override
    public void hide(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (editText != null) {
                        // Hides the input method through the field's window token, detaches the
                        // field and nulls it. If the field is already gone nothing happens, so
                        // notifyKeyboardHidden fires once per shown field.
                        InputMethodManager m = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        m.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        editText.clearFocus();
                        ((ViewGroup) editText.getParent()).removeView(editText);
                        editText = null;
                        activity.notifyKeyboardHidden();
                    }
                }
            }
        });
    }

    private void setKeyboardFocus(Activity activity) {
        // Called under lock on the UI thread with editText non-null; it requests focus, forces the
        // input method open and marks the keyboard as shown.
        editText.requestFocus();
        editText.requestFocusFromTouch();
        InputMethodManager m = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        m.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        activity.notifyKeybaordShown();
    }

    @Override
    public void onPause(Activity activity) {
        // Pausing hides the field if it is shown, so native gets onKeyboardHidden and the next
        // show rebuilds the field.
        hide(activity);
    }

    @Override
    public boolean handlesKeyboardInput(KeyEvent event) {
        // Claims every key except those whose character is 0 to 9, so digits reach Activity's
        // key-buffer path. Keys with no character, such as Back and Del, return 0 and are claimed
        // as well.
        int c = event.getUnicodeChar();

        //exclude numbers
        if (c >= '0' && c <= '9')
            return false;

        return true;
    }
}
