/*
 * Checks that the start-observer broadcast reaches AuroraFileObserverReceiver and starts
 * AuroraFileObserverService. It also checks that a boot-completed intent handed to the receiver
 * starts nothing.
 */
package com.quatetix.scanner.fileobserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.aurora.ScannerApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuroraFileObserverReceiverTest {
	@Test
	public void startBroadcastStartsServiceAndOtherActionDoesNot() {
		Application app = RuntimeEnvironment.getApplication();
		// The manifest's own ScannerApplication must be in use for its registered receiver to get
		// the broadcast.
		assertTrue(app instanceof ScannerApplication);
		app.sendBroadcast(new Intent("com.quatetix.intent.action.START_OBSERVER_SERVICE"));
		// Broadcast delivery waits on the main looper, so idling it runs the receiver before the
		// started service is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AuroraFileObserverService.class.getName(), started.getComponent().getClassName());

		// This is called directly, not broadcast, so only the receiver's own action check decides
		// whether a service starts.
		new AuroraFileObserverReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// getNextStartedService already consumed the earlier start, so null here means this call
		// started none.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
