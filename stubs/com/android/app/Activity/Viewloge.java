package com.android.app.Activity;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for outside code that is not in this repository: c(Context, int) only, which logs its
 * call under the tag "Viewloge" and does nothing more.
 */
public class Viewloge {
    public static void c(Context context, int value) {
        Log.d("Viewloge", "c(" + context.getClass().getName() + ", " + value + ")");
    }
}
