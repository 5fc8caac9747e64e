/*
 * Holds named routes in user_db.sqlite at version 5 and extends the shared upgrade with an app_id
 * column on route.
 */
package com.beldario.appid1849.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class RouteTable extends DbManager {

    public RouteTable(Context context) {
        super(context, "user_db.sqlite", 5);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(LOG_TAG, "onUpgrade() called. Old version = " + oldVersion + ", new version = " + newVersion);
        // The shared upgrade of the markers table runs whichever table opens the file first.
        super.onUpgrade(db, oldVersion, newVersion);
        // Any upgrade adds the column, so a file stored at 4 and opened at 5 gets app_id on both
        // markers and route. A file created at 5 takes it from the create statement and never
        // reaches this method.
        if (newVersion > oldVersion) {
            db.execSQL("ALTER TABLE route ADD COLUMN app_id INTEGER DEFAULT 0");
        }
    }

    @Override
    public String getCreateTable() {
        return "CREATE TABLE route ("
                + "id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , "
                + "name TEXT NOT NULL , "
                + "type TEXT NOT NULL, "
                + "app_id INTEGER NOT NULL)";
    }

    @Override
    public String getTableName() {
        return "route";
    }
}
