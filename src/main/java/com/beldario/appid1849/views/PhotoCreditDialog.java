/*
 * Builds and shows an AlertDialog each time open is called, using the text given to the
 * constructor. The dialog always has an OK button that just closes it. A second button that opens
 * the link in a viewer is added only when a link exists.
 */
package com.beldario.appid1849.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Credits of a photo: its author and licence, with a button to the original when there is a link.
 */
public class PhotoCreditDialog {
    private final Context context;
    private final String owner;
    private final String license;
    private final String originalLink;

    public PhotoCreditDialog(Context context, String owner, String license, String originalLink) {
        this.context = context;
        this.owner = owner;
        this.license = license;
        this.originalLink = originalLink;
    }

    public void open() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Photo: " + owner)
                .setMessage("License: " + license)
                .setNegativeButton(android.R.string.ok, null);
        // A null or empty link leaves the dialog with only the OK button.
        if (originalLink != null && !originalLink.isEmpty()) {
            // Uri.parse plus ACTION_VIEW hands the link to whichever app handles it.
            builder.setPositiveButton("Original", (dialog, which) ->
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(originalLink))));
        }
        builder.show();
    }
}
