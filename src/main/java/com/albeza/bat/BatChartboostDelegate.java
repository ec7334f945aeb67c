/*
 * Relays Chartboost callbacks to native code and keeps a "Default" interstitial cached: one is
 * requested right after the SDK initialises and again after each one is dismissed.
 */
package com.albeza.bat;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;

public class BatChartboostDelegate extends ChartboostDelegate {
	

    @Override
    public void didInitialize() {
    	Native.chartboostDidInitialize();
        Chartboost.cacheInterstitial("Default");
        Log.d("bat", "Chartboost: didInitialize");
    }
    
    @Override
    public void didDisplayInterstitial(String location) {
    	Native.chartboostDidDisplayInterstitial();
    }
    
    @Override
    public void didDismissInterstitial(String location) {
    	Native.chartboostDidDismissInterstitial();
        Chartboost.cacheInterstitial("Default");
    }

}
