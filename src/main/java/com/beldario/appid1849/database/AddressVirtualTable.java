/*
 * Binds the inherited read, write and delete helpers to table addr_search_virtual in a database
 * opened through DbContext, with no create statement supplied.
 */
package com.beldario.appid1849.database;

import android.content.Context;

public class AddressVirtualTable extends DbManager {
    public AddressVirtualTable(Context context, String dbName) {
        super(new DbContext(context), dbName);
    }

    @Override
    public String getCreateTable() {
        return null;
    }

    @Override
    public String getTableName() {
        return "addr_search_virtual";
    }
}
