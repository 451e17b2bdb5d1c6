/*
 * Keeps a single row of two millisecond timestamps in the scannertime table. insertScannerTime
 * replaces the row with both columns set to the current time, updateScannerTime refreshes only the
 * scannertime column, and the two queries each read one column from the first row. Every public
 * method is synchronized and first opens the database through getDataBase, returning 0 or doing
 * nothing when that fails.
 */
package com.android.aurora.dbutil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.aurora.AuroraLog;

import java.util.Date;

public class DbTools {
	private DatabaseHelper databaseHelper;
	private SQLiteDatabase database;
	private static final String TAG = "DbTools";
	private Context context;

	public DbTools(Context context) {
		this.context = context;
	}

	/**
	 * Opens the database once and keeps it for later calls; returns false only when the context
	 * given to the constructor is null.
	 */
	private synchronized boolean getDataBase() {
		if (null == context)
			return false;
		if (null == databaseHelper)
			databaseHelper = DatabaseHelper.getInstance(context);
		if (null == database)
			database = databaseHelper.getReadableDatabase();
		return true;
	}

	public synchronized long queryScannerTime() {
		long time = 0;
		if(!getDataBase()) {
			AuroraLog.eLog(TAG, "getDataBase is Failure");
			return time;
		}
		// With no row, moveToFirst fails and 0 is returned, the same value as a failed open.
		Cursor cursor = database.query(DatabaseHelper.ScannerTime, null, null,
				null, null, null, null);
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				time = getLong(DatabaseHelper.ScannerTime, cursor);
			}
			cursor.close();
		}
		return time;
	}
	
	public synchronized long queryBootTime() {
		long time = 0;
		if(!getDataBase()) {
			AuroraLog.eLog(TAG, "getDataBase is Failure");
			return time;
		}
		Cursor cursor = database.query(DatabaseHelper.ScannerTime, null, null,
				null, null, null, null);
		if (null != cursor) {
			if (cursor.moveToFirst()) {
				time = getLong("boottime", cursor);
			}
			cursor.close();
		}
		return time;
	}

	public synchronized void insertScannerTime() {
		if(!getDataBase()) {
			AuroraLog.eLog(TAG, "getDataBase is Failure");
			return;
		}
		// Runs before the transaction opens, so the old row is already gone if the insert that
		// follows fails.
		database.delete(DatabaseHelper.ScannerTime, null, null);
		try {
			long now = new Date().getTime();
			database.beginTransaction();
			ContentValues cValues = new ContentValues();
			cValues.put(DatabaseHelper.ScannerTime, now);
			cValues.put("boottime", now);
			database.insert(DatabaseHelper.ScannerTime, null, cValues);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			AuroraLog.eLog(TAG, "scannerTime Insert error "
					+ e.getLocalizedMessage());
		} finally {
			database.endTransaction();
		}
	}

	public synchronized void updateScannerTime() {
		if(!getDataBase()) {
			AuroraLog.eLog(TAG, "getDataBase is Failure");
			return;
		}
		try {
			database.beginTransaction();
			ContentValues cValues = new ContentValues();
			cValues.put(DatabaseHelper.ScannerTime, new Date().getTime());
			// The always-true clause updates every row, while boottime keeps the value written by
			// insertScannerTime; with no row nothing changes.
			database.update(DatabaseHelper.ScannerTime, cValues, "1=1", null);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			AuroraLog.eLog(TAG, "scannerTime Insert error "
					+ e.getLocalizedMessage());
		} finally {
			database.endTransaction();
		}
	}

	private Long getLong(String columnName, Cursor cursor) {
		return cursor.getLong(cursor.getColumnIndex(columnName));
	}
}
