/*
 * Directs the inherited helpers at table map_list_first in a database opened through DbContext at
 * version 1.
 */
package com.beldario.appid1849.database;

import android.content.Context;

public class MapListFirst extends DbManager {

	public MapListFirst(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getCreateTable() {
		return "";
	}

	@Override
	public String getTableName() {
		return "map_list_first";
	}
}
