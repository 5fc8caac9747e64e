package com.beldario.appid1849.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.beldario.appid1849.R;
import com.beldario.appid1849.callbacks.PanelCallback;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * The offline map button. Its type decides the click: "startDownload" and "update" start the
 * download (startDownload), "cancel" stops it (stopDownload) and refreshes the panel
 * (updateDownloadPanel), "delete" removes the map folder and refreshes the panel.
 */
public class DownloadButton extends Button implements View.OnClickListener {
    private PanelCallback panel;
    /**
     * Until setType is called a click starts the download.
     */
    private String type = "startDownload";
    private Activity activity;
    private File mapFolder;

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The button is its own listener, but clicks do nothing until setOnMapDownload has given
        // it a panel.
        setOnClickListener(this);
    }

    public void setBackGround(int color) {
        setBackgroundColor(color);
    }

    public void setOnMapDownload(PanelCallback panel) {
        this.panel = panel;
    }

    /**
     * The delete click needs both values; while either is null it does nothing.
     */
    public void setMyOnClickListener(Activity activity, File mapFolder) {
        this.activity = activity;
        this.mapFolder = mapFolder;
    }

    /**
     * @param progress download percent, shown while the type is "cancel"
     * @param obbMap the map can be copied from the OBB file instead of downloaded
     * @param mapExists a map file is already on the device and only needs opening
     */
    public void setType(String type, int progress, boolean obbMap, boolean mapExists) {
        // Any type other than cancel, update or delete takes its label from mapExists and obbMap,
        // and a click on it starts the download.
        this.type = type;
        if (type.equals("cancel")) {
            // A progress of 0 or below shows the cancel text alone; 42 shows "<cancel text> 42%".
            setText(getContext().getString(R.string.default_cancel) + (progress > 0 ? " " + progress + "%" : ""));
        } else if (type.equals("update")) {
            setText("Update");
        } else if (type.equals("delete")) {
            setText("Delete");
        } else if (mapExists) {
            setText(R.string.open_map);
        } else {
            setText(obbMap ? "Copy" : "Download");
        }
    }

    @Override
    public void onClick(View v) {
        if (panel == null) {
            return;
        }
        if (type.equals("cancel")) {
            panel.stopDownload();
            panel.updateDownloadPanel();
        } else if (type.equals("delete")) {
            if (activity == null || mapFolder == null) {
                return;
            }
            // The folder is removed only after the user confirms. deleteQuietly does not throw, so
            // the panel is refreshed whether or not the folder went.
            new AlertDialog.Builder(activity)
                    .setMessage("Delete the offline map?")
                    .setPositiveButton("Delete", (dialog, which) -> {
                        FileUtils.deleteQuietly(mapFolder);
                        panel.updateDownloadPanel();
                    })
                    .setNegativeButton(R.string.default_cancel, null)
                    .show();
        } else {
            // "startDownload", "update" and any other type end here.
            panel.startDownload();
        }
    }
}
