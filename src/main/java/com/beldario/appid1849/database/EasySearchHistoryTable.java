/*
 * Stores easy-search history rows in user_db.sqlite at schema version 5. ALL_COLUMNS lists every
 * column of the create statement in the same order, so select with it returns whole rows, with
 * each value as a string.
 */
package com.beldario.appid1849.database;

import android.content.Context;

public class EasySearchHistoryTable extends DbManager {

    public final String[] ALL_COLUMNS = new String[] {"_id", "name", "address", "server_id", "latitude", "longitude", "map_id"};

    public EasySearchHistoryTable(Context context) {
        super(context, "user_db.sqlite", 5);
    }

    @Override
    public String getCreateTable() {
        return "CREATE TABLE easy_search_history ("
                + "_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , "
                + "name TEXT NOT NULL , "
                + "address TEXT NOT NULL, "
                + "server_id TEXT NOT NULL, "
                + "latitude TEXT NOT NULL, "
                + "longitude TEXT NOT NULL, "
                + "map_id TEXT NOT NULL"
                + ")";
    }

    @Override
    public String getTableName() {
        return "easy_search_history";
    }
}
