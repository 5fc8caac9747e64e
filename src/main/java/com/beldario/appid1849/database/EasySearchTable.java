/*
 * Keeps easy-search rows in user_db.sqlite at version 5. ALL_COLUMNS mirrors the create statement,
 * is_history included, so select with it returns whole rows as strings. onCreate builds this table
 * only if this class is the first to create the file.
 */
package com.beldario.appid1849.database;

import android.content.Context;

public class EasySearchTable extends DbManager {

    public final String[] ALL_COLUMNS = new String[] {
            "_id", "name", "address", "server_id", "latitude", "longitude", "map_id", "is_history"
    };

    public EasySearchTable(Context context) {
        super(context, "user_db.sqlite", 5);
    }

    @Override
    public String getCreateTable() {
        return "CREATE TABLE easy_search ("
                + "_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , "
                + "name TEXT NOT NULL , "
                + "address TEXT NOT NULL, "
                + "server_id TEXT NOT NULL, "
                + "latitude TEXT NOT NULL, "
                + "longitude TEXT NOT NULL, "
                + "map_id TEXT NOT NULL, "
                + "is_history BOOL NOT NULL"
                + ")";
    }

    @Override
    public String getTableName() {
        return "easy_search";
    }
}
