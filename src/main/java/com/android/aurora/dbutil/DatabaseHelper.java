/*
 * Creates and versions a SQLite file that holds the scannertime table, whose text column has the
 * same name as the table. Callers reach it through one lazily built static instance. Creation and
 * upgrade run the same numbered steps: step 1 drops and recreates the table, and step 2 adds the
 * boottime column.
 */
package com.android.aurora.dbutil;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.android.aurora.AuroraLog;

public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String database = "scannertime.db";
	public static final String ScannerTime = "scannertime";
	private static DatabaseHelper instance;
	private static final int VERSION = 3;
	private static final String TAG = "DatabaseHelper";

	/**
	 * Builds the helper on the first call and returns that same object afterwards, so the context
	 * passed on any later call is ignored.
	 */
	public static DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context);
		}
		return instance;
	}

	public DatabaseHelper(Context context) {
		super(context, database, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		onUpgrade(db, 0, VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		AuroraLog.eLog(TAG, "oldVersion==" + oldVersion + " newVersion=="
				+ newVersion);
		// every step is replayed from the first version, recreating the table
		for (int i = 1; i <= newVersion; i++) {
			// An upgrade from 2 to 3 runs steps 1, 2 and 3: the table is dropped along with any
			// stored row, rebuilt, given boottime, and step 3 matches no case.
			upgradeTo(db, i);
		}
	}

	private void upgradeTo(SQLiteDatabase db, int version) {
		switch (version) {
		case 1:
			createScanTable(db);
			break;
		case 2:
			AuroraLog.eLog(TAG, "addColumn");
			addColumn(db, ScannerTime, "boottime", "text");
			break;
		default:
			break;
		}
	}

	public void createScanTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + ScannerTime);
		db.execSQL("create table if not exists " + ScannerTime
				+ "(id integer primary key autoincrement," + ScannerTime
				+ " text)");
	}

	public boolean deleteDatabase(Context context) {
		return context.deleteDatabase(database);
	}

	private void addColumn(SQLiteDatabase db, String dbTable,
			String columnName, String columnDefinition) {
		Log.e(TAG, "ALTER TABLE " + dbTable + " ADD COLUMN " + columnName + " "
				+ columnDefinition);
		db.execSQL("ALTER TABLE " + dbTable + " ADD COLUMN " + columnName + " "
				+ columnDefinition);
	}
}
