/*
 * Reads and toggles the favorite flag of server objects in the user table, always scoped to this
 * app's id. Every query opens the table, creates it if it is missing and closes it again, so no
 * connection stays open between calls. The star listener ties these together: it reads the stored
 * state, writes the opposite, then counts again to refresh the star icon and the badges.
 */
package com.beldario.appid1849.map_module;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.beldario.appid1849.R;
import com.beldario.appid1849.database.UserTable;
import com.beldario.appid1849.helper.Settings;

import java.util.HashMap;

/**
 * Favorites of this app: rows of user_db's markers table with favorite=1 and this app id (the rows
 * FavoriteListActivity lists).
 */
public class FavoriteHelper {
    private final Context context;
    private final String appId;

    public FavoriteHelper(Context context) {
        this.context = context;
        // Read once here and reused by every query of this instance.
        appId = new Settings().getAppId(context);
    }

    /**
     * Counts by fetching the id of every matching row and taking the size of the result.
     */
    public int getFavoriteCount() {
        UserTable userTable = new UserTable(context);
        userTable.createTableIfNotExists();
        int count = userTable.select(new String[]{"id"}, "favorite=? AND app_id=?", new String[]{"1", appId}).size();
        userTable.closeDatabase();
        return count;
    }

    /**
     * True only for a row with this server id that is marked favorite under this app id; a
     * favorite saved under another app id reads as false.
     */
    public boolean checkObjectIdInDBFast(String serverId) {
        UserTable userTable = new UserTable(context);
        userTable.createTableIfNotExists();
        boolean favorite = userTable.select(new String[]{"id"}, "favorite=? AND app_id=? AND server_id=?",
                new String[]{"1", appId, serverId}).size() > 0;
        userTable.closeDatabase();
        return favorite;
    }

    /**
     * The star adds the item to the favorites or takes it out, and updates the count badge and the
     * hint circle when they are shown.
     */
    public void setOnClickListenerFromMarkers(final ImageView star, final HashMap<String, String> item,
                                              final CircleView circleView, final CircleSmallView circleSmallView,
                                              final boolean isUserHaveRoutes) {
        star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the opposite of what the table holds, not of the icon, so a
                // star drawn out of step still flips the stored value.
                boolean favorite = !checkObjectIdInDBFast(item.get("server_id"));
                setFavorite(item, favorite);
                star.setImageResource(favorite ? R.drawable.ic_star_black_36dp : R.drawable.ic_star_border_black_36dp);
                int count = getFavoriteCount();
                if (circleView != null) {
                    circleView.setCircleText(String.valueOf(count));
                }
                // The hint circle only ever grows in here; a count that drops to 0 does not hide
                // it.
                if (circleSmallView != null && count > 0 && !isUserHaveRoutes) {
                    circleSmallView.showCircleWithAnimate();
                }
            }
        });
    }

    private void setFavorite(HashMap<String, String> item, boolean favorite) {
        UserTable userTable = new UserTable(context);
        userTable.createTableIfNotExists();
        String[] serverId = {item.get("server_id")};
        ContentValues values = new ContentValues();
        values.put("favorite", favorite ? 1 : 0);
        values.put("app_id", appId);
        // The existence check ignores app_id, so a row saved under another app id is updated and
        // takes this app id instead of getting a second row.
        if (userTable.select(new String[]{"id"}, "server_id=?", serverId).size() > 0) {
            // Unfavoring keeps the row: it may be one of the user's own points.
            userTable.update(values, "server_id=?", serverId);
        } else {
            // A new row copies these columns from the item; a key missing from the item is stored
            // as null.
            for (String column : new String[]{"latitude", "longitude", "name", "icon_url", "server_id", "map_id"}) {
                values.put(column, item.get(column));
            }
            // Marks the new row as a server object, not one of the user's own points.
            values.put("user_point", 0);
            userTable.insert(values);
        }
        userTable.closeDatabase();
    }
}
