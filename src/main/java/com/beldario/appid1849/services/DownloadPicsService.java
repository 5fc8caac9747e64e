/*
 * Downloads 204x204 preview pictures for the server ids passed in the "server_ids" extra, saving
 * them into pics/<appId>/ under the app folder that Helper returns. Requests run synchronously,
 * one after another, on the service's worker thread with one shared client. Pictures already on
 * disk are skipped, so a repeated run fetches only what is missing. The first exception stops the
 * whole batch.
 */
package com.beldario.appid1849.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import okio.BufferedSink;
import okio.Okio;

import com.beldario.appid1849.helper.Helper;
import com.beldario.appid1849.helper.Settings;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DownloadPicsService extends IntentService {
    public DownloadPicsService() {
        super("DownloadPicsService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("DownloadPicsService", "onHandleIntent");
        if(intent == null) {
            return;
        }
        ArrayList<String> serverIds = intent.getStringArrayListExtra("server_ids");
        OkHttpClient client = new OkHttpClient();

        String appId = new Settings().getAppId(this);

        String path = new Helper(this).getMobotexFolder() + "pics/"+appId+"/";
        File folder = new File(path);
        // The folder must exist before createNoMediaFile writes into it, which is why mkdirs runs
        // first.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        createNoMediaFile(appId);

        Log.d("DownloadPicsService", "Start download: "+serverIds.size());
        for(String serverId : serverIds){
            File localPicFile  = new File(folder, serverId + ".jpg");
            try {
                // A file that already exists is taken as finished; a failed run leaves none behind.
                if(localPicFile.exists()) continue;

                String url = "http://content.example/files/jsonsGuidePreview/"+appId+"/pics/"+serverId+"/204x204.jpg";
                // execute blocks until the answer arrives, which is acceptable here because
                // onHandleIntent runs off the main thread.
                Response response = client.newCall(new Request.Builder().url(url).build()).execute();
                // An error answer is no picture: nothing is saved, so a later run asks again.
                if (!response.isSuccessful()) {
                    response.body().close();
                    continue;
                }
                // The body is streamed straight into the file rather than loaded into memory as a
                // whole.
                BufferedSink sink = Okio.buffer(Okio.sink(localPicFile));
                sink.writeAll(response.body().source());
                sink.close();
                response.body().close();
            } catch (Exception e) {
                Log.d("DownloadPicsService", ""+e.getMessage());
                // A picture cut off midway is not kept.
                localPicFile.delete();
                // Returning here abandons the remaining ids; pictures saved before the failure
                // stay and are skipped on the next run.
                return;
            }
        }
        Log.d("DownloadPicsService", "End download");
    }
    /**
     * Writes an empty .nomedia marker into the picture folder, which tells the Android media
     * scanner to leave those pictures out of galleries; an existing marker is kept.
     */
    private void createNoMediaFile(String appId){
        Log.d("DownloadPicsService", "addNoMediaFile");
        String path = new Helper(this).getMobotexFolder() + "pics/"+appId+"/"+".nomedia";
        File noMediaFile = new File(path);

        if(!noMediaFile.exists())
            Log.d("DownloadPicsService", "Nomedia file NOT exist");
        else
            return;

        FileOutputStream mFileOutStream;
        try {
            mFileOutStream = new FileOutputStream(noMediaFile);
            byte[] mContent = "".getBytes();
            mFileOutStream.write(mContent);
            mFileOutStream.flush();
            mFileOutStream.close();
        } catch(IOException e) {
            Log.e("DownloadPicsService", "File write failed: " + e.toString());
        }
    }
}
