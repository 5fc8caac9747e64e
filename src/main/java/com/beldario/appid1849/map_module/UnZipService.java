package com.beldario.appid1849.map_module;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.beldario.appid1849.helper.Helper;
import com.beldario.appid1849.helper.UnZipHelper;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips the downloaded map "<work folder><mapFileName>.zip" into the work folder, deletes the
 * zip and broadcasts "com.beldario.supermap.downloadfinished".
 */
public class UnZipService extends IntentService {
    /** The entry being unzipped, the no-space text, or "" when idle; the map screen polls it. */
    public static volatile String entryName = "";

    /**
     * IntentService handles intents one at a time on a worker thread, so two unzips never overlap
     * in entryName.
     */
    public UnZipService() {
        super("UnZipService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String workFolder = new Helper(this).getMobotexFolder();
        File zip = new File(workFolder + intent.getStringExtra("mapFileName") + ".zip");
        // Set at once, so the poller that starts with the service does not read "" and stop.
        entryName = zip.getName();
        try (ZipFile zipFile = new ZipFile(zip)) {
            long needed = 0;
            for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
                // getSize() is -1 when the size is unknown; such entries count as 0. The sum is
                // therefore a lower bound.
                needed += Math.max(0, e.nextElement().getSize());
            }
            if (needed > new File(workFolder).getUsableSpace()) {
                // The message stays in entryName for the poller to show, and the zip is kept.
                entryName = "Unzip error. No free space.";
                return;
            }
            for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                // Set before each entry is written, so the poller shows the entry in progress.
                entryName = entry.getName();
                UnZipHelper.unzipEntry(zipFile, entry, workFolder);
            }
        } catch (Exception e) {
            // The zip is kept, so the map screen can unzip it again on its next resume.
            Log.e("UnZipService", "unzip failed: " + zip, e);
            entryName = "";
            return;
        }
        // The zip is deleted only after every entry is unzipped.
        zip.delete();
        entryName = "";
        // setPackage limits the broadcast to this app's receivers.
        sendBroadcast(new Intent("com.beldario.supermap.downloadfinished").setPackage(getPackageName()));
    }
}
