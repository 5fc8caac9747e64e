/*
 * Logs Firebase Analytics events only when analytics is allowed. The instance is obtained only if
 * Prefs permits sending at construction time, and logEvent does nothing when there is no instance.
 */
package com.beldario.appid1849.helper;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldario.appid1849.MyApplication;

public class FirebaseUtil {

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * The consent flag is read once here, so later changes do not affect an existing object.
     */
    public FirebaseUtil() {
        if (Prefs.isCanSendAnalytics())
            firebaseAnalytics = FirebaseAnalytics
                    .getInstance(MyApplication.getAppContext());
    }

    public void logEvent(String eventName, Bundle bundle) {
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(eventName, bundle);
        }
    }
}
