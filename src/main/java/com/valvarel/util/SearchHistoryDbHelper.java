/*
 * Creates the database file behind SearchHistoryDao at version 1, with one table holding a single
 * _text column. Any version change, upward or downward, drops the table and recreates it empty, so
 * stored history is discarded rather than migrated.
 */
package com.valvarel.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class SearchHistoryDbHelper extends SQLiteOpenHelper {

    public SearchHistoryDbHelper(Context context) {
        super(context, "duo_search_history_database.db", null, 1);
    }

    private void dropTables(SQLiteDatabase db) {
        dropTable(db);
    }

    private void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS duo_search_history");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS duo_search_history ( _text TEXT );");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Sending downgrades to onUpgrade replaces the base class default, which throws on a
        // downgrade.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        dropTables(db);
        onCreate(db);
    }

}
