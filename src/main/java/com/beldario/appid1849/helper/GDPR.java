/*
 * Decides whether analytics may be sent from the stored consent status and the user's region, then
 * saves the result in Prefs. In the EEA, or where the region is unknown, only an explicit ALLOW
 * enables analytics. Elsewhere anything except DISALLOW enables it, including UNKNOWN.
 */
package com.beldario.appid1849.helper;

import android.util.Log;

import com.google.ads.consent.ConsentInformation;
import com.beldario.appid1849.MyApplication;

public class GDPR {

    public static final int UNKNOWN = 0;
    public static final int ALLOW = 1;
    public static final int DISALLOW = 2;
    private static final String TAG = "GDPR";

    //0 => Unknown
    //1 => Allow
    //2 => DisAllow

    public static void saveIsUseAnalyticsStatus() {
        //if user in EU
        if (ConsentInformation.getInstance(MyApplication.getAppContext()).isRequestLocationInEeaOrUnknown()) {
            Log.d(TAG, "User is EU");
            Prefs.setCanUserSendAnalytics(Prefs.getAnalyticsConsentStatus() == ALLOW);
        } else {
            Log.d(TAG, "User is NOT EU");
            Prefs.setCanUserSendAnalytics(Prefs.getAnalyticsConsentStatus() != DISALLOW);
        }
    }

}
