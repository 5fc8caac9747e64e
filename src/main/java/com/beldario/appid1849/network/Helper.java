/*
 * Reads a Retrofit Response body into a String through StringConverter, logging each step. It
 * returns null when there is no response, no body, or conversion fails.
 */
package com.beldario.appid1849.network;

import android.util.Log;

import java.io.IOException;

import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.mime.TypedInput;

public class Helper {
    static final String LOG_TAG = "Network Helper";

    /**
     * Returns null for a null response or a response without a body. Otherwise it returns the
     * whole body text, with a line separator after every line as StringConverter.fromStream
     * produces it; the one-argument fromBody returns null if reading fails.
     */
    public String getMyBodyString(Response response) throws IOException {
        if (response == null) {
            return null;
        }

        Log.d(LOG_TAG, "response = " + response);
        try {
            StringConverter stringConverter = new StringConverter();
            Log.d(LOG_TAG, "stringConverter = " + stringConverter);
            TypedInput typedInput = response.getBody();
            Log.d(LOG_TAG, "typedInput = " + typedInput);
            if (typedInput != null) {
                String bodyString = stringConverter.fromBody(typedInput);
                Log.d(LOG_TAG, "body = " + bodyString);
                return bodyString;
            }
            return null;
        } catch (ConversionException exCon) {
            Log.d(LOG_TAG, "ConversionException");
        }
        return null;
    }
}
