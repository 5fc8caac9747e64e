/*
 * Converts a Retrofit TypedInput body to a String by reading its stream line by line; only the
 * reading direction produces data, since toBody yields null. The Converter-interface fromBody
 * reports read failures as ConversionException, while the one-argument overload used by Helper
 * returns null instead.
 */
package com.beldario.appid1849.network;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class StringConverter implements Converter {
    static final String LOG_TAG = "StringConverter";

    @Override
    public Object fromBody(TypedInput typedInput, Type type) throws ConversionException {
        String string = null;
        try {
            string = StringConverter.fromStream(typedInput.in());
        } catch (IOException e) {
            throw new ConversionException(e);
        }
        return string;
    }

    public String fromBody(TypedInput typedInput) throws ConversionException {
        String string = null;
        try {
            Log.d(LOG_TAG, "Point 10");
            string = StringConverter.fromStream(typedInput.in());
        } catch (IOException e) {

        }
        return string;
    }

    @Override
    public TypedOutput toBody(Object o) {
        return null;
    }

    /**
     * Reads to the end of the stream with the platform default charset and appends the system line
     * separator after every line. Input with lines a and b therefore yields a, separator, b,
     * separator, and an empty stream gives an empty string; the stream is closed afterwards.
     */
    public static String fromStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String newLine = System.getProperty("line.separator");
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line);
            out.append(newLine);
        }
        in.close();
        reader.close();
        return out.toString();
    }
}
