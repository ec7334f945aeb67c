package com.albeza.bat;

import com.albeza.bat.stubs.ShadowNative;
import com.chartboost.sdk.Chartboost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

/**
 * The start: launches the app's launcher activity under Robolectric as Android does (create,
 * start, resume), with the store's billing service installed, and prints what the native game and
 * the ad network received. Run alone: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        App.start();
        List<String> tags = Arrays.asList(ShadowNative.TAG, Chartboost.TAG, "Viewloge");
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (tags.contains(item.tag))
                System.out.println(item.tag + ": " + item.msg);
    }
}
