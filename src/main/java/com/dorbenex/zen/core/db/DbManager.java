/*
 * Opens the SDK's single SQLite file through SQLiteOpenHelper and hands out one cached DbKVP per
 * DB name, each wrapping its own table in that file.
 */
package com.dorbenex.zen.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbenex.zen.core.SDK_Instrumentation;

import java.util.HashMap;

/**
 * One SQLite file holding a key-value table per DB name. A table is made the first time its name
 * is asked for, and its DbKVP is kept for later calls.
 */
public class DbManager extends SQLiteOpenHelper implements DBConstantsIF {

	private final HashMap<String, DbKVP> kvps = new HashMap<String, DbKVP>();

	public DbManager(Context ctx) {
		super(ctx, "dorbenex_kvp.db", null, DbVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Tables are made on demand by getDB_KVP.
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only schema version 1 exists.
	}

	/**
	 * Every call counts as one use of the named DB.
	 */
	public synchronized DbKVP getDB_KVP(String dbName) {
		SDK_Instrumentation.db_used(dbName);
		DbKVP kvp = kvps.get(dbName);
		// The lock makes the check and the put one step, so two threads never build two DbKVP
		// objects for one name; getWritableDatabase opens or creates the file on first use.
		if (kvp == null) {
			kvp = new DbKVP(getWritableDatabase(), dbName);
			kvps.put(dbName, kvp);
		}
		return kvp;
	}
}
