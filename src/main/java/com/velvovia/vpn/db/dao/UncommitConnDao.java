/*
 * Keeps ConnInfo records in a one-table SQLite database through a shared SQLiteOpenHelper. insert
 * copies each field into a row, and queryAll reads them all back in insertion order.
 * deleteByUserId drops the rows matching a record's user id and connect time, so a record that was
 * read back can be removed once it is handled.
 */
package com.velvovia.vpn.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import co.mellevel.lib.model.ConnInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection reports that the server has not taken yet, kept until they are sent.
 */
public class UncommitConnDao extends SQLiteOpenHelper {
    private static final String TABLE = "uncommit_conn";
    private static UncommitConnDao instance;

    private UncommitConnDao(Context context) {
        // Opens the database file at schema version 1; onCreate makes the table the first time the
        // database is opened.
        super(context, "uncommit_conn.db", null, 1);
    }

    public static synchronized UncommitConnDao getInstance(Context context) {
        if (instance == null) {
            instance = new UncommitConnDao(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names, including protocal, must match the keys used by insert and queryAll.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER, token TEXT,"
                + " user_id INTEGER, version_name TEXT, channel_name TEXT, user_country TEXT, system_language TEXT,"
                + " host TEXT, port INTEGER, protocal TEXT, is_wifi INTEGER, connect_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(ConnInfo info) {
        ContentValues values = new ContentValues();
        values.put("uid", info.uid);
        values.put("token", info.token);
        values.put("user_id", info.userId);
        values.put("version_name", info.versionName);
        values.put("channel_name", info.channelName);
        values.put("user_country", info.userCountry);
        values.put("system_language", info.systemLanguage);
        values.put("host", info.host);
        values.put("port", info.port);
        values.put("protocal", info.protocal);
        // SQLite has no boolean type, so the flag is stored as 1 or 0 and read back as a test for
        // equality with 1.
        values.put("is_wifi", info.isWifi ? 1 : 0);
        values.put("connect_time", info.connectTime);
        getWritableDatabase().insert(TABLE, null, values);
    }

    public List<ConnInfo> queryAll() {
        List<ConnInfo> list = new ArrayList<>();
        // Ordering by the autoincrement _id returns rows oldest first; an empty table gives an
        // empty list.
        Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                ConnInfo info = new ConnInfo();
                info.uid = c.getInt(c.getColumnIndex("uid"));
                info.token = c.getString(c.getColumnIndex("token"));
                info.userId = c.getInt(c.getColumnIndex("user_id"));
                info.versionName = c.getString(c.getColumnIndex("version_name"));
                info.channelName = c.getString(c.getColumnIndex("channel_name"));
                info.userCountry = c.getString(c.getColumnIndex("user_country"));
                info.systemLanguage = c.getString(c.getColumnIndex("system_language"));
                info.host = c.getString(c.getColumnIndex("host"));
                info.port = c.getInt(c.getColumnIndex("port"));
                info.protocal = c.getString(c.getColumnIndex("protocal"));
                info.isWifi = c.getInt(c.getColumnIndex("is_wifi")) == 1;
                info.connectTime = c.getLong(c.getColumnIndex("connect_time"));
                list.add(info);
            }
        } finally {
            // Closing in finally releases the cursor even when a read throws.
            c.close();
        }
        return list;
    }

    /**
     * Removes the given user's report made at the given connect time.
     */
    public void deleteByUserId(ConnInfo info) {
        // Only user id and connect time are compared, so every row sharing both is removed
        // whatever its other fields hold; no match deletes nothing.
        getWritableDatabase().delete(TABLE, "user_id = ? AND connect_time = ?",
                new String[]{String.valueOf(info.userId), String.valueOf(info.connectTime)});
    }
}
