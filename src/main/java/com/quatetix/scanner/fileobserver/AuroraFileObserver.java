/*
 * Watches one directory and turns its change events into calls on an AuroraFileListener, reporting
 * mObserverPath as the directory rather than the changed file. Codes not matched by the plain
 * cases fall to a branch that shifts the two timestamps and asks AuroraFileObserverData to resume,
 * add or remove nested observers. It then notifies the listener. AuroraSingleFileObserver
 * instances set mObserverPath to their own path before forwarding their events here, and each
 * onEvent ends by resetting that path to internal storage.
 */
package com.quatetix.scanner.fileobserver;

import android.content.Context;
import android.os.FileObserver;

import com.quatetix.scanner.observer.data.AuroraFileObserverData;

import gionee.os.storage.GnStorageManager;

import java.util.Hashtable;

public class AuroraFileObserver extends FileObserver {
	
	private static final String TAG = "AuroraFileObserver";
	private String mPath;
	private Context mContext;
	private Hashtable<Integer, String> mRenameCookies = new Hashtable<Integer, String>();
	private AuroraFileListener mFileListener;
	private String mObserverPath;
	private AuroraFileObserverData mFileObserverData;
	
	/**
	 * Minimum gap in milliseconds between the previous and current event before nested observers
	 * are added or the top one is removed.
	 */
	private static final long INTERVAL_TIME = 100;
	private long mPreEventTime = 0;
	private long mCurEventTime = 0;
	private String mPreTopObserverPath = null;
	private String mParentObserverPath = null;
	
	private boolean mIsResumeSign = false;
	
	/**
	 * Bit added to the event code when the subject is a directory, as inotify reports it; the
	 * inner switch subtracts it to recover the base event.
	 */
	public static final int ISDIR = 0x40000000;
	
	public AuroraFileObserver(String pPath,Context pContext) {
		super(pPath, AuroraFileObserver.DELETE_SELF | AuroraFileObserver.DELETE
				| AuroraFileObserver.MOVED_FROM | AuroraFileObserver.MOVED_TO
				| AuroraFileObserver.OPEN | AuroraFileObserver.CLOSE_NOWRITE
				| AuroraFileObserver.CLOSE_WRITE);
		mPath = pPath;
		mContext = pContext;
		// Reports name internal storage, not pPath, until a forwarding single observer overrides
		// mObserverPath for one event.
		mObserverPath = GnStorageManager.getInstance(mContext).getInternalStoragePath();
		mFileObserverData = new AuroraFileObserverData(this);
	}
	
	/**
	 * set a listener for listening file status
	 * */
	public void setFileListener(AuroraFileListener fl) {
		this.mFileListener = fl;
	}

	private void auroraLog(String pLog) {
	}
	
	public void setSingleObserverPathForEvent(String pObserverPath) {
		this.mObserverPath = pObserverPath;
	}
	
