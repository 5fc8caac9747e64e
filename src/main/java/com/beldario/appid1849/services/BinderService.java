/*
 * Fetches three JSON documents from remote services and stores each one as a file in the app's
 * private files directory. onHandleIntent builds the URLs, two carrying the default locale's
 * language code and one the app id from Settings, and hands each to downloadFile. Downloads are
 * queued asynchronously, so onHandleIntent returns, and the service may stop, before the files are
 * written. A failed request is only logged, and an unsuccessful answer writes nothing.
 */
package com.beldario.appid1849.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.beldario.appid1849.helper.Settings;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class BinderService extends IntentService {

    public BinderService() {
        super("BinderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        downloadFile("http://content.example/appsRelations/api/getList/module/35561/v/1/?lang="+ Locale.getDefault().getLanguage(), "relations.json");
        downloadFile("http://api.content.example/api.php?action=getRelation&relationVersion=3&lang="+ Locale.getDefault().getLanguage(), "relations2.json");
        String appId = new Settings().getAppId(this);
        // The file name embeds the app id, so each app id keeps its own config file; for example,
        // appId 42 gives config2_42.json.
        downloadFile("http://content.example/api/GetDetailsJ?appId="+appId+"&v=2", "config2_"+appId+".json");
    }

    private void downloadFile(String url, final String fileName) {
        Log.d("BinderService", "url: " + url);
        final OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.setConnectTimeout(20, TimeUnit.SECONDS);

        // Each call runs on an OkHttp thread with its own fresh client and a 20-second connect
        // timeout; an existing file with the same name is overwritten.
        client.newCall(request).enqueue(new Callback() {

            @Override public void onFailure(Request request, IOException e) {
                Log.e("BinderService", "Can't download file");
            }

            @Override public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    String serverJson = response.body().string();

                    // save file
                    String path = BinderService.this.getFilesDir().getAbsolutePath();
                    String filePath = path + "/" + fileName;
                    try {
                        FileUtils.writeStringToFile(new File(filePath), serverJson);
                    } catch (IOException e) {
                        // The callback runs on an OkHttp thread, so the toast goes to the main one.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override public void run() {
                                Toast.makeText(BinderService.this, "Can't write to files directory", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                } else {
                    // Closing the unread body of an error answer releases the connection.
                    response.body().close();
                }
            }
        });
    }
}
