/*
 * Turns a Yandex geocoder JSON reply into AddressItem objects by walking response,
 * GeoObjectCollection and featureMember, making one item per GeoObject. The address is the
 * GeocoderMetaData text, and the coordinates are split out of the Point pos string. Items whose
 * point MapHelper.isPointInMap rejects are dropped, while items without a Point are kept without
 * coordinates.
 */
package com.beldario.appid1849.network.address_search;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.beldario.appid1849.map_module.MapHelper;
import com.beldario.appid1849.map_module.search.AddressItem;

import java.util.ArrayList;

public class YandexResultParser {
    private final  static String LOG_TAG = "YandexResultParser";

    public YandexResultParser() {

    }

    /**
     * Returns null for null, empty or unparseable JSON, and an empty list when the response,
     * collection or featureMember nodes are absent.
     */
    public ArrayList<AddressItem> parseYandexAddress(String jsonResponse) {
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

        JsonObject response = jsonObject.getAsJsonObject("response");
        if (response != null) {
            JsonObject geoObjectCollection = response.getAsJsonObject("GeoObjectCollection");
            if (geoObjectCollection != null) {
                JsonArray featureMembers = geoObjectCollection.getAsJsonArray("featureMember");
                if (featureMembers != null) {
                    // Starts again from an empty list; members are then processed in the order the
                    // reply lists them.
                    addressItems = new ArrayList<>();
                    int featureMembersCount = featureMembers.size();
                    for (int i = 0; i < featureMembersCount; i++) {
                        JsonObject featureMember = featureMembers.get(i).getAsJsonObject();
                        if (featureMember == null) {
                            continue;
                        }
                        JsonObject geoObject = featureMember.get("GeoObject").getAsJsonObject();
                        if (geoObject == null) {
                            continue;
                        }
                        AddressItem addressItem = new AddressItem();
                        // The address comes from metaDataProperty, then GeocoderMetaData, then its
                        // text field.
                        JsonObject metaDataProperty = geoObject.get("metaDataProperty").getAsJsonObject();
                        if (metaDataProperty != null) {
                            JsonObject geocoderMetaData = metaDataProperty.get("GeocoderMetaData").getAsJsonObject();
                            if (geocoderMetaData != null) {
                                String adress = geocoderMetaData.get("text").getAsString();
                                addressItem.setAddress(adress);
                            }
                        }
                        // Point is optional: without it the item is added with only its address.
                        JsonObject point = geoObject.getAsJsonObject("Point");
                        if (point != null) {
                            String coordinates = point.get("pos").getAsString();
                            if (coordinates != null) {
                                // "pos" holds "longitude latitude" separated by a space
                                boolean isLong = true;
                                String longitudeString = "";
                                String latitudeString = "";
                                // Characters before the first space go to longitude, and all
                                // non-space characters after it go to latitude. For example,
                                // "37.62 55.75" gives longitude 37.62 and latitude 55.75; any
                                // further spaces are dropped.
                                for (int j = 0; j < coordinates.length(); j++) {
                                    char ch = coordinates.charAt(j);
                                    if (ch == ' ') {
                                        isLong = false;
                                        continue;
                                    }
                                    if (isLong) {
                                        longitudeString += ch;
                                    } else {
                                        latitudeString += ch;
                                    }
                                }
                                Log.d(LOG_TAG, "longitudeString= " + longitudeString);
                                Log.d(LOG_TAG, "latitudeString= " + latitudeString);
                                // A part that does not parse as a number stays 0, so a malformed
                                // pos yields 0 for that axis before the map check.
                                double latitude = 0, longitude = 0;
                                try {
                                    latitude = Double.parseDouble(latitudeString);
                                } catch (NumberFormatException e) {

                                }
                                try {
                                    longitude = Double.parseDouble(longitudeString);
                                } catch (NumberFormatException e) {

                                }
                                // MapHelper.isPointInMap takes latitude first; points it rejects
                                // skip the add below, so the item is dropped.
                                if(MapHelper.isPointInMap(latitude, longitude)) {
                                    addressItem.setLatitude(latitude);
                                    addressItem.setLongitude(longitude);
                                } else {
                                    continue;
                                }
                            }
                        }

                        // Reached only when there is no Point, or when the point passed the map
                        // check.
                        addressItems.add(addressItem);
                    }
                }
            }
        }

        return addressItems;
    }
}
