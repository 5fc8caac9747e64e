// Stand-in for Google Mobile Ads' InterstitialAd (not served here): no ad is ever served, so it never
// becomes loaded and show() only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        Log.d("InterstitialAd", "loadAd: no fill");
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.d("InterstitialAd", "show: no ad loaded");
    }
}
