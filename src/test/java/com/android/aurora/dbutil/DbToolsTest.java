/*
 * Checks on Robolectric that DbTools starts with zero scanner and boot times and that an insert
 * sets both to one value. An update moves only the scanner time. A table left at version 1,
 * without a boottime column, still gives a boot time after the next insert.
 */
package com.android.aurora.dbutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbToolsTest {
	// DatabaseHelper keeps one static instance, so the whole store is checked in one test.
	@Test
	public void storesScanAndBootTimeAndUpgradesVersionOneTable() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DbTools tools = new DbTools(context);
		assertEquals(0, tools.queryScannerTime());
		assertEquals(0, tools.queryBootTime());

		tools.insertScannerTime();
		long boot = tools.queryBootTime();
		assertTrue(boot > 0);
		assertEquals(boot, tools.queryScannerTime());

		// The short pause lets the updated scanner time come out strictly greater than the boot
		// time, as the check below requires.
		Thread.sleep(5);
		tools.updateScannerTime();
		assertTrue(tools.queryScannerTime() > boot);
		assertEquals(boot, tools.queryBootTime());

		// a database left at version 1: its table has no boottime column
		DatabaseHelper.getInstance(context).close();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
				context.getDatabasePath(DatabaseHelper.database), null);
		old.execSQL("DROP TABLE scannertime");
		old.execSQL("create table scannertime(id integer primary key autoincrement,scannertime text)");
		old.setVersion(1);
		old.close();
		// This new DbTools reopens the file, now at version 1, and the insert then has to store a
		// boot time.
		DbTools upgraded = new DbTools(context);
		upgraded.insertScannerTime();
		assertTrue(upgraded.queryBootTime() > 0);
	}
}