	@Override
	public void onEvent(int event, String path) {
		auroraLog("observer.dev enter FileWatcher: onEvent() path: " + path);

		switch (event){
		case AuroraFileObserver.CLOSE_WRITE:
			auroraLog("observer.dev close write " + path);
			if(mFileListener != null){
				mFileListener.onFileModified(mObserverPath, path);
			}
			initCurAndPreEventTime();
			break;
			
		case AuroraFileObserver.CLOSE_NOWRITE:
			auroraLog("observer.dev close nowrite " + path);
			initCurAndPreEventTime();
			break;
			
		case AuroraFileObserver.OPEN:
			auroraLog("observer.dev open " + path);
			initCurAndPreEventTime();
			break;

		case AuroraFileObserver.DELETE:
			auroraLog("observer.dev delete " + path);
			if(mFileListener != null){
				mFileListener.onFileDeleted(mObserverPath, path);
				mCurEventTime = System.currentTimeMillis();
			}
			initCurAndPreEventTime();
			break;
			
		case AuroraFileObserver.DELETE_SELF:
			auroraLog("observer.dev delete self " + path);
			if(mFileListener != null){
				mFileListener.onFileDeleted(mObserverPath, path);
			}
			initCurAndPreEventTime();
			break;
			
		case AuroraFileObserver.MOVE_SELF:
			auroraLog("observer.dev move self " + path);
			initCurAndPreEventTime();
			break;

		case AuroraFileObserver.MOVED_FROM:
			auroraLog("observer.dev moved from " + path);
			initCurAndPreEventTime();
			break;
			
		case AuroraFileObserver.MOVED_TO:
			auroraLog("observer.dev moved to " + path);
			if (mFileListener != null) {
				mFileListener.onFileRenamed(mObserverPath, null, null);
			}
			initCurAndPreEventTime();
			break;
			
		// CREATE is not in this class's own mask; it arrives through events forwarded by
		// AuroraSingleFileObserver, whose mask includes every event.
		case AuroraFileObserver.CREATE:
			auroraLog("observer.dev create " + path);
			if (mFileListener != null) {
				mFileListener.onFileCreated(mObserverPath, path);
			}
			initCurAndPreEventTime();
			break;

		default:
			// events on directories carry the ISDIR bit
			mPreEventTime = mCurEventTime;
			// The previous stamp moves to mPreEventTime so delOrAddFileObserverByCondition can
			// measure the gap to this event.
			mCurEventTime = System.currentTimeMillis();
			if (mFileObserverData.countPath(mObserverPath, mCurEventTime)) {
				mFileObserverData.initObservers();
			}
			mParentObserverPath = mFileObserverData.getParentObserverPath();
			auroraLog("observer.dev: mPreEventTime: " + mPreEventTime);
			auroraLog("observer.dev: mCurEventTime: " + mCurEventTime);
			judgeIsResumeLastDeletedObserver(mObserverPath);
			// Only codes equal to ISDIR plus one event constant match a case, e.g. 0x40000020
			// gives OPEN; a plain MODIFY here goes negative and matches nothing.
			switch (event - ISDIR) {
			case AuroraFileObserver.MODIFY:
				auroraLog("observer.dev default modify " + path);
				if (mFileListener != null) {
					mFileListener.onFileModified(mObserverPath, path);
				}
				initCurAndPreEventTime();
				break;
			case AuroraFileObserver.CLOSE_WRITE:
				auroraLog("observer.dev default close write " + path);
				if (mFileListener != null) {
					mFileListener.onFileModified(mObserverPath, path);
				}
				initCurAndPreEventTime();
				break;
			case AuroraFileObserver.CLOSE_NOWRITE:
				auroraLog("observer.dev default close nowrite " + path);
				initCurAndPreEventTime();
				break;
			// Unlike the other matched cases, this one leaves the gap intact, so a directory open
			// can pass the INTERVAL_TIME checks that follow; e.g. stamps 1000 and 1250 give 250.
			case AuroraFileObserver.OPEN:
				auroraLog("observer.dev onEvent() observerPath: " + mObserverPath);
				auroraLog("observer.dev onEvent() parentObserverPath: " + mParentObserverPath);
				mFileObserverData.printPathCache();
				break;
			case AuroraFileObserver.MOVED_FROM:
				auroraLog("observer.dev default moved from " + path);
				initCurAndPreEventTime();
				break;
			case AuroraFileObserver.MOVED_TO:
				auroraLog("observer.dev default move to " + path);
				if (mFileListener != null) {
					mFileListener.onFileRenamed(mObserverPath, null, null);
				}
				initCurAndPreEventTime();
				break;
			case AuroraFileObserver.CREATE:
				auroraLog("observer.dev default create " + path);
				if (mFileListener != null) {
					mFileListener.onFileCreated(mObserverPath, path);
				}
				initCurAndPreEventTime();
				break;
			case AuroraFileObserver.DELETE:
				auroraLog("observer.dev default delete " + path);
				if (path != null) {
					mFileObserverData.removeObserverWithInexistentPath(mObserverPath, path);
				}
				if (mFileListener != null) {
					mFileListener.onFileDeleted(mObserverPath, path);
				}
				initCurAndPreEventTime();
				break;
			case AuroraFileObserver.DELETE_SELF:
				auroraLog("observer.dev default delete self " + path);
				if (mFileListener != null) {
					mFileListener.onFileDeleted(mObserverPath, path);
				}
				initCurAndPreEventTime();
				break;
			case AuroraFileObserver.MOVE_SELF:
				auroraLog("observer.dev default move self " + path);
				initCurAndPreEventTime();
				break;
			default:
				break;
			}
			delOrAddFileObserverByCondition(path, mObserverPath);
			break;
		}

		// Reset after every event so that a path set by a forwarding single observer applies to
		// that one event only.
		mObserverPath = GnStorageManager.getInstance(mContext).getInternalStoragePath();
		auroraLog("observer.dev ------------------------------------------------------------------- ");
	}
	
