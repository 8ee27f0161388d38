/*
 * Creates and versions the local SQLite database that holds users, devices and activity records.
 * SQLiteOpenHelper calls onCreate when the file does not exist yet. It calls onUpgrade when the
 * stored version is lower than DATABASE_VERSION. Callers open a connection through
 * getReadableDatabase or getWritableDatabase and close the helper when done.
 */
package com.lanralio.apps.spectre.utilities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import static com.lanralio.apps.spectre.utilities.DBConstants.*;

/***********************************************************************
 *                            MyDBHelper
 *
 * Database Table
 * user:    userDeviceId, userName, gender, birth, units, weight, height, habitCount,
 *          habit1Start, habit1End, habit2Start, habit2End, stride, stride_default
 * device:  deviceMac, deviceName, deviceStartDate, deviceCompleteDate, deviceUserId
 * record:  recordUserId, recordDeviceId, recordDate, recordIsComplete, recordRunIsComplete,
 *          recordStep, recordRunDistance, recordRunTime, recordCalories, recordSleep, recordAwakenedSleep
 ***********************************************************************/
public class MyDBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "SPECTREDB";
	/**
	 * Raising this number makes the next open run onUpgrade, which wipes and rebuilds every table.
	 */
	private static final int DATABASE_VERSION = 5;

	public MyDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Apart from the DATETIME date columns, every column, numbers included, is declared TEXT,
		// so readers get strings back and parse them themselves.
		String CREATE_USER_TABLE = "CREATE TABLE " + USER_TABLE_NAME + " ("
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ USER_DEVICE_ID + " TEXT, "
				+ USER_NAME + " TEXT, "
				+ USER_GENDER + " TEXT, "
				+ USER_BIRTH + " TEXT, "
				+ USER_UNITS + " TEXT,"
				+ USER_WEIGHT + " TEXT,"
				+ USER_HEIGHT + " TEXT,"
				+ USER_HABIT_COUNT + " TEXT,"
				+ USER_HABIT_1_START + " TEXT,"
				+ USER_HABIT_1_END + " TEXT,"
				+ USER_HABIT_2_START + " TEXT,"
				+ USER_HABIT_2_END + " TEXT,"
				+ USER_STRIDE + " TEXT,"
				+ USER_STRIDE_DEFAULT + " TEXT"
                + ")";
		String CREATE_DEVICE_TABLE = "CREATE TABLE " + DEVICE_TABLE_NAME + " ("
				+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ DEVICE_MAC + " TEXT, "
				+ DEVICE_NAME + " TEXT, "
				+ DEVICE_START_DATE + " DATETIME, "
				+ DEVICE_COMPLETE_DATE + " DATETIME, "
				+ DEVICE_USER_ID + " TEXT"
                + ")";
		String CREATE_RECORD_TABLE = "CREATE TABLE " + RECORD_TABLE_NAME + " ("
				+ ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ RECORD_USER_ID + " TEXT, "
				+ RECORD_DEVICE_ID + " TEXT, "
				+ RECORD_DATE + " DATETIME, "
				+ RECORD_IS_COMPLETE + " TEXT, "
				+ RECORD_RUN_IS_COMPLETE + " TEXT, "
				+ RECORD_STEP + " TEXT, "
				+ RECORD_RUN_DISTANCE + " TEXT, "
				+ RECORD_RUN_TIME + " TEXT,"
				+ RECORD_CALORIES + " TEXT,"
				+ RECORD_SLEEP + " TEXT,"
				+ RECORD_AWAKENED_SLEEP + " TEXT"
                + ")";
		// All three tables are created in the same call, so a new database always has the full
		// schema.
		db.execSQL(CREATE_USER_TABLE);
		db.execSQL(CREATE_DEVICE_TABLE);
		db.execSQL(CREATE_RECORD_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The drop ignores oldVersion and newVersion, so any upgrade deletes all stored users,
		// devices and records rather than migrating them.
		String DROP_TABLE = "DROP TABLE IF EXISTS " + USER_TABLE_NAME;
		db.execSQL(DROP_TABLE);
		DROP_TABLE = "DROP TABLE IF EXISTS " + DEVICE_TABLE_NAME;
		db.execSQL(DROP_TABLE);
		DROP_TABLE = "DROP TABLE IF EXISTS " + RECORD_TABLE_NAME;
		db.execSQL(DROP_TABLE);
		// Rebuilds the empty tables with the current schema after the drops.
		onCreate(db);
	}

}
