/*
 * Gives access to the markers table of a database opened through DbContext. Its create statement
 * lists place columns such as coordinates, map ids and gallery data.
 */
package com.beldario.appid1849.database;

import android.content.Context;

public class MarkersTable extends DbManager {

    /**
     * Fixed column set to pass to select. Each name must exist in the opened file's markers table,
     * otherwise the query fails, select logs the SQLite error and the result comes back empty.
     */
    public static final String[] MAIN_COLUMNS = new String[] {
            "latitude", "longitude", "name", "server_id", "map_id", "ratingPlus", "lang", "icon_url"
    };

    public MarkersTable(Context context, String dbName) {
        super(new DbContext(context), dbName);
    }

    @Override
    public String getCreateTable() {
        return "CREATE TABLE markers ("
                + "id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , "
                + "icon_url , "
                + "name NOT NULL , "
                + "latitude FLOAT NOT NULL, "
                + "longitude FLOAT NOT NULL, "
                + "more_info_url, "
                + "description,"
                + "favorite BOOL, "
                + "map_name TEXT, "
                + "map_id INTEGER, "
                + "recommended BOOL, "
                + "user_point BOOL, "
                + "server_id INTEGER, "
                + "country , "
                + "city , "
                + "address, "
                + "gallery, "
                + "gallery_author TEXT, "
                + "author TEXT, "
                + "updated BOOL"
                + ")";
    }

    @Override
    public String getTableName() {
        return "markers";
    }
}
