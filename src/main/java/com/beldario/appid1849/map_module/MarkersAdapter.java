/*
 * Feeds a ListView from a MarkersSorted array. A row whose item is null becomes a native ad view,
 * and any other row becomes a marker row with name, icon, distance, map name, description and a
 * favorite star. The constructor reads the theme's main color, notes whether the user has any
 * saved routes, and shows the favorite count on the optional circle views. Those views are also
 * passed, with the routes flag, to FavoriteHelper's star click listener. Map names are cached per
 * map_id across rows, and tapping a row does something only inside FavoriteListActivity, where it
 * returns the marker as the activity's result.
 */
package com.beldario.appid1849.map_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1849.R;
import com.beldario.appid1849.ads.NativeAdProvider;
import com.beldario.appid1849.database.MapList;
import com.beldario.appid1849.database.RouteTable;
import com.beldario.appid1849.helper.FlurryUtil;
import com.beldario.appid1849.helper.Settings;
import com.beldario.appid1849.theme.BackgroundColorProvider;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Locale;

public class MarkersAdapter extends BaseAdapter {

    Context context;

    CircleView circleView;
    CircleSmallView circleSmallView;


    MarkersSorted[] array;

    NativeAdProvider nativeAdsHelper;

    FavoriteHelper favoriteHelper;
    /**
     * Route rows by id, or null when the route table does not exist; after construction only
     * isUserHaveRoutes is read from them.
     */
    SparseArray<HashMap<String, String>> routes;
    boolean isUserHaveRoutes = false;

    int mainColor;
    /**
     * Cache from map_id to map name, filled by getTypeByMapId and kept for the adapter's lifetime.
     */
    HashMap<String, String> itemTypes = new HashMap<>();

    public MarkersAdapter(Context context, MarkersSorted[] array, CircleView circleView,
                          CircleSmallView circleSmallView) {
        this.context = context;
        this.array = array;

        BackgroundColorProvider backgroundColorProvider = new BackgroundColorProvider(this.context);
        mainColor = backgroundColorProvider.getMainColor();

        this.circleView = circleView;
        this.circleSmallView = circleSmallView;

        RouteTable userRoutesTable = new RouteTable(this.context);
        // When the table is missing, routes stays null and isUserHaveRoutes stays false.
        if(userRoutesTable.isTableExists()){
            routes = userRoutesTable.select(
                    new String[]{"id", "name"},
                    "id ASC");
            if(routes.size() > 0) {
                isUserHaveRoutes = true;
            }
        }
        userRoutesTable.closeDatabase();

        favoriteHelper = new FavoriteHelper(this.context);
        int countFavorite = favoriteHelper.getFavoriteCount();
        if(circleView != null) {
            circleView.setCircleText(countFavorite + "");
            // With no favorites the big circle shows 0 and starts vibrating.
            if(countFavorite == 0) {
                circleView.startVibration();
            }
        }
        if(circleSmallView != null){
            // The small circle is shown only when favorites exist but no route does.
            if(countFavorite > 0 && !isUserHaveRoutes) {
                circleSmallView.showCircleWithAnimate();
            }
        }

        nativeAdsHelper = new NativeAdProvider(this.context);

        Log.d("MarkersAdapter", "array.length 1 = " + array.length);
    }

