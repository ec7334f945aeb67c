/*
 * Checks what a plain start of the launcher activity does. It tries to load the native library
 * named in the manifest and passes the key to native. It initialises the ad network and the store,
 * calls Viewloge.c, and hides the navigation and status bars in immersive mode.
 */
package com.albeza.bat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startLoadsTheNamedLibrarySetsUpPurchasesAndAdsAndHidesTheBars() {
        // System.err is captured during start because the library's load failure is only printed
        // there. The finally restores it even if start throws, so later output is not swallowed.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        Activity activity;
        try {
            activity = App.start().get();
        } finally {
            System.setErr(err);
        }

        // The library named by android.app.lib_name is looked for; its failure is only printed.
        assertTrue(printed.toString().contains("no bat in java.library.path"));
        // Native hears, in order, the key, then the ad network's initialisation, then the store's
        // setup result 0.
        assertEquals(Arrays.asList("getKey(392 bytes)", "chartboostDidInitialize()",
                "onPurchasesSetupComplete(0)"), App.logged("Native"));
        assertEquals(Arrays.asList("startWithAppId(placeholder-app-id, placeholder-app-signature)",
                "onCreate", "onStart", "onResume", "cacheInterstitial(Default), cached: [Default]"),
                App.logged("Chartboost"));
        // Viewloge.c is called once, with the activity's class and the value 17130.
        assertEquals(Arrays.asList("c(com.albeza.bat.Activity, 17130)"), App.logged("Viewloge"));
        // Only the three immersive bits are compared, so any other UI flags set at start are
        // masked out.
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE, flags & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE));
    }
}
