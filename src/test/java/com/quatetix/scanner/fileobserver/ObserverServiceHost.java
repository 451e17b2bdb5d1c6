/*
 * Runs the real receiver and service on Robolectric for as long as a run is asked to last, rather
 * than checking results. It also echoes the app's broadcasts to the console so a person can watch
 * them.
 */
package com.quatetix.scanner.fileobserver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The Android host's part, for the README's start command (not a test): points the shared storage
 * at -Dstorage, sends the start broadcast, starts the service the receiver asked for and prints
 * each broadcast the app sends for -Dseconds.
 */
@RunWith(RobolectricTestRunner.class)
public class ObserverServiceHost {
	@Test
	public void run() throws Exception {
		String storage = System.getProperty("storage", "");
		// With no -Dstorage a fresh temporary folder is used; a given path is made absolute and
		// created with any missing parents.
		Path folder = storage.isEmpty() ? Files.createTempDirectory("storage")
				: Files.createDirectories(Paths.get(storage).toAbsolutePath());
		ShadowEnvironment.setExternalStorageDirectory(folder);
		System.out.println("watching " + folder);

		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.quatetix.intent.action.START_OBSERVER_SERVICE"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		// Without a started service there is nothing to host, so the run stops here.
		if (start == null) {
			fail("the START_OBSERVER_SERVICE broadcast started no service");
		}
		ServiceController<AuroraFileObserverService> service =
				Robolectric.buildService(AuroraFileObserverService.class, start).create().startCommand(0, 1);

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Printing starts at the current size of the list, so only broadcasts sent once the
		// service is running are echoed.
		int printed = sent.size();
		// With the default of 30 seconds, the deadline is 30000 ms from now.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
		while (System.currentTimeMillis() < end) {
			// Each pass prints the new entries once and advances the printed count past them.
			for (; printed < sent.size(); printed++) {
				System.out.println(sent.get(printed).getAction() + " " + sent.get(printed).getData());
			}
			Thread.sleep(100);
		}
		// Destroying the service ends its watching before the run returns.
		service.destroy();
	}
}
