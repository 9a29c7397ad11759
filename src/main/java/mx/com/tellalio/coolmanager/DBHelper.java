/*
 * Persists one row per device address in a SQLite table of address, name and password.
 * insertNewOrUpdateDevice writes a row, getDevicePassword reads the password back by address, and
 * eraseDeviceTable empties the table. Each call opens the database through SQLiteOpenHelper, so
 * callers such as DeviceListActivity create an instance, query it and close it.
 */
package mx.com.tellalio.coolmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the password that last opened each device, so the next connection takes it from here.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "CoolManager.db";
	private static final int DATABASE_VERSION = 1;
	public static final String DEVICES_TABLE = "devices";
	public static final String COLUMN_ADDRESS = "address";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_PASSWORD = "password";

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + DEVICES_TABLE + " (" + COLUMN_ADDRESS + " TEXT PRIMARY KEY, "
				+ COLUMN_NAME + " TEXT, " + COLUMN_PASSWORD + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrades keep no data: the table is dropped and rebuilt empty, so every saved password
		// is lost.
		db.execSQL("DROP TABLE IF EXISTS " + DEVICES_TABLE);
		onCreate(db);
	}

	public void insertNewOrUpdateDevice(String address, String name, String password) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_ADDRESS, address);
		values.put(COLUMN_NAME, name);
		values.put(COLUMN_PASSWORD, password);
		// address is the primary key, so CONFLICT_REPLACE swaps out an existing row for that
		// address instead of failing or adding a second one; name and password change together.
		getWritableDatabase().insertWithOnConflict(DEVICES_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The saved password of the device, or null when none is saved. */
	public String getDevicePassword(String address) {
		Cursor c = getReadableDatabase().query(DEVICES_TABLE, new String[] { COLUMN_PASSWORD },
				COLUMN_ADDRESS + " = ?", new String[] { address }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public void eraseDeviceTable() {
		getWritableDatabase().delete(DEVICES_TABLE, null, null);
	}
}
