/*
 * Runs the launch screen, which decides whether the SQLite database must be downloaded before
 * leaving for the search screen. onCreate builds the helpers and views, then loads the hash stored
 * for this app id, which tells a new user (empty hash) from an old one. Once jsonData has been
 * set, checkDatabase picks a path. A new user either uses patch expansion files or downloads the
 * database. An old user downloads only when the update flag is set. Each download step checks
 * connection, permission, URL reachability and free space, and every failure falls back to
 * openMainScreen.
 */
package com.beldario.appid1849.start;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid1849.R;
import com.beldario.appid1849.activities.SearchGlActivity;
import com.beldario.appid1849.database.MarkersTable;
import com.beldario.appid1849.expansion.StartHelper;
import com.beldario.appid1849.helper.DownloadHelper;
import com.beldario.appid1849.helper.FirebaseUtil;
import com.beldario.appid1849.helper.Helper;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.helper.ProgressManager;
import com.beldario.appid1849.helper.Settings;
import com.beldario.appid1849.objects.MyGeoPoint;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.simple.JSONObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

public class StartInitActivity extends Activity {

	protected String appId = "";
	protected MyPreferencesManager preferences;
	protected FirebaseUtil firebaseUtil;
	private ProgressBar progressBar;
	public android.support.b.a.a.a_2 logger = new android.support.b.a.a.a_2("StartInitActivity");
	/**
	 * Several async paths can reach openMainScreen, and this flag makes its work run at most once.
	 */
	protected boolean finished = false;
	private Intent mainIntent;

