/*
 * Turns a Bing geocoding JSON reply into AddressItem objects, one per entry in the resources array
 * of the first resource set, using the entry's name as the address. Coordinates come from the
 * entry's first geocode point. Entries whose point MapHelper.isPointInMap rejects are left out of
 * the result.
 */
package com.beldario.appid1849.network.address_search;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.beldario.appid1849.helper.LogUtils;
import com.beldario.appid1849.map_module.MapHelper;
import com.beldario.appid1849.map_module.search.AddressItem;

import java.util.ArrayList;

public final class BingResultParser {
    private final  static String LOG_TAG = "BingRequestListener";

    public BingResultParser() {

    }

    /**
     * Returns null for null, empty or syntactically invalid JSON, and an empty list when the
     * expected arrays are missing or empty.
     */
    public ArrayList<AddressItem> parseBingAddress(String jsonResponse) {
        if (jsonResponse == null || jsonResponse.equals("")) {
            return null;
        }

        ArrayList<AddressItem> addressItems = new ArrayList<>();
        JsonParser jsonParser = new JsonParser();
        JsonElement jsonElement;
        try {
            jsonElement = jsonParser.parse(jsonResponse);
        } catch (JsonSyntaxException e) {
            return null;
        }
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        if (jsonObject == null) {
            return addressItems;
        }
        Log.d(LOG_TAG, "json= " + jsonObject);

        JsonArray resourceSetsArray = jsonObject.getAsJsonArray("resourceSets");
        // Only index 0 of resourceSets is read; any further sets are ignored.
        if (resourceSetsArray != null && resourceSetsArray.size() > 0) {
            JsonObject resourceSet = resourceSetsArray.get(0).getAsJsonObject();
            if (resourceSet != null) {
                JsonArray resourcesArray = resourceSet.getAsJsonArray("resources");
                if (resourcesArray != null && resourcesArray.size() > 0) {
                    addressItems = new ArrayList<>();
                    for (int i = 0; i < resourcesArray.size(); i++) {
                        AddressItem addressItem = new AddressItem();
                        JsonObject resourcesItem = resourcesArray.get(i).getAsJsonObject();
                        LogUtils.debug(LOG_TAG, "resourcesItem: " + resourcesItem);
                        // Expects each resource to carry a name field; its string value becomes
                        // the address shown for the item.
                        addressItem.setAddress(resourcesItem.get("name").getAsString());
                        JsonArray geocodePoints = resourcesItem.getAsJsonArray("geocodePoints");
                        // An entry with no geocode points, or with fewer than two coordinates, is
                        // still added, but without latitude and longitude.
                        if (geocodePoints != null && geocodePoints.size() != 0) {
                            JsonObject geocodePointsItem = geocodePoints.get(0).getAsJsonObject();
                            JsonArray coordinates = geocodePointsItem.getAsJsonArray("coordinates");
                            LogUtils.debug(LOG_TAG, "coordinates: " + coordinates);
                            if (coordinates != null && coordinates.size() > 1) {
                                // The coordinates array is ordered latitude then longitude, so
                                // [52.5, 13.4] gives lat 52.5 and lon 13.4.
                                double lat = coordinates.get(0).getAsDouble();
                                double lon = coordinates.get(1).getAsDouble();
                                if(MapHelper.isPointInMap(lat, lon)) {
                                    LogUtils.debug(LOG_TAG, "Point on map");

                                    addressItem.setLatitude(lat);
                                    addressItem.setLongitude(lon);
                                } else {
                                    // Skips the add below, so results outside the map area never
                                    // reach the caller.
                                    continue;
                                }
                            }
                        }
                        addressItems.add(addressItem);
                    }
                }
            }
        }

        return addressItems;
    }
}
