/*
 * Shared constants: a debug flag and three custom intent action strings naming external, directory
 * and file scans.
 */
package com.quatetix.scanner.utils;

public class AuroraObserverUtils {
	public static final boolean DEBUG = true;
	
	public static final String ACTION_EXT_SCAN = "android.intent.action.AURORA_EXTERNAL_SCAN";
	public static final String ACTION_DIR_SCAN = "android.intent.action.AURORA_DIRECTORY_SCAN";
	public static final String ACTION_FILE_SCAN = "android.intent.action.AURORA_FILE_SCAN";
}
