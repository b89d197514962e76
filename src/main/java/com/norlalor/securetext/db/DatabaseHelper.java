/*
 * Defines the local SQLite schema. On first creation it builds the contact table, keyed by an
 * integer id, and the chat table, which has no key and links to contacts only through the shared
 * mobile number column.
 */
package com.norlalor.securetext.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static String DATABASE_NAME = "secure_text_DB";
	private static int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AccessDB reads these columns by position, so their order here is part of its contract.
		db.execSQL("CREATE TABLE " + Field.ContactInfo.TABLE_NAME + " ("
				+ Field.ContactInfo.ID + " INTEGER PRIMARY KEY ,"
				+ Field.ContactInfo.NAME + " TEXT ,"
				+ Field.ContactInfo.MOBILE + " TEXT ,"
				+ Field.ContactInfo.PUBLIC_KEY + " TEXT ,"
				+ Field.ContactInfo.REGISTRATION_ID + " TEXT ,"
				+ Field.ContactInfo.TIME + " TEXT ,"
				+ Field.ContactInfo.UNREAD_NOTIFICATION + " INTEGER ,"
				+ Field.ContactInfo.SEND_MESSAGE_OPTION + " INTEGER );");
		db.execSQL("CREATE TABLE " + Field.Chat.TABLE_NAME + " ("
				+ Field.Chat.MOBILE + " TEXT ," + Field.Chat.MESSAGE + " TEXT ,"
				+ Field.Chat.TIME + " TEXT ,"
				+ Field.Chat.IN_OUT + " INTEGER );");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
