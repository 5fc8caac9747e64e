/*
 * Holds route points in user_db.sqlite at version 5, as marker-style place columns plus route_id,
 * my_order and distance. allUserColumns names all 31 columns of the create statement in the same
 * order, so select with it returns whole rows as strings.
 */
package com.beldario.appid1849.database;

import android.content.Context;

public class RoutePointsTable extends DbManager {

    public static final String[] allUserColumns = new String[] { "id", "icon_url",
            "name", "latitude", "longitude", "more_info_url", "description",
            "favorite", "map_name", "map_id", "recommended", "user_point",
            "server_id", "country", "city", "address", "gallery", "gallery_author",
            "author", "updated", "tel_ext", "website", "email", "opening_hours",
            "descriptionUrl", "descriptionAuthor",
            "ratingPlus", "ratingMinus",
            "route_id", // route id
            "my_order", // route order
            "distance",
    };

    /**
     * Shares user_db.sqlite with the other version-5 tables, so onCreate builds route_points only
     * when this class is the first to create the file.
     */
    public RoutePointsTable(Context context) {
        super(context, "user_db.sqlite", 5);
    }

    @Override
    public String getCreateTable() {
        // my_order is INTEGER, so ordering by it is numeric (2 before 10), while distance is TEXT
        // and orders as text ("10" before "2"). Columns declared without a type, such as icon_url,
        // keep whatever type is stored.
        return "CREATE TABLE route_points ("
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
                + "ratingPlus INTEGER,"
                + "ratingMinus INTEGER, "
                + "route_id INTEGER, "
                + "my_order INTEGER, "
                + "distance TEXT"
                + ")";
    }

    @Override
    public String getTableName() {
        return "route_points";
    }
}
