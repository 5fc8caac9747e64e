/*
 * Shows a swipeable photo gallery whose JSON is fetched from the "url" intent extra. onCreate logs
 * an analytics event, sets up the toolbar and starts a JsonFetchTask. On success, the "gallery"
 * array is parsed with Gson into the pictures array, then the counter is drawn and the pager is
 * built. Each page gets a PhotoFragment built from one PicPoi. The pictures array must be filled
 * before updateCounter or the adapter run, because both read it. The static currentPosition
 * carries the selected page between those steps and across recreation.
 */
package com.beldario.appid1849.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.beldario.appid1849.R;
import com.beldario.appid1849.fragment.PhotoFragment;
import com.beldario.appid1849.helper.FirebaseUtil;
import com.beldario.appid1849.helper.Helper;
import com.beldario.appid1849.network.JsonFetchTask;
import com.beldario.appid1849.objects.PicPoi;

public class PhotosActivity extends AppCompatActivity {
    /**
     * Static, so the selected page survives this activity being recreated; a new gallery starts
     * at the first picture.
     */
    private static int currentPosition;

    private TextView counterText;
    private ProgressBar progressBar;
    /**
     * Stays null until a fetched response holds a "gallery" JSON array.
     */
    PicPoi[] pictures;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity);
        // A null bundle means a fresh launch, so the page resets to the first picture. On
        // recreation the previous page is kept.
        if (savedInstanceState == null) {
            currentPosition = 0;
        }
        Bundle params = new Bundle();
        new FirebaseUtil().logEvent("photo_activity", params);

        setSupportActionBar((Toolbar) findViewById(R.id.gallery_activity_toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle("");
            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }

        String galleryUrl = getIntent().getStringExtra("url");
        counterText = (TextView) findViewById(R.id.gallery_activity_text);
        progressBar = (ProgressBar) findViewById(R.id.gallery_activity_pb);

        loadGallery(galleryUrl);
    }

    /**
     * A fresh PhotoFragment is built for each position from the shared pictures array. The state
     * adapter can drop and rebuild these fragments as pages scroll away.
     */
    private class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // These four string keys are what PhotoFragment receives as its arguments.
            Bundle bundle = new Bundle();
            String url = pictures[position].getPicture_url();
            String owner = pictures[position].getAuthor();
            String license = pictures[position].getPictureLicense();
            String original = pictures[position].getPicLink();
            bundle.putString("pic_url", url);
            bundle.putString("owner", owner);
            bundle.putString("license", license);
            bundle.putString("original", original);
            PhotoFragment photoFragment = new PhotoFragment();
            photoFragment.setArguments(bundle);

            return photoFragment;
        }

        @Override
        public int getCount() {
            return pictures.length;
        }
    }

    private void setupPager() {
        ViewPager pager = (ViewPager) findViewById(R.id.gallery_activity_pager);
        pager.setAdapter(new PhotoPagerAdapter(getSupportFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Storing the page keeps setCurrentItem and the counter correct if the activity is
                // recreated.
                currentPosition = position;
                updateCounter(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Restores the saved page. The counter for this page was already drawn in parseGallery, so
        // it doesn't depend on onPageSelected firing here.
        pager.setCurrentItem(currentPosition);
    }


    private void updateCounter(final int position) {
        // One-based for display, e.g. position 0 of 12 pictures shows "1/12", and none "0/0".
        String counterLabel = Math.min(position + 1, pictures.length) + "/" + pictures.length;
        counterText.setText(counterLabel);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void parseGallery(JsonElement jsonElement) {
        JsonElement jsonData = jsonElement.getAsJsonObject().get("gallery");


        try {
            // If "gallery" is missing or isn't an array, pictures stays null. The next call then
            // throws when reading pictures.length, and the catch below only logs it, so no pager
            // is shown.
            parsePictures(jsonData);
            updateCounter(currentPosition);

            // setup view pager
            setupPager();
        } catch (Exception ex) {
            Log.d("PhotosActivity", "Exception = " + ex.getMessage());
        }
    }

    private void parsePictures(JsonElement photoData) {
        if (photoData != null && photoData.isJsonArray()) {
            Gson gson = new Gson();
            pictures = gson.fromJson(photoData, PicPoi[].class);
        }
    }

    private void showNetworkError() {
        Helper helper = new Helper(this);
        // The toast appears only when the device reports a connection, so an offline failure shows
        // no message.
        if (helper.isInternetAvailable()) {
            Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadGallery(String url) {
        // A missing or empty URL starts no request, so the progress bar, counter and pager stay
        // untouched.
        if (url != null && !url.isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
            new JsonFetchTask() {
                @Override
                public void onSuccess(JsonElement response) {
                    Log.d("PhotosActivity", "onSuccess");
                    // The progress bar is hidden only after parsing and pager setup have finished.
                    parseGallery(response);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure() {
                    Log.d("PhotosActivity", "onError");
                    showNetworkError();
                    progressBar.setVisibility(View.GONE);
                }
            }.execute(url);
        }
    }

}
