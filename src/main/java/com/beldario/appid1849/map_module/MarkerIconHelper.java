/*
 * Builds the map pin bitmap for a marker row. A row with an icon URL first tries a cached picture
 * at pics/<appId>/<server_id>.jpg under the helper's folder, then the URL itself when online, and
 * both are resized to 68 dp and shaped by MarkerPinTransformation. Rows without a URL, and any
 * load that gives nothing, get the standard normal_pin drawable as a bitmap. A rating above 100
 * changes the pin's border color from white. Picasso's get() loads synchronously, which Picasso
 * does not allow on the main thread, so this must be called off it.
 */
package com.beldario.appid1849.map_module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;

import com.beldario.appid1849.R;
import com.beldario.appid1849.helper.Helper;
import com.beldario.appid1849.helper.LogUtils;
import com.beldario.appid1849.theme.BackgroundColorProvider;
import com.beldario.appid1849.views.MarkerPinTransformation;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class MarkerIconHelper {
    final String LOG_TAG = "MarkerIconHelper";

    private Context context;
    private String appId = "";
    private BackgroundColorProvider colorsManager;
    private Helper helper;

    public MarkerIconHelper(Context context, String appId){
        this.context = context;
        colorsManager = new BackgroundColorProvider(context);
        this.appId = appId;
        helper = new Helper(context);
    }



    /**
     * Returns a pin bitmap icon
     * @param hashMap marker data
     * @param isOnline whether the icon may be loaded from its url
     * @return Bitmap
     */
    public Bitmap getBitmapIconForAttractions(HashMap<String, String> hashMap, boolean isOnline) {
        LogUtils.debug(LOG_TAG, "getBitmapIconForAttractions");
        Bitmap bitmapIcon = null;
        String iconUrl = hashMap.get("icon_url");
        String serverId = hashMap.get("server_id");

        String ratingStr = hashMap.get("ratingPlus");
        int borderColor = Color.WHITE;
        int rating = 0;
        // Integer.parseInt throws NumberFormatException on a null or non-numeric rating, which
        // leaves the rating at 0 and the border white; "150" changes the border, "100" doesn't.
        try {
            rating = Integer.parseInt(ratingStr);
        } catch (NumberFormatException e) {
        }
        if(rating > 100){
            borderColor = Color.parseColor("#FFD700");
        }

        if(iconUrl != null && !iconUrl.isEmpty()) {
            bitmapIcon = bitmapFromFile(serverId, borderColor);
            // The URL is fetched only when the local file gave nothing and the caller says it is
            // online.
            if(bitmapIcon == null && isOnline) {
                bitmapIcon = bitmapFromUrl(iconUrl, borderColor);
            }

        } else {
            bitmapIcon = getNormalBitmap();
        }
        if(bitmapIcon == null){
            LogUtils.debug(LOG_TAG, "bitmap == null");
            bitmapIcon = getNormalBitmap();
        }

        return bitmapIcon;
    }


    /**
     * Get bitmap from url
     * @param iconUrl icon address
     * @return loaded bitmap or the standard pin
     */
    private Bitmap bitmapFromUrl(String iconUrl, int borderColor) {
        // 68 dp in pixels for this display: at density 2.0 that is 136.
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, context.getResources().getDisplayMetrics());
        Bitmap bitmap;
        try {
            bitmap = Picasso.with(context)
                    .load(iconUrl)
                    .resize(iconSize, iconSize)
                    .transform(new MarkerPinTransformation(250, 0, borderColor))
                    .get();
        } catch (IOException e) {
            // Only an IOException is caught here, and it yields the standard pin rather than null.
            bitmap = getNormalBitmap();
        }
        return bitmap;
    }


    /**
     * Get bitmap from local file
     * @param serverId id of the marker on the server
     * @return loaded bitmap or null
     */
    private Bitmap bitmapFromFile(String serverId, int borderColor) {
        File file = new File(helper.getMobotexFolder() + "pics/"
                + appId + "/" + serverId + ".jpg");
        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 68, context.getResources().getDisplayMetrics());
        Bitmap bitmapPic = null;
        try {
            bitmapPic = Picasso.with(context)
                    .load(file)
                    .resize(iconSize, iconSize)
                    .transform(new MarkerPinTransformation(250, 0, borderColor))
                    .get();
        } catch(Exception e){
            // Any failure returns null so the caller can try the URL next.
            Log.e(LOG_TAG, "Exception e: " + e);
        }
        return bitmapPic;
    }

    /**
     * Creates a standard sized bitmap icon
     * @return standard pin icon
     */
    private Bitmap getNormalBitmap() {
        Drawable drawable = getDrawableById(R.drawable.normal_pin);
        return drawableToBitmap(drawable);
    }

    private Drawable getDrawableById(int id){
        return context.getResources().getDrawable(id);
    }

    private Bitmap drawableToBitmap (Drawable drawable) {
        Bitmap bitmap;
        // A BitmapDrawable hands back its own bitmap; other drawables are drawn onto a new
        // ARGB_8888 bitmap of their intrinsic size.
        if (drawable instanceof BitmapDrawable)
            return ((BitmapDrawable) drawable).getBitmap();
        else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }
}
