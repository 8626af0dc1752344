/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: a small working replacement over
 * Android's SQLite that holds only what this app calls.
 */
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

/** Opens the app's database; each model's table is made the first time the model is used. */
public final class ActiveAndroid {
    private static final String DATABASE_NAME = "Application.db";

    private static SQLiteOpenHelper helper;
    private static final Set<Class<?>> createdTables = new HashSet<>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        createdTables.clear();
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized void dispose() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
        createdTables.clear();
    }

    /** The open database, with the table of the given model made if it is not there yet. */
    static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (createdTables.add(type)) {
            db.execSQL(TableInfo.of(type).createSql());
        }
        return db;
    }

    /** The rows of the model's table that match the where clause, whose arguments are bound. */
    public static Cursor query(Class<? extends Model> type, String where, String[] args,
                               String orderBy) {
        return getDatabase(type).query(TableInfo.of(type).tableName, null, where, args, null, null,
                orderBy);
    }
}
