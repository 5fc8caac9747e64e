// Stand-in for Flurry analytics (not served here): events, errors and the session start go to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d("FlurryAgent", "logEvent " + eventId + " " + parameters);
    }

    public static void onError(String errorId, String message, Throwable throwable) {
        Log.d("FlurryAgent", "onError " + errorId + ": " + message, throwable);
    }

    /**
     * Every setting is ignored and build only logs, while the real builder applies them and starts
     * the agent with the key.
     */
    public static class Builder {
        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        public Builder withLogLevel(int level) {
            return this;
        }

        public void build(Context context, String apiKey) {
            Log.d("FlurryAgent", "session started");
        }
    }
}
