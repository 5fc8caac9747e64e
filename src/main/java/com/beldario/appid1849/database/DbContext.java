/*
 * Wraps a Context so that a database opened through it goes straight to
 * SQLiteDatabase.openDatabase with localized collators turned off, not through the platform's own
 * open-or-create logic.
 */
package com.beldario.appid1849.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DbContext extends ContextWrapper {
    private static final String TAG = "DbContext";

    public DbContext(Context base) {
        super(base);
        Log.d(TAG, "Constructor called");
    }

    /**
     * Forwards to the three-argument form so both entry points open the file the same way, and the
     * mode, cursor factory and error handler given here are dropped.
     */
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return openOrCreateDatabase(name, mode, factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        Log.d(TAG, "openOrCreateDatabase");
        // The name is used as a full path to an existing database file
        return SQLiteDatabase.openDatabase(name, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }
}
