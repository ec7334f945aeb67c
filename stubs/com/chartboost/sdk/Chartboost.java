package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the ad network's SDK, which no registry here serves: only the members the project
 * calls, each logged under the tag "Chartboost". A start with an app id and signature tells the
 * delegate didInitialize once, on the main thread, as the network would; cacheInterstitial keeps
 * the location as cached. Showing an ad is the ad service's part and is not done here.
 */
public class Chartboost {
    public static final String TAG = "Chartboost";

    private static ChartboostDelegate delegate;
    private static final Set<String> cachedLocations = new LinkedHashSet<String>();

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        Log.d(TAG, "startWithAppId(" + appId + ", " + appSignature + ")");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null)
                    delegate.didInitialize();
            }
        });
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void cacheInterstitial(String location) {
        cachedLocations.add(location);
        Log.d(TAG, "cacheInterstitial(" + location + "), cached: " + cachedLocations);
    }

    public static void onCreate(Activity activity) {
        Log.d(TAG, "onCreate");
    }

    public static void onStart(Activity activity) {
        Log.d(TAG, "onStart");
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume");
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause");
    }

    public static void onStop(Activity activity) {
        Log.d(TAG, "onStop");
    }

    public static void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy");
    }
}
