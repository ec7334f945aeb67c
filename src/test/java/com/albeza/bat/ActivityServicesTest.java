/*
 * Drives the launcher activity under Robolectric and checks the helpers it exposes to the game:
 * opening an outside browser, reporting network state, version, build, language, multitouch
 * support and key characters, and showing an alert from a worker thread. Each test starts its own
 * activity through App.start, so the store is installed first. Results are then read through
 * Robolectric shadows, so no browser, dialog window or device is involved.
 */
package com.albeza.bat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The helpers the game calls on the Activity: external browser, device facts and alert. */
@RunWith(RobolectricTestRunner.class)
public class ActivityServicesTest {
    @Test
    public void openExternalWebBrowserSendsAViewIntent() {
        Activity activity = App.start().get();
        activity.openExternalWebBrowser("https://example.com/");
        // getNextStartedActivity returns the intent passed to startActivity, so nothing is
        // launched and only its action and data are compared.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/"), intent.getData());
    }

    /**
     * Builds a FeatureInfo that carries only a name, which is all the shadow package manager needs
     * to report that feature as present.
     */
    private static FeatureInfo feature(String name) {
        FeatureInfo feature = new FeatureInfo();
        feature.name = name;
        return feature;
    }

    @Test
    public void deviceFactsComeFromTheSystemAndTheManifest() {
        Activity activity = App.start().get();
        // Robolectric starts with an active network, so the first check is true. Clearing the
        // active network info makes the same call report false.
        assertTrue(activity.isNetworkAvailable());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(activity.isNetworkAvailable());

        // Version and build are expected as the manifest gives them, and the language as
        // Robolectric's default locale gives it.
        assertEquals("1.0", activity.getVersion());
        assertEquals("1", activity.getBuild());
        assertEquals("en", activity.getPreferredLanguage());

        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // Plain multitouch alone leaves the answer false. Only adding the distinct feature turns
        // it true.
        packageManager.addSystemAvailableFeature(feature("android.hardware.touchscreen.multitouch"));
        assertFalse(activity.supportsTouchscreenMultitouchDistinct());
        packageManager.addSystemAvailableFeature(feature("android.hardware.touchscreen.multitouch.distinct"));
        assertTrue(activity.supportsTouchscreenMultitouchDistinct());

        // Giving the device the virtual keyboard's character map is what lets getUnicode turn
        // shift plus A into the capital letter.
        InputDevice keyboard = new InputDevice.Builder().setId(7).setName("keyboard")
                .setKeyCharacterMap(KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)).build();
        shadowOf((InputManager) activity.getSystemService(Context.INPUT_SERVICE)).addInputDevice(keyboard);
        assertEquals('A', activity.getUnicode(keyboard.getId(), KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON));
        // An id with no registered input device yields 0 rather than an exception.
        assertEquals(0, activity.getUnicode(12345, KeyEvent.KEYCODE_A, 0));
    }

    @Test
    public void alertFromAnotherThreadShowsTitleAndMessage() throws InterruptedException {
        Activity activity = App.start().get();
        // alert is called off the main thread. join makes sure that call has returned, and idling
        // the main looper then runs what it posted, so the dialog shows only after that step.
        Thread thread = new Thread(() -> activity.alert("Title", "Message"));
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ShadowAlertDialog shown = shadowOf(dialog);
        assertEquals("Title", shown.getTitle());
        assertEquals("Message", shown.getMessage());
    }
}
