/*
 * Opens the named database through DbContext and aims the inherited reads, writes and deletes at
 * the author table.
 */
package com.beldario.appid1849.database;

import android.content.Context;

public class MarkersLicense extends DbManager {
	public MarkersLicense(Context context, String dbName) {
		super(new DbContext(context), dbName);
	}

	@Override
	public String getCreateTable() {
		return "CREATE TABLE markers ("
				+ "id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , "
				+ "authorId, "
				+ "author, "
				+ "authorUrl, "
				+ "license)";
	}

	@Override
	public String getTableName() {
		return "author";
	}
}
