/*
 * Starts the file observer service when the custom start broadcast arrives.
 */
package com.quatetix.scanner.fileobserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quatetix.scanner.utils.AuroraObserverUtils;

public class AuroraFileObserverReceiver extends BroadcastReceiver {
	
	private static final String TAG = "AuroraFileObserverReceiver";
	private static final String ACTION_FILEOBSERVER_SERVICE = "com.quatetix.intent.action.START_OBSERVER_SERVICE";
	
	/**
	 * Starts AuroraFileObserverService on ACTION_FILEOBSERVER_SERVICE; other actions are ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_FILEOBSERVER_SERVICE.equals(intent.getAction())) {
			auroraLog("observer.dev start AuroraFileObserverService");
			// Each matching broadcast calls startService again, which runs onStartCommand and so
			// restarts the delayed observer setup.
			context.startService(new Intent(context, AuroraFileObserverService.class));
		}
	}
	
	private void auroraLog(String pLog) {
		if (AuroraObserverUtils.DEBUG) {
			Log.v(TAG, pLog);
		}
	}
}
