/*
 * Watches one nested path with the default mask of all events and hands each event to a parent
 * AuroraFileObserver. It first sets the parent's reported path to its own, so the parent names
 * this directory.
 */
package com.quatetix.scanner.fileobserver;

import android.content.Context;
import android.os.FileObserver;
import android.util.Log;

import com.quatetix.scanner.utils.AuroraObserverUtils;

public class AuroraSingleFileObserver extends FileObserver {

	private Context mContext;
	private String mObserverPath;
	private static final String TAG = "SingleFileObserver";
	private AuroraFileObserver mObserver;
	
	public AuroraSingleFileObserver(String pPath) {
		super(pPath);
		mObserverPath = pPath;
	}

	public AuroraSingleFileObserver(String pPath,AuroraFileObserver pObserver) {
		super(pPath);
		mObserver = pObserver;
		mObserverPath = pPath;
	}

	private void auroraLog(String pLog) {
		if (AuroraObserverUtils.DEBUG) {
			Log.v(TAG, pLog);
		}
	}
	
	@Override
	public void onEvent(int event, String path) {
		auroraLog("observer.qa SingleFileObserver onEvent()  path = " + path);
		auroraLog("observer.qa SingleFileObserver onEvent()  observerPath (mPath) = " + mObserverPath);
		// Must come before the forwarded call, because the parent resets its reported path to
		// internal storage at the end of onEvent.
		this.mObserver.setSingleObserverPathForEvent(mObserverPath);
		auroraLog("observer.dev the current Observer path is: " + mObserverPath);
		this.mObserver.onEvent(event, path);
	}

}
