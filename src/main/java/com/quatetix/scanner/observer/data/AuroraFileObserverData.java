/*
 * Keeps a stack of watched directories under external storage, shared by every instance through
 * static fields. sPathKeys and sObservers are parallel lists: index i holds a path and a one-entry
 * map from that path to its observer, and index 0 is the storage root mapped to the
 * AuroraFileObserver passed to the constructor. Methods push a started AuroraSingleFileObserver
 * when a deeper folder is added, stop and pop observers when going back, and rebuild the stack
 * when a path is not on it. sObserverCache keeps the last top observer displaced by
 * resetObserversByGivenPath or initObservers, and countPath tracks bursts of root events per
 * instance.
 */
package com.quatetix.scanner.observer.data;

import android.os.Environment;
import android.util.Log;

import com.quatetix.scanner.fileobserver.AuroraFileObserver;
import com.quatetix.scanner.fileobserver.AuroraSingleFileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.system.ErrnoException;
import libcore.io.Libcore;
import android.system.OsConstants;

public class AuroraFileObserverData {
	/**
	 * Root of the stack; resetObserversByGivenPath strips its length plus one slash from a path to
	 * get the relative folder names.
	 */
	private static final String EXTERNAL_DIRECTORY = Environment.getExternalStorageDirectory().getPath();
	/**
	 * Every method here adds and removes entries in this list and sObservers together, so index i
	 * refers to the same path in both.
	 */
	private static List<String> sPathKeys = new ArrayList<String>();
	private static List<Map<String, Object>> sObservers = new ArrayList<Map<String, Object>>();
	/**
	 * Holds at most one entry, since both writers clear it before putting.
	 */
	private static Map<String, Object> sObserverCache = new HashMap<String, Object>();
	private AuroraFileObserver mObserver;
	
	private static final String TAG = "AuroraFileObserverData";
	
	/**
	 * Constructor
	 * @param pObserver 创建AuroraSingleFileObserver时使用的观察者对象。
	 */
	public AuroraFileObserverData(AuroraFileObserver pObserver) {
		mObserver = pObserver;
	}
	
	private String mPath;
	/**
	 * Number of consecutive root events at which countPath reports true.
	 */
	private static final int INIT_COUNT = 5;
	private int pathCount = 0;
	private long preEventTime = 0;
	
	/**
	 * 记录日志，便于调试。
	 * @param pLog
	 */
	private void auroraLog(String pLog) {
		Log.v(TAG, pLog);
	}


    /**
     * The new path is built from the current top of the stack, not from pParentPath.
     */
    public void addObserverByGivenPath(String pPath, String pParentPath){
        String lParent;
        // The first call seeds the stack with the root and mObserver, so the new folder is placed
        // directly under the root.
        if (sPathKeys.isEmpty()){
            sPathKeys.add(EXTERNAL_DIRECTORY);
			Map lParentObserver = new HashMap<String, Object>();
			lParentObserver.put(EXTERNAL_DIRECTORY, mObserver);
			sObservers.add(lParentObserver);
            lParent = EXTERNAL_DIRECTORY;
        } else {
            lParent = sPathKeys.get(sPathKeys.size()-1);
        }
		// With the top at "/sdcard/A" and pPath "B", this gives "/sdcard/A/B".
		mPath = lParent + "/" + pPath;
		File lFile = new File(mPath);
		// A folder missing on disk is only logged and the stack is left unchanged.
		if (lFile.exists()) {
			auroraLog("observer.trace parent path: " + lParent);
	        auroraLog("observer.trace add a fileobserver for: " + mPath);
	        if (null != mPath) {
	        	AuroraSingleFileObserver lObserver = new AuroraSingleFileObserver(mPath, mObserver);
				lObserver.startWatching();
				Map map = new HashMap<String, Object>();
				map.put(mPath, lObserver);
				sObservers.add(map);
				sPathKeys.add(mPath);
				printPathCache();
	        }
		} else {
			auroraLog("observer.trace the path no exist: " + lFile.getPath());
		}
    }
    
