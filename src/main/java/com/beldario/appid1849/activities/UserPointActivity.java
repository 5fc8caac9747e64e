/*
 * Stores a user-created point in the local user table and returns its server id. Every column is
 * filled, with empty strings for missing text and fixed flags for the point type.
 */
package com.beldario.appid1849.activities;

import android.content.ContentValues;

import com.beldario.appid1849.database.DbManager;
import com.beldario.appid1849.database.UserTable;

import java.util.Random;

public abstract class UserPointActivity extends DownloadGlActivity {
    public String insertUserPoint(String serverString, String nameString, String addressString, String latitudeString, String longitudeString) {
        // The table is created if needed before each insert, and the database is closed after it.
        DbManager dbManager = new UserTable(this);
        dbManager.createTableIfNotExists();

        ContentValues values = new ContentValues();
        String serverId;
        // Without a server id, a random int is stored as text; it may be negative and is not
        // checked against existing rows.
        if (serverString == null || serverString.equals("")) {
            serverId = String.valueOf(new Random().nextInt());
            values.put("server_id", serverId);
        } else {
            serverId = serverString;
            values.put("server_id", serverString);
        }
        // The name falls back to the address, then to an empty string.
        if (nameString != null && !nameString.equals("")) {
            values.put("name", nameString);
        } else if (addressString != null) {
            values.put("name", addressString);
        } else {
            values.put("name", "");
        }
        values.put("country", "");
        values.put("city", "");
        if (addressString != null) {
            values.put("address", addressString);
        } else {
            values.put("address", "");
        }
        values.put("icon_url", "");
        if (latitudeString != null) {
            values.put("latitude", latitudeString);
        } else {
            values.put("latitude", "");
        }
        if (longitudeString != null) {
            values.put("longitude", longitudeString);
        } else {
            values.put("longitude", "");
        }
        values.put("more_info_url", "");
        // Marked as a user point, not a favourite.
        values.put("favorite", 0);
        values.put("user_point", 1);
        values.put("description", "");
        dbManager.insert(values);
        dbManager.closeDatabase();

        return serverId;
    }
}
