/*
 * Keeps one shared SQLite connection to the app database in static state. openDatabase reuses it
 * while it is open and reopens it otherwise, getDatabase returns it (null before opening or after
 * closing), and closeDatabase closes and clears it.
 */
package com.jallevo.educatednumbers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The database connection used while a DISPLAY_MESSAGE broadcast is handled.
 */
public class BroadcastHelper {

    static final String DB_NAME = "jallevo.timemanianumbers.db";

    private static SQLiteDatabase database;

    public static void openDatabase(Context context) {
        if (database == null || !database.isOpen()) {
            database = PrefsUtil.openDatabase(context, null, DB_NAME);
        }
    }

    public static SQLiteDatabase getDatabase() {
        return database;
    }

    public static void closeDatabase() {
        if (database != null) {
            database.close();
            database = null;
        }
    }
}