	/**
	 * Setting both stamps to now makes their gap zero, which blocks the INTERVAL_TIME checks until
	 * a later event moves the stamps apart.
	 */
	private void initCurAndPreEventTime() {
		mPreEventTime = mCurEventTime = System.currentTimeMillis();
	}
	
	/**
	 * Restores the last removed top observer when the path matches it, is absent from the path
	 * cache and no parent path is known. Otherwise a saved path survives one non-matching call,
	 * which sets mIsResumeSign, and is cleared on the second.
	 */
	private void judgeIsResumeLastDeletedObserver(String pObserverPath) {
		auroraLog("observer.dev ========== observerPath = " + pObserverPath + "======mPreTopObserverPath = " + mPreTopObserverPath);
		if(pObserverPath != null && mFileObserverData.isExistInPathCache(pObserverPath) == -1 && mParentObserverPath == null
				&& mPreTopObserverPath != null && mPreTopObserverPath.equals(pObserverPath)) {
			auroraLog("observer.dev will resume the last Observer!");
			mFileObserverData.resumeObserverByGivenPath(pObserverPath);
		}else {
			if(mIsResumeSign) {
				mPreTopObserverPath = null;
				mIsResumeSign = false;
			}else {
				if(mPreTopObserverPath != null) {
					mIsResumeSign = true;
				}
			}
		}
	}
	
	/**
	 * True only with a non-null path, an earlier stamp and a gap above INTERVAL_TIME; e.g. stamps
	 * 1000 and 1080 give 80 and so false.
	 */
	private boolean isToObserver(String pPath) {
		boolean result = false;
		if(pPath != null && mPreEventTime != 0 && (mCurEventTime-mPreEventTime) > INTERVAL_TIME){
			auroraLog("observer.dev -------------------------true----------------------------");
			result = true;
		}
		return result;
	}

	/**
	 * With a known parent, the back condition and a gap above INTERVAL_TIME, the top observer's
	 * path is saved for resuming and that observer is removed. Otherwise a long enough gap adds an
	 * observer for the event path under the parent.
	 */
	private void delOrAddFileObserverByCondition(String pPath,String pObserverPath) {
		if (mParentObserverPath != null && mFileObserverData.isBackCondition(pObserverPath, mParentObserverPath)) {
			auroraLog("observer.dev mCurEventTime - mPreEventTime = " + (mCurEventTime-mPreEventTime));
			if(mCurEventTime != 0 && (mCurEventTime-mPreEventTime) > INTERVAL_TIME){
				mPreTopObserverPath = mFileObserverData.getTopObserverPath();
				mFileObserverData.removeTopObserver();
			}
		}else if (isToObserver(pPath) && !(mFileObserverData.isBackCondition(pObserverPath, mParentObserverPath))) {
			auroraLog("observer.dev we will set a file observer!");
			if(pPath != null){
				mFileObserverData.addObserverByGivenPath(pPath, mParentObserverPath);
			}
			// Restamps the current time so the next event's gap is measured from this addition.
			mCurEventTime = System.currentTimeMillis();
		}
	}
}
