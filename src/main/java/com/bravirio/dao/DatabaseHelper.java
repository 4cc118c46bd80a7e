/*
 * Creates the local database with one table, msg, holding each message's server id, phone, student
 * name, type, send time, content, two picture fields and a file field. Any version upgrade drops
 * and recreates the table, so stored messages are lost.
 */
package com.bravirio.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地消息库：表msg存放从服务器取回的家校消息
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "jxapp.db";
	private static final int VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// msgid为整数，max(msgid)与msgid=?按数值比较
		db.execSQL("create table msg (_id integer primary key autoincrement, msgid integer, phone text,"
				+ " stuname text, type text, stime text, content text, pic1 text, pic2 text, wfile text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists msg");
		onCreate(db);
	}
}
