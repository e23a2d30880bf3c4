/*
 * Gives the app one shared, lazily created access point to its SQLite database named "soft", whose
 * only created table is apklist. The constructor opens a writable handle through the nested
 * helper, which creates the table the first time the database file is made. Every query, write and
 * transaction method first checks that handle and reopens it through the helper if it was closed,
 * so close() does not end the adapter's use. The static helpers only build DDL strings.
 */
package com.sybenix.softtools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

public class SoftDBAdapter {
	/**
	 * Shared handle used by every method; replaced with a fresh writable handle whenever a method
	 * finds it closed.
	 */
	private SQLiteDatabase _db;
	private final Context _context;
	private DBHelper dbHelper;
	/**
	 * Set on the first getDBAdapter call and reused by every later call.
	 */
	public static SoftDBAdapter dbAdapter = null;
	private static final String DATABASE_NAME = "soft";
	/**
	 * Read once, when the class loads, from the external storage root.
	 */
	public static final String PATH_HOUSEPHOTO = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	/**
	 * sqlite当前时间
	 * datetime(field)
	 * datetime('now','localtime')
	 * strftime('%s','now')
	 */
	private final static String CURRENT_TIME = "(datetime(strftime('%s','now') + 28800,'unixepoch'))";
	/**
	 * Converts the fixed timestamp to Unix seconds, adds 28800 seconds (eight hours), then formats
	 * it back, so the result reads eight hours later than the literal.
	 */
	private final static String DEFAULT_TIME = "(datetime(strftime('%s','2010-01-01 00:00:00') + 28800,'unixepoch'))";
	/** 
	 * 自动增长，创建时，不赋值
	 */
	public static final String KEY_ROWID = "_id";
	
	//创建表
	public static final String CREATE_TABLE_APKLIST = "create table apklist ("
			+ KEY_ROWID + " integer PRIMARY KEY AUTOINCREMENT UNIQUE,"
			+ "appId" + " integer,"
			+ "isAppGroupFlag" + " integer default 0,"
			+ "belongtoGroupName" + " text,"
			+ "appGroupName" + " text,"
			+ "appIconResId" + " integer,"
			+ "appUrl" + " text,"
			+ "imageIds" + " text,"
			+ "imageIdPaths" + " text,"
			+ "appInfo" + " text,"
			+ "appName" + " text,"
			+ "apkName" + " text,"
			+ "iconPath" + " text,"
			+ "iconUrl" + " text,"
			+ "appVersionCode" + " text,"
			+ "currentVersion" + " text,"
			+ "appPackageName" + " text,"
			+ "apkState" + " text)";
	
	/**
	 * 数据库的构建器
	 * @param context
	 */
	private SoftDBAdapter(Context context) {
		_context = context;
		dbHelper = new DBHelper(_context);
		// Opening here means apklist is created during the first getDBAdapter call on a new
		// install.
		_db = dbHelper.getWritableDatabase();
	}
	
	/**
	 * 获取实例
	 * @param context
	 * @return
	 */
	public static SoftDBAdapter getDBAdapter(Context context){
		// Only the first caller's context is kept; contexts passed later are ignored.
		if ( dbAdapter == null ){
			dbAdapter = new SoftDBAdapter(context);
		}
		return dbAdapter;
	}
	
	/**
	 * 执行sql语句
	 * @param sql
	 */
	public void execSQL(String sql) {
		// Reopening here lets callers keep using the adapter after close() shut the handle.
		if (!_db.isOpen()) {
			_db = dbHelper.getWritableDatabase();
		}
		_db.execSQL(sql);
	}

	/**
	 * 执行sql语句，带参数
	 * @param sql
	 * @param bindArgs
	 */
	public void execSQL(String sql, Object[] bindArgs) {
		if (!_db.isOpen()) {
			_db = dbHelper.getWritableDatabase();
		}
		_db.execSQL(sql, bindArgs);
	}

	/**
	 * 在表中插入一行记录
	 */
	public long insert(String table, String nullColumnHack,ContentValues initialValues) {
		if (!_db.isOpen()) {
			_db = dbHelper.getWritableDatabase();
		}
		return _db.insert(table, nullColumnHack, initialValues);
	}

	/**
	 * 修改table中行数据
	 */
	public int update(String table, ContentValues values, String whereClause,String[] whereArgs) {
		if (!_db.isOpen()) {
			_db = dbHelper.getWritableDatabase();
		}
		return _db.update(table, values, whereClause, whereArgs);
	}

	/**
	 * 删除表中符合条件的记录
	 */
	public int delete(String table, String whereClause, String[] whereArgs) {
		if (!_db.isOpen()) {
			_db = dbHelper.getWritableDatabase();
		}
		return _db.delete(table, whereClause, whereArgs);
	}
	
	/**
	 * 执行sql语句并返回结果，带参数
	 * @param sql
	 * @param selectionArgs
	 * @return
	 */
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		if (!_db.isOpen()) {
			_db = dbHelper.getWritableDatabase();
		}
		return _db.rawQuery(sql, selectionArgs);
	}

	/**
	 * 查询数据库，返回查询到的数据
	 */
	public Cursor query(String table, String[] columns, String selection,String[] selectionArgs, String groupBy, String having,String orderBy) {
		if (!_db.isOpen()) {
			_db = dbHelper.getWritableDatabase();
		}
		return _db.query(table, columns, selection, selectionArgs, groupBy,having, orderBy);
	}
	
	/**
	 * 关闭数据库
	 */
	public void close(boolean isLock) {
		// Only the handle is closed; the helper stays, so the next call on the adapter reopens it.
		if (_db.isOpen()) {
				_db.close();
		}
	}
	
	/**
	 * 获取database
	 * @return
	 */
	public SQLiteDatabase getDatabase(){
		if (!_db.isOpen()) {
			_db = dbHelper.getWritableDatabase();
		}
		return _db;
	}
	
	/**
	 * 开启一个事务
	 */
	public void beginTransaction(){
		// beginTransaction, setTransactionSuccessful and endTransaction must reach the same
		// handle, so nothing should close it between them.
		if (!_db.isOpen()) {
			_db = dbHelper.getWritableDatabase();
		}
		_db.beginTransaction();
	}
	
	/**
	 * 事务成功
	 */
	public void setTransactionSuccessful(){
		if (!_db.isOpen()) {
			_db = dbHelper.getWritableDatabase();
		}
		_db.setTransactionSuccessful();
	}
	
	/**
	 * 结束事务
	 */
	public void endTransaction(){
		if (!_db.isOpen()) {
			_db = dbHelper.getWritableDatabase();
		}
		_db.endTransaction();
	}
	
	/**
	 * 添加列的sql语句
	 * @param table
	 * @param col
	 * @param colType
	 * @return
	 */
	private static String add(String table, String col, String colType) {
		// For example, add("apklist", "x", "text") yields "alter table apklist add x text".
		return "alter table " + table + " add " + col + " " + colType;
	}

	/**
	 * 删除表的sql语句
	 * @param table
	 * @return
	 */
	private static String drop(String table) {
		// IF EXISTS makes the statement succeed even when the table is absent.
		return "DROP TABLE IF EXISTS " + table;
	}
	
	private static class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context) {
			// Version 23 is checked against the version stored in the database file; onCreate runs
			// only when the file is new.
			super(context, DATABASE_NAME, null, 23);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i("house", "create db , ver is " + db.getVersion());
			// Builds apklist with an autoincrementing _id key and the app columns from
			// CREATE_TABLE_APKLIST.
			db.execSQL(CREATE_TABLE_APKLIST);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
