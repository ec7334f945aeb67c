/*
 * Checks that SignatureChecker.checkSignature schedules nothing on the main looper when the
 * package has no signatures. Once the package is given an arbitrary signature, it must schedule a
 * task two to six seconds ahead.
 */
package com.albeza.bat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;

import com.brisavik.signature.SignatureChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** The scheduled exit is never run: the looper is reset after each test. */
@RunWith(RobolectricTestRunner.class)
public class SignatureCheckerTest {
    @Test
    public void anotherSigningCertificateSchedulesAnExitTwoToSixSecondsAhead() {
        Activity activity = App.start().get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Idling first runs what the start posted, so the next scheduled time reflects only what
        // checkSignature adds. Duration.ZERO means nothing is queued.
        looper.idle();

        // Under Robolectric the package has no signatures: nothing is scheduled.
        SignatureChecker.checkSignature(activity);
        assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());

        // getInternalMutablePackageInfo edits the package info the shadow package manager hands
        // out, so the next check reads this signature.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[] {new Signature("0123456789abcdef")};
        SignatureChecker.checkSignature(activity);
        // Scheduled times are given in uptime, so subtracting the current uptime gives the delay
        // in milliseconds.
        long delay = looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
        assertTrue(delay >= 2000 && delay <= 6000);
    }
}
