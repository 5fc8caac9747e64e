/*
 * Downloads the app's config JSON, chosen by the app id from Settings, into the private files
 * directory as config2_<appId>.json, which is the same endpoint and file that BinderService also
 * fetches. onCreate runs before onHandleIntent, so on Android O and later the service is already
 * in the foreground when the download starts. Its minimum-importance notification opens
 * SplashActivity. The request is queued asynchronously, so the file can be written after the
 * service has finished handling its intent.
 */
package com.beldario.appid1849.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid1849.R;
import com.beldario.appid1849.activities.SplashActivity;
import com.beldario.appid1849.helper.NotificationHelper;
import com.beldario.appid1849.helper.Settings;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class ConfigService extends IntentService {
    /**
     * Created in onCreate and used there only to build the foreground notification.
     */
    private NotificationHelper notificationHelper;

    public ConfigService() {
        super("BinderService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("ConfigService", "onCreate");

        notificationHelper = new NotificationHelper(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(this, SplashActivity.class);
            Notification notification = notificationHelper.getNotification(getString(R.string.app_name), "", intent, "channel_info", "Info", NotificationManager.IMPORTANCE_MIN);
            // The notification is shown under id 2; posting another notification with id 2 from
            // this app would replace it.
            startForeground(2, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("ConfigService", "onHandleIntent");
        String appId = new Settings().getAppId(this);
        downloadFile("http://content.example/api/GetDetailsJ?appId="+appId+"&v=2", "config2_"+appId+".json");
    }

    private void downloadFile(String url, final String fileName) {
        final OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        // The connect timeout is 15 seconds here, shorter than BinderService's 20.
        client.setConnectTimeout(15, TimeUnit.SECONDS);

        client.newCall(request).enqueue(new Callback() {

            // Network failures are dropped without logging, and any earlier config file stays as
            // it was.
            @Override public void onFailure(Request request, IOException e) {}

            @Override public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    String serverJson = response.body().string();

                    // save file
                    String path = ConfigService.this.getFilesDir().getAbsolutePath();
                    String filePath = path + "/" + fileName;
                    try {
                        // Overwrites any previous config file of the same name.
                        FileUtils.writeStringToFile(new File(filePath), serverJson);
                    } catch (IOException e) {
                        // The callback runs on an OkHttp thread, so the toast goes to the main one.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override public void run() {
                                Toast.makeText(ConfigService.this, "Can't write to files directory", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {
                    // The unread body of an error answer is closed to release the connection; the
                    // old file is left untouched.
                    response.body().close();
                }
            }
        });
    }
}
