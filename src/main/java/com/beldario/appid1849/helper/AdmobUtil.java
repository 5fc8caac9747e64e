/*
 * Builds an AdMob ad request that caps ad content at PG, can add a non-personalized flag,
 * registers test devices and adds travel-related keywords. Each call returns a newly built
 * request.
 */
package com.beldario.appid1849.helper;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

/**
 * Shared AdMob request helper.
 */
public class AdmobUtil {

    /**
     * Creates a new Bundle and builder on every call, so the Prefs setting is read again each
     * time.
     */
    public static AdRequest getRequest() {
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "PG");
        // When tailoring is on, the npa key is left out and AdMob uses its default
        // personalization.
        if (!Prefs.isTailorAds()) {
            // request non-personalized ads
            extras.putString("npa", "1");
        }
        // The two extras reach AdMob only through addNetworkExtrasBundle keyed by AdMobAdapter.
        return new AdRequest.Builder()
                .addTestDevice("EC3104ADF2550DFBE80430DF8A87A901")
                .addTestDevice("BBDF3482153CF1DA4974C4E01B7DC0D5")
                .addTestDevice("CE20BF2A9E06DD2492E7B6D45F366C3B")
                .addTestDevice("50CDF905BCA48C56EC7348B759380F0A")
                .addTestDevice("444A7A75CD3B316255B5E724832FE783")
                .addTestDevice("5F4C49C9E2C4215CB641ED2747826010")
                .addTestDevice("FEE2D0C3A66D29F93520BB7A404111D9")
                .addTestDevice("204BF06F3EBB8268C36C5DA0885B4F0E")
                .addKeyword("travel")
                .addKeyword("maps")
                .addKeyword("navigation")
                .addKeyword("flights")
                .addKeyword("hotels")
                .addKeyword("guide")
                .addKeyword("trip")
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }

}
