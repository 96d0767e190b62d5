/*
 * Opens the app's SQLite database MiYinDB through a lazily created static handle. When the file is
 * first created, it builds three contact tables: tb_contact with name, phone, first letter, type
 * and sort key; tb_contact_update with a data_version per raw_id; and tb_contact_sync_data.
 * Callers get the shared database from getSqLiteDBInstance. The helper object itself is private
 * and lives only long enough to open the database.
 */
package com.ixvatro.miyin.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	
	private static final int mDBVersion = 1;
	private static final String mDBName = "MiYinDB";
	private static SQLiteDatabase mSqLiteDatabase;
	
	/**
	 * Spliced after DEFAULT for every TEXT column in the three tables, so one change here alters
	 * all of their defaults.
	 */
	private final String mDbDefaultString = "\"\"";

	private DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		createContactTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * create the tables for storing the contact info
	 * @param db
	 */
	private void createContactTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE "
				+ "tb_contact"
				+ " ("
				+ "_id"
				+ " INTEGER NOT NULL PRIMARY KEY,"
				+ "raw_id"
				+ " INTEGER,"
				+ "name"
				+ " TEXT DEFAULT "
				+ mDbDefaultString
				+ ","
				+ "phone"
				+ " TEXT DEFAULT "
				+ mDbDefaultString
				+ ","
				+ "first_letter"
				+ " TEXT DEFAULT "
				+ mDbDefaultString
				+ ","
				+ "type"
				+ " INTEGER DEFAULT"
				+ " 0 "
				+ ","
				+ "sort_key"
				+ " TEXT DEFAULT "
				+ mDbDefaultString
				+ ");");
		
		db.execSQL("CREATE TABLE "
				+ "tb_contact_update"
				+ " ("
				+ "_id"
				+ " INTEGER NOT NULL PRIMARY KEY,"
				+ "raw_id"
				+ " INTEGER,"
				+ "type"
				+ " INTEGER,"
				+ "phone"
				+ " TEXT DEFAULT "
				+ mDbDefaultString
				+ ","
				+ "data_version"
				+ " INTEGER "
				+ ");");
		
		db.execSQL("CREATE TABLE "
				+ "tb_contact_sync_data"
				+ " ("
				+ "_id"
				+ " INTEGER NOT NULL PRIMARY KEY,"
				+ "raw_id"
				+ " INTEGER,"
				+ "type"
				+ " INTEGER,"
				+ "name"
				+ " TEXT DEFAULT "
				+ mDbDefaultString
				+ ","
				+ "phone"
				+ " TEXT DEFAULT "
				+ mDbDefaultString
				+ ");");
		
	}
	
	public static SQLiteDatabase getSqLiteDBInstance(Context context) {
		
		// Only the first caller's context is used to open the database; later calls return the
		// cached handle whatever context they pass. On a fresh install, getReadableDatabase is
		// what triggers onCreate.
		if (mSqLiteDatabase == null) {
			DBHelper dbHelper = new DBHelper(context, mDBName, null, mDBVersion);
			mSqLiteDatabase = dbHelper.getReadableDatabase();
		}
		
		
		return mSqLiteDatabase;
	}

}