	/**
	 * If pObserverPath is on the stack, everything above it is popped and
	 * pObserverPath/pFolderName is pushed; otherwise the stack is rebuilt from the path's folder
	 * names.
	 */
	public void resetObserversByGivenPath(String pObserverPath, String pFolderName) {
		String curPath = pObserverPath + "/" + pFolderName;
		//检测pObserverPath是否已经存在于监控队列
		int lCurPos = isExistInPathCache(pObserverPath);		
		Log.v(TAG,"observer.trace resetObserverByGivenPath <<<<<<<<<<<<<<<<<" + pObserverPath + " " + lCurPos);
		/*不存在则要重新为各级目录添加观察者*/
		if (( -1 == lCurPos ) && (null != pObserverPath)) {
			//将目录等级提取出来，
			String[] lDirectories = pObserverPath.substring(EXTERNAL_DIRECTORY.length()+1, pObserverPath.length()).split("/");
			Log.v(TAG,"observer.trace lDirecories: " + lDirectories + ">>>>>>>>>>");
			//将原有的观察者delete
			clearObservers();
			
			String lTempPath;
			//为EXTERNAL_DIRECTORY下以各级目录名命名的路径添加观察者
			for (int i = 0 ; i < lDirectories.length ; i++) {
				// Each name is appended directly to the root: for "/sdcard/A/B" the candidates are
				// "/sdcard/A" and "/sdcard/B".
				lTempPath = EXTERNAL_DIRECTORY + "/" + lDirectories[i];
				//检测lTempPath是否存在?存在再添加观察者
				boolean lIsExist = false;
				// access with F_OK tests existence only; an ErrnoException leaves lIsExist false,
				// so that folder is skipped.
				try {
					lIsExist = Libcore.os.access(lTempPath, OsConstants.F_OK);
				} catch (ErrnoException e) {
				}
				if (lIsExist) {
					Map lObserverMap = new HashMap<String, Object>();
					AuroraSingleFileObserver lObserver = new AuroraSingleFileObserver(lTempPath, mObserver);
					lObserver.startWatching();
					lObserverMap.put(lTempPath, lObserver);
					sObservers.add(lObserverMap);
					sPathKeys.add(lTempPath);
				}
			}
		} else {

			AuroraSingleFileObserver lTopObserver = null;
			// Popping from the top keeps lower indices valid; the loop stops above lCurPos, so
			// that entry stays. With [root, A, A/B, A/B/C] and lCurPos 1, indices 3 and 2 are
			// removed.
			for (int i = sPathKeys.size()-1; i > lCurPos; i -- ) {
				Log.v(TAG, "observer.trace observerPath: " + sPathKeys.get(i));
				lTopObserver = (AuroraSingleFileObserver) sObservers.get(i).get(sPathKeys.get(i));
				Log.v(TAG, "observer.trace delete sPathKey: " + sPathKeys.get(i) + "<<<=======================");
				// Only the first popped entry, the old top, is cached, and it is still stopped
				// below.
				if (i == sPathKeys.size() - 1) {
					sObserverCache.clear();
					sObserverCache.put(sPathKeys.get(i), lTopObserver);
					
				}
				lTopObserver.stopWatching();
				sObservers.remove(i);
				sPathKeys.remove(i);
			}
			
			// curPath goes on top with an observer of its own.
			lTopObserver = new AuroraSingleFileObserver(curPath, mObserver);
			lTopObserver.startWatching();
			Map lMap = new HashMap<String, Object>();
			lMap.put(curPath, lTopObserver);
			sObservers.add(lMap);

			sPathKeys.add(curPath);
		}
	}
	
	/**
	 * @Description: 禁用除EXTERNAL_DIRECTORY之外的所有观察者，
	 * @return: void
	 */
	
