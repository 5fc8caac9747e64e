package com.beldario.appid1849.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a link through the system chooser, so the user picks the app. Title and MIME type may be
 * null.
 */
public class IntentChooser {

    public IntentChooser(Context context, String link, String title, String mimeType) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        // setData and setDataAndType each reset the other part, so a type is only ever set
        // together with the data.
        if (mimeType == null) {
            view.setData(Uri.parse(link));
        } else {
            view.setDataAndType(Uri.parse(link), mimeType);
        }
        Intent chooser = Intent.createChooser(view, title);
        // Starting an activity from a non-activity context throws without FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
