/*
 * Keeps distinct search strings in the one-column duo_search_history table that
 * SearchHistoryDbHelper creates. Each method opens a database from the helper, runs one query or
 * change and closes it, so the database field holds a live handle only during a call. addHistory
 * calls exists first, which opens and closes its own connection, so a string already stored is
 * never inserted twice.
 */
package com.valvarel.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryDao {
    private SQLiteDatabase          database;
    private final SearchHistoryDbHelper helper;

    public SearchHistoryDao(Context context) {
        helper = new SearchHistoryDbHelper(context);
    }

    private boolean exists(String text) {
        database = helper.getReadableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM duo_search_history WHERE _text =?",
                new String[] { text });
        // moveToFirst returns true exactly when at least one row matched.
        boolean exists = cursor.moveToFirst();
        cursor.close();
        database.close();
        return exists;
    }

    public List<String> getHistory() {
        List<String> adapter = new ArrayList<String>();
        database = helper.getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT * FROM duo_search_history", null);
        if (cursor.moveToFirst()) {
            String text;
            do {
                // Index 0 is _text, the table's only column; no ORDER BY is given, so the SQL
                // imposes no order on the rows.
                text = cursor.getString(0);
                adapter.add(text);
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return adapter;
    }

    public void addHistory(String text) {
        if (!exists(text)) {
            database = helper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("_text", text);
            database.insert("duo_search_history", null, values);

            database.close();
        }
    }

    public void clearHistory() {
        database = helper.getWritableDatabase();
        database.delete("duo_search_history", null, null);
        database.close();
    }
}
