/*
 * Directs the inherited helpers at table hotels in a database opened through DbContext, with no
 * create statement.
 */
package com.beldario.appid1849.database;

import android.content.Context;

public class HotelsTable extends DbManager {

	public HotelsTable(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getCreateTable() {
		return null;
	}

	@Override
	public String getTableName() {
		return "hotels";
	}
}
