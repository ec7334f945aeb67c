package com.chartboost.sdk;

/**
 * Stand-in for the ad network's delegate (no registry here serves its SDK): the callbacks the
 * project overrides, each doing nothing by default.
 */
public abstract class ChartboostDelegate {
    public void didInitialize() {
    }

    public void didDisplayInterstitial(String location) {
    }

    public void didDismissInterstitial(String location) {
    }
}
