/*
 * Forwards errors and events to FlurryAgent only when Prefs allows analytics. The flag is checked
 * on every call and no state is kept.
 */
package com.beldario.appid1849.helper;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class FlurryUtil {

    /**
     * The Exception and Throwable overloads behave the same; this one simply fits callers that
     * hold an Exception.
     */
    public static void onError(String errorId, String message, Exception throwable) {
        if (Prefs.isCanSendAnalytics())
            FlurryAgent.onError(errorId, message, throwable);
    }

    public static void onError(String errorId, String message, Throwable throwable) {
        if (Prefs.isCanSendAnalytics())
            FlurryAgent.onError(errorId, message, throwable);
    }

    public static void logEvent(String eventId, Map<String, String> map) {
        if (Prefs.isCanSendAnalytics())
            FlurryAgent.logEvent(eventId, map);
    }
}
