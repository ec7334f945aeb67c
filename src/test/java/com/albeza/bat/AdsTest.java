/*
 * Plays the ad network's display and dismiss callbacks for the "Default" location through
 * BatChartboostDelegate. It checks that both reach native and that the interstitial is cached
 * again afterwards. The activity's pause, stop and destroy must then reach the ad SDK in that
 * order.
 */
package com.albeza.bat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/** The ad network's start and initialisation are in StartTest; the ad service plays the rest. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Test
    public void displayAndDismissReachNativeAndDefaultIsCachedAgain() {
        ActivityController<Activity> controller = App.start();
        // Clearing the log drops the cache call made during start, so the one remaining cache
        // entry can only come from the dismiss.
        ShadowLog.clear();
        BatChartboostDelegate delegate = new BatChartboostDelegate();
        delegate.didDisplayInterstitial("Default");
        delegate.didDismissInterstitial("Default");
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("chartboostDidDisplayInterstitial()", "chartboostDidDismissInterstitial()"),
                App.logged("Native"));
        assertEquals(Arrays.asList("cacheInterstitial(Default), cached: [Default]", "onPause", "onStop", "onDestroy"),
                App.logged("Chartboost"));
    }
}
