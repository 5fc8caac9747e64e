/*
 * Loads one interstitial ad when the activity is created and shows it when asked, but only if the
 * limiter allows it and loading has finished. onCreate also registers the activity with
 * callbackHolder as its tracking callback.
 */
package com.beldario.appid1849.activities;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.beldario.appid1849.callbacks.TrackingCallback;
import com.beldario.appid1849.helper.AdmobUtil;

public abstract class BaseInterstitialActivity extends DirectionsActivity implements TrackingCallback {

    public static String bannerTag = "banner_tag";
    public static String hexValue = "066580bd4b3a7578d1640b7df6000998184f82aca3c5a563";

    private InterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackHolder.setCallback(this);
        loadInterstitialAd();
    }

    /**
     * The ad unit id comes from the stored preference "admob_number". The ad is requested once
     * here, and nothing in this class reloads it after it is shown.
     */
    private void loadInterstitialAd() {
        String unitID = preferencesManager.loadStringPreferences("admob_number");

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(unitID);

        AdRequest request = AdmobUtil.getRequest();
        interstitialAd.loadAd(request);
    }

    @Override
    public void showInterstitial() {
        if (interstitialLimiter.canShow(this)) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
