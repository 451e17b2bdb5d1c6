/*
 * Application subclass that holds one process-wide String, which any code can read or set through
 * static accessors without an instance.
 */
package com.android.aurora;

import android.app.Application;

public class ScannerApplication extends Application {
	private static String lastStorage;

	public static String getLastStorage() {
		return lastStorage;
	}

	public static void setLastStorage(String lastStorage) {
		ScannerApplication.lastStorage = lastStorage;
	}
}
