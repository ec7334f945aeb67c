/*
 * Compares the hash of the app's first signing certificate string against a fixed value and, on
 * mismatch, schedules a process exit on the main thread.
 */
package com.brisavik.signature;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;

public class SignatureChecker {
	// Exits the process after a random 2-6 second delay when the signing certificate's hash does not match the expected one.
	public static void checkSignature(Context m) {
	Signature[] sig = null;
	try {
		// Any lookup failure leaves sig null, so the check is skipped.
		sig = m.getPackageManager().getPackageInfo(m.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
	} catch (Exception e) { }


	if (sig != null && sig[0] != null) {
		String s = sig[0].toCharsString();
		if (s != null) {
			if (s.hashCode() != Integer.valueOf("386333006")) {
				final Handler handler = new Handler(Looper.getMainLooper());
				int pause = 2;
				Random random = new Random();
				// nextInt(5) yields 0 to 4; a draw of 3 gives a 5 second pause, posted as 5000 ms.
				pause += random.nextInt(5);

				Runnable r = new Runnable() {
				      @Override
				      public void run() {
				          System.exit(0);
				      }
				};

				// The method returns at once, and the exit runs later on the main looper.
				handler.postDelayed(r, pause * 1000);
			}
		} 
	}
	
}
}
