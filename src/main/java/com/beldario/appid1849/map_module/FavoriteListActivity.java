/*
 * Lists the user's favorite markers for the current app, read from the user table, and shows a tip
 * instead when there are none. The preference manager created in attachBaseContext, which Android
 * calls before onCreate, is reused in onCreate to give MapHelper.sortData its saved sort type.
 * Tapping a row makes MarkersAdapter hand the marker back as this activity's result and close it.
 */
package com.beldario.appid1849.map_module;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.appid1849.R;
import com.beldario.appid1849.activities.BaseActivity;
import com.beldario.appid1849.database.DbManager;
import com.beldario.appid1849.database.UserTable;
import com.beldario.appid1849.helper.MyContextWrapper;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.helper.Settings;

import java.util.HashMap;

public class FavoriteListActivity extends BaseActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        myPreferencesManager = new MyPreferencesManager(newBase);
        // An empty saved language keeps the system locale; any other value wraps the context so
        // resources resolve in that language.
        String userLangPref = myPreferencesManager.loadStringPreferences("user_lang_pref");
        if(!userLangPref.isEmpty()){
            super.attachBaseContext(MyContextWrapper.wrap(newBase, userLangPref));
        }else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void setTag() {
        TAG = "FavoriteListActivity";
    }

    @Override
    public void setActionBarTitle() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_listview);

        final TextView noMarkers = (TextView) findViewById(R.id.map_listView_no_user_markers_tip);
        final ListView listView = (ListView) findViewById(R.id.map_listView);
        listView.setPadding(0, 0, 0, 0);
        DbManager userTable = new UserTable(this);
        String appId = new Settings().getAppId(this);
        // Only rows flagged favorite "1" for this app id are read, ordered by id.
        SparseArray<HashMap<String, String>> favoriteMarkers = userTable.select(
                new String[]{"latitude", "longitude",
                        "name", "icon_url", "server_id",
                        "more_info_url", "favorite", "id",
                        "map_id", "map_name", "author"},
                "favorite=? AND app_id=?", new String[]{"1", appId},
                null, null, "id", null);
        if(favoriteMarkers != null && favoriteMarkers.size() > 0) {
            noMarkers.setVisibility(View.GONE);
            MapHelper mapHelper = new MapHelper(myPreferencesManager);
            // With no location every distance is 0 and no row carries "recommended", so under the
            // default sort type the stable sort leaves the rows in id order.
            MarkersSorted[] markersArray = mapHelper.sortData(null, favoriteMarkers);
            listView.setAdapter(new MarkersAdapter(FavoriteListActivity.this, markersArray, null, null));
        }else{
            noMarkers.setVisibility(View.VISIBLE);
        }
        userTable.closeDatabase();
    }

}
