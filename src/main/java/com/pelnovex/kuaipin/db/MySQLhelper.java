/*
 * SQLiteOpenHelper for the local database; its only schema step creates the Tag table, and the
 * caller supplies the name and version.
 */
package com.pelnovex.kuaipin.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库，Tag表保存分类标签（fid为父分类id）
 */
public class MySQLhelper extends SQLiteOpenHelper {

	public MySQLhelper(Context context, String name, CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS Tag (id TEXT, name TEXT, fid TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
