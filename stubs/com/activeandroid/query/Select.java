/*
 * Stand-in for the ActiveAndroid ORM, which no registry serves: a small working replacement over
 * Android's SQLite that holds only what this app calls.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

/** Starts a query: new Select().from(Type.class).where(...).orderBy(...).execute(). */
public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table);
    }
}
