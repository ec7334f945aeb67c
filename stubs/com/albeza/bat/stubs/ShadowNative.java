package com.albeza.bat.stubs;

import android.util.Log;

import com.albeza.bat.Native;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game library, which is not rebuilt here: a Robolectric shadow of
 * com.albeza.bat.Native that logs each call with its arguments under the tag "Native", so that a
 * run and its tests read what the game received. getKey hands back the bytes it is given; it
 * decodes nothing.
 */
@Implements(Native.class)
public class ShadowNative {
    public static final String TAG = "Native";

    private static void log(String call) {
        Log.d(TAG, call);
    }

    @Implementation
    protected static void keyBufferPush(String s) {
        log("keyBufferPush(" + s + ")");
    }

    @Implementation
    protected static void videoOnCompleted() {
        log("videoOnCompleted()");
    }

    @Implementation
    protected static void onKeyboardHidden() {
        log("onKeyboardHidden()");
    }

    @Implementation
    protected static void chartboostDidInitialize() {
        log("chartboostDidInitialize()");
    }

    @Implementation
    protected static void chartboostDidDisplayInterstitial() {
        log("chartboostDidDisplayInterstitial()");
    }

    @Implementation
    protected static void chartboostDidDismissInterstitial() {
        log("chartboostDidDismissInterstitial()");
    }

    @Implementation
    protected static void onPurchase(int code, String message, String jsonData) {
        log("onPurchase(" + code + ", " + message + ", " + jsonData + ")");
    }

    @Implementation
    protected static byte[] getKey(byte[] encodedKey) {
        log("getKey(" + encodedKey.length + " bytes)");
        return encodedKey;
    }

    @Implementation
    protected static void onPurchasesUpdated() {
        log("onPurchasesUpdated()");
    }

    @Implementation
    protected static void onPurchasesSetupComplete(int code) {
        log("onPurchasesSetupComplete(" + code + ")");
    }
}