	private void clearObservers() {
		AuroraSingleFileObserver lObserver;
		// Walks top-down and stops at index 1, so the root entry and mObserver are kept.
		for (int i = sObservers.size() - 1; i >= 1; i--) {
			lObserver = (AuroraSingleFileObserver) sObservers.get(i).get(sPathKeys.get(i));
			lObserver.stopWatching();
			sObservers.remove(i);
			sPathKeys.remove(i);
		}
	}

	
	/**
	 * 恢复某个目录的观察者
	 * @param pPath
	 */
	public void resumeObserverByGivenPath(String pPath) {
		if (null != pPath) {
			// Unlike addObserverByGivenPath, the path is pushed without checking that it exists.
			AuroraSingleFileObserver lObserver = new AuroraSingleFileObserver(pPath, mObserver);
			lObserver.startWatching();
			Map map = new HashMap<String, Object>();
			map.put(pPath, lObserver);
			sObservers.add(map);
			sPathKeys.add(pPath);
			printPathCache();
		}
	}
 	
	/**
	 * 删除某个目录的观察者
	 * @param pPath
	 */
	public void removeObserverByGivenPath(String pPath) {
		//判断目标目录是否存在观察者
		int lLoc = isFolderInPathCache(pPath);
		// isFolderInPathCache returns only the top index or -1, so only the top entry can be
		// removed here.
		if (0 < lLoc) { // index 0 is the root, which holds mObserver
			AuroraSingleFileObserver lObserver = (AuroraSingleFileObserver) sObservers.get(lLoc).get(sPathKeys.get(lLoc));
			lObserver.stopWatching();
			sObservers.remove(lLoc);
			sPathKeys.remove(lLoc);
		}
	}
	/**
	 * 删除栈顶观察者
	 */
	public void removeTopObserver() {
		// Requires a non-empty stack; when only the root remains, nothing is removed.
		String lDelPath = sPathKeys.get(sPathKeys.size() - 1);
		if (sPathKeys.size() > 1) {
			auroraLog("observer.trace delete file observer: " + lDelPath);
			sPathKeys.remove(sPathKeys.size() - 1);
			AuroraSingleFileObserver lObserver = (AuroraSingleFileObserver) sObservers.get(sObservers.size() - 1).get(lDelPath);
			lObserver.stopWatching();
			sObservers.remove(sObservers.size() - 1);
			printPathCache();
		}
	}
	
	/**
	 * 路径不存在时，移除相应的栈顶观察者
	 * @param pObserverPath
	 * @param pFolderName
	 */
	public void removeObserverWithInexistentPath(String pObserverPath, String pFolderName) {
		// Matches pFolderName against the last name of the top path only.
		int lLoc = isFolderInPathCache(pFolderName);
		if (-1 != lLoc) {
			if (lLoc == sPathKeys.size() - 1) { //处于观察队列的数据的最后
				String lPath = sPathKeys.get(lLoc);
				if (isExistInObservers(lPath)) {
					removeTopObserver();
				}
			}
		}
	}
	
	/**
	 * 在路径记录器中是否有此路径
	 * @param pPath
	 * @return
	 */
    public int isExistInPathCache(String pPath) {
		if (null != pPath) {
			for (int i = 0; i < sPathKeys.size(); i ++) {
				if (pPath.equals(sPathKeys.get(i))) {
					return i;
				}
			}
		} 
		
		return -1;
	}
	
	/**
	 * 在路径记录器中是否有此文件夹
	 * @param pFolderName
	 * @return 
	 */
	public int isFolderInPathCache(String pFolderName) {
		if (sPathKeys.isEmpty()) { // nothing is stacked before the first folder is opened
			return -1;
		}
		// For a top of "/sdcard/DCIM/Camera" the compared name is "Camera".
		String lMonitoredPath = sPathKeys.get(sPathKeys.size() - 1);
		int lStart = lMonitoredPath.lastIndexOf('/');
		int lEnd = lMonitoredPath.length();
		if (pFolderName.equals(lMonitoredPath.substring(lStart + 1, lEnd))) {
			return sPathKeys.size() - 1;
		}
		return -1;
	}
	
