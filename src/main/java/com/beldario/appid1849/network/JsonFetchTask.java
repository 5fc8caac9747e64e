package com.beldario.appid1849.network;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the JSON at the given url off the main thread and hands it to onSuccess, or calls
 * onFailure on a network error, an unsuccessful status or a body that is not JSON.
 */
public abstract class JsonFetchTask extends AsyncTask<String, Void, JsonElement> {

    public abstract void onSuccess(JsonElement response);

    public abstract void onFailure();

    @Override
    protected JsonElement doInBackground(String... urls) {
        // A new client is built for each fetch, with 10 second connect and read limits.
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();
        // Only the first url is used. The try closes the response on every path.
        try (Response response = client.newCall(new Request.Builder().url(urls[0]).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            // A body that is not JSON throws, and the catch below turns that into null.
            return new JsonParser().parse(response.body().string());
        } catch (Exception e) {
            Log.d("JsonFetchTask", "fetch failed: " + urls[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(JsonElement result) {
        // Null stands for every failure. This runs on the main thread.
        if (result == null) {
            onFailure();
        } else {
            onSuccess(result);
        }
    }
}
