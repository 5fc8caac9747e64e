package com.beldario.appid1849;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for static helpers (PrefsIoUtil, FirebaseUtil, GDPR, AllInOne)
 * that have no context of their own.
 */
public class MyApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