	public boolean isExistInObservers(String pKey) {
		for (Map<String, Object> item : sObservers) {
			if (item.containsKey(pKey)) {
				return true;
			}
		}
		return false;
	}
	
    
    public void printPathCache() {
		auroraLog("observer.trace path observers size(): " + sObservers.size());
		for (int i = sPathKeys.size() - 1; i >= 0; i --) {
			auroraLog("observer.trace print path cache item: " + sPathKeys.get(i));
		}
    }
    
	/**
     * 查找父目录
     * @return
     */
    public String getParentObserverPath() {
		if (sPathKeys.size() > 1) { // 排除只有根目录的情况
			return sPathKeys.get(sPathKeys.size() - 2);
		}
		return null;
	}
	
    public String getTopObserverPath() {
		if (sPathKeys.size() > 1) { // 排除只有根目录的情况
			return sPathKeys.get(sPathKeys.size() - 1);
		}
		return null;
	}

	/**
	 * @Description: 判断是否满足返回条件：pObserverPath存在于观察栈中，且位置不高于pParentPath。
	 * @return: boolean
	 * 
	 * @param pObserverPath
	 * @param pParentPath
	 */
	public boolean isBackCondition(String pObserverPath, String pParentPath) {
		int lCurPathLoc = isExistInPathCache(pObserverPath);
		int lParentPathLoc = isExistInPathCache(pParentPath);
		// A missing parent gives -1, which no found index can be at or below, so the result is
		// false.
		if (-1 != lCurPathLoc  && (lCurPathLoc <= lParentPathLoc)) {
			return true;
		} else {
			auroraLog("observer.trace backcondition lCurPathLoc = " + lCurPathLoc + " lParentPathLoc = " + lParentPathLoc + "---false----");
			return false;
		}
	}
	
    /**
     * @Description: 统计根目录上的连续事件，达到INIT_COUNT次时返回true
     * @return: boolean
     * 
     * @param pObserverPath
     * @param pEventTime
     */
    public boolean countPath(String pObserverPath, long pEventTime) {
		// A gap over 500 since the last recorded event restarts the count.
		if (preEventTime > 0){ 
			if ((pEventTime - preEventTime) > 500) { //检测间隔是否过长
				pathCount = 0;
				preEventTime = 0;
			} 
		}

		if (EXTERNAL_DIRECTORY.equals(pObserverPath)) {
			pathCount++;
			// With five root events each within 500 of the previous, the fifth returns true and
			// resets the count; that return skips updating preEventTime.
			if (pathCount == INIT_COUNT) {
				pathCount = 0;
				return true;
			}
		}
		// Updated on every call that does not trigger, including events on non-root paths, which
		// keep the burst alive without counting.
		preEventTime = pEventTime;
		
		return false;
    }
    
	public void initObservers() {
		int lPathKeysSize = sPathKeys.size() - 1;
		AuroraSingleFileObserver lObserver;
		// Stops at index 1, so the root entry is never removed.
		for (int i = lPathKeysSize; i > 0; i -- ) {
			lObserver = (AuroraSingleFileObserver) sObservers.get(i).get(sPathKeys.get(i));
			if (i != lPathKeysSize) { 
				Log.v(TAG, "observer.trace delete sPathKey: " + sPathKeys.get(i) + "<<<=======================");
				lObserver.stopWatching();
				sObservers.remove(i);
				sPathKeys.remove(i);
				
			} else {
				// The old top is moved into the cache still watching; only the entries below it
				// are stopped.
				sObserverCache.clear();
				sObserverCache.put(sPathKeys.get(i), lObserver);
				sObservers.remove(i);
				sPathKeys.remove(i);
			}
		}
	}
	
	public static final String SCREEN_STATE_PREFERENCE = "fileobserver";
	public static final String SCREEN_STATE_VALUE = "screen_change";
}
