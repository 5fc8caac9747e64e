// Stand-in for Google Mobile Ads' MobileAds (not served here): initializing only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context) {
        Log.d("MobileAds", "initialize");
    }
}
