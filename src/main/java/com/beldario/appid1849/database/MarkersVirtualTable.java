/*
 * Keeps an FTS4 full-text copy of markers. The create statement uses IF NOT EXISTS, so createTable
 * may run again safely, and the unicode61 tokenizer folds case when matching.
 */
package com.beldario.appid1849.database;

import android.content.Context;

public class MarkersVirtualTable extends DbManager {

    public MarkersVirtualTable(Context context, String dbName) {
        super(new DbContext(context), dbName);
    }

    /**
     * Appends the name, coordinates and server_id of every markers row in one INSERT … SELECT, so
     * calling it again adds the same rows once more.
     */
    public void insertDataToVirtualTable() {
        db.execSQL("INSERT INTO markers_virtual (name, latitude, longitude, server_id) SELECT " +
                "name, latitude, longitude, server_id FROM markers");
    }

    @Override
    public String getCreateTable() {
        return "CREATE VIRTUAL TABLE IF NOT EXISTS markers_virtual " +
                "USING fts4 (" +
                "name NOT NULL, " +
                "latitude FLOAT NOT NULL, " +
                "longitude FLOAT NOT NULL, " +
                "server_id INTEGER, " +
                "tokenize=unicode61" +
                ")";
    }

    @Override
    public String getTableName() {
        return "markers_virtual";
    }
}
