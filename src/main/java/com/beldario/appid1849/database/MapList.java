/*
 * Directs the inherited helpers at map_list in a database opened through DbContext, and
 * createTable can build that table with an autoincrement id and map fields.
 */
package com.beldario.appid1849.database;

import android.content.Context;

public class MapList extends DbManager {

	public MapList(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE map_list ("
				+ "id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , "
				+ "map_id INTEGER , "
				+ "map_name TEXT, "
				+ "map_icon TEXT"
				+ ")";
	}

	@Override
	public String getTableName() {
		return "map_list";
	}
}
