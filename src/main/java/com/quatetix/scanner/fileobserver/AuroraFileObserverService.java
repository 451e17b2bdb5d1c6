/*
 * Background service that, five seconds after each start command, watches external storage with an
 * AuroraFileObserver. It turns every reported change into an ACTION_DIR_SCAN broadcast whose data
 * is a file URI of the reported directory. Setup runs on a worker thread, which a newer start or
 * onDestroy interrupts. Because the observer reports directories rather than file names, created,
 * deleted, modified and renamed files all lead to the same broadcast.
 */
package com.quatetix.scanner.fileobserver;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.quatetix.scanner.utils.AuroraObserverUtils;

import java.io.File;

public class AuroraFileObserverService extends Service {
	private AuroraFileObserver mInterFileObserver, mExterFileObserver;
	private String mAuroraExternalFilePath, mAuroraInternalFilePath;
	private Thread mInitThread;
	private static final String TAG = "AuroraFileObserverService";
	
	private static final boolean isDebug = true;
	private static void auroraLog(String pLog) {
		if(isDebug) {
			android.util.Log.d(TAG, pLog);
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		init();
		auroraLog("observer.dev AuroraFileObserverService has started");
		// Each start command runs init again, and its observer replaces the previous one.
		return super.onStartCommand(intent, flags, startId);
	}

	public void init() {
		// Read on the calling thread and used by the worker thread after its delay.
		mAuroraExternalFilePath = Environment.getExternalStorageDirectory()
		    .toString();
		auroraLog("observer.dev ExternalFilePath: " + mAuroraExternalFilePath);

		if (mInitThread != null) { // a start still waiting its 5 s is replaced by this one
			mInitThread.interrupt();
		}
		mInitThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// An interrupt during this sleep throws InterruptedException, caught below, so
					// no observer is created or replaced; the log line after the catch still runs.
					Thread.sleep(5000);

					if (mAuroraExternalFilePath != null) {
						// Stops the observer from an earlier start so it no longer reports once
						// replaced.
						if (mExterFileObserver != null) {
							mExterFileObserver.stopWatching();
						}
						mExterFileObserver = new AuroraFileObserver(
						    mAuroraExternalFilePath, AuroraFileObserverService.this);
						mExterFileObserver.setFileListener(mFileListener);
						mExterFileObserver.startWatching();
						auroraLog("observer.dev startWatching() path: "
						    + mAuroraExternalFilePath);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				auroraLog("scan finally!");
			}
		});
		mInitThread.start();
	}

	/**
	 * Routes all four callbacks to a broadcast for the reported directory; the rename names are
	 * only logged.
	 */
	AuroraFileListener mFileListener = new AuroraFileListener() {

		@Override
		public void onFileRenamed(String pObserverPath, String pOldFileName,
		    String pNewFileName) {
			Log.v(TAG, "observer.dev enter FileListener.onFileRenamed() with"
			    + " old name= " + pOldFileName + " and new name =" + pNewFileName);
			startScanner(pObserverPath);
		}

		@Override
		public void onFileModified(String pObserverPath, String pFileName) {
			Log.v(TAG, "observer.dev enter FileListener.onFileModified() with"
			    + " name= " + pFileName);
			startScanner(pObserverPath);
		}

		@Override
		public void onFileDeleted(String pObserverPath, String pFileName) {
			Log.v(TAG, "observer.dev enter FileListener.onFileDeleted() with"
			    + " name= " + pFileName);
			startScannerForDel(pObserverPath);
		}

		@Override
		public void onFileCreated(String pObserverPath, String pFileName) {
			Log.v(TAG, "observer.dev enter FileListener.onFileCreated() with"
			    + " name= " + pFileName);
			startScannerForCreate(pObserverPath);
		}

	};

	/**
	 * Builds the scan broadcast from the directory path; startScannerForDel and
	 * startScannerForCreate send the same intent and differ only in their log line.
	 */
	private void startScanner(String pObserverPath) {
		Intent lIntent = new Intent(AuroraObserverUtils.ACTION_DIR_SCAN);
		lIntent.setData(Uri.fromFile(new File(pObserverPath)));
		AuroraFileObserverService.this.sendBroadcast(lIntent);
	}
	
	private void startScannerForDel(String pObserverPath) {
		auroraLog("observer.dev start scanner for del files!");
		Intent lIntent = new Intent(AuroraObserverUtils.ACTION_DIR_SCAN);
		lIntent.setData(Uri.fromFile(new File(pObserverPath)));
		AuroraFileObserverService.this.sendBroadcast(lIntent);
	}
	
	private void startScannerForCreate(String pObserverPath) {
		auroraLog("observer.dev start scanner for create files!");
		Intent lIntent = new Intent(AuroraObserverUtils.ACTION_DIR_SCAN);
		lIntent.setData(Uri.fromFile(new File(pObserverPath)));
		AuroraFileObserverService.this.sendBroadcast(lIntent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		auroraLog("observer.dev service destroyed and stop the file observer!");
		if (mInitThread != null) { // so that a start still waiting its 5 s never watches
			mInitThread.interrupt();
		}
		if (mInterFileObserver != null) {
			mInterFileObserver.stopWatching();
		}

		if (mExterFileObserver != null) {
			mExterFileObserver.stopWatching();
		}
	}

}
