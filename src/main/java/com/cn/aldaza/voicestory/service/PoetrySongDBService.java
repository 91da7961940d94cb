/*
 * Stores downloaded songs as name and path rows in a SQLite table and reads them back as
 * DBPoetrySong objects in insertion order. Each call opens its own database through the helper and
 * closes it with try-with-resources, so no connection is held between calls. Deletion matches on
 * path, so every row with that path is removed.
 */
package com.cn.aldaza.voicestory.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cn.aldaza.voicestory.bean.DBPoetrySong;
import com.cn.aldaza.voicestory.bean.PoetrySong;

import java.util.ArrayList;
import java.util.List;

/**
 * 已下载歌曲的数据库
 */
public class PoetrySongDBService {

	private SQLiteOpenHelper helper;

	public PoetrySongDBService(Context context) {
		// This is the version 1 schema; onCreate runs only when the database file does not exist
		// yet.
		helper = new SQLiteOpenHelper(context, "poetrysong.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE poetrysong (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public void save(DBPoetrySong song) {
		execSQL("INSERT INTO poetrysong (name, path) VALUES (?, ?)", song.getName(), song.getPath());
	}

	public void delete(String path) {
		execSQL("DELETE FROM poetrysong WHERE path = ?", path);
	}

	private void execSQL(String sql, Object... values) {
		try (SQLiteDatabase db = helper.getWritableDatabase()) {
			db.execSQL(sql, values);
		}
	}

	public List<PoetrySong> findAll() {
		List<PoetrySong> songs = new ArrayList<PoetrySong>();
		try (SQLiteDatabase db = helper.getReadableDatabase();
				Cursor cursor = db.rawQuery("SELECT name, path FROM poetrysong ORDER BY id", null)) {
			while (cursor.moveToNext()) {
				// Column indices follow the SELECT order: 0 is name and 1 is path.
				songs.add(new DBPoetrySong(cursor.getString(0), cursor.getString(1)));
			}
		}
		return songs;
	}
}
