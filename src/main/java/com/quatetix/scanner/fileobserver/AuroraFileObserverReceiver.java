package com.quatetix.scanner.fileobserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AuroraFileObserverReceiver extends BroadcastReceiver {
	
	private static final String TAG = "AuroraFileObserverReceiver";
	private static final String ACTION_FILEOBSERVER_SERVICE = "com.quatetix.intent.action.START_OBSERVER_SERVICE";
	
	/**
	 * Receives broadcasts but does nothing; the action constant is never used here.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
	
	private void auroraLog(String pLog) {
		if(true) {
			Log.v(TAG, pLog);
		}
	}
}
