/*
 * Wraps one SQLite table of text keys and text values, created when the object is built. It offers
 * insert-or-replace, lookup, existence check and delete by key. DbManager makes one instance per
 * DB name, and all instances share one database handle.
 */
package com.dorbenex.zen.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * A key-value table of String values. Keys and values go to SQLite as parameters; the table name
 * is the DB name, which comes from SharedConstants.DB_KVP.
 */
public class DbKVP {

	final SQLiteDatabase db;
	final String dbName;
	private final String table;

	DbKVP(SQLiteDatabase db, String dbName) {
		this.db = db;
		this.dbName = dbName;
		// Double quotes make the DB name an SQL identifier, so a name such as
		// db_kvp_DORBENEX_SYSTEM is used as written.
		this.table = "\"" + dbName + "\"";
		db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (k TEXT PRIMARY KEY, v TEXT)");
	}

	/**
	 * Replaces any value stored under key. Returns the row id, or -1 when the insert failed.
	 */
	public long add(String key, String value) {
		ContentValues cv = new ContentValues();
		cv.put("k", key);
		cv.put("v", value);
		try {
			// k is the primary key, so a second add under the same key replaces the row, which
			// updates its value.
			return db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Null when the key is absent.
	 */
	public String get(String key) {
		Cursor c = db.query(table, new String[] {"v"}, "k = ?", new String[] {key}, null, null, null);
		try {
			// The primary key allows at most one row per key, so only the first row is ever read.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public boolean containsKey(String key) {
		return DatabaseUtils.queryNumEntries(db, table, "k = ?", new String[] {key}) > 0;
	}

	/**
	 * Returns the number of rows removed (0 or 1).
	 */
	public int remove(String key) {
		// The primary key is also why at most one row can go.
		return db.delete(table, "k = ?", new String[] {key});
	}

	public String getDbName() {
		return dbName;
	}
}
