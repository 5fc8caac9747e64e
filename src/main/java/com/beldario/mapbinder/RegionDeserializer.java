/*
 * Builds a RegionInfo from one JSON object for Gson. It reads three string fields, the four
 * doubles c1 to c4 and the s_mb size as a float, then passes them to the constructor in that
 * order.
 */
package com.beldario.mapbinder;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class RegionDeserializer implements JsonDeserializer{

        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            return parseRegion(json, typeOfT, context);
        }



    public RegionInfo parseRegion(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            // A non-object element makes getAsJsonObject throw, and a missing field makes get
            // return null, so the following getAs call throws; every field is required.
            final JsonObject jsonObject = json.getAsJsonObject();

            final String name = jsonObject.get("name").getAsString();
            final String country = jsonObject.get("country").getAsString();
            final String id = jsonObject.get("id").getAsString();

            final double c1 = jsonObject.get("c1").getAsDouble();
            final double c2 = jsonObject.get("c2").getAsDouble();
            final double c3 = jsonObject.get("c3").getAsDouble();
            final double c4 = jsonObject.get("c4").getAsDouble();
            final float size = jsonObject.get("s_mb").getAsFloat();

            return new RegionInfo(name, country, id, c1, c2, c3, c4, size);
        }
}
