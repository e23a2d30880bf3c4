/*
 * Keeps one writable SQLite database for the whole app behind a lazily built static instance, and
 * passes each query, insert, update, delete and transaction call straight to it. The private
 * DBHelper opens the file named by DATABASE_NAME at version 1 and creates the area and housephone
 * tables the first time the file is made.
 */
package com.peldevex.housetransfer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 房源本地数据库: the area tree and the phone numbers fetched per user.
 */
public class DBAdapter {
	private final SQLiteDatabase _db;
	public static DBAdapter dbAdapter = null;
	private static final String DATABASE_NAME = "house";

	public static final String CREATE_TABLE_AREA = "create table area ("
			+ "_id integer PRIMARY KEY AUTOINCREMENT UNIQUE,"
			+ "code integer,"
			+ "name text,"
			+ "pinyin text,"
			+ "type integer,"
			+ "parent integer,"
			+ "cityId text)";

	public static final String CREATE_TABLE_HOUSEPHONE = "create table housephone ("
			+ "_id integer PRIMARY KEY AUTOINCREMENT UNIQUE,"
			+ "callName text,"
			+ "houseId text,"
			+ "phone text,"
			+ "userid text,"
			+ "cityId text)";

	private DBAdapter(Context context) {
		// Opening here runs DBHelper.onCreate on a new file, so both tables exist before any other
		// method is called.
		_db = new DBHelper(context).getWritableDatabase();
	}

	public static DBAdapter getDBAdapter(Context context) {
		if (dbAdapter == null) {
			// The application context is kept rather than the caller's, so the static instance
			// holds no activity.
			dbAdapter = new DBAdapter(context.getApplicationContext());
		}
		return dbAdapter;
	}

	public void execSQL(String sql) {
		_db.execSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		_db.execSQL(sql, bindArgs);
	}

	public long insert(String table, String nullColumnHack, ContentValues initialValues) {
		return _db.insert(table, nullColumnHack, initialValues);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return _db.update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return _db.delete(table, whereClause, whereArgs);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return _db.rawQuery(sql, selectionArgs);
	}

	/**
	 * Use with setTransactionSuccessful and endTransaction in that order; endTransaction commits
	 * only if setTransactionSuccessful came first, and otherwise rolls back.
	 */
	public void beginTransaction() {
		_db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		_db.setTransactionSuccessful();
	}

	public void endTransaction() {
		_db.endTransaction();
	}

	private static class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context) {
			super(context, DATABASE_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_AREA);
			db.execSQL(CREATE_TABLE_HOUSEPHONE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
