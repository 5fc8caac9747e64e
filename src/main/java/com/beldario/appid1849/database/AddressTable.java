/*
 * Points the inherited queries and writes at table addr_search in a database opened through
 * DbContext, and gives no create statement.
 */
package com.beldario.appid1849.database;

import android.content.Context;

public class AddressTable extends DbManager {

	public AddressTable(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getCreateTable() {
		return null;
	}

	@Override
	public String getTableName() {
		return "addr_search";
	}
}
