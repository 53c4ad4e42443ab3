/*
 * Declares the draws, jokers and user archive tables as column lists and creates or upgrades them
 * in SQLite. createTables turns TABLES into CREATE TABLE IF NOT EXISTS statements and
 * createIndexes adds the lookup indexes. migrate runs both around a column check that appends each
 * missing column, then records SCHEMA_VERSION as the database version.
 */
package com.jallevo.educatednumbers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

public class DbSetup {

    // Versions 1 to 115 held an older draws schema (InitFragment drops it).
    static final int SCHEMA_VERSION = 121;

    /**
     * Each row is a table name followed by column definitions; the first word of each definition
     * is the column name that migrate compares against.
     */
    private static final String[][] TABLES = {
            {"drawsnumbers", "draw_id INTEGER", "draw_date TEXT", "draw_number INTEGER", "delay_number INTEGER",
                    "delay_order INTEGER", "delay_avg REAL", "total_appear_number INTEGER", "total_appear_order INTEGER",
                    "total_percent REAL", "user_input INTEGER DEFAULT 0"},
            {"drawsjokers", "draw_id INTEGER", "draw_date TEXT", "draw_number_joker INTEGER", "delay_number_joker INTEGER",
                    "total_appear_number_joker INTEGER", "is_extra_number INTEGER DEFAULT 0", "user_input INTEGER DEFAULT 0"},
            {"userarchive", "id INTEGER PRIMARY KEY AUTOINCREMENT", "draw_id INTEGER", "draw_date TEXT", "numbers TEXT",
                    "jokers TEXT", "custom_name TEXT DEFAULT ''", "date_added TEXT", "synced INTEGER DEFAULT 0"}};

    public static void createTables(SQLiteDatabase db) {
        for (String[] table : TABLES) {
            // For example, the jokers row yields CREATE TABLE IF NOT EXISTS drawsjokers (draw_id
            // INTEGER, draw_date TEXT, ...);
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table[0]).append(" (").append(table[1]);
            for (int i = 2; i < table.length; i++) sql.append(", ").append(table[i]);
            db.execSQL(sql.append(");").toString());
        }
    }

    public static void createIndexes(SQLiteDatabase db) {
        db.execSQL("CREATE INDEX IF NOT EXISTS drawsnumbers_draw_id ON drawsnumbers (draw_id);");
        db.execSQL("CREATE INDEX IF NOT EXISTS drawsnumbers_draw_number ON drawsnumbers (draw_number);");
        db.execSQL("CREATE INDEX IF NOT EXISTS drawsjokers_draw_id ON drawsjokers (draw_id);");
        db.execSQL("CREATE INDEX IF NOT EXISTS userarchive_draw_id ON userarchive (draw_id);");
    }

    // Adds what older versions lack (tables, columns), keeping the data, and records the schema version.
    public static void migrate(AppState appState, SQLiteDatabase db) {
        createTables(db);
        for (String[] table : TABLES) {
            Set<String> columns = new HashSet<String>();
            Cursor c = db.rawQuery("PRAGMA table_info(" + table[0] + ")", null);
            while (c.moveToNext()) columns.add(c.getString(c.getColumnIndex("name")));
            c.close();
            for (int i = 2; i < table.length; i++) {
                // Only absent columns are appended, so existing rows are kept; SQLite fills the
                // new column in old rows with its DEFAULT, or NULL when none is given.
                if (!columns.contains(table[i].split(" ")[0])) db.execSQL("ALTER TABLE " + table[0] + " ADD COLUMN " + table[i] + ";");
            }
        }
        // Indexes are created after the columns are added because they refer to draw_id and
        // draw_number.
        createIndexes(db);
        db.setVersion(SCHEMA_VERSION);
    }
}
