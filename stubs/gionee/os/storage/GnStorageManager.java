/*
 * Stand-in for the phone vendor's platform class gionee.os.storage.GnStorageManager, which no
 * registry serves: only the members the app calls, answering from the platform's own Environment.
 */
package gionee.os.storage;

import android.content.Context;
import android.os.Environment;

public class GnStorageManager {
	private static GnStorageManager instance;

	public static synchronized GnStorageManager getInstance(Context context) {
		if (instance == null) {
			instance = new GnStorageManager();
		}
		return instance;
	}

	/** The phone's built-in shared storage, as the platform reports it. */
	public String getInternalStoragePath() {
		return Environment.getExternalStorageDirectory().getPath();
	}
}
