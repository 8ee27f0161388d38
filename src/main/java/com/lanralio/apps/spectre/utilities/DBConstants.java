/*
 * Table and column names shared by MyDBHelper's CREATE statements and by the raw queries that read
 * them, so a rename here changes both sides at once.
 */
package com.lanralio.apps.spectre.utilities;

public class DBConstants {

	/**
	 * One table each for users, paired watches and daily activity records.
	 */
	public static final String USER_TABLE_NAME = "spectre_user";
	public static final String DEVICE_TABLE_NAME = "spectre_device";
	public static final String RECORD_TABLE_NAME = "spectre_record";

	/**
	 * USER_DEVICE_ID stores a device row's _id as TEXT. BLENotificationService reads it back and
	 * parses it with Long.valueOf.
	 */
	public static final String USER_DEVICE_ID = "userDeviceId";
	public static final String USER_NAME = "userName";
	public static final String USER_GENDER = "gender";
	public static final String USER_BIRTH = "birth";
	public static final String USER_UNITS = "units";
	public static final String USER_WEIGHT = "weight";
	public static final String USER_HEIGHT = "height";
	public static final String USER_HABIT_COUNT = "habitCount";
	public static final String USER_HABIT_1_START = "habit1Start";
	public static final String USER_HABIT_1_END = "habit1End";
	public static final String USER_HABIT_2_START = "habit2Start";
	public static final String USER_HABIT_2_END = "habit2End";
	public static final String USER_STRIDE = "stride";
	public static final String USER_STRIDE_DEFAULT = "stride_default";

	/**
	 * DEVICE_MAC holds the address that BLENotificationService passes to
	 * FreebeeManager.retrieveDevice.
	 */
	public static final String DEVICE_MAC = "deviceMac";
	public static final String DEVICE_NAME = "deviceName";
	public static final String DEVICE_START_DATE = "deviceStartDate";
	public static final String DEVICE_COMPLETE_DATE = "deviceCompleteDate";
	public static final String DEVICE_USER_ID = "deviceUserId";

	public static final String RECORD_USER_ID = "recordUserId";
	public static final String RECORD_DEVICE_ID = "recordDeviceId";
	public static final String RECORD_DATE = "recordDate";
	public static final String RECORD_IS_COMPLETE = "recordIsComplete";
	public static final String RECORD_RUN_IS_COMPLETE = "recordRunIsComplete";
	public static final String RECORD_STEP = "recordStep";
	public static final String RECORD_RUN_DISTANCE = "recordRunDistance";
	public static final String RECORD_RUN_TIME = "recordRunTime";
	public static final String RECORD_CALORIES = "recordCalories";
	public static final String RECORD_SLEEP = "recordSleep";
	public static final String RECORD_AWAKENED_SLEEP = "recordAwakenedSleep";
	/**
	 * "_id" is the AUTOINCREMENT primary key of all three tables, and both of the service's
	 * lookups filter on it.
	 */
	public static final String ID = "_id";

}