    @Override
    public int getCount() {
        return array.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final HashMap<String, String> item = array[position].item;
        if (item == null) {
            View adView = null;
            try {
                // If the ad provider throws IllegalArgumentException, the error is reported and an
                // empty TextView takes the ad's place.
                adView = nativeAdsHelper.createAdView(inflater, parent);
            } catch (IllegalArgumentException e) {
                FlurryUtil.onError("ads", "getAdForList", e);
                TextView textView = new TextView(context);
                return textView;
            }
            return adView;
        } else {

            ViewHolder viewHolder = new ViewHolder();

            // A recycled FrameLayout is not reused as a marker row; a fresh row is inflated
            // instead.
            if (view == null || view instanceof FrameLayout){
                view = inflater.inflate(R.layout.contacts_listview_item, parent, false);
            }

            viewHolder.title = (TextView) view.findViewById(R.id.contacts_listview_title);
            viewHolder.icon = (ImageView) view.findViewById(R.id.contacts_listview_icon);
            viewHolder.distanceTv = (TextView) view.findViewById(R.id.contacts_listview_cite);
            viewHolder.itemType = (TextView) view.findViewById(R.id.contacts_listview_type);
            viewHolder.descriptionTv = (TextView) view.findViewById(R.id.markers_adapter_description);
            viewHolder.favoriteButton = (ImageView) view.findViewById(R.id.contacts_listview_favorite_button);


            String name = item.get("name");
            if (name != null) {
                viewHolder.title.setText(name);
            }

            String iconUrl = item.get("icon_url");
            if (iconUrl != null && !iconUrl.equals("")) {
                viewHolder.icon.setVisibility(View.VISIBLE);
                // Picasso loads the icon asynchronously, showing the placeholder until it arrives.
                Picasso
                        .with(context)
                        .load(iconUrl)
                        .placeholder(R.drawable.ic_noimage_small)
                        .into(viewHolder.icon);
            } else {
                viewHolder.icon.setVisibility(View.GONE);
            }

            // A distance of exactly 0 means no location was given, so the distance text is cleared.
            if(array[position].distance != 0) {
                // ISO country code of the United Kingdom is "GB"
                if (Locale.getDefault().getCountry().equals("US") || Locale.getDefault().getCountry().equals("GB")) {
                    // Kilometres to miles: 2.5 km becomes about 1.553, shown as "1.55".
                    double miles = (array[position].distance) / 1.609344;
                    viewHolder.distanceTv.setText(String.format("%.2f", (float) miles) + " "
                            + context.getString(R.string.default_mills));
                } else {
                    // Formatted with the default locale, so some locales show a comma as the
                    // decimal separator, as in "2,50".
                    viewHolder.distanceTv.setText(String.format("%.2f", array[position].distance) + " "
                            + context.getString(R.string.default_kilometers));
                }
                viewHolder.distanceTv.setTextColor(mainColor);
            } else {
                viewHolder.distanceTv.setText("");
            }
            // This is null when the map name lookup finds nothing, and the text view then shows
            // nothing.
            String type = getTypeByMapId(item.get("map_id"));
            viewHolder.itemType.setText(type);

            String markerDescription = item.get("description");
            if(markerDescription != null && !markerDescription.equals("")) {
                viewHolder.descriptionTv.setVisibility(View.VISIBLE);
                viewHolder.descriptionTv.setText(markerDescription);
            }else {
                viewHolder.descriptionTv.setVisibility(View.GONE);
            }



            // The star shows whether this server_id is stored as a favorite, and the click
            // listener is set again on each bind because rows are recycled.
            boolean isFavorite = favoriteHelper.checkObjectIdInDBFast(item.get("server_id"));
            if(isFavorite){
                Picasso.with(context)
                        .load(R.drawable.ic_star_black_36dp)
                        .into(viewHolder.favoriteButton);
            }else{
                Picasso.with(context)
                        .load(R.drawable.ic_star_border_black_36dp)
                        .into(viewHolder.favoriteButton);
            }
            favoriteHelper.setOnClickListenerFromMarkers(viewHolder.favoriteButton, item,
                    circleView, circleSmallView, isUserHaveRoutes);


            // The listener captures this row's item and replaces any listener left by an earlier
            // binding of the view.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    open(item);
                }
            });


        }
        return view;
    }

    static class ViewHolder {
        TextView title, distanceTv, descriptionTv, itemType;
        ImageView icon, favoriteButton;
    }


    /**
     * Returns "" for a null or empty map_id. Otherwise it returns the cached name, or looks up
     * map_name in the MapList table of the database file named by Settings and caches it on
     * success. A lookup that finds no row is not cached, returns null, and repeats on the next
     * call.
     */
    private String getTypeByMapId(String mapId) {
        String itemType = "";
        if (mapId != null && !mapId.equals("")) {
            itemType = itemTypes.get(mapId);

            if(itemType == null || itemType.equals("")) {
                String dbFileName = new Settings().getDbFileName(context, "MarkersAdapter");
                MapList mapListTable = new MapList(context, dbFileName);
                if (mapListTable.isTableExists()) {
                    SparseArray<HashMap<String, String>> mapListArray =
                            mapListTable.select(
                                    new String[]{"map_name"}, "map_id=?", new String[]{mapId},
                                    null, null, null, null
                            );
                    if (mapListArray != null && mapListArray.size() > 0) {
                        itemType = mapListArray.get(0).get("map_name");
                        itemTypes.put(mapId, itemType);
                    }
                }
                mapListTable.closeDatabase();
            }
        }
        return itemType;
    }



    private void open(HashMap<String, String> item){
        // The context must be an Activity, or this cast throws.
        Activity activity = (Activity) context;
        if(activity instanceof FavoriteListActivity) {
            Intent intent = new Intent();
            // Double.valueOf parses the stored coordinate strings, so the result carries doubles.
            intent.putExtra("latitude", Double.valueOf(item.get("latitude")));
            intent.putExtra("longitude", Double.valueOf(item.get("longitude")));
            intent.putExtra("name", item.get("name"));
            intent.putExtra("search_server_id", item.get("server_id"));


            // Whoever started FavoriteListActivity gets RESULT_OK with these extras once the
            // activity finishes.
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }
}