	private Helper helper;
	protected StartHelper expansionFiles;
	protected ProgressManager progressManager;
	protected ProgressBar dbProgressBar;
	protected TextView dbProgressText;
	protected float dbSize;
	protected TextView launchStatusView;
	/**
	 * Expected to be set before checkDatabase runs; while it is null, checkDatabase goes straight
	 * to the main screen.
	 */
	protected JSONObject jsonData;
	public DownloadHelper downloadHelper;
	private StartDownloadReceiver downloadReceiver;
	/**
	 * Empty means no database hash is stored for this app id, which selects the new-user path and
	 * the non-"old" analytics event names.
	 */
	protected String oldHash = "";
	private String sqliteHash;
	/**
	 * When true, checkUrlAndDownload skips all network work and opens the main screen.
	 */
	protected boolean badConnection = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);

		firebaseUtil = new FirebaseUtil();
		appId = new Settings().getAppId(this);
		helper = new Helper(this);

		expansionFiles = new StartHelper(this, appId, preferences) {
			// Unzip progress is reported off the UI thread, so the text update is posted with
			// runOnUiThread.
			public void updateZipStatus(final String zipPercent) {
				StartInitActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						if (launchStatusView != null) {
							launchStatusView.setText("Unzip: " + zipPercent);
						}
					}
				});
			}
		};
		progressManager = new ProgressManager(this, preferences);

		progressBar = (ProgressBar) findViewById(R.id.start_progressBar);
		dbProgressBar = (ProgressBar) findViewById(R.id.start_progressBarDb);
		dbProgressText = (TextView)findViewById(R.id.start_progressBarDb_int);
		mainIntent = new Intent(this, SearchGlActivity.class);
		launchStatusView = (TextView) findViewById(R.id.start_launchstatus);

		downloadHelper = new DownloadHelper(StartInitActivity.this);

		//Идет работа с флагом старого пользователя
		downloadReceiver = new StartDownloadReceiver(StartInitActivity.this, downloadHelper, preferences, firebaseUtil);
		// The key includes the app id, so each app id keeps its own stored hash.
		String oldHashKey = "sqlite_hash_"+appId;
		oldHash = preferences.loadStringPreferences(oldHashKey);
		downloadReceiver.setOldHash(oldHash);
	}

	/**
	 * Chooses between downloading the database and opening the main screen, using jsonData, the
	 * stored hash and stored preferences.
	 */
	protected void checkDatabase() {
		Log.d("StartInitActivity", "Проверяем, что с БД");
		if (oldHash.equals("")) {
			firebaseUtil.logEvent("start_checkIsDbUpdateNeed", new Bundle());
		}
		else {
			firebaseUtil.logEvent("start_old_checkIsDbUpdateNeed", new Bundle());
		}
		dbSize = preferences.loadFloatPreferences("db_size_server");
		String sqliteUrl = new Settings().getSqliteUrl(StartInitActivity.this);

		if (jsonData == null) {
			Log.d("StartInitActivity", "Есть json, но нет БД");
			openMainScreen();
			return;
		}
		// sqliteHash is only overwritten when the JSON has the key, so a missing key keeps the
		// earlier value, which is null on first use.
		Object object = jsonData.get("sqlite_hash");
		if (object != null) {
			sqliteHash = object.toString();
		}
		if (sqliteHash != null) {
			downloadReceiver.setSqliteHash(sqliteHash);
		}
		if (oldHash.equals("")) {
			Log.d("StartInitActivity", "newUserCase");
			checkPatchesOrDownload(sqliteUrl);
		}
		else {
			// Only a stored value of exactly 1 counts as "update needed"; any other value opens
			// the main screen with the current database.
			boolean isDbNeedUpdate = preferences.loadIntPreferences("is_db_need_update") == 1;
			if (isDbNeedUpdate) {
				checkUrlAndDownload(dbSize, sqliteUrl);
			}
			else {
				Log.d("StartInitActivity", "oldHash: "+ oldHash);
				openMainScreen();
			}
		}
	}

	protected void openMainScreen() {
		if (!finished) {
			finished = true;
			progressBar.setProgress(100);
			// Written on every exit through this method, whichever branch follows.
			preferences.saveIntPreferences("map_setting_type_user", 2);

			boolean is_need_easymap_activity = getIntent().getBooleanExtra("is_need_easymap_activity", false);
			boolean refreshMap = getIntent().getBooleanExtra("refresh_map", false);

			mainIntent.putExtra("refresh_map", refreshMap);

			// The geo point is passed on as four separate extras rather than as the serialized
			// object.
			Serializable myGeoPoint = getIntent().getSerializableExtra("my_geo_point");
			if (myGeoPoint != null) {
				MyGeoPoint geoPoint = (MyGeoPoint) myGeoPoint;
				mainIntent.putExtra("zoom", geoPoint.getZoom());
				mainIntent.putExtra("label", geoPoint.getLabel());
				mainIntent.putExtra("latitude", geoPoint.getLatitude());
				mainIntent.putExtra("longitude", geoPoint.getLongitude());
			}

			// SearchGlActivity is started only when the caller asked for it with this extra;
			// otherwise the activity just finishes.
			if (is_need_easymap_activity) {
				Log.d("StartInitActivity", "Start MainActivity");
				try {
					mainIntent.putExtra("map_trigger", "offline_map");
					if (oldHash.equals("")) {
						mainIntent.putExtra("is_new_from_start", true);
					} else {
						mainIntent.putExtra("is_old_from_start", true);
					}
					startActivity(mainIntent);
					finish();
				} catch (	IllegalArgumentException e) {
					Log.e("StartInitActivity", ""+e.getMessage());
				}
			}
			else {
				finish();
			}

			// unregisterReceiver throws IllegalArgumentException if the receiver was never
			// registered, which happens whenever no download started, so that case is ignored.
			if (downloadReceiver != null)
				try {
					unregisterReceiver(downloadReceiver);
				} catch (IllegalArgumentException e) {
				}
		}
	}

	/**
	 * Marks the current server hash as installed: it stores the hash, clears the update flag and
	 * copies the build date. Nothing is saved when the hash is null or empty.
	 */
	private void saveDownloadedHash() {
		if (sqliteHash != null && !sqliteHash.equals("")) {
			String hashKey = "sqlite_hash_" + new Settings().getAppId(this);
			preferences.saveStringPreferences(hashKey, sqliteHash);
			preferences.saveIntPreferences("is_db_need_update", 0);
			copyBuildDate();
		}
	}

	/**
	 * Copies the server build date to the device key only when a non-empty date is stored.
	 */
	private void copyBuildDate() {
		String dateKey = "db_build_date_server_" + appId;
		String date = preferences.loadStringPreferences(dateKey);
		if (!date.isEmpty()) {
			dateKey = "db_build_date_device_" + appId;
			preferences.saveStringPreferences(dateKey, date);
		}
	}

	/**
	 * If patch expansion files exist, the database is treated as already present and no download
	 * is made.
	 */
	private void checkPatchesOrDownload(String sqliteUrl) {
		if (expansionFiles.getAPKExpansionFiles("patch").isEmpty()) {
			checkUrlAndDownload(dbSize, sqliteUrl);
		} else {
			saveDownloadedHash();
			openMainScreen();
		}
	}

	/**
	 * Checks the guards in order before any download: bad connection, storage permission, empty
	 * URL, then an async reachability check. Each failed guard opens the main screen.
	 */
	protected void checkUrlAndDownload(float dbSize, String sqliteUrl) {
		Log.d("StartInitActivity", "sqliteUrl: " + sqliteUrl);

		if (badConnection) {
			Log.d("StartInitActivity", "Skip downloading, bad internet connection");
			openMainScreen();
			return;
		}
		// Below Android M, storage permission is granted at install, so the runtime check applies
		// only from M onward.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			if (sqliteUrl == null || sqliteUrl.equals("")) {
				openMainScreen();
			} else {
				new AsyncTask<String, Void, Boolean>() {
					// Sends a GET and closes the body at once to free the connection. It returns
					// true only for a successful status, and false on any IOException.
					private Boolean checkUrlExists(String... params) {
						OkHttpClient client = new OkHttpClient();
						try {
							Request request = new Request.Builder().url(params[0]).build();
							Response response = client.newCall(request).execute();
							response.body().close();

							if (response.isSuccessful()) {
								return true;
							} else {
								return false;
							}
						} catch (IOException e) {
							return false;
						}
					}

					@Override
					protected Boolean doInBackground(String... params) {
						return checkUrlExists(params);
					}

					@Override
					protected void onPostExecute(Boolean result) {
						Log.d("StartInitActivity", "onPostExecute");
						if (result) {
							if (!helper.isHaveFreeSpaceForDb(preferences)) {
								// The size is divided by 1024 twice, so a value of 52428800 shows
								// as "50 Mb".
								Toast.makeText(StartInitActivity.this, "Error. No free space. You need: " + helper.getDbSize(preferences) / 1024 / 1024 + " Mb.", Toast.LENGTH_LONG).show();
								openMainScreen();

								firebaseUtil.logEvent("new_user_db_noFreeSpace", new Bundle());
							} else {
								// The receiver is registered before the download starts, so the
								// completion and notification-click broadcasts are not missed.
								IntentFilter intentFilter = new IntentFilter();
								intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
								intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
								registerReceiver(downloadReceiver, intentFilter);
								continueDownload(dbSize, sqliteUrl);
							}
						} else {
							openMainScreen();
						}
					}

				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sqliteUrl);
			}
		}
		else {
			openMainScreen();
		}
	}

	private void continueDownload(float dbSize, String sqliteUrl) {
		Log.d("StartInitActivity", "continueDownload");
		firebaseUtil.logEvent("new_user_db_continueDownload", new Bundle());
		try {
			logger.a();
			downloadHelper.startDownloadSQLite(sqliteUrl);
		} catch (IllegalStateException e) {
			Log.e("StartInitActivity", e.getMessage());
			openMainScreen();
		}
		dbProgressBar.setVisibility(View.VISIBLE);
		dbProgressText.setVisibility(View.VISIBLE);
		// Starts polling the database download into the progress views.
		progressManager.startProgress(dbProgressBar, dbProgressText, null, DownloadHelper.DB);
	}

	protected void setLaunchStatus(String msg) {
		launchStatusView.setText(msg);
	}


	/**
	 * Runs when no menu JSON was found. It throws if the markers table is missing, and opens the
	 * main screen only when the table has at least one row. With zero rows nothing further happens
	 * here.
	 */
	protected void verifyMarkersTable() {
		firebaseUtil.logEvent("fatal_error", new Bundle());
		Settings settings = new Settings();
		String dbFileName =  settings.getDbFileName(this, "StartInitActivity");
		MarkersTable markersTable = new MarkersTable(this, dbFileName);
		if (!markersTable.isTableExists()) {
			throw new RuntimeException();
		}

		// Only the id column is read, because the code needs just the row count.
		SparseArray<HashMap<String, String>> markers = markersTable.select(new String[]{"id"});

		markersTable.closeDatabase();
		if (markers.size() > 0) {
			if (!finished) {
				openMainScreen();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Progress polling restarts on every resume, so it runs while the screen is visible.
		progressManager.startProgress(dbProgressBar, dbProgressText, null, DownloadHelper.DB);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops polling while the activity is not in the foreground, so onResume can restart it.
		progressManager.stopProgress();
	}
}
