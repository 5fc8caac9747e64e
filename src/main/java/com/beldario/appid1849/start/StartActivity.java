/*
 * First screen of the app: it applies the saved language and colours the layout. Unless the
 * database download is already running, it asks for storage and location permissions on Android 6
 * and later before starting the work. startWork creates the app folder, starts BinderService for
 * the remote JSON files, shows the status text and calls loadMainMenu. The preferences, progress
 * manager, oldHash, Firebase helper, status view and loadMainMenu are all inherited from
 * StartJsonActivity. An empty oldHash selects the first-install event names.
 */
package com.beldario.appid1849.start;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.appid1849.R;
import com.beldario.appid1849.helper.DownloadHelper;
import com.beldario.appid1849.helper.FlurryUtil;
import com.beldario.appid1849.helper.Helper;
import com.beldario.appid1849.helper.MyContextWrapper;
import com.beldario.appid1849.helper.MyPreferencesManager;
import com.beldario.appid1849.theme.BackgroundColorProvider;
import com.beldario.appid1849.services.BinderService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartActivity extends StartJsonActivity {
    private final int requestCode = 165;

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so the preferences are created here to read the
        // chosen language before any resources are resolved.
        preferences = new MyPreferencesManager(newBase);
        String lang = preferences.loadStringPreferences("user_lang_pref");
        // An empty saved language leaves the system locale in effect; otherwise the context is
        // wrapped, so that "ru", for example, makes resources load in Russian.
        if(!lang.isEmpty())
            super.attachBaseContext(MyContextWrapper.wrap(newBase, lang));
        else
            super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While the database download runs, the analytics and permission steps are skipped so
        // they do not run twice.
        boolean isDownloading = progressManager.isDownloading(DownloadHelper.DB);
        if(!isDownloading) {
            if(oldHash.equals(""))
                firebaseUtil.logEvent("start_onCreate",  new Bundle());
            else
                firebaseUtil.logEvent("start_old_onCreate",  new Bundle());
        }
        RelativeLayout mainLayout = findViewById(R.id.start_main_layout);
        int colorIntBackground = new BackgroundColorProvider(this).getBackgroundColor();
        // A colour value of 0 leaves the layout's own background in place.
        if(colorIntBackground != 0){
            mainLayout.setBackgroundColor(colorIntBackground);
        }
        TextView title = findViewById(R.id.start_text);
        title.setText(getString(R.string.app_name));
        // Below Android 6, permissions are granted at install time, so the work starts at once.
        if(!isDownloading) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                logFlurryEvent("start", "permission", "first");
                checkPermissions();
            } else{
                startWork();
            }
        }
    }

    /**
     * The app folder is created before the service and the main menu start; BinderService runs in
     * the background, so loadMainMenu does not wait for its files.
     */
    private void startWork(){
       Log.d("StartActivity", "startWork");
       if(oldHash.equals(""))
           firebaseUtil.logEvent("start_startWork",  new Bundle());
       else
           firebaseUtil.logEvent("start_old_startWork",  new Bundle());
       createMobotexFolder();
       startBinderService();
       launchStatusView.setText(R.string.start_begin_receive_data);
       loadMainMenu();
    }

    //region Bind service for updates from internet
    private void startBinderService(){
        Intent intent = new Intent(this, BinderService.class);
        startService(intent);
    }
    //endregion

    //region Flurry logger
    public void logFlurryEvent(String page, String category, String value){
        if(value == null || value.isEmpty())
            value = "load";
        Map<String, String> articleParams = new HashMap<>();
        articleParams.put(category, value);
        FlurryUtil.logEvent(page, articleParams);
    }
    //endregion

    //region create folder
    private boolean createMobotexFolder() {
        Helper help = new Helper(this);
        String dbPath = help.getMobotexFolder();
        File mobotexFolder = new File(dbPath);
        if (!mobotexFolder.isDirectory()) {
            return mobotexFolder.mkdirs();
        }
        return false;
    }
    //endregion

    //region Check 6.0 permissions
    private void checkPermissions() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            List<String> permissionsList = new ArrayList<>();
            int hasStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            if (hasStoragePermission != PackageManager.PERMISSION_GRANTED)
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasLocationPermission != PackageManager.PERMISSION_GRANTED)
                permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionsList.size() > 0) {
                Log.d("StartActivity", "hasStoragePermission = "+hasStoragePermission);
                Log.d("StartActivity", "permissionsList.size() = "+permissionsList.size());
                // The user's answer arrives later in onRequestPermissionsResult, so startWork is
                // not called here.
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), 112);
            } else{
                startWork();
            }
        } else{
            startWork();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // startWork runs whether or not the first permission was granted; only the request code
        // decides, and any other code just reaches the superclass.
        if (requestCode == 112) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startWork();
            } else {
                startWork();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    //endregion

    @Override
    public void onDestroy(){
        Log.d("StartActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onStart(){
        super.onStart();
    }
}
