/*
 * Reads country names and dialing codes from a separate database file named country.db. Callers
 * must call open before any query, getCheck or close, because the database field stays null until
 * then. Each query returns a cursor already moved to its first row, which the caller must close.
 */
package com.norlalor.securetext.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CountryAdapter {
	private static final String DATABASE_NAME = "country.db";
	private static final String DATABASE_TABLE_COUNTRY = "countrycode_org";
	private static final String DATABASE_TABLE_STATUS = "Status";
	private static final String DATABASE_TABLE_HISTORY = "History";
	private static final int DATABASE_VERSION = 1;

	public static String C_COUNTRY = "Country", C_COUNTRY2 = "Country_2",
			C_COUNTRY3 = "Country_3", C_COUNTRY_CODE = "Country_code";
	public static String S_ID = "_id", S_NAME = "Name";

	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	private final Context context;

	public static String H_ID = "_ID", H_SNAME = "SName", H_SID = "SId",
			H_RNAME = "RName", H_RID = "RId", H_MSG = "Message",
			H_IPATH = "IPath", H_APATH = "APath",
			H_Transfer_type = "TransferType", H_Display = "isDisplay",
			H_InfoType = "InfoType", H_Date = "DateTime";

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * The helper creates no tables, so the countrycode_org table is available only if the
		 * database file already contains it.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}

	public CountryAdapter(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	public boolean getCheck() {
		// Reports false while another thread holds the database lock, and true otherwise.
		if (db.isDbLockedByOtherThreads()) {
			return false;
		} else {
			return true;
		}
	}

	public CountryAdapter open() throws SQLException {
		db = DBHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		DBHelper.close();
		db.close();
	}

	/**
	 * Looks the country up by the Country_2 column and returns its Country name and code; with no
	 * match the cursor is empty, so callers should check its count before reading.
	 */
	public Cursor getCountry(String country) throws SQLException {
		Cursor mCursor = db.rawQuery("select " + C_COUNTRY + "," + C_COUNTRY_CODE + " from " + DATABASE_TABLE_COUNTRY + " where " + C_COUNTRY2 + " =?", new String[]{String.valueOf(country)});
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	public Cursor getCountryList() throws SQLException {
		Cursor mCursor = db.rawQuery("select " + C_COUNTRY + "," + C_COUNTRY_CODE + " from " + DATABASE_TABLE_COUNTRY, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
}
