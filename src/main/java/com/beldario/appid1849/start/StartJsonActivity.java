/*
 * Fetches the menu JSON before handing control to checkDatabase. loadMainMenu downloads it in the
 * background with 10-second timeouts. On success, the JSON is stored in jsonData and passed to
 * menuHandler.processJson. On failure, badConnection is set so no database download is tried. If a
 * server build date is stored, checkDatabase then runs with jsonData still null and opens the main
 * screen. Otherwise the bundled asset JSON is tried, and verifyMarkersTable runs when that is
 * missing too.
 */
package com.beldario.appid1849.start;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.beldario.appid1849.helper.Settings;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Loads the center menu JSON from the network, falling back to stored data or the bundled asset,
 * then calls checkDatabase.
 */
public class StartJsonActivity extends StartInitActivity {
	private CenterMenuHandler menuHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		menuHandler = new CenterMenuHandler(this, preferences, appId);
	}

	protected void loadMainMenu() {
		Log.d("StartJsonActivity", "loadMainMenu");
		// An empty stored hash means a new user, which picks the analytics event name.
		if (oldHash.equals("")) {
			firebaseUtil.logEvent("start_loadMainMenu", new Bundle());
		}
		else {
			firebaseUtil.logEvent("start_old_loadMainMenu", new Bundle());
		}

		AsyncTask<String, Void, Object> getJson = new AsyncTask<String, Void, Object>() {
			@Override
			protected Object doInBackground(String... params) {
				return fetchJson(params);
			}

			// Returns the parsed JSON, or null for a non-success status, a network error or a
			// parse error; callers treat null as "no JSON".
			protected Object fetchJson(String... params) {
				final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS).build();
				try {

					Request request = new Request.Builder().url(params[0]).build();

					Response response = client.newCall(request).execute();

					if (!response.isSuccessful()) {
						Log.e("StartJsonActivity", "Response is NOT successful");
						response.close();
						return null;
					}

					String responseBody = response.body().string();
					JSONParser parser = new JSONParser();
					return parser.parse(responseBody);
				} catch (IOException e) {
					Log.e("StartJsonActivity", ""+e);
				} catch (ParseException e) {
					Log.e("StartJsonActivity", ""+e);
				}
				return null;
			}

			protected void onPostExecute(Object object) {
				Log.d("StartJsonActivity", "onPostExecute");
				if (object == null) {
					Log.d("StartJsonActivity", "No main json in web, try getting from asset");

					// Set before any fallback, so a later checkUrlAndDownload skips the download.
					badConnection = true;
					// A stored server build date means the database was set up from an earlier
					// JSON. checkDatabase is then called without new JSON and opens the main
					// screen.
					boolean hasJson = hasDbBuildDate();
					if (hasJson) {
						Log.d("StartJsonActivity", "Json inside");
						checkDatabase();
						return;
					}
					else {
						Log.d("StartJsonActivity", "No json inside");
						object = menuHandler.loadAssetJson();
						if (object == null) {
							Log.d("StartJsonActivity", "obj == null");
							// When the asset JSON is also missing, verifyMarkersTable either
							// throws or opens the main screen.
							verifyMarkersTable();
							return;
						}
					}
				}
				Log.d("StartJsonActivity", "Got json from network");
				jsonData = (JSONObject) object;
				menuHandler.processJson(jsonData);

				checkDatabase();
			}


		};
		Settings settings = new Settings();
		String jsonUrl = settings.getCenterMenuUrl(appId);
		Log.d("StartJsonActivity", "jsonUrl: " + jsonUrl);
		getJson.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jsonUrl);
	}

	/**
	 * True only when a non-empty server build date is stored for this app id.
	 */
	private boolean hasDbBuildDate() {
		String dateKey = "db_build_date_server_" + appId;
		String date = preferences.loadStringPreferences(dateKey);
		if (!date.isEmpty()) {
			return true;
		}
		return false;
	}
}
