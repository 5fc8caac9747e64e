/*
 * Shows an expandable list of countries with their regional apps, fetched from a remote endpoint,
 * and opens the store page of a tapped app. onCreate starts an asynchronous OkHttp request whose
 * callbacks post back to the UI thread. There populateList parses the body into group and child
 * maps and binds them to CityExpandableAdapter. The request language follows the device locale,
 * with English as the default.
 */
package com.beldario.appid1849.binder_module;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.Gson;
import com.beldario.appid1849.R;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewBindActivity extends AppCompatActivity {
    /**
     * One client per activity; fetchList sets its connect timeout to 15 seconds before the
     * request.
     */
    private final OkHttpClient httpClient = new OkHttpClient();
    private final Gson gson = new Gson();
    ExpandableListView listView;
    /**
     * One map per country under the "groupName" key, matched by index with childLists.
     */
    ArrayList<Map<String, String>> groupList;
    /**
     * One list of city maps per country, at the same index as groupList; the child click listener
     * reads from it by position.
     */
    ArrayList<ArrayList<Map<String, String>>> childLists;
    /**
     * Reassigned on every pass of the country loop, so after populateList it holds only the last
     * country's cities.
     */
    ArrayList<Map<String, String>> childList;
    ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_binder);
        progressBar = (ProgressBar) findViewById(R.id.new_binder_progress);
        // fetchList returns once the request is queued, so this catch only sees errors raised
        // while building or queuing it; network failures arrive in onFailure instead.
        try {
            fetchList();
        } catch (Exception e) {
            Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.offline_maps));
        }
    }

    /**
     * Expects a JSON array of objects with country_name and country_array, each city having name
     * and package. A missing key makes the org.json getters throw JSONException. A null response
     * leaves the list untouched.
     */
    public void populateList(String response) throws JSONException {
        if (response != null) {
            JSONArray array = new JSONArray(response);
            groupList = new ArrayList<>();
            childLists = new ArrayList<>();

            for (int i = 0; i < array.length(); i++) {
                JSONObject object = (JSONObject) array.get(i);
                Map<String, String> group = new HashMap<>();
                group.put("groupName", object.get("country_name").toString());
                groupList.add(group);
                JSONArray cities = (JSONArray) object.get("country_array");
                childList = new ArrayList<>();

                for (int j = 0; j < cities.length(); j++) {
                    JSONObject city = (JSONObject) cities.get(j);
                    Map<String, String> map = new HashMap<>();
                    map.put("cityName", city.get("name").toString());
                    map.put("packageName", city.get("package").toString());
                    childList.add(map);
                }
                childLists.add(childList);
            }

            // The adapter also receives childList, which at this point is the last country's list.
            CityExpandableAdapter expandableAdapter = new CityExpandableAdapter(this, groupList, childLists, childList);
            listView = (ExpandableListView) findViewById(R.id.new_binder_listview);
            listView.setAdapter(expandableAdapter);

            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // Finds the tapped app by group and child position in childLists, so these
                    // lists must keep the same order as the adapter's data.
                    Map<String, String> childMap = childLists.get(groupPosition).get(childPosition);
                    String packageName = childMap.get("packageName");
                    try {
                        // Uses the same market-then-web fallback as AppPromoHelper.openStorePage,
                        // with an added referrer query marking the click as coming from the binder
                        // list.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName + "&referrer=utm_source%3Dmyapps%26utm_medium%3Dbinder%26utm_term%3Dbinder_list"));
                        startActivity(i);
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName + "&referrer=utm_source%3Dmyapps%26utm_medium%3Dbinder%26utm_term%3Dbinder_list")));
                    }
                    // Returning false leaves the child click unconsumed.
                    return false;
                }
            });

            listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // Returning false lets the list expand or collapse the group as usual.
                    return false;
                }
            });
        }
    }

    private void fetchList() throws Exception {
        progressBar.setVisibility(View.VISIBLE);
        // Each line overrides lang only when the device language equals that code, so only the
        // nine listed codes pass through; anything else, for example "nl", stays "en".
        String lang = "en";
        lang = Locale.getDefault().getLanguage().equals("de") ? "de" : lang;
        lang = Locale.getDefault().getLanguage().equals("es") ? "es" : lang;
        lang = Locale.getDefault().getLanguage().equals("fr") ? "fr" : lang;
        lang = Locale.getDefault().getLanguage().equals("it") ? "it" : lang;
        lang = Locale.getDefault().getLanguage().equals("ja") ? "ja" : lang;
        lang = Locale.getDefault().getLanguage().equals("ko") ? "ko" : lang;
        lang = Locale.getDefault().getLanguage().equals("pt") ? "pt" : lang;
        lang = Locale.getDefault().getLanguage().equals("ru") ? "ru" : lang;
        lang = Locale.getDefault().getLanguage().equals("zh") ? "zh" : lang;

        Request request = new Request.Builder()
                .url("http://api.maps.example/appsRelations/api/getlist/lang/" + lang + "/module/5868/v/2")
                .build();


        httpClient.setConnectTimeout(15L, TimeUnit.SECONDS);
        // enqueue runs the call on OkHttp's own threads, so both callbacks use runOnUiThread
        // before touching views.
        httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException throwable) {
                NewBindActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(NewBindActivity.this, "Network error", Toast.LENGTH_SHORT).show();

                    }
                });


            }

            @Override
            public void onResponse(final Response response) throws IOException {
                // The body is read here on the callback thread, and only the resulting string is
                // handed to the UI thread.
                final String body = response.body().string();
                NewBindActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The progress bar is hidden before parsing, so it disappears even when
                        // the JSON is invalid and the error toast is shown.
                        try {
                            progressBar.setVisibility(View.GONE);
                            populateList(body);
                        } catch (JSONException e) {
                            Toast.makeText(NewBindActivity.this, "Json error", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Finishes on the up button but still passes the item on to the superclass.
        if (itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
