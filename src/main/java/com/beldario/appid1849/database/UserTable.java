/*
 * Stores markers in user_db.sqlite at version 5 with place fields such as coordinates, contact
 * details and gallery data. allUserColumns names 26 of the 27 created columns in the same order
 * and leaves out app_id, so select with it never returns app_id.
 */
package com.beldario.appid1849.database;

import android.content.Context;

public class UserTable extends DbManager {

    public static final String[] allUserColumns = new String[] { "id", "icon_url",
            "name", "latitude", "longitude", "more_info_url", "description",
            "favorite", "map_name", "map_id", "recommended", "user_point",
            "server_id", "country", "city", "address", "gallery", "gallery_author",
            "author", "updated", "tel_ext", "website", "email", "opening_hours",
            "descriptionUrl", "descriptionAuthor",
    };

    /**
     * Shares the file and version with the other user tables, so onCreate builds markers only when
     * this class is the first to create the file.
     */
    public UserTable(Context context) {
        super(context, "user_db.sqlite", 5);
    }

    @Override
    public String getCreateTable() {
        // app_id TEXT is the same column the version 4 upgrade adds with ALTER TABLE, so a new
        // file and an upgraded one both have it.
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
                + "updated BOOL, "
                + "tel_ext TEXT, "
                + "website, "
                + "email, "
                + "opening_hours, "
                + "descriptionUrl TEXT, "
                + "descriptionAuthor INTEGER, "
                + "app_id TEXT"
                + ")";
    }

    @Override
    public String getTableName() {
        return "markers";
    }
}
