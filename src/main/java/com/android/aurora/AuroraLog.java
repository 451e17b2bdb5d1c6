/*
 * Forwards an error message to the Android log under the given tag.
 */
package com.android.aurora;

import android.util.Log;

public class AuroraLog {
	public static void eLog(String tag, String msg) {
		Log.e(tag, msg);
	}
}
